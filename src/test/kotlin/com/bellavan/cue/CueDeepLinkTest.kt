/*
 * Checks that CueDeepLink.parse turns a URL on the given origin into a typed link chosen by its
 * path. It also checks that parse returns Unsupported for a foreign host, an unexpected query
 * parameter or a missing required one.
 */
package com.bellavan.cue

import com.bellavan.cue.core.CueDeepLink
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CueDeepLinkTest {
    private val origin = "https://presenter.example".toHttpUrl()

    @Test
    fun routesEachLinkKindAndRefusesOthers() {
        assertEquals("abc", (CueDeepLink.parse("https://presenter.example/view/abc/", origin) as CueDeepLink.DeckLink).deckId)
        assertEquals(CueDeepLink.Cast("n1"), CueDeepLink.parse("https://presenter.example/cast?s=n1", origin))
        // The code arrives percent-encoded with a space on each side, and the expected value shows
        // that parse trims it to K7Q2.
        assertEquals(CueDeepLink.AddScreen("K7Q2"), CueDeepLink.parse("https://presenter.example/screens/add?code=%20K7Q2%20", origin))
        assertTrue(CueDeepLink.parse("https://other.example/view/abc", origin) is CueDeepLink.Unsupported)
        assertTrue(CueDeepLink.parse("https://presenter.example/view/abc?k=1", origin) is CueDeepLink.Unsupported)
        assertTrue(CueDeepLink.parse("https://presenter.example/cast", origin) is CueDeepLink.Unsupported)
    }
}
