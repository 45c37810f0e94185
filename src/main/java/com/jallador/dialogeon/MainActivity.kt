package com.jallador.dialogeon

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.jallador.dialogeon.nativecall.NativeCallAuthStore
import com.jallador.dialogeon.nativecall.NativePushRegistrar
import com.jallador.dialogeon.ui.KeyboardAwarePadding

/**
 * Web shell: hosts the web messenger in a WebView and gives the page one JavaScript interface,
 * [JS_INTERFACE_NAME], for the native calls it needs (identity, logout, pending share, call binding
 * and outgoing calls).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var keyboardPadding: KeyboardAwarePadding? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_shell)

        // The WebView fills the screen, so no extra gutter is added around it.
        keyboardPadding = KeyboardAwarePadding(findViewById(R.id.shellRoot), basePaddingDp = 0f).also { it.attach() }

        val progress = findViewById<ProgressBar>(R.id.shellProgress)
        webView = findViewById(R.id.shellWebView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
            }
        }
        webView.addJavascriptInterface(WebBridge(), JS_INTERFACE_NAME)

        // The share is staged before the page loads, so the page finds it on its first read.
        NativeShareStore.stageIntentIfPossible(this, intent)
        webView.loadUrl(buildShellUrl(intent))
    }

    /**
     * A running shell (singleTop, or CLEAR_TOP with SINGLE_TOP from the callers) reloads only when
     * the intent names a peer or brings a share; a plain relaunch keeps the page as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val staged = NativeShareStore.stageIntentIfPossible(this, intent)
        if (staged || peerFrom(intent) != null) {
            webView.loadUrl(buildShellUrl(intent))
        }
    }

    override fun onDestroy() {
        keyboardPadding?.detach()
        keyboardPadding = null
        super.onDestroy()
    }

    /**
     * Peer id and name from the extras (UserActionActivity, ChatNotif), else from the data URL's
     * peerUserId/peerName query (ChatNotif). Null when no peer id is given.
     */
    private fun peerFrom(intent: Intent?): Pair<String, String?>? {
        val data = intent?.data?.takeIf { it.isHierarchical }
        val peerUserId = intent?.getStringExtra(EXTRA_OPEN_PEER_USER_ID)?.trim()?.takeIf { it.isNotBlank() }
            ?: data?.getQueryParameter("peerUserId")?.trim()?.takeIf { it.isNotBlank() }
            ?: return null
        val peerName = intent?.getStringExtra(EXTRA_OPEN_PEER_NAME)?.trim()?.takeIf { it.isNotBlank() }
            ?: data?.getQueryParameter("peerName")?.trim()?.takeIf { it.isNotBlank() }
        return peerUserId to peerName
    }

    private fun buildShellUrl(intent: Intent?): String {
        val builder = Uri.parse(BackendConfig.getWebAppUrl(this)).buildUpon()
            .appendQueryParameter("nativeShell", "1")
        peerFrom(intent)?.let { (peerUserId, peerName) ->
            builder.appendQueryParameter("peerUserId", peerUserId)
            peerName?.let { builder.appendQueryParameter("peerName", it) }
        }
        return builder.build().toString()
    }

    /**
     * Methods are called by the page on the WebView's bridge thread. The share reads answer there
     * directly; the other calls only start asynchronous work and are moved to the main thread,
     * where ChatRelay keeps its state.
     */
    private inner class WebBridge {

        @JavascriptInterface
        fun syncIdentityFromWeb(userId: String?, displayName: String?, dialogeonNumber: String?) {
            runOnUiThread {
                AccountSessionBridge.syncIdentityFromWeb(this@MainActivity, userId, displayName, dialogeonNumber)
            }
        }

        @JavascriptInterface
        fun performNativeLogout() {
            runOnUiThread { AccountSessionBridge.performNativeLogout(this@MainActivity) }
        }

        @JavascriptInterface
        fun consumePendingMetaJson(): String? = NativeShareStore.consumePendingMetaJson(this@MainActivity)

        @JavascriptInterface
        fun consumePendingFileBase64(fileId: String?): String? =
            NativeShareStore.consumePendingFileBase64(this@MainActivity, fileId)

        @JavascriptInterface
        fun consumePendingFileChunkBase64(fileId: String?, offset: Long, maxBytes: Int): String? =
            NativeShareStore.consumePendingFileChunkBase64(this@MainActivity, fileId, offset, maxBytes)

        @JavascriptInterface
        fun clearPendingPayload(token: String?): Boolean =
            NativeShareStore.clearPendingPayload(this@MainActivity, token)

        /** Stores the binding the web got from the server, then registers the cached push token. */
        @JavascriptInterface
        fun cacheBindResult(jsonString: String?) {
            runOnUiThread {
                NativeCallAuthStore.cacheBindResult(this@MainActivity, jsonString)
                NativePushRegistrar.registerCachedTokenIfPossible(this@MainActivity, "web_bind")
            }
        }

        @JavascriptInterface
        fun startOutgoingCall(calleeUserId: String) {
            runOnUiThread { CallStarter.startOutgoingCall(this@MainActivity, calleeUserId) }
        }
    }

    companion object {
        const val EXTRA_OPEN_PEER_USER_ID = "extra_open_peer_user_id"
        const val EXTRA_OPEN_PEER_NAME = "extra_open_peer_name"
        const val JS_INTERFACE_NAME = "DialogeonNative"
    }
}
