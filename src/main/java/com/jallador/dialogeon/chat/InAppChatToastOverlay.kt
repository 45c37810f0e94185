package com.jallador.dialogeon.chat

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

/** Shows chat toasts inside the activity, just above [anchor] (the chat's input bar). */
class InAppChatToastOverlay(
    private val activity: Activity,
    private val anchor: View,
) : ChatToasts.InAppHost {
    override fun show(text: String) {
        activity.runOnUiThread {
            Snackbar.make(anchor, text, Snackbar.LENGTH_LONG).setAnchorView(anchor).show()
        }
    }
}
