package com.jallador.dialogeon

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jallador.dialogeon.PublicCallLinks.ContactLookupStatus.ERROR
import com.jallador.dialogeon.PublicCallLinks.ContactLookupStatus.FOUND
import com.jallador.dialogeon.PublicCallLinks.ContactLookupStatus.NOT_FOUND
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PublicCallLinksTest {
    @get:Rule val stub = StubRule()
    private val ctx get() = stub.context
    private val links = PublicCallLinks

    /** Another user signs up on the stub; returns its (userId, number). */
    private fun otherUser(): Pair<String, String> {
        // The client id "other" differs from this install's, so the stub creates a separate
        // account.
        val j = stub.post("/api/client/bootstrap", JSONObject().put("clientId", "other").put("displayName", "Olga"))
        return j.getString("userId") to j.getString("dialogeonNumber")
    }

    @Test fun publishedLinkIsCopiedSharedAndResolvesToItsOwner() {
        links.copyMyLink(ctx)
        // Before the account is initialized there is no published number, so copying only shows a
        // toast.
        assertEquals("Public link is not ready yet", ShadowToast.getTextOfLatestToast())

        UserIdentity.setAccountInitialized(ctx, true)
        // The number passed to the callback is the one stored in UserIdentity, and the URL ends
        // with /c/ plus that number.
        val (number, url) = answer<Pair<String, String>> { done -> links.ensurePublished(ctx) { n, u -> done(n to u) } }
        assertEquals(number, UserIdentity.getDialogeonNumber(ctx))
        assertTrue(url.endsWith("/c/$number"))

        links.copyMyLink(ctx)
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast())
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text)
        // Sharing wraps a text intent holding the URL in ACTION_CHOOSER.
        links.shareMyLink(ctx)
        val chooser = shadowOf(stub.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // Whoever opens the link finds this user.
        val opened = links.extractNumberFromUri(Uri.parse(url))!!
        val me = answer<PublicCallLinks.ResolvedContact?> { links.resolveContact(opened, it) }!!
        assertEquals(UserIdentity.getUserId(ctx) to number, me.userId to me.publicNumber)
    }

    @Test fun numbersAndLinksFollowTheirRules() {
        // Only digits are kept, so "+1 (555) 012-3456" gives "15550123456"; 15 digits are cut to
        // the first 12, and input with no digits gives null.
        assertEquals("15550123456", links.normalizeNumber("+1 (555) 012-3456"))
        assertEquals("123456789012", links.normalizeNumber("123456789012345"))
        assertNull(links.normalizeNumber("call me"))
        assertNull(links.normalizeNumber(null))
        // The check trims its input: " 7 " is valid and an empty string is not.
        assertTrue(links.isValidPublicNumber(" 7 "))
        assertFalse(links.isValidPublicNumber(""))

        // Dashes in the /c/ path are dropped; the path number wins over a number query; an empty
        // path or a /u/ path gives null; with the app scheme, number is preferred over toNumber,
        // and toNumber is used when it is the only one.
        val cases = mapOf(
            "https://links.example/c/555-1001" to "5551001",
            "http://links.example/c/42?number=9" to "42",
            "https://links.example/c/" to null,
            "https://links.example/u/5551001" to null,
            "dialogeon://call/5551002" to "5551002",
            "dialogeon://call/" to null,
            "dialogeon://open?number=77&toNumber=88" to "77",
            "https://links.example/?toNumber=88" to "88",
        )
        // The URI doubles as the assertion message, so a failure names the case.
        cases.forEach { (uri, want) -> assertEquals(uri, want, links.extractNumberFromUri(Uri.parse(uri))) }
        assertNull(links.extractNumberFromUri(null))
    }

    @Test fun lookupsReportFoundNotFoundAndError() {
        val (olga, olgaNumber) = otherUser()
        // The number written with a plus sign and spaces every three digits still resolves, so
        // resolveContact normalizes its input.
        val byNumber = answer<PublicCallLinks.ResolvedContact?> { links.resolveContact("+" + olgaNumber.chunked(3).joinToString(" "), it) }
        assertEquals(PublicCallLinks.ResolvedContact(olga, "Olga", olgaNumber), byNumber)
        assertEquals(olga, answer<String?> { links.resolveNumberToUserId(olgaNumber, it) })
        assertNull(answer<PublicCallLinks.ResolvedContact?> { links.resolveContact("999999", it) })
        // " - " has no digits, so it resolves to null.
        assertNull(answer<PublicCallLinks.ResolvedContact?> { links.resolveContact(" - ", it) })

        // The padded user id is trimmed and found.
        val found = answer<PublicCallLinks.ContactLookupResult> { links.resolveContactByUserIdDetailed(" $olga ", it) }
        assertEquals(FOUND to olgaNumber, found.status to found.contact?.publicNumber)
        assertEquals(NOT_FOUND, answer<PublicCallLinks.ContactLookupResult> { links.resolveContactByUserIdDetailed("424242", it) }.status)
        // An unknown id reports NOT_FOUND, while a blank id reports ERROR.
        assertEquals(ERROR, answer<PublicCallLinks.ContactLookupResult> { links.resolveContactByUserIdDetailed("  ", it) }.status)
        assertNull(answer<PublicCallLinks.ResolvedContact?> { links.resolveContactByUserId("424242", it) })

        // It is not restored here; StubRule.before sets it again for the next test.
        links.apiBaseUrl = "http://127.0.0.1:1"
        assertNull(answer<PublicCallLinks.ResolvedContact?> { links.resolveContact(olgaNumber, it) })
        // When the server cannot be reached, the plain lookup returns null, indistinguishable from
        // not found, while the detailed one reports ERROR.
        assertEquals(ERROR, answer<PublicCallLinks.ContactLookupResult> { links.resolveContactByUserIdDetailed(olga, it) }.status)
    }

    @Test fun ensurePublishedAnswersAtOnceWithASavedNumberAndNeverWithoutAnAccount() {
        var got: Pair<String, String>? = null
        links.ensurePublished(ctx) { n, u -> got = n to u }
        letWorkSettle()
        // Without an account the callback is never called, and no server id is created.
        assertNull(got)
        assertFalse(UserIdentity.hasServerUserId(ctx))

        UserIdentity.setDialogeonNumber(ctx, "5550007")
        // The HTTP base URL is dead, so an answer can only come from the saved number.
        BackendConfig.setHttpBaseUrl(ctx, "http://127.0.0.1:1")
        links.ensurePublished(ctx) { n, u -> got = n to u }
        // This is asserted without waiting, so the callback must run within the ensurePublished
        // call.
        assertEquals("5550007", got!!.first)
        assertTrue(got!!.second.endsWith("/c/5550007"))
    }
}
