/*
 * Tests the update gate activity against the stub backend's manifest, whose values setUpdate
 * changes. An optional update shows its notes, queues the APK with DownloadManager and closes on
 * to MainActivity. A mandatory update, with the minimum above the app's versionCode 1, only ever
 * finishes the gate. A failed manifest fetch offers a retry when EXTRA_FORCE_UI is set and
 * otherwise goes on to MainActivity. The status helper waits out the in-progress texts so that
 * every assertion reads a settled state.
 */
package com.jallador.dialogeon

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.jallador.dialogeon.update.UpdateGateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateGateTest {
    @get:Rule val stub = StubRule()

    /**
     * The extra is always put on the intent, so a plain launch passes false rather than leaving it
     * out.
     */
    private fun launch(forceUi: Boolean = false) = Robolectric.buildActivity(
        UpdateGateActivity::class.java,
        Intent(stub.context, UpdateGateActivity::class.java).putExtra(UpdateGateActivity.EXTRA_FORCE_UI, forceUi)
    ).setup()

    /** Waits for the check to end and returns the status text. */
    private fun status(gate: UpdateGateActivity): String {
        val tv = gate.findViewById<TextView>(R.id.tvStatus)
        // Both prefixes belong to texts shown while work is still running; any other text counts
        // as the finished state.
        waitFor { !tv.text.startsWith("Проверяем") && !tv.text.startsWith("Запускаем") }
        return tv.text.toString()
    }

    private fun visible(gate: UpdateGateActivity, id: Int) = gate.findViewById<View>(id).visibility == View.VISIBLE

    @Test fun optionalUpdateShowsItsNotesQueuesTheApkAndCanBeSkipped() {
        // Latest code 2 is above the app's 1 and minimum 0 is below it, which makes this update
        // optional.
        stub.backend.setUpdate(2, "1.1", 0, "Faster start")
        val controller = launch()
        val gate = controller.get()
        val offer = status(gate)
        assertTrue(offer, offer.startsWith("Доступна новая версия.\nСейчас: 1 · новая: 2 (1.1)") && offer.endsWith("Faster start"))

        gate.findViewById<View>(R.id.btnAcceptUpdate).performClick()
        // The saved file name joins the version name and code (1.1 and 2), while the server path
        // uses only the code, as the next assertions show.
        assertTrue(status(gate).contains("Dialogeon-1.1-2.apk"))
        val downloads = shadowOf(stub.context.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The shadow keeps requests by download id; rather than assume an id, the first of ids 0
        // to 9 that has a request is taken.
        val request = shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals(stub.backend.httpBaseUrl() + "/app/Dialogeon-2.apk", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/Download/Dialogeon-1.1-2.apk"))
        assertTrue(visible(gate, R.id.btnOpenDownloads))

        // Coming back from the downloads screen keeps the instructions instead of checking again.
        controller.pause().resume()
        // The text after the resume is still the download-started one, so no new check ran.
        assertTrue(status(gate).startsWith("Загрузка APK началась."))

        gate.findViewById<View>(R.id.btnCloseUpdate).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(gate).nextStartedActivity.component!!.className)
    }

    @Test fun mandatoryUpdateOnlyFinishesOnBackAndClose() {
        // Minimum 2 is above the current 1, so the update is mandatory.
        stub.backend.setUpdate(3, "2.0", 2, "Security fix")
        val first = launch().get()
        assertTrue(status(first).startsWith("Нужно обновить приложение.\nСейчас: 1 · минимум: 2\nНовая версия: 3 (2.0)"))
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)
        // Back finishes the gate without starting MainActivity.
        assertNull(shadowOf(first).nextStartedActivity)

        // The first gate has finished, so a fresh launch is needed to try the accept and close
        // buttons.
        val second = launch().get()
        status(second)
        second.findViewById<View>(R.id.btnAcceptUpdate).performClick()
        assertTrue(status(second).endsWith("Это обязательное обновление. Продолжить без установки нельзя."))
        second.findViewById<View>(R.id.btnCloseUpdate).performClick()
        assertTrue(second.isFinishing)
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test fun failedCheckOffersRetryOnlyWithForceUi() {
        // The stub backend has no route for this path and answers 404, which the gate reports as
        // the manifest error.
        BackendConfig.setUpdateManifestUrl(stub.context, stub.backend.httpBaseUrl() + "/missing.json")
        val shown = launch(forceUi = true).get()
        assertEquals("Не удалось проверить обновление: Manifest HTTP 404", status(shown))
        assertTrue(visible(shown, R.id.btnAcceptUpdate))
        assertNull(shadowOf(shown).nextStartedActivity)

        // With no setUpdate call the latest code is 1, equal to the app's own code, so the retry
        // finds no update.
        BackendConfig.setUpdateManifestUrl(stub.context, stub.backend.updateManifestUrl())
        shown.findViewById<View>(R.id.btnAcceptUpdate).performClick()
        assertEquals("Обновлений нет. Текущая версия: 1", status(shown))
        assertNull(shadowOf(shown).nextStartedActivity)

        // Without forceUi a failed check goes straight on to the shell.
        BackendConfig.setUpdateManifestUrl(stub.context, stub.backend.httpBaseUrl() + "/missing.json")
        val silent = launch().get()
        // The forward happens after the failed check returns, so the test waits for the gate to
        // finish before reading the started intent.
        waitFor { silent.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(silent).nextStartedActivity.component!!.className)
    }
}
