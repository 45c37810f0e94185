/*
 * Drives the tech info activity under Robolectric against the stub backend behind StubRule. It
 * checks that the text report reflects the stored installation identity, that refresh syncs the
 * device to the server, that a resume picks up a newly granted camera permission, and that a
 * confirmed reset rotates the installation key. Both tests reach the post-reset state through
 * confirmReset. The second test shows that the key still rotates when the server sync cannot
 * succeed.
 */
package com.jallador.dialogeon

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 7: the tech info screen. */
@RunWith(RobolectricTestRunner::class)
class TechInfoTest {
    @get:Rule val stub = StubRule()
    /**
     * A getter, so the context is read from the rule on each access rather than once when the test
     * class is built.
     */
    private val ctx get() = stub.context

    /**
     * The wait matches only the start of the toast because the failure toast in the second test
     * extends the success text, so one helper covers both outcomes.
     */
    private fun confirmReset(screen: TechInfoActivity) {
        screen.findViewById<TextView>(R.id.btnResetInstallationKey).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("ID установки пересоздан") == true }
    }

    /**
     * The steps depend on each other: sign-in gives user 1001 at generation 1, refresh syncs that
     * key, and reset releases it and syncs a new one.
     */
    @Test fun showsTheStateRefreshSyncsAndResetReleasesRotatesAndSyncsAgain() {
        signInApp()
        val controller = Robolectric.buildActivity(TechInfoActivity::class.java).setup()
        val screen = controller.get()
        // A lambda, so every assertion rereads the report after the clicks and the resume have
        // rebuilt it.
        val text = { screen.findViewById<TextView>(R.id.tvTechInfo).text.toString() }
        // Captured before the reset so the old key's server record can be checked as released at
        // the end.
        val key = DeviceIdentity.getSnapshot(ctx).installationKey
        listOf("UserId: 1001\n", "Dialogeon number: 5551001\n", "Installation key: $key\n", "Generation: 1\n",
            "Server sync status: —\n", "  CAMERA      : false\n", "Last FCM token:\n(not loaded yet)\n")
            .forEach { assertTrue(it, text().contains(it)) }

        // The refresh toast is already shown after the click, but the synced status only appears
        // once the background sync returns, hence the wait.
        screen.findViewById<TextView>(R.id.btnRefreshInstallState).performClick()
        assertEquals("Состояние установки обновлено", ShadowToast.getTextOfLatestToast())
        waitFor { text().contains("Server sync status: synced\n") }
        assertEquals("1001", stub.device(key).getString("userId"))

        // Back from the settings with the camera allowed.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA)
        // Pausing and resuming is enough to rebuild the report, so the granted permission shows
        // without any click.
        controller.pause().resume()
        assertTrue(text().contains("  CAMERA      : true\n"))

        confirmReset(screen)
        assertEquals("ID установки пересоздан", ShadowToast.getTextOfLatestToast())
        val newKey = DeviceIdentity.getSnapshot(ctx).installationKey
        listOf("Installation key: $newKey\n", "Generation: 2\n", "Server sync reason: manual_reset_resync\n")
            .forEach { assertTrue(it, text().contains(it)) }
        assertEquals("released", stub.device(key).getString("status"))
        assertEquals("1001", stub.device(newKey).getString("userId"))
    }

    /**
     * The stub backend numbers users from 1001 upward, so 4040 is unknown and /api/devices/sync
     * answers 404, leaving the sync status at error.
     */
    @Test fun resetStillRotatesWhenTheServerCannotSync() {
        cacheIdentity("4040")
        val screen = Robolectric.buildActivity(TechInfoActivity::class.java).setup().get()
        confirmReset(screen)
        assertEquals("ID установки пересоздан, серверная синхронизация не удалась", ShadowToast.getTextOfLatestToast())
        val text = screen.findViewById<TextView>(R.id.tvTechInfo).text.toString()
        assertTrue(text.contains("Generation: 2\n") && text.contains("Server sync status: error\n"))
    }
}
