package com.jallador.dialogeon

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/** Job 5: BackendApi and UserIdentity account calls against the stub. */
@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    @get:Rule val stub = StubRule()
    private val ctx get() = stub.context

    @Test fun concurrentCallersShareOneBootstrapWhoseIdentityIsStored() {
        val answers = mutableListOf<Boolean>()
        // No account yet: nothing is asked.
        UserIdentity.ensureBootstrapped(ctx) { answers += it }
        assertEquals(listOf(false), answers)
        assertEquals(0, stub.backend.hits("/api/client/bootstrap"))

        UserIdentity.setUserName(ctx, "Carl")
        UserIdentity.setAccountInitialized(ctx, true)
        UserIdentity.ensureBootstrapped(ctx) { answers += it }
        thread { UserIdentity.ensureBootstrapped(ctx) { answers += it } }.join()
        waitFor { answers.size == 3 }
        assertEquals(listOf(false, true, true), answers)
        assertEquals(1, stub.backend.hits("/api/client/bootstrap"))
        assertEquals(listOf("1001", "Carl", "5551001"),
            listOf(UserIdentity.getUserId(ctx), UserIdentity.getUserName(ctx), UserIdentity.getDialogeonNumber(ctx)))

        // Bootstrapped: answered at once.
        UserIdentity.ensureBootstrapped(ctx) { answers += it }
        assertEquals(4 to 1, answers.size to stub.backend.hits("/api/client/bootstrap"))
    }

    @Test fun authCallsReturnParsedResultsAndServerErrorsArriveAsErrors() {
        val me = result<BackendApi.BootstrapResult> { BackendApi.bootstrap(ctx, "Dana", it) }.first!!
        assertEquals("Dana" to "555${me.userId}", me.displayName to me.dialogeonNumber)
        val status = result<BackendApi.AuthStatusResult> { BackendApi.getAuthStatus(ctx, it) }.first!!
        assertEquals(me, status.identity)
        assertFalse(status.passwordSet)

        val (none, blank) = result<BackendApi.AuthStatusResult> { BackendApi.bindPassword(ctx, "", null, it) }
        assertEquals(null, none)
        assertTrue(blank!!.message!!.startsWith("HTTP 400 for /api/client/auth/bind: ") && blank.message!!.contains("password required"))
        val bound = result<BackendApi.AuthStatusResult> { BackendApi.bindPassword(ctx, "s3cret", "dana@mail.example", it) }.first!!
        assertEquals(true to "dana@mail.example", bound.passwordSet to bound.recoveryEmail)

        val wrong = result<BackendApi.AuthStatusResult> { BackendApi.loginByNumber(ctx, me.dialogeonNumber!!, "guess", it) }.second!!
        assertTrue(wrong.message!!.startsWith("HTTP 401 for /api/client/auth/login: ") && wrong.message!!.contains("wrong password"))
        assertTrue(result<BackendApi.AuthStatusResult> { BackendApi.loginByNumber(ctx, "5550000", "s3cret", it) }.second!!.message!!.startsWith("HTTP 404"))
        val login = result<BackendApi.AuthStatusResult> { BackendApi.loginByNumber(ctx, me.dialogeonNumber!!, "s3cret", it) }.first!!
        assertEquals(me.userId to true, login.identity.userId to login.passwordSet)
    }
}
