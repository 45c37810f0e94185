/*
 * Starts an outgoing call. It makes sure the user is bootstrapped, asks BackendApi.createCall to
 * create the call and, on success, opens OutgoingCallActivity with the call id and both user ids.
 * A failed bootstrap or a null create result shows a long toast and stops there. Toasts and the
 * activity start go through onMain, so they run on the main thread whichever thread the callbacks
 * arrive on.
 */
package com.jallador.dialogeon

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

object CallStarter {
    /**
     * A new Handler is built on the main looper for each call. post always queues the block, so it
     * never runs inline, even when already on the main thread.
     */
    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    fun startOutgoingCall(context: Context, calleeUserId: String) {
        val appContext = context.applicationContext

        UserIdentity.ensureBootstrapped(appContext) { ok ->
            if (!ok) {
                onMain {
                    Toast.makeText(appContext, "Bootstrap failed", Toast.LENGTH_LONG).show()
                }
                return@ensureBootstrapped
            }

            UserIdentity.getUserId(appContext)
            // A missing user name is sent to the backend as "User".
            val callerName = UserIdentity.getUserName(appContext) ?: "User"

            BackendApi.createCall(
                appContext,
                calleeUserId,
                callerName,
                object : BackendApi.Callback<BackendApi.CreateCallResult> {
                    override fun onResult(result: BackendApi.CreateCallResult?, error: Throwable?) {
                        // A null result counts as failure even when error is null. The error is
                        // only logged.
                        if (result == null) {
                            Log.e("CALL", "create failed", error)
                            onMain {
                                Toast.makeText(appContext, "Call failed", Toast.LENGTH_LONG).show()
                            }
                            return
                        }

                        Log.d("CALL", "call created id=${result.callId}")
                        onMain {
                            Toast.makeText(appContext, "Calling...", Toast.LENGTH_SHORT).show()
                            // The ringing screen shows the callee as the contacts list names them.
                            val calleeName = RecentContactsStore.getAll(appContext)
                                .firstOrNull { it.userId == result.calleeUserId }?.displayName ?: result.calleeUserId
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from the application context rather than from an Activity.
                            appContext.startActivity(Intent(appContext, OutgoingCallActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtra("extra_call_id", result.callId)
                                // If no recent contact has a matching userId, the callee user id
                                // itself is shown as the name.
                                putExtra("extra_caller_name", calleeName)
                                putExtra("extra_caller_user_id", result.callerUserId)
                                putExtra("extra_callee_user_id", result.calleeUserId)
                            })
                        }
                    }
                }
            )
        }
    }
}
