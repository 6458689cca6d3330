/*
 * Keeps the scanner's three action buttons consistent with the session by deriving one of eight
 * states from status texts and from fields of Scanner827Activity, then applying that state's
 * visibility and enabled flags. setContentView finds the buttons by label and the status views by
 * reflection. It then hooks text watchers that post a resync whenever either status text changes,
 * and posts one initial sync. Each sync recomputes the state from scratch rather than stepping
 * from the previous one, so scannerState only holds the latest result.
 */
package it.velrofen.app;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Scanner: lettura dello stato reale della sessione.
 *
 * La macchina a stati evita che pulsanti visibili ma non coerenti restino esposti
 * quando lettura, invio o errore rendono un’azione temporaneamente non valida.
 */
public class Scanner827Step23Activity extends Scanner827Step22Activity {

    /**
     * Listed in no order of priority; deriveScannerState decides precedence, checking COMPLETED
     * first and EMPTY last.
     */
    private enum ScannerState {
        EMPTY,
        READY,
        READING,
        REVIEW,
        VERIFIED,
        SUBMITTING,
        COMPLETED,
        ERROR
    }

    /**
     * Compared for exact equality with the current text color of analysisStatus, so ERROR is
     * recognized only when other code has painted the status with this same opaque RGB value.
     */
    private static final int ERROR_COLOR = Color.rgb(139, 47, 47);

    private View scannerRoot;
    private Button analyzeButton;
    private Button validateButton;
    private Button submitButton;
    private TextView analysisStatus;
    private TextView imageStatus;
    private ScannerState scannerState = ScannerState.EMPTY;
    /**
     * True only while applyScannerState runs, and syncScannerState returns early on it, so a
     * synchronous call made from within syncReadGate cannot re-enter. Syncs posted by the text
     * watcher run later, after the finally block has cleared it.
     */
    private boolean applyingState;

    @Override
    public void setContentView(View view) {
        // Calling super first lets every earlier step's setContentView finish its own setup before
        // this one searches the tree.
        super.setContentView(view);
        scannerRoot = view;
        installStateMachine(view);
    }

