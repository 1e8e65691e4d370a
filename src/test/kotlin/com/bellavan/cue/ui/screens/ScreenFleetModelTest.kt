/*
 * Exercises ScreenFleetModel directly against a running stub server, with no UI. Each model comes
 * from fleet(), which points the app config at the server and sends every request with a session
 * cookie for one account. The model's background work runs on a shared scope, so tests poll with
 * until() before asserting. The stub screen device is polled after each action to see what the
 * server passed on to it.
 */
package com.bellavan.cue.ui.screens

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.R
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.core.UiText
import com.bellavan.cue.ui.present.ScreenBookingsApi
import com.bellavan.cue.ui.present.ScreensApi
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.screenDevice
import com.bellavan.cue.stub.sessionFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen fleet against the backend stand-in and its screen device. */
@RunWith(RobolectricTestRunner::class)
class ScreenFleetModelTest {
    private val server = StubServer().start()
    /**
     * SupervisorJob keeps one failed model coroutine from cancelling its siblings. The scope is
     * cancelled in stop before the server shuts down.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun stop() { scope.cancel(); server.stop() }

    /**
     * Each call builds a separate client and model, so two accounts can watch the same server side
     * by side.
     */
    private fun fleet(account: String = "ada@bellavan.test"): ScreenFleetModel {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        AppConfig.create(ctx).setServerOriginOverride(server.origin)
        val session = server.sessionFor(account)
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Cookie", "$SESSION_COOKIE=$session").build()) }
            .build()
        val api = CueApi(AppConfig.create(ctx), client)
        return ScreenFleetModel(screensApi = ScreensApi(api), bookingsApi = ScreenBookingsApi(api), scope = scope)
    }

    /**
     * Rechecks every 30 ms on the wall clock. Once 10 000 ms have passed, it throws an
     * IllegalStateException naming what it waited for. The deadline is only consulted after a
     * failed check, so a condition that is already true returns at once.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(30) }
    }

    /**
     * Looks the id up in the model's current mine listing. The result is nullable, which is why
     * callers add !!.
     */
    private fun ScreenFleetModel.item(id: String) = ScreenFleet.find(mine, id)

    @Test fun addByCodeRenameCastIdentifyAndEnd() = runBlocking {
        val device = server.screenDevice("scr-hall")
        val m = fleet()
        // A code nobody asked for is refused; the one the screen shows claims it.
        assertTrue(m.own("000000").isFailure)
        // pair() yields the code the device currently shows, and owning with it must return the
        // claimed screen.
        val owned = m.own(device.pair()).getOrThrow()
        assertEquals("scr-hall", owned.screenId)
        assertNotNull(m.mine!!.screens.firstOrNull { it.screenId == "scr-hall" })

        var renamed: ScreenFleet.Rename? = null
        // The name is padded with spaces, and the saved display name checked below must be
        // trimmed.
        m.rename("scr-hall", "  Hall  ") { renamed = it }
        until("the rename") { renamed != null }
        assertEquals("Hall", (renamed as ScreenFleet.Rename.Saved).displayName)
        assertEquals("Hall", m.item("scr-hall")!!.displayName)

        // cast returns the room id straight away. The device only learns of it on its next poll,
        // and the model's listing only shows it after load.
        val room = m.cast("scr-hall", "d-orbit").getOrThrow()
        device.poll()
        assertEquals(room, device.showing!!.roomId)
        m.load()
        assertEquals("d-orbit", m.item("scr-hall")!!.showing!!.deckId)

        m.identify("scr-hall")
        // identify and end run in the background, and the screen's busy flag clearing is what
        // marks them as done.
        until("identify") { !m.isBusy("scr-hall") }
        device.poll()
        assertEquals(1, device.identified)

        m.end("scr-hall")
        until("the end") { !m.isBusy("scr-hall") }
        device.poll()
        assertNull(device.showing)
        // Once the cast has ended, the screen must no longer offer the end action.
        assertTrue(!ScreenFleet.canEnd(m.item("scr-hall")!!))
    }

    @Test fun keepHitsTheBookingLimitAndGrantsComeAndGo() = runBlocking {
        val m = fleet()
        m.load()
        // Three keeps fill the lobby screen's bookings. A fourth must be refused with the plural
        // booking-limit message and must leave the count at three.
        for (deck in listOf("d-orbit", "d-budget", "d-guide")) {
            m.keep("scr-lobby", deck)
            until("keep $deck") { !m.isBusy("scr-lobby") }
        }
        assertEquals(3, ScreenFleet.detailBookings(m.item("scr-lobby")!!).size)
        m.keep("scr-lobby", "d-draft")
        until("the refused keep") { !m.isBusy("scr-lobby") }
        assertEquals(R.plurals.present_booking_limit, (m.detailMessage as UiText.Plural).id)
        assertEquals(3, ScreenFleet.detailBookings(m.item("scr-lobby")!!).size)

        // Starts as a non-null marker, so the wait below can tell that the callback ran and
        // reported no error.
        var error: UiText? = UiText.Raw("pending")
        m.addGrant("scr-lobby", "ben@bellavan.test", ScreenPolicy.Rights.Present, ScreenPolicy.GrantDuration.entries.first()) { error = it }
        until("the grant") { error == null && !m.isBusy("scr-lobby") }
        assertEquals(listOf("ben@bellavan.test"), m.grants["scr-lobby"]!!.map { it.granteeEmail })
        // The grantee now sees the screen as shared.
        val ben = fleet("ben@bellavan.test")
        ben.load()
        assertTrue(ben.mine!!.shared.any { it.screenId == "scr-lobby" })
        m.revokeGrant("scr-lobby", "ben@bellavan.test")
        until("the revoke") { !m.isBusy("scr-lobby") }
        assertTrue(m.grants["scr-lobby"]!!.isEmpty())
        ben.load()
        assertTrue(ben.mine!!.shared.none { it.screenId == "scr-lobby" })
    }
}
