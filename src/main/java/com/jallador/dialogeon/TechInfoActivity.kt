/*
 * Shows a selectable diagnostic screen listing account identity, the local installation record and
 * its server sync state, runtime permissions, notification state and the last FCM token. Every
 * redraw goes through refreshTechText, which rebuilds the whole string with buildTechText. It runs
 * in onCreate, on each resume and after either button. The refresh button touches the installation
 * record and starts a registry sync, then redraws both immediately and when the sync completes.
 * The reset button asks for confirmation first, then redraws and shows a toast once the reset
 * finishes.
 */
package com.jallador.dialogeon

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.jallador.dialogeon.audio.IncomingCallAudioGuard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TechInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tech_info)

        val tvTechInfo = findViewById<TextView>(R.id.tvTechInfo)
        // Being selectable lets long values such as the installation key or the token be selected
        // and copied from the screen.
        tvTechInfo.setTextIsSelectable(true)

        findViewById<MaterialButton>(R.id.btnRefreshInstallState).setOnClickListener {
            DeviceIdentity.touch(this, "tech_info_refresh")
            DeviceRegistry.syncIfPossible(this, "tech_info_refresh", object : DeviceRegistry.Completion {
                override fun onDone(ok: Boolean) {
                    // The callback is wrapped in runOnUiThread so the view update happens on the
                    // main thread, whatever thread DeviceRegistry calls back on.
                    runOnUiThread { refreshTechText() }
                }
            })
            // This immediate redraw shows the touched state before the sync answers, and the
            // callback redraws again afterwards. The toast appears whether or not the sync later
            // succeeds.
            refreshTechText()
            Toast.makeText(this, "Состояние установки обновлено", Toast.LENGTH_SHORT).show()
        }

        findViewById<MaterialButton>(R.id.btnResetInstallationKey).setOnClickListener {
            confirmResetInstallationKey()
        }

        refreshTechText()
    }

    override fun onResume() {
        super.onResume()
        // Touch runs before the redraw, so whatever it records is already in the snapshot that
        // buildTechText reads.
        DeviceIdentity.touch(this, "tech_info_resume")
        refreshTechText()
    }

    private fun refreshTechText() {
        // The view is looked up again on each call, and the whole text is replaced rather than
        // appended to.
        findViewById<TextView>(R.id.tvTechInfo).text = buildTechText()
    }

    private fun confirmResetInstallationKey() {
        AlertDialog.Builder(this)
            .setTitle("Сбросить ID установки")
            .setMessage("Будет создан новый локальный installation_key. Локальная запись устройства пересоздастся, а серверная тестовая запись будет сначала отпущена, затем заново синхронизирована.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сбросить") { _, _ ->
                DeviceRegistry.resetInstallation(this, "manual_reset", object : DeviceRegistry.Completion {
                    override fun onDone(ok: Boolean) {
                        // The completion can arrive off the main thread, so both the redraw and
                        // the toast are posted to the UI thread.
                        runOnUiThread {
                            refreshTechText()
                            // The toast always says the ID was recreated, and only the sync part
                            // depends on ok. For example, ok=false adds the note that the server
                            // sync failed.
                            Toast.makeText(
                                this@TechInfoActivity,
                                if (ok) "ID установки пересоздан" else "ID установки пересоздан, серверная синхронизация не удалась",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
            }
            .show()
    }

    private fun buildTechText(): String {
        val userId = UserIdentity.getUserId(this)
        val clientId = UserIdentity.getOrCreateClientId(this)
        val userName = UserIdentity.getUserName(this).orEmpty()
        val dialogeonNumber = UserIdentity.getDialogeonNumber(this).orEmpty()
        val accountInitialized = UserIdentity.isAccountInitialized(this)
        val passwordBound = UserIdentity.isPasswordBound(this)
        val device = DeviceIdentity.getSnapshot(this)

        // Checking permissions
        val isMicGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        val isCamGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

        val isNotifGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
        } else true

        // This app-level notification switch is checked separately from the permission, so the two
        // values can differ.
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val dndAccess = IncomingCallAudioGuard.hasNotificationPolicyAccess(this)
        // Токена может ещё не быть. Тогда показываем явную заглушку, а не пустое поле.
        val lastToken = UserIdentity.getLastFcmToken(this) ?: "(not loaded yet)"

        return buildString {
            appendLine("Account / current auth")
            appendLine("UserId: $userId")
            appendLine("ClientId: $clientId")
            // Because orEmpty turned null into an empty string, both a missing name and a blank
            // name skip this line.
            if (!userName.isBlank()) appendLine("Name: $userName")
            if (!dialogeonNumber.isBlank()) appendLine("Dialogeon number: $dialogeonNumber")
            appendLine("Account initialized: $accountInitialized")
            appendLine("Password bound: $passwordBound")
            appendLine("SDK: ${Build.VERSION.SDK_INT}")
            // A null endpoint id prints an em dash instead of the text "null".
            appendLine("EndpointId: ${UserIdentity.getEndpointId(this@TechInfoActivity)?.toString() ?: "—"}")
            appendLine()
            appendLine("Installation identity / local only")
            appendLine("Installation key: ${device.installationKey}")
            appendLine("Generation: ${device.generation}")
            appendLine("Created: ${formatTs(device.createdAtMs)}")
            appendLine("Last seen: ${formatTs(device.lastSeenAtMs)}")
            appendLine("Last seen source: ${device.lastSeenSource ?: "—"}")
            appendLine("Last reset: ${formatOptionalTs(device.lastResetAtMs)}")
            appendLine("Last bound userId: ${device.lastBoundUserId ?: "—"}")
            appendLine("Last bound number: ${device.lastBoundNumber ?: "—"}")
            appendLine("Last bound at: ${formatOptionalTs(device.lastBoundAtMs)}")
            appendLine("Last logout at: ${formatOptionalTs(device.lastLogoutAtMs)}")
            appendLine("Server device id: ${device.serverDeviceId?.toString() ?: "—"}")
            appendLine("Server device code: ${device.serverDeviceCode ?: "—"}")
            appendLine("Server sync at: ${formatOptionalTs(device.serverLastSyncAtMs)}")
            appendLine("Server sync status: ${device.serverLastSyncStatus ?: "—"}")
            appendLine("Server sync reason: ${device.serverLastSyncReason ?: "—"}")
            appendLine("Server sync userId: ${device.serverLastSyncUserId ?: "—"}")
            appendLine("Server sync message: ${device.serverLastSyncMessage ?: "—"}")
            appendLine("Server release at: ${formatOptionalTs(device.serverLastReleaseAtMs)}")
            appendLine("Summary: ${DeviceDebug.summarize(device)}")
            appendLine()

            appendLine("Runtime permissions:")
            appendLine("  RECORD_AUDIO: $isMicGranted")
            appendLine("  CAMERA      : $isCamGranted")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appendLine("  POST_NOTIFICATIONS: $isNotifGranted")
            }
            appendLine()

            appendLine("Notifications enabled: $notificationsEnabled")
            appendLine("DND / policy access: $dndAccess")
            appendLine()
            appendLine("Last FCM token:")
            appendLine(lastToken)
        }
    }

    /**
     * A new formatter is created on every call, so no SimpleDateFormat instance is shared. The
     * default locale and time zone shape the output, and 0 prints as the 1970 epoch in local time.
     */
    private fun formatTs(value: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(value))

    /**
     * Null or non-positive values print as an em dash. For example, 0L gives "—", while formatTs
     * would turn the same 0 into a 1970 date.
     */
    private fun formatOptionalTs(value: Long?): String =
        if (value == null || value <= 0L) "—" else formatTs(value)
}
