/*
 * Tests DeckShareModel as a plain object against a stub server, with no UI. model() builds it for
 * one deck and account over an OkHttp client that stamps a session cookie on every request.
 * status() opens a raw connection as another account to see what the server allows. Each test
 * loads the deck or its grants first and then drives the model through a scenario. The scenarios
 * are publishing, access tiers, people and their rungs, dates, removal and link rotation. Each
 * test checks the model's fields and the server's records.
 */
package com.bellavan.cue.ui.share

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.core.AppConfig
import com.bellavan.cue.core.CueApi
import com.bellavan.cue.stub.SESSION_COOKIE
import com.bellavan.cue.stub.StubServer
import com.bellavan.cue.stub.deck
import com.bellavan.cue.stub.grants
import com.bellavan.cue.stub.sessionFor
import com.bellavan.cue.stub.shelf
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The share model against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeckShareModelTest {
    private val server = StubServer().start()

    @After fun stop() = server.stop()

    private fun model(deckId: String, account: String = "ada@bellavan.test"): DeckShareModel {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The override is written through one config and read by a fresh one, so the model gets
        // the stub origin as its app origin.
        AppConfig.create(ctx).setServerOriginOverride(server.origin)
        val config = AppConfig.create(ctx)
        val session = server.sessionFor(account)
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Cookie", "$SESSION_COOKIE=$session").build()) }
            .build()
        return DeckShareModel(CueApi(config, client), config.appOrigin, deckId, onChanged = null)
    }

    /**
     * Returns only the HTTP status without reading the body, so the call is purely a permission
     * probe.
     */
    private fun status(path: String, account: String): Int {
        val c = URL(server.origin + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Cookie", "$SESSION_COOKIE=${server.sessionFor(account)}")
        return c.responseCode
    }

    @Test fun publishThenUnpublish() = runBlocking {
        val m = model("d-draft")
        m.load(true)
        assertFalse(m.isPublished)
        m.publish()
        assertTrue(m.isPublished)
        // Every model change is also checked against the server's deck status.
        assertEquals("published", server.deck("d-draft")!!.status)
        m.unpublish()
        assertFalse(m.isPublished)
        assertEquals("draft", server.deck("d-draft")!!.status)
    }

    @Test fun eachAccessTierAndARefusedOne() = runBlocking {
        val m = model("d-budget")
        m.load(true)
        // Walks every AccessTier in declared order. For each one, both the saved value and the
        // server record must equal the tier's wire name.
        for (tier in AccessTier.entries) {
            applyAccess(m, tier)
            assertEquals(tier.wire, m.savedAccess)
            assertEquals(tier.wire, server.deck("d-budget")!!.access)
        }
        // Link access always carries a token, and the link names it.
        assertEquals("k=${m.shareToken}", m.viewUrl.query)
        // The refused tier leaves access at the link tier, marks the link option disabled and sets
        // an error.
        m.applyAccess("everyone")
        assertEquals(AccessTier.LINK.wire, m.access)
        assertTrue(m.linkTierDisabled)
        assertNotNull(m.errorText)
    }

    @Test fun addPersonChangeRungSetDateRemove() = runBlocking {
        val m = model("d-orbit")
        m.loadGrants()
        // The address is padded and mixed case, and the listed person must come back trimmed and
        // lower-case.
        m.addEmail = " Ben@Bellavan.test "
        addPersonFromThirdRow(m)
        val ben = m.activePeople.single()
        assertEquals("ben@bellavan.test", ben.email)
        // Adding a person also creates an authorized shelf entry for that account and deck on the
        // server.
        assertTrue(server.shelf.any { it.account == "ben@bellavan.test" && it.deckId == "d-orbit" && it.authorized })
        changeRung(m, ben, GrantRung.PRESENTER)
        assertEquals(GrantRung.PRESENTER, m.activePeople.single().rung)
        // Ten days ahead in UTC is within the allowed range, and the model must hold it as the
        // date's ISO text.
        val date = LocalDate.now(ZoneOffset.UTC).plusDays(10)
        setPresentUntil(m, m.activePeople.single(), date)
        assertEquals(date.toString(), m.activePeople.single().presentUntilDate)
        // A date past a year is refused by the server and leaves the grant as it was.
        setPresentUntil(m, m.activePeople.single(), date.plusDays(400))
        assertNotNull(m.errorText)
        assertEquals(date.toString(), m.activePeople.single().presentUntilDate)
        // Revoking empties the people list and leaves the shelf entry in place, but no longer
        // authorized.
        requestRevoke(m, m.activePeople.single())
        assertTrue(m.activePeople.isEmpty())
        assertFalse(server.shelf.first { it.account == "ben@bellavan.test" && it.deckId == "d-orbit" }.authorized)
    }

    @Test fun removingTheLastPersonOfAGatedDeckAsksFirst() = runBlocking {
        val m = model("d-budget")
        m.load(true)
        m.loadGrants()
        m.addEmail = "ben@bellavan.test"
        m.addPerson()
        // On this gated deck, removing the last person is held for confirmation. The email waits
        // in confirmRemoveEmail and the person stays listed.
        requestRevoke(m, m.activePeople.single())
        assertEquals("ben@bellavan.test", m.confirmRemoveEmail)
        assertEquals(1, m.activePeople.size)
    }

    @Test fun rotatedLinkRefusesTheOldOne() = runBlocking {
        val m = model("d-orbit")
        m.load(true)
        val old = m.shareToken!!
        // The old token works for another account before rotation and gets 403 afterwards, while
        // the new token gets 200.
        assertEquals(200, status("/api/decks/d-orbit/viewer?k=$old", "ben@bellavan.test"))
        rotateLink(m)
        assertNotEquals(old, m.shareToken)
        assertEquals(403, status("/api/decks/d-orbit/viewer?k=$old", "ben@bellavan.test"))
        assertEquals(200, status("/api/decks/d-orbit/viewer?k=${m.shareToken}", "ben@bellavan.test"))
    }

    @Test fun invalidEmailRefusedBeforeAnyCall() = runBlocking {
        val m = model("d-orbit")
        m.loadGrants()
        // An address without an @ fails local validation. addPerson then makes no call, records no
        // grant and sets neither a notice nor an error.
        m.addEmail = "ben at bellavan"
        assertFalse(m.canAddPerson)
        m.addPerson()
        assertTrue(server.grants.isEmpty())
        assertNull(m.peopleNotice)
        assertNull(m.errorText)
    }
}
