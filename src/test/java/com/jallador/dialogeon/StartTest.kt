package com.jallador.dialogeon

import android.content.Intent
import android.webkit.WebView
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
        var next: Intent? = null
        waitFor { next = shadowOf(gate).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(gate.isFinishing)

        val shell = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val url = shadowOf(shell.findViewById<WebView>(R.id.shellWebView)).lastLoadedUrl
        assertEquals(stub.backend.httpBaseUrl() + "/?nativeShell=1", url)
    }
}
