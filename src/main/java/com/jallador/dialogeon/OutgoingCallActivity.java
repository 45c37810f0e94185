/*
 * Shows the caller's waiting screen for an outgoing call, with extras loaded through applyIntent.
 * While started, it polls call metadata every 900 ms. "accepted", "media_ready" or "in_call" opens
 * CallActivity, terminal states close the screen, and any other state keeps polling. Each result
 * also syncs the loud-ring flag. A loud-ring button appears 10 s after start unless loud ring is
 * already on; pressing it shows a warning dialog and then asks the backend. Hang up signals cancel
 * and sends a hangup action to CallService.
 */
package com.jallador.dialogeon;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class OutgoingCallActivity extends AppCompatActivity {
    private String callId;
    private String callerName; // remote display name (peer)
    private String callerUserId; // caller (me)
    private String calleeUserId; // callee (peer)

    private TextView tvName;
    private TextView tvStatus;
    private Button btnHangup;
    private Button btnLoudRing;

    private final Handler loudRingHandler = new Handler(Looper.getMainLooper());
    private final Runnable showLoudRingRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked when it fires, since 10 s later the screen may be closing or loud ring may
            // already be granted.
            if (isFinishing() || isDestroyed() || btnLoudRing == null || loudRingRequested) {
                return;
            }
            btnLoudRing.setVisibility(View.VISIBLE);
        }
    };

    private final Handler statePollHandler = new Handler(Looper.getMainLooper());
    private boolean statePollAttached;
    /**
     * Ensures CallActivity is started once even if several polls report an active state.
     */
    private boolean movedToCallScreen;
    private boolean loudRingRequested;
    /**
     * While a request is pending, poll-driven updateLoudRingButton calls leave the disabled button
     * and its progress text alone.
     */
    private boolean loudRingInFlight;
    private final Runnable statePollTick = new Runnable() {
        @Override public void run() { pollStateOnce(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow showing above lockscreen for caller UI too (best-effort).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_outgoing_call);

        // Runs before the views are bound because the name text below reads callerName.
        applyIntent(getIntent());
        tvName = findViewById(R.id.tvPeerName);
        tvStatus = findViewById(R.id.tvCallStatus);
        btnHangup = findViewById(R.id.btnHangup);
        btnLoudRing = findViewById(R.id.btnLoudRing);

        tvName.setText((callerName != null && !callerName.trim().isEmpty()) ? callerName : "Unknown");
        tvStatus.setText("Calling...");
        // Hidden at first; scheduleLoudRingButton reveals it after the delay.
        btnLoudRing.setVisibility(View.GONE);

        btnLoudRing.setOnClickListener(v -> showLoudRingWarningDialog());

        btnHangup.setOnClickListener(v -> {
            // Best-effort backend cancel.
            if (callId != null && !callId.trim().isEmpty()) {
                CallSignaling.cancel(callId, callerName, callerUserId, calleeUserId, null);
            }
            // Stop the local call service.
            Intent svc = new Intent(this, CallService.class);
            svc.setAction("com.jallador.dialogeon.action.HANGUP_CALL");
            svc.putExtra("extra_call_id", callId);
            svc.putExtra("extra_caller_name", callerName);
            svc.putExtra("extra_caller_user_id", callerUserId);
            svc.putExtra("extra_callee_user_id", calleeUserId);
            // Marks a hangup before the callee answered.
            svc.putExtra("extra_call_accepted", false);
            startService(svc);
            finish();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) setIntent(intent);
        if (intent == null) return;
        applyIntent(intent);
        // pollStateOnce reads callId on each tick, so polling switches to the new id on its next
        // request.
        if (tvName != null) tvName.setText((callerName != null && !callerName.trim().isEmpty()) ? callerName : "Unknown");
    }

    @Override
    protected void onStart() {
        super.onStart();
        attachStateListener();
        // Each start restarts the 10 s timer and onStop cancels it, so the button needs 10 s of
        // continuous visibility.
        scheduleLoudRingButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
        detachStateListener();
        loudRingHandler.removeCallbacks(showLoudRingRunnable);
    }

    private void applyIntent(Intent intent) {
        if (intent == null) return;
        // A missing extra becomes null and overwrites the earlier value.
        callId = intent.getStringExtra("extra_call_id");
        callerName = intent.getStringExtra("extra_caller_name");
        callerUserId = intent.getStringExtra("extra_caller_user_id");
        calleeUserId = intent.getStringExtra("extra_callee_user_id");
    }

    private void attachStateListener() {
        if (statePollAttached) return;
        if (callId == null || callId.trim().isEmpty()) return;
        statePollAttached = true;
        statePollHandler.removeCallbacks(statePollTick);
        // Removing before posting keeps at most one tick pending.
        statePollHandler.postDelayed(statePollTick, 900);
    }

    private void detachStateListener() {
        statePollAttached = false;
        statePollHandler.removeCallbacks(statePollTick);
    }

    private void pollStateOnce() {
        if (!statePollAttached) return;
        if (callId == null || callId.trim().isEmpty()) return;
        BackendApi.getCallMeta(
                getApplicationContext(),
                callId,
                new BackendApi.Callback<BackendApi.CallMetaResult>() {
                    @Override
                    public void onResult(BackendApi.CallMetaResult result, Throwable error) {
                        if (!statePollAttached) return;
                        // A null result keeps polling; the error argument is not inspected.
                        if (result == null) {
                            statePollHandler.postDelayed(statePollTick, 900);
                            return;
                        }
                        // The backend value wins on each poll, so a grant made elsewhere shows
                        // here and false clears the flag.
                        loudRingRequested = result.getLoudRingRequested();
                        updateLoudRingButton();
                        String state = result.getState();
                        // None of the three active branches reschedules, so polling ends here even
                        // if openActiveCallScreen returns early.
                        if ("accepted".equals(state)) {
                            loudRingHandler.removeCallbacks(showLoudRingRunnable);
                            if (btnLoudRing != null) btnLoudRing.setVisibility(View.GONE);
                            if (tvStatus != null) tvStatus.setText("Connecting...");
                            openActiveCallScreen();
                        } else if ("media_ready".equals(state) || "in_call".equals(state)) {
                            loudRingHandler.removeCallbacks(showLoudRingRunnable);
                            if (btnLoudRing != null) btnLoudRing.setVisibility(View.GONE);
                            openActiveCallScreen();
                        } else if ("ended".equals(state) || "declined".equals(state) || "rejected".equals(state) || "cancelled".equals(state)) {
                            loudRingHandler.removeCallbacks(showLoudRingRunnable);
                            if (btnLoudRing != null) btnLoudRing.setVisibility(View.GONE);
                            finish();
                        } else {
                            // Any other state: keep polling.
                            statePollHandler.postDelayed(statePollTick, 900);
                        }
                    }
                }
        );
    }

    private void scheduleLoudRingButton() {
        // Once loud ring is granted no timer is needed; updateLoudRingButton already shows the
        // button.
        if (loudRingRequested) return;
        loudRingHandler.removeCallbacks(showLoudRingRunnable);
        loudRingHandler.postDelayed(showLoudRingRunnable, 10_000L);
    }

    private void showLoudRingWarningDialog() {
        // Avoids showing a dialog on a closing screen or asking again after a grant.
        if (loudRingRequested || isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("Громкий звонок")
                .setMessage("Уважайте личное пространство. Применяйте громкий звонок только при острой необходимости.")
                .setPositiveButton("Продолжить", (dialog, which) -> requestLoudRing())
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void requestLoudRing() {
        if (callId == null || callId.trim().isEmpty() || loudRingRequested) return;
        if (btnLoudRing == null) return;

        // Disabled and relabeled before the request, so repeated taps cannot send a second one.
        btnLoudRing.setEnabled(false);
        btnLoudRing.setText("Включаем громкий звонок...");
        loudRingInFlight = true;
        BackendApi.requestLoudRing(
                getApplicationContext(),
                callId,
                new BackendApi.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean granted, Throwable error) {
                        // Hopped to the UI thread because the result changes views and fields read
                        // there.
                        runOnUiThread(() -> {
                            loudRingInFlight = false;
                            // A null result, as on error, counts as refused and restores the
                            // button for another try.
                            if (granted != null && granted) {
                                loudRingRequested = true;
                                updateLoudRingButton();
                                if (tvStatus != null) tvStatus.setText("Громкий звонок включен");
                            } else {
                                btnLoudRing.setEnabled(true);
                                btnLoudRing.setText("Громкий звонок");
                                if (tvStatus != null) tvStatus.setText("Не удалось включить громкий звонок");
                            }
                        });
                    }
                }
        );
    }

    private void updateLoudRingButton() {
        if (btnLoudRing == null) return;
        // Granted means visible and disabled. Otherwise visibility is left as is, so a hidden
        // button stays hidden until the timer shows it.
        if (loudRingRequested) {
            btnLoudRing.setVisibility(View.VISIBLE);
            btnLoudRing.setEnabled(false);
            btnLoudRing.setText("Громкий звонок включен");
        } else if (!loudRingInFlight) {
            btnLoudRing.setEnabled(true);
            btnLoudRing.setText("Громкий звонок");
        }
    }

    private void openActiveCallScreen() {
        // These guards make repeated calls a no-op after the first move or once the screen is
        // closing.
        if (movedToCallScreen || isFinishing() || isDestroyed()) return;
        movedToCallScreen = true;
        Intent i = new Intent(this, CallActivity.class);
        i.putExtra("extra_call_id", callId);
        i.putExtra("extra_caller_name", callerName);
        i.putExtra("extra_caller_user_id", callerUserId);
        i.putExtra("extra_callee_user_id", calleeUserId);
        i.putExtra("extra_is_caller", true);
        // No NEW_TASK is needed since this starts from an activity; CLEAR_TOP with SINGLE_TOP
        // reuses an existing CallActivity.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
