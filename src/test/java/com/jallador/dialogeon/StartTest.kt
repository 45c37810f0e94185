/*
 * Checks the launch path: UpdateGateActivity, checking against the stub's update manifest, hands
 * off to MainActivity and finishes, and the shell then loads the web app.
 */
package com.jallador.dialogeon

import com.jallador.dialogeon.update.UpdateGateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val stub = StubRule()

    @Test fun launcherGoesOnToTheShellWhichLoadsTheWebMessenger() {
        val gate = Robolectric.buildActivity(UpdateGateActivity::class.java).setup().get()
        val next = awaitNonNull { shadowOf(gate).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(gate.isFinishing)

        val shell = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The shell loads the configured web app URL with nativeShell=1 appended as its query.
        assertEquals(stub.backend.httpBaseUrl() + "/?nativeShell=1", loaded(shell))
    }
}