    /**
     * Raccoglie i componenti già costruiti e ne risincronizza visibilità e
     * abilitazione a ogni cambio dei testi di stato.
     */
    private void installStateMachine(View root) {
        // Buttons are matched by a substring of their visible label, so if a label changes
        // elsewhere the field stays null and every state silently skips that button.
        analyzeButton = findButtonContaining(root, "Leggi menù / listino");
        validateButton = findButtonContaining(root, "Verifica dati");
        submitButton = findButtonContaining(root, "Invia contributo");

        // The status views are private to Scanner827Activity and are read by reflection; a missing
        // field or a non-TextView value gives null, and then no watcher is attached.
        analysisStatus = readPrivateTextView("analysisStatus");
        imageStatus = readPrivateTextView("imageStatus");

        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Posting defers the sync until after the current text change completes; each
                // change posts its own sync, and each one recomputes the full state.
                if (scannerRoot != null) scannerRoot.post(Scanner827Step23Activity.this::syncScannerState);
            }
        };
        if (analysisStatus != null) analysisStatus.addTextChangedListener(watcher);
        if (imageStatus != null) imageStatus.addTextChangedListener(watcher);
        // Initial sync, posted so it runs after setContentView and the rest of the current message
        // have finished.
        if (scannerRoot != null) scannerRoot.post(() -> syncScannerState());
    }

    private void syncScannerState() {
        // Skips work while a state is being applied, or when the activity is finishing or
        // destroyed, since posted syncs can arrive after either.
        if (applyingState || isFinishing() || isDestroyed()) return;
        transitionTo(deriveScannerState());
    }

    /**
     * Checks run in order of precedence and the first match wins. For example, the status "Lettura
     * del menù/listino 2 di 3 in corso" with a non-empty activeAnalysisRequestId gives READING
     * even if reviewRows has entries; with an empty request id the same text falls through to the
     * visibility and list checks.
     */
    private ScannerState deriveScannerState() {
        String status = textOf(analysisStatus);
        if (readPrivateBoolean("submissionCompleted")
                || status.startsWith("Contributo inviato")
                || status.startsWith("Contributo già ricevuto")) return ScannerState.COMPLETED;
        if (status.startsWith("Invio del contributo in corso")) return ScannerState.SUBMITTING;

        boolean analysisActive = !readPrivateString("activeAnalysisRequestId").isEmpty()
                && status.startsWith("Lettura del menù/listino") && status.contains("in corso");
        if (analysisActive) return ScannerState.READING;

        // VERIFIED is inferred from the submit button already being visible, so it depends on
        // other code showing that button; applying REVIEW hides it again, while applying VERIFIED
        // keeps it shown.
        if (submitButton != null && submitButton.getVisibility() == View.VISIBLE) return ScannerState.VERIFIED;
        if (privateListSize("reviewRows") > 0) return ScannerState.REVIEW;
        if (privateListSize("selectedImages") > 0) {
            // ERROR needs selected images, an exact color match and non-empty status text; images
            // without all three give READY.
            if (analysisStatus != null && analysisStatus.getCurrentTextColor() == ERROR_COLOR && !status.isEmpty()) {
                return ScannerState.ERROR;
            }
            return ScannerState.READY;
        }
        return ScannerState.EMPTY;
    }

    private void transitionTo(ScannerState nextState) {
        // A null state falls back to EMPTY, so the stored state is always the one just applied.
        scannerState = nextState == null ? ScannerState.EMPTY : nextState;
        applyScannerState(scannerState);
    }

    private void applyScannerState(ScannerState state) {
        applyingState = true;
        try {
            // Riallinea prima il gate di lettura dello step 7.
            invokeStep7NoArg("syncReadGate");

            // The switch runs after syncReadGate, so the per-state rules below override any
            // enabled flags it set on the same buttons.
            switch (state) {
                case EMPTY:
                    // EMPTY disables analyze, but READY and ERROR leave it untouched, so its
                    // enabled flag stays as syncReadGate or earlier code left it.
                    if (analyzeButton != null) analyzeButton.setEnabled(false);
                    hideAndEnable(validateButton);
                    hideAndEnable(submitButton);
                    break;
                case READY:
                    hideAndEnable(validateButton);
                    hideAndEnable(submitButton);
                    break;
                case READING:
                    disable(analyzeButton);
                    disable(validateButton);
                    disable(submitButton);
                    break;
                case REVIEW:
                    // REVIEW and VERIFIED re-enable the validate button only when it is already
                    // visible; they never show it themselves.
                    if (validateButton != null && validateButton.getVisibility() == View.VISIBLE) {
                        validateButton.setEnabled(true);
                    }
                    if (submitButton != null) { submitButton.setVisibility(View.GONE); submitButton.setEnabled(true); }
                    break;
                case VERIFIED:
                    if (validateButton != null && validateButton.getVisibility() == View.VISIBLE) {
                        validateButton.setEnabled(true);
                    }
                    if (submitButton != null) { submitButton.setVisibility(View.VISIBLE); submitButton.setEnabled(true); }
                    break;
                // While submitting or after completion, all three buttons keep their visibility
                // but cannot be tapped.
                case SUBMITTING:
                case COMPLETED:
                    disable(analyzeButton);
                    disable(validateButton);
                    disable(submitButton);
                    break;
                case ERROR:
                    hideAndEnable(validateButton);
                    hideAndEnable(submitButton);
                    break;
            }
        } finally {
            applyingState = false;
        }
    }

    private void disable(Button button) { if (button != null) button.setEnabled(false); }

    /**
     * Re-enables while hiding, so a button that other code shows later is not left disabled by a
     * READING, SUBMITTING or COMPLETED pass.
     */
    private void hideAndEnable(Button button) {
        if (button == null) return;
        button.setVisibility(View.GONE);
        button.setEnabled(true);
    }

    /**
     * A null view or null text yields an empty string, and trimming lets the startsWith checks
     * ignore leading whitespace.
     */
    private String textOf(TextView view) {
        return view == null || view.getText() == null ? "" : view.getText().toString().trim();
    }

    /**
     * Any reflection failure, a null value or a non-List value counts as size 0, which
     * deriveScannerState treats as no images or no rows.
     */
    private int privateListSize(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof List ? ((List<?>) value).size() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private TextView readPrivateTextView(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof TextView ? (TextView) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing field and a null value both map to an empty string, which deriveScannerState reads
     * as no active request.
     */
    private String readPrivateString(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns false on any failure, including a field that is not a boolean.
     */
    private boolean readPrivateBoolean(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(this);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Failures are swallowed, including a missing method or an exception thrown inside it.
     */
    private void invokeStep7NoArg(String methodName) {
        try {
            Method method = Scanner827Step7Activity.class.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * A depth-first search that returns the first Button, in child order, whose label contains the
     * text; a ViewGroup that is itself a Button is tested before its children.
     */
    private Button findButtonContaining(View view, String text) {
        if (view instanceof Button) {
            Button button = (Button) view;
            CharSequence label = button.getText();
            if (label != null && label.toString().contains(text)) return button;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButtonContaining(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
