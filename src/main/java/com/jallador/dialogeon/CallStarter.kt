package com.jallador.dialogeon

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

object CallStarter {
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
            val callerName = UserIdentity.getUserName(appContext) ?: "User"

            BackendApi.createCall(
                appContext,
                calleeUserId,
                callerName,
                object : BackendApi.Callback<BackendApi.CreateCallResult> {
                    override fun onResult(result: BackendApi.CreateCallResult?, error: Throwable?) {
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
                        }
                    }
                }
            )
        }
    }
}
