package com.bellavan.cue.core

import com.bellavan.cue.core.offline.OfflineDeckState
import com.bellavan.cue.core.offline.OfflineFormat
import com.bellavan.cue.ui.offline.OfflineStatus
import com.bellavan.cue.ui.viewer.SlideNav
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app's strings and plurals format with the arguments their callers pass. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StringResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pluralsAndArgumentsFormatThroughUiText() {
        assertEquals("1 byte", OfflineFormat.byteText(1).resolve(context))
        assertEquals("999 bytes", OfflineFormat.byteText(999).resolve(context))
        assertEquals("1.2 MB", OfflineFormat.byteText(1_234_567).resolve(context))
        assertEquals("2 MB", OfflineFormat.byteText(2_000_000).resolve(context))
        // A size that rounds up to 1000 of a unit shows in the next unit.
        assertEquals("1 MB", OfflineFormat.byteText(999_999).resolve(context))
        // A nested UiText argument (the size) resolves inside the outer string.
        assertEquals(
            "Update available (1.2 MB). Waiting for Wi-Fi.",
            OfflineStatus.line(OfflineDeckState.UpdateAvailable(1_234_567, true))!!.resolve(context),
        )
        assertEquals("Slide 2 of 3", SlideNav.pillDescription(1, 3, null).resolve(context))
        assertEquals(
            "Hidden slide, 2 slides shown",
            SlideNav.pillDescription(1, 3, listOf(false, true, false)).resolve(context),
        )
    }
}
