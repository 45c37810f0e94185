/*
 * Gates entry into the app on an update check. On creation it fetches an update manifest off the
 * main thread and compares the installed version code with the manifest's minimum and latest
 * codes. It then shows a mandatory or optional update prompt, or forwards to MainActivity.
 * Accepting enqueues an APK download through UpdateClient and points the user to the system
 * downloads screen, falling back to opening the APK link externally. The flags mandatory,
 * checkCompleted, downloadStarted and skipInitialResume are shared by the check, the resume
 * handler and the close path. With the force-UI extra set, results that would otherwise jump
 * straight to MainActivity stay on screen.
 */
package com.jallador.dialogeon.update

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.jallador.dialogeon.BackendConfig
import com.jallador.dialogeon.MainActivity
import com.jallador.dialogeon.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateGateActivity : ComponentActivity() {

    /**
     * True only when the launching intent carries EXTRA_FORCE_UI set to true; a missing intent or
     * extra gives false. It is read once, lazily, on first use.
     */
    private val forceUi: Boolean by lazy {
        intent?.getBooleanExtra(EXTRA_FORCE_UI, false) == true
    }

    private lateinit var progress: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var btnAccept: Button
    private lateinit var btnOpenDownloads: Button
    private lateinit var btnClose: Button

    private val updateClient by lazy { UpdateClient(applicationContext) }

    /**
     * Set only by a successful check and never cleared, so after a failed re-check it still holds
     * the previous manifest; it is null until a check succeeds.
     */
    private var lastManifest: UpdateManifest? = null
    private var mandatory: Boolean = false
    private var downloadStarted: Boolean = false

    private var checkCompleted: Boolean = false
    /**
     * onResume runs right after onCreate, which has already started a check; this flag turns that
     * first resume into a no-op so the manifest is not fetched twice.
     */
    private var skipInitialResume: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_gate)
        // Back presses go through closeUpdateGate, so they follow the same mandatory rule as the
        // close button.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    closeUpdateGate()
                }
            }
        )


        progress = findViewById(R.id.progress)
        tvStatus = findViewById(R.id.tvStatus)
        btnAccept = findViewById(R.id.btnAcceptUpdate)
        btnOpenDownloads = findViewById(R.id.btnOpenDownloads)
        btnClose = findViewById(R.id.btnCloseUpdate)

        btnAccept.setOnClickListener { onAcceptClicked() }
        btnOpenDownloads.setOnClickListener { openDownloadsUi() }
        btnClose.setOnClickListener { closeUpdateGate() }

        startCheck()
    }

    /**
     * Later resumes, such as returning from another app, re-run the check unless a download was
     * started, so a user who left during a mandatory prompt is checked again.
     */
    override fun onResume() {
        super.onResume()

        if (skipInitialResume) {
            skipInitialResume = false
            return
        }

        if (downloadStarted) return

        startCheck()
    }


    /**
     * Resets both flags first, so while a fetch is in flight closeUpdateGate only finishes the
     * activity. The fetch runs on Dispatchers.IO inside runCatching, and the result is handled
     * back on the lifecycle scope's main dispatcher, where the views are touched.
     */
    private fun startCheck() {
        checkCompleted = false
        downloadStarted = false

        uiChecking()

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { updateClient.fetchManifest(BackendConfig.getUpdateManifestUrl(applicationContext)) }
            }

            // A failed fetch is treated as non-mandatory; without forceUi the user goes straight
            // to MainActivity, and with it the accept button becomes a retry of the check.
            result.fold(
                onSuccess = { manifest ->
                    checkCompleted = true
                    lastManifest = manifest
                    decide(manifest)
                },
                onFailure = { e ->
                    checkCompleted = true

                    mandatory = false
                    progress.visibility = View.GONE
                    btnOpenDownloads.visibility = View.GONE

                    configureAcceptButton(text = "Повторить проверку") { startCheck() }
                    btnAccept.visibility = if (forceUi) View.VISIBLE else View.GONE

                    tvStatus.text = "Не удалось проверить обновление: ${e.message ?: e.javaClass.simpleName}"

                    if (!forceUi) goMain()
                }
            )
        }
    }

    /**
     * Any difference between latest and current counts as an update, while mandatory needs current
     * strictly below the minimum. Example: with minimum 42 and latest 45, current 40 gives the
     * mandatory prompt, 43 the optional one, and 45 either the no-update screen or MainActivity.
     */
    private fun decide(m: UpdateManifest) {
        val currentVc = currentVersionCode()
        val minSupported = m.minSupportedVersionCode
        val latest = m.latestVersionCode

        val isUpdateAvailable = latest != currentVc
        mandatory = currentVc < minSupported

        when {
            mandatory -> uiMandatoryUpdate(m, currentVc, minSupported)
            isUpdateAvailable -> uiOptionalUpdate(m, currentVc)
            else -> {
                if (forceUi) uiNoUpdate(currentVc) else goMain()
            }
        }
    }

    private fun uiChecking() {
        progress.visibility = View.VISIBLE
        btnAccept.visibility = View.GONE
        btnOpenDownloads.visibility = View.GONE
        tvStatus.text = "Проверяем обновление..."
    }

    private fun uiMandatoryUpdate(m: UpdateManifest, currentVc: Long, minSupported: Long) {
        progress.visibility = View.GONE
        btnOpenDownloads.visibility = View.GONE

        configureAcceptButton("Загрузить обновление") { onAcceptClicked() }
        btnAccept.visibility = View.VISIBLE

        // Release notes are appended after a blank line only when they are not blank.
        tvStatus.text = buildString {
            append("Нужно обновить приложение.\n")
            append("Сейчас: $currentVc · минимум: $minSupported\n")
            append("Новая версия: ${m.latestVersionCode} (${m.latestVersionName})")
            if (m.releaseNotes.isNotBlank()) {
                append("\n\n")
                append(m.releaseNotes)
            }
        }
    }

    private fun uiOptionalUpdate(m: UpdateManifest, currentVc: Long) {
        progress.visibility = View.GONE
        btnOpenDownloads.visibility = View.GONE

        configureAcceptButton("Загрузить обновление") { onAcceptClicked() }
        btnAccept.visibility = View.VISIBLE

        tvStatus.text = buildString {
            append("Доступна новая версия.\n")
            append("Сейчас: $currentVc · новая: ${m.latestVersionCode} (${m.latestVersionName})")
            if (m.releaseNotes.isNotBlank()) {
                append("\n\n")
                append(m.releaseNotes)
            }
        }
    }

    private fun uiNoUpdate(currentVc: Long) {
        progress.visibility = View.GONE
        btnAccept.visibility = View.GONE
        btnOpenDownloads.visibility = View.GONE
        tvStatus.text = "Обновлений нет. Текущая версия: $currentVc"
    }


    /**
     * Without a manifest it offers a fresh check instead of a download. Otherwise it disables the
     * buttons and enqueues the download on IO; the rest of the block resumes on the main thread
     * once withContext returns, and any exception from the enqueue lands in onFailure.
     */
    private fun onAcceptClicked() {
        val manifest = lastManifest
        if (manifest == null) {
            progress.visibility = View.GONE
            btnOpenDownloads.visibility = View.GONE

            configureAcceptButton("Повторить проверку") { startCheck() }
            btnAccept.visibility = View.VISIBLE

            tvStatus.text = "Нет данных об обновлении. Повторите проверку."
            return
        }

        setButtonsEnabled(false)
        progress.visibility = View.VISIBLE
        btnAccept.visibility = View.GONE
        btnOpenDownloads.visibility = View.GONE
        tvStatus.text = "Запускаем загрузку APK..."

        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    updateClient.enqueueApkDownload(manifest)
                }

                // Stops onResume from re-checking and replacing the download instructions when the
                // user comes back from the downloads screen.
                downloadStarted = true

                progress.visibility = View.GONE
                btnAccept.visibility = View.GONE
                btnOpenDownloads.visibility = View.VISIBLE

                setButtonsEnabled(true)

                val versionName = manifest.latestVersionName
                val versionCode = manifest.latestVersionCode

                tvStatus.text = buildString {
                    append("Загрузка APK началась.\n")
                    append(
                        "После завершения откройте " +
                            "Dialogeon-${versionName}-$versionCode.apk " +
                            "из загрузок и установите обновление."
                    )
                    // The mandatory flag comes from the last decide call, so the warning matches
                    // the prompt the user accepted.
                    if (mandatory) {
                        append("\n\nЭто обязательное обновление. Продолжить без установки нельзя.")
                    }
                }

                Toast.makeText(this@UpdateGateActivity, "Загрузка APK началась", Toast.LENGTH_SHORT).show()
                expandNotificationShade()
            }.onFailure { e ->
                downloadStarted = false

                // Clears downloadStarted above so a later resume checks again, and swaps the
                // button to retry the same download.
                progress.visibility = View.GONE
                btnOpenDownloads.visibility = View.GONE

                configureAcceptButton("Повторить загрузку") { onAcceptClicked() }
                btnAccept.visibility = View.VISIBLE

                setButtonsEnabled(true)

                tvStatus.text =
                    "Не удалось начать загрузку: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /**
     * Replaces the button's only click listener, so whichever call ran last decides what the
     * button does; the listener set in onCreate is overwritten by the first call.
     */
    private fun configureAcceptButton(text: String, action: () -> Unit) {
        btnAccept.text = text
        btnAccept.setOnClickListener {
            action()
        }
    }

    /**
     * The close button is left out, so the user can still leave while a download is being
     * enqueued.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        btnAccept.isEnabled = enabled
        btnOpenDownloads.isEnabled = enabled
    }

    // Uses the hidden StatusBarManager API via reflection; failures are ignored.
    private fun expandNotificationShade() {
        runCatching {
            val sb = getSystemService("statusbar")
            val m = Class.forName("android.app.StatusBarManager")
                .getMethod("expandNotificationsPanel")
            m.invoke(sb)
        }
    }

    /**
     * The external link is opened only when no activity handles the downloads view intent; other
     * exceptions from startActivity propagate.
     */
    private fun openDownloadsUi() {
        try {
            val downloadsIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(downloadsIntent)
        } catch (_: ActivityNotFoundException) {
            openApkUrlExternally()
        }
    }

    /**
     * Returns silently when no manifest has been loaded; any failure getting the URI or launching
     * the intent is shown in the status text instead of being thrown.
     */
    private fun openApkUrlExternally() {
        val m = lastManifest ?: return

        runCatching {
            val apkUri = updateClient.openDownloadedApkInBrowser(m).uri
            val browserIntent = Intent(Intent.ACTION_VIEW, apkUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(browserIntent)
        }.onFailure { e ->
            tvStatus.text =
                "Не удалось открыть ссылку на APK: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Reads this package's own info, using longVersionCode on API 28 and later and the int
     * versionCode below that. Any failure yields 0, which decide treats as below any positive
     * minimum, so the update becomes mandatory.
     */
    private fun currentVersionCode(): Long {
        return runCatching {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
        }.getOrDefault(0L)
    }
    /**
     * Goes on to MainActivity only after a check has finished and the update is not mandatory;
     * during a check or a mandatory update it only finishes this activity.
     */
    private fun closeUpdateGate() {
        if (!mandatory && checkCompleted) {
            goMain()
        } else {
            finish()
        }
    }
    /**
     * CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the stack instead of adding
     * another, and finish removes the gate from the back stack.
     */
    private fun goMain() {
        val i = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(i)
        finish()
    }

    companion object {
        /**
         * Intent extra key that callers set to true to keep the gate on screen when it would
         * otherwise go straight to MainActivity.
         */
        const val EXTRA_FORCE_UI = "extra_force_ui"
    }
}
