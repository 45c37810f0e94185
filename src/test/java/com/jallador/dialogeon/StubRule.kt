package com.jallador.dialogeon

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

/** Starts the stub backend on free ports and points the app's settings at it. */
class StubRule : ExternalResource() {
    lateinit var backend: StubBackend
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        backend = StubBackend(0, 0).also { it.start() }
        BackendConfig.setHttpBaseUrl(context, backend.httpBaseUrl())
        BackendConfig.setWsUrl(context, backend.wsUrl())
        BackendConfig.setUpdateManifestUrl(context, backend.updateManifestUrl())
        BackendConfig.setWebAppUrl(context, backend.httpBaseUrl() + "/")
        PublicCallLinks.apiBaseUrl = backend.httpBaseUrl()
    }

    override fun after() = backend.stop()
}

/** Runs the main looper until [done] holds or [timeoutMs] passes; the app's work runs on other threads too. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}
