/*
 * Adds a timeout to the menu analysis screen. After the content view is set, it finds the analyze
 * button by its label and the status text below it, then watches that text. A running message arms
 * a 70-second timer on the main thread, and any other text cancels it. If the timer fires while
 * the same request is still running, it clears the request id held in a Scanner827Activity field
 * through reflection, re-enables the button and shows an error. If either view or the field cannot
 * be found, no timer is armed.
 */
package it.velrofen.app;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Unlocks the analyze button and shows an error when a running analysis is
 * still pending after the watchdog delay.
 */
public class Scanner827Step22Activity extends Scanner827Step7Activity {
    /**
     * The delay is measured from the last change of the status text to a running message, because
     * each such change re-arms the timer.
     */
    private static final long ANALYSIS_WATCHDOG_MS = 70_000L;
    private static final int ERROR_COLOR = Color.rgb(139, 47, 47);

    /**
     * Bound to the main looper, so the timer body runs on the UI thread and may touch views.
     */
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    private Button analyzeButton;
    private TextView analysisStatus;
    private Runnable analysisWatchdog;
    /**
     * Holds the request id read when the timer was armed; the timer acts only if the id is still
     * the same when it fires.
     */
    private String watchedRequestId = "";

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Each call searches the new view tree and attaches a listener to the status text found
        // there.
        installAnalysisWatchdog(view);
    }

    private void installAnalysisWatchdog(View root) {
        analyzeButton = findButtonContaining(root, "Leggi menù / listino");
        analysisStatus = findAnalysisStatus(analyzeButton);
        if (analysisStatus == null) return;
        analysisStatus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String message = s == null ? "" : s.toString().trim();
                // Re-arming on every running message restarts the 70-second wait, for example when
                // the running text is updated.
                if (isAnalysisRunningMessage(message)) {
                    armAnalysisWatchdog();
                } else {
                    cancelAnalysisWatchdog();
                }
            }
        });
    }

    /**
     * Matches a message that starts with the running prefix and also contains "in corso" anywhere,
     * compared in lowercase.
     */
    private boolean isAnalysisRunningMessage(String message) {
        if (message == null) return false;
        String value = message.toLowerCase();
        return value.startsWith("lettura del menù/listino") && value.contains("in corso");
    }

    private void armAnalysisWatchdog() {
        cancelAnalysisWatchdog();
        watchedRequestId = readPrivateString("activeAnalysisRequestId");
        // A blank id means no request is tracked, so no timer is posted.
        if (watchedRequestId.isEmpty()) return;
        analysisWatchdog = () -> {
            if (isFinishing() || isDestroyed() || analysisStatus == null) return;
            String current = analysisStatus.getText() == null ? "" : analysisStatus.getText().toString().trim();
            String requestId = readPrivateString("activeAnalysisRequestId");
            // Stops without acting when the text has moved on, the id was cleared, or a newer
            // request has replaced the watched one.
            if (!isAnalysisRunningMessage(current) || watchedRequestId.isEmpty() || !watchedRequestId.equals(requestId)) return;
            writePrivateString("activeAnalysisRequestId", "");
            if (analyzeButton != null) analyzeButton.setEnabled(true);
            // setText fires the watcher with a non-running message, which cancels and clears the
            // timer state; the two assignments below leave the same cleared state.
            analysisStatus.setText("La lettura non si è conclusa correttamente. Il blocco è stato sbloccato: modifica le foto oppure usa le alternative disponibili.");
            analysisStatus.setTextColor(ERROR_COLOR);
            watchedRequestId = "";
            analysisWatchdog = null;
        };
        watchdogHandler.postDelayed(analysisWatchdog, ANALYSIS_WATCHDOG_MS);
    }

    private void cancelAnalysisWatchdog() {
        if (analysisWatchdog != null) {
            watchdogHandler.removeCallbacks(analysisWatchdog);
            analysisWatchdog = null;
        }
        watchedRequestId = "";
    }

    /**
     * The status view is the first TextView that is not a Button after the button in the same
     * LinearLayout; any other parent type gives null.
     */
    private TextView findAnalysisStatus(Button button) {
        if (button == null || !(button.getParent() instanceof LinearLayout)) return null;
        LinearLayout parent = (LinearLayout) button.getParent();
        int index = parent.indexOfChild(button);
        if (index < 0) return null;
        for (int i = index + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView && !(child instanceof Button)) return (TextView) child;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first Button whose text contains the label as a
     * substring.
     */
    private Button findButtonContaining(View root, String label) {
        if (root instanceof Button) {
            CharSequence text = ((Button) root).getText();
            if (text != null && text.toString().contains(label)) return (Button) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButtonContaining(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the named field declared on Scanner827Activity for this instance; any failure, such as
     * a missing field, returns "".
     */
    private String readPrivateString(String fieldName) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(this);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Failures are ignored, and null is written as "".
     */
    private void writePrivateString(String fieldName, String value) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(this, value == null ? "" : value);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the pending timer before the activity is torn down, so it cannot fire afterward.
        cancelAnalysisWatchdog();
        watchdogHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
