/*
 * Wraps the inherited submit action in a single-flight lock. Once the content view is set, the
 * core submit button's listener is replaced with guardedSubmit, which calls the core's private
 * submitReviewedDraft through reflection. The lock flag is released right after that call unless
 * the core status text shows a submission in progress. A watcher on that status text then
 * re-derives the flag from the core's submissionCompleted field and its status on every text
 * change. Core fields and methods are reached by name, and any reflection failure reads as false,
 * "" or null.
 */
package it.velrofen.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Submission single-flight lock.
 */
public class Scanner827Step26Activity extends Scanner827Step25Activity {

    /**
     * Core submit button read by reflection; it stays null if the field is missing or not a
     * Button, and then no lock or watcher is installed.
     */
    private Button submitButton;
    private TextView analysisStatus;

    /**
     * True from the moment guardedSubmit starts a core submit until the core reports completion or
     * its status leaves the submitting text; a click meanwhile only shows a toast.
     */
    private boolean submitCallInFlight = false;
    /**
     * Submission id read before the current submit call, replaced by the id read after it when
     * that is non-empty; "" when no call is tracked.
     */
    private String inFlightSubmissionId = "";

    @Override
    public void setContentView(View view) {
        // Super runs first so the core's views exist before their fields are read below.
        super.setContentView(view);
        installSubmitLock();
    }

    private void installSubmitLock() {
        submitButton = readCoreButton("submitButton");
        analysisStatus = readCoreTextView("analysisStatus");

        if (submitButton != null) {
            // Replaces the listener set earlier, so every click on the submit button goes through
            // the lock.
            submitButton.setOnClickListener(v -> guardedSubmit());

            if (analysisStatus != null) {
                // Keeps the lock aligned with the core submission state.
                analysisStatus.addTextChangedListener(new android.text.TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override public void afterTextChanged(Editable s) { syncSubmitLockFromCore(); }
                });
            }
        }
    }

    private void guardedSubmit() {
        // A completed submission ignores further clicks silently, and this check comes before the
        // in-flight toast.
        if (readCoreBoolean("submissionCompleted")) {
            return;
        }

        if (submitCallInFlight) {
            Toast.makeText(this, "Invio già in corso.", Toast.LENGTH_SHORT).show();
            return;
        }

        submitCallInFlight = true;
        inFlightSubmissionId = readCoreString("submissionId");
        // The core method may change submissionId and the status text during the call, so both are
        // read again afterwards.
        invokeCoreSubmit();

        String nextSubmissionId = readCoreString("submissionId");
        // An empty id after the call keeps the id read before it.
        if (!nextSubmissionId.isEmpty()) {
            inFlightSubmissionId = nextSubmissionId;
        }

        // If the status does not show the submitting prefix after the call, the lock is released
        // at once so the button works again.
        if (!isCoreSubmitting()) {
            submitCallInFlight = false;
            inFlightSubmissionId = "";
        }
    }

    private void syncSubmitLockFromCore() {
        // Completion wins over the submitting text: a completed submission unlocks even if the
        // status still starts with the submitting prefix.
        if (readCoreBoolean("submissionCompleted")) {
            submitCallInFlight = false;
            inFlightSubmissionId = "";
            return;
        }

        if (isCoreSubmitting()) {
            submitCallInFlight = true;
            String currentSubmissionId = readCoreString("submissionId");
            if (!currentSubmissionId.isEmpty()) {
                inFlightSubmissionId = currentSubmissionId;
            }
            return;
        }

        submitCallInFlight = false;
        inFlightSubmissionId = "";
    }

    private boolean isCoreSubmitting() {
        if (analysisStatus == null || analysisStatus.getText() == null) {
            return false;
        }
        String status = analysisStatus.getText().toString().trim();
        // Matched by prefix after trimming, so text appended after the prefix still counts as
        // submitting; any other text, including "", counts as not submitting.
        return status.startsWith("Invio del contributo in corso");
    }

    private void invokeCoreSubmit() {
        try {
            // Looked up on Scanner827Activity rather than this class, because getDeclaredMethod
            // only finds methods declared on that exact class.
            Method method = Scanner827Activity.class.getDeclaredMethod("submitReviewedDraft");
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {
            submitCallInFlight = false;
            inFlightSubmissionId = "";
        }
    }

    private Button readCoreButton(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof Button ? (Button) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private TextView readCoreTextView(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof TextView ? (TextView) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private String readCoreString(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            // A missing field and a null value both read as "", so callers test isEmpty rather
            // than null.
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean readCoreBoolean(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            // getBoolean throws on a non-boolean field; that and a missing field both read as
            // false.
            return field.getBoolean(this);
        } catch (Exception ignored) {
            return false;
        }
    }
}
