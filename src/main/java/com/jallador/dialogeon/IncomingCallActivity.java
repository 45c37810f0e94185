/*
 * Shows the ringing screen for an incoming call, taking the call id, caller name and both user ids
 * from intent extras, plus an optional auto-accept flag. Accept clears the call notification,
 * signals the backend, records the caller in recent contacts, starts CallService with an accept
 * action and opens CallActivity. Decline signals the backend and sends a decline action to
 * CallService. While started, it polls the backend call state every 1200 ms and closes itself on a
 * terminal state. dismissCurrent lets other code close it for a given call id through a static
 * weak reference.
 */
package com.jallador.dialogeon;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "IncomingCallUI";
    /** The ringing screen shown last, so a terminal push or frame can close it. */
    private static WeakReference<IncomingCallActivity> current = new WeakReference<>(null);

    /** Starts the ringing screen for a call as a new task. */
    public static void show(Context context, String callId, String callerName, String callerUserId, String calleeUserId) {
        Intent i = new Intent(context, IncomingCallActivity.class);
        // NEW_TASK allows starting from a non-activity context. CLEAR_TOP with SINGLE_TOP delivers
        // a new call to an instance already on top through onNewIntent instead of stacking a
        // second screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("extra_call_id", callId);
        i.putExtra("extra_caller_name", callerName);
        i.putExtra("extra_caller_user_id", callerUserId);
        i.putExtra("extra_callee_user_id", calleeUserId);
        context.startActivity(i);
    }

    /** Finishes the shown ringing screen if it belongs to this call. */
    public static void dismissCurrent(String callId) {
        IncomingCallActivity a = current.get();
        // The id check stops a dismissal meant for one call from closing a screen that now shows
        // another. finish is posted to the UI thread because this can be called from any thread.
        if (a != null && callId != null && callId.equals(a.callId)) a.runOnUiThread(a::finish);
    }

    private String callId;
    private String callerName;
    private String callerUserId;
    private String calleeUserId;
    /**
     * Set from extra_auto_accept, which show never puts. Only other intents aimed at this activity
     * request auto-accept.
     */
    private boolean autoAccept;
    /**
     * Makes auto-accept fire once per request, since onResume runs on every return to the
     * foreground.
     */
    private boolean autoAcceptConsumed;
    private final Handler statePollHandler = new Handler(Looper.getMainLooper());
    /**
     * Prevents double scheduling and makes responses that arrive after onStop stop the poll loop.
     */
    private boolean statePollAttached;
    private final Runnable statePollTick = new Runnable() {
        @Override public void run() { pollStateOnce(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure incoming call UI can show above the lockscreen and wake the screen when possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // Best-effort for older devices.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        // Keep the screen on while the call UI is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_incoming_call);
        // Each new instance replaces the previous reference, so dismissCurrent only reaches the
        // latest screen.
        current = new WeakReference<>(this);

        Intent it = getIntent();
        callId = it.getStringExtra("extra_call_id");
        callerName = it.getStringExtra("extra_caller_name");
        callerUserId = it.getStringExtra("extra_caller_user_id");
        calleeUserId = it.getStringExtra("extra_callee_user_id");
        autoAccept = it.getBooleanExtra("extra_auto_accept", false);

        Button btnAccept = findViewById(R.id.btnAccept);
        Button btnDecline = findViewById(R.id.btnDecline);

        showCaller();

        btnAccept.setOnClickListener(v -> accept());
        btnDecline.setOnClickListener(v -> decline());
    }

    private void showCaller() {
        TextView tvCallerName = findViewById(R.id.tvCallerName);
        TextView tvCallerSub = findViewById(R.id.tvCallerSub);

        // A null, empty or whitespace-only name shows "Unknown". The ID line is hidden when the
        // caller id is blank.
        String safeName = (callerName != null && !callerName.trim().isEmpty()) ? callerName : "Unknown";
        tvCallerName.setText(safeName);
        if (callerUserId != null && !callerUserId.trim().isEmpty()) {
            tvCallerSub.setText("ID: " + callerUserId);
            tvCallerSub.setVisibility(View.VISIBLE);
        } else {
            tvCallerSub.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent so later reads see the newest extras. A null intent leaves every field
        // unchanged.
        if (intent != null) setIntent(intent);
        if (intent == null) return;
        callId = intent.getStringExtra("extra_call_id");
        callerName = intent.getStringExtra("extra_caller_name");
        callerUserId = intent.getStringExtra("extra_caller_user_id");
        calleeUserId = intent.getStringExtra("extra_callee_user_id");
        autoAccept = intent.getBooleanExtra("extra_auto_accept", false);
        // The shown caller follows the new intent, as in onCreate.
        showCaller();
        // Re-arms auto-accept for a new request. The onResume that follows onNewIntent then posts
        // accept again.
        if (autoAccept) autoAcceptConsumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If auto-accept is requested, run it once the UI is visible.
        if (autoAccept && !autoAcceptConsumed) {
            autoAcceptConsumed = true;
            // Posting defers accept until after onResume returns, so it starts other screens and
            // finishes from a settled state.
            getWindow().getDecorView().post(this::accept);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polls only while visible: attached in onStart, detached in onStop.
        attachCallStateListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        detachCallStateListener();
    }

    private void accept() {
        // Without a call id nothing can be signaled, so the screen just closes.
        if (callId == null || callId.trim().isEmpty()) {
            finish();
            return;
        }

        // If accepted from the incoming activity, make sure the heads-up notification is cleared.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Clearing the notification is best-effort, so any failure is swallowed.
            if (nm != null) nm.cancel(CallActions.NOTIF_ID_CALL);
        } catch (Throwable ignored) {}

        // Notify backend of accept.
        CallSignaling.accept(callId, callerName, callerUserId, calleeUserId, null);

        // Make sure caller appears in call history for the callee.
        if (callerUserId != null && !callerUserId.trim().isEmpty()) {
            RecentContactsStore.upsert(getApplicationContext(), callerUserId, callerName, null);
        }

        Intent svc = new Intent(this, CallService.class);
        svc.setAction("com.jallador.dialogeon.action.ACCEPT_CALL");
        svc.putExtra("extra_call_id", callId);
        svc.putExtra("extra_caller_name", callerName);
        svc.putExtra("extra_caller_user_id", callerUserId);
        svc.putExtra("extra_callee_user_id", calleeUserId);
        // Accepting from this screen always asks for video.
        svc.putExtra("extra_enable_video", true);
        // Start as a foreground service only when notifications may be posted.
        if (NotifUtil.canPostNotifications(this)) {
            ContextCompat.startForegroundService(this, svc);
        } else {
            startService(svc);
        }

        Intent call = new Intent(this, CallActivity.class);
        call.putExtra("extra_call_id", callId);
        call.putExtra("extra_caller_name", callerName);
        call.putExtra("extra_caller_user_id", callerUserId);
        call.putExtra("extra_callee_user_id", calleeUserId);
        call.putExtra("extra_is_caller", false);
        call.putExtra("extra_call_accepted", true);
        // CLEAR_TOP with SINGLE_TOP reuses a CallActivity already in the task instead of making a
        // second one.
        call.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(call);
        // Finishing after the start removes the ringing screen from the back stack.
        finish();
    }

    private void decline() {
        if (callId == null || callId.trim().isEmpty()) {
            finish();
            return;
        }
        // Notify backend of decline, then stop the local call service.
        CallSignaling.decline(callId, callerName, callerUserId, calleeUserId, null);

        Intent svc = new Intent(this, CallService.class);
        svc.setAction("com.jallador.dialogeon.action.DECLINE_CALL");
        svc.putExtra("extra_call_id", callId);
        svc.putExtra("extra_caller_name", callerName);
        svc.putExtra("extra_caller_user_id", callerUserId);
        svc.putExtra("extra_callee_user_id", calleeUserId);
        // Decline uses a plain startService, not a foreground start.
        startService(svc);
        finish();
    }

    private void attachCallStateListener() {
        if (statePollAttached) return;
        // With no id the flag stays false, so a later onStart can try to attach again.
        if (callId == null || callId.trim().isEmpty()) return;
        statePollAttached = true;
        // Removing before posting keeps at most one tick pending.
        statePollHandler.removeCallbacks(statePollTick);
        statePollHandler.postDelayed(statePollTick, 1200);
    }

    private void detachCallStateListener() {
        statePollAttached = false;
        statePollHandler.removeCallbacks(statePollTick);
    }

    private void pollStateOnce() {
        // removeCallbacks cannot recall a request already sent, so both the tick and its response
        // recheck the flag.
        if (!statePollAttached) return;
        if (callId == null || callId.trim().isEmpty()) return;
        BackendApi.getCallState(
                getApplicationContext(),
                callId,
                new BackendApi.Callback<String>() {
                    @Override
                    public void onResult(String state, Throwable error) {
                        if (!statePollAttached) return;
                        // Only these four strings end the screen. For example, "declined" finishes
                        // it, while "ringing", a null state or an error reschedules; the error
                        // argument is never inspected.
                        if ("ended".equals(state) || "declined".equals(state) || "rejected".equals(state) || "cancelled".equals(state)) {
                            // Caller hung up/declined before callee answered.
                            finish();
                        } else {
                            // Rescheduling only after each response means requests never overlap.
                            // The 1200 ms gap counts from the response, not from the request.
                            statePollHandler.postDelayed(statePollTick, 1200);
                        }
                    }
                }
        );
    }
}
