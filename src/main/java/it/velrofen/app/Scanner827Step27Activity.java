/*
 * Ties each menu-photo analysis to the block of photos it started on and lets each block be
 * analysed at most once per scan session. Clicks on the analyze and retry buttons go through
 * guardedAnalyze, which hashes the ordered image signature, refuses a hash already recorded, arms
 * the step-7 attempt fields and calls the core analyzeSelectedImages by reflection. A watcher on
 * the status text captures a binding of session, request id, images revision, photo count and hash
 * when the reading message appears. On the next non-empty status it compares the result with the
 * current photos and discards it if anything changed. The recorded hashes are cleared whenever
 * scanSessionId changes, and syncFormalReadGate runs the step-7 and step-23 gates before disabling
 * both buttons for an attempted block.
 */
package it.velrofen.app;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Binds an analysis attempt to the photo block it was started on.
 * Each block hash (of the ordered image signature) may be analysed only once
 * per scan session.
 */
public class Scanner827Step27Activity extends Scanner827Step26Activity {

    /**
     * Used to color error statuses, and compared by exact value against the status text color to
     * tell an error completion from a success.
     */
    private static final int ERROR_COLOR = Color.rgb(139, 47, 47);

    private Button analyzeButton;
    /**
     * Separate from the Step26 field of the same name, which is private there; both hold the same
     * core TextView and each class registers its own watcher on it.
     */
    private TextView analysisStatus;
    private TextView imageStatus;
    private Button retryButton;
    private LinearLayout fallbackActions;

    /**
     * SHA-256 hex of each ordered image signature analysed or caught analysing in the session held
     * in hashBucketSessionId; a hash here disables both buttons.
     */
    private final Set<String> attemptedBlockHashes = new HashSet<>();
    /**
     * Starts as "", so the first ensureSessionHashBucket that reads a non-empty session id clears
     * the set and adopts that id.
     */
    private String hashBucketSessionId = "";

    /**
     * The bound fields below are meaningful only while this is true; clearBinding resets them to
     * "" and -1.
     */
    private boolean bindingActive = false;
    private String boundSessionId = "";
    private String boundRequestId = "";
    private int boundImagesRevision = -1;
    private int boundImageCount = -1;
    private String boundBlockHash = "";

    @Override
    public void setContentView(View view) {
        // Super first, so the core and step-7 views exist and the listeners below replace any set
        // earlier.
        super.setContentView(view);
        installFormalBinding();
    }

    private void installFormalBinding() {
        analyzeButton = readCoreButton("analyzeButton");
        analysisStatus = readCoreTextView("analysisStatus");
        imageStatus = readCoreTextView("imageStatus");
        retryButton = readStep7Button("scannerRetryButton");
        fallbackActions = readStep7LinearLayout("scannerFallbackActions");

        if (analyzeButton != null) {
            // Passing false leaves the fallback actions visible; the retry button passes true to
            // hide them.
            analyzeButton.setOnClickListener(v -> guardedAnalyze(false));
        }
        if (retryButton != null) {
            retryButton.setOnClickListener(v -> guardedAnalyze(true));
        }
        if (analysisStatus != null) {
            analysisStatus.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    String text = s == null ? "" : s.toString().trim();
                    // The request id is read when the text changes, before the
                    // posted completion check runs.
                    String requestIdAtChange = readCoreString("activeAnalysisRequestId");
                    // A reading message starts a binding; any other non-empty text while bound is
                    // handled as the completion of that attempt.
                    if (isReadingMessage(text)) {
                        captureBinding(requestIdAtChange);
                    } else if (bindingActive && !text.isEmpty()) {
                        // Posted so the text color is read after the current change has been
                        // applied, not during the text callback.
                        analysisStatus.post(() -> {
                            boolean isError = analysisStatus.getCurrentTextColor() == ERROR_COLOR;
                            completeBoundAttempt(requestIdAtChange, isError);
                        });
                    }
                    // Posted on every status change, after any completion check queued above, so
                    // the gate sees the binding already cleared.
                    analysisStatus.post(() -> syncFormalReadGate());
                }
            });
        }
        if (imageStatus != null) {
            imageStatus.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Deferred to a later message so the hash and gate are recomputed outside the
                    // text callback.
                    imageStatus.post(() -> {
                        ensureSessionHashBucket();
                        syncFormalReadGate();
                    });
                }
            });
        }

        // Adopts the current session and applies the gate before any click.
        ensureSessionHashBucket();
        syncFormalReadGate();
    }

    private void guardedAnalyze(boolean retry) {
        ensureSessionHashBucket();

        String signature = currentOrderedUriSignature();
        String blockHash = sha256(signature);
        // sha256 returns "" for an empty signature, so no selected photos, or a signature lookup
        // that throws, ends here with an error status.
        if (signature.isEmpty() || blockHash.isEmpty()) {
            invokeCoreStatus("Seleziona almeno una foto del menù o listino.", true);
            return;
        }

        // A block attempted before in this session, even one whose result was discarded, is not
        // sent again; the step-7 arm is cleared so no stale attempt stays pending.
        if (attemptedBlockHashes.contains(blockHash)) {
            resetStep7AttemptArm();
            invokeStep7NoArg("showDuplicateReadBlockedMessage");
            syncFormalReadGate();
            return;
        }

        // Recorded before the core call, so a second click on the same block is blocked even if
        // the core call throws.
        attemptedBlockHashes.add(blockHash);
        // Arms step 7 with this signature and the current images revision so the core's analysis
        // is attributed to this block.
        armStep7Attempt(signature);

        if (retry && fallbackActions != null) {
            fallbackActions.setVisibility(View.GONE);
        }

        invokeCoreAnalyze();
        syncFormalReadGate();
    }

    private void captureBinding(String requestId) {
        ensureSessionHashBucket();
        // Without an active request id there is no request to bind, so nothing is captured.
        if (requestId == null || requestId.isEmpty()) {
            return;
        }

        String sessionId = readCoreString("scanSessionId");
        String signature = currentOrderedUriSignature();
        String blockHash = sha256(signature);
        int imageCount = selectedImageCount();
        int imagesRevision = readStep7Int("imagesRevision");
        // readStep7Int returns -1 on failure, so an unreadable revision also skips binding.
        if (sessionId.isEmpty() || signature.isEmpty() || blockHash.isEmpty() || imageCount < 1 || imagesRevision < 0) {
            return;
        }

        boundSessionId = sessionId;
        boundRequestId = requestId;
        boundImagesRevision = imagesRevision;
        boundImageCount = imageCount;
        boundBlockHash = blockHash;
        bindingActive = true;
        // Also records blocks whose reading was started without passing through guardedAnalyze.
        attemptedBlockHashes.add(blockHash);
    }

    private void completeBoundAttempt(String completedRequestId, boolean isError) {
        if (!bindingActive) return;

        String currentSessionId = readCoreString("scanSessionId");
        int currentRevision = readStep7Int("imagesRevision");
        int currentCount = selectedImageCount();
        String currentHash = sha256(currentOrderedUriSignature());

        // Any change of session, images revision, photo count or photo order (through the hash)
        // between start and completion breaks the binding.
        boolean bindingIntact =
                boundSessionId.equals(currentSessionId)
                && boundImagesRevision == currentRevision
                && boundImageCount == currentCount
                && boundBlockHash.equals(currentHash);
        // An error completion whose request id reads empty still counts as a match; a success must
        // carry exactly the bound id. Example: bound "r1", completed "r2" without error gives a
        // mismatch and the result is discarded.
        boolean requestMatches = boundRequestId.equals(completedRequestId)
                || (isError && (completedRequestId == null || completedRequestId.isEmpty()));

        if (!bindingIntact || !requestMatches) {
            discardMismatchedResult();
        }
        // The binding is cleared whether the result is kept or discarded, so each binding is
        // checked only once.
        clearBinding();
        syncFormalReadGate();
    }

    private void discardMismatchedResult() {
        // Cleared before clearAnalysisResult so the core no longer holds an active request id.
        writeCoreString("activeAnalysisRequestId", "");
        invokeCoreNoArg("clearAnalysisResult");
        // The bound block's hash stays recorded, so that block cannot be read again in this
        // session; a different current block still can.
        resetStep7AttemptArm();
        if (analysisStatus != null) {
            analysisStatus.setText("Risultato ignorato: durante la lettura è cambiato il blocco di foto. Controlla le pagine prima di avviare una nuova lettura.");
            analysisStatus.setTextColor(ERROR_COLOR);
        }
    }

    private void syncFormalReadGate() {
        ensureSessionHashBucket();
        // The step-7 and step-23 gates run first; this method can only disable the buttons
        // further, never re-enable them.
        invokeStep7NoArg("syncReadGate");
        invokeStep23NoArg("syncScannerState");

        String currentHash = sha256(currentOrderedUriSignature());
        if (!currentHash.isEmpty() && attemptedBlockHashes.contains(currentHash)) {
            if (analyzeButton != null) analyzeButton.setEnabled(false);
            if (retryButton != null) retryButton.setEnabled(false);
        }
    }

    private void ensureSessionHashBucket() {
        String sessionId = readCoreString("scanSessionId");
        // An unchanged session id, including "" on both sides, keeps the set; any change, even to
        // "", clears the hashes and the binding.
        if (sessionId.equals(hashBucketSessionId)) return;

        hashBucketSessionId = sessionId;
        attemptedBlockHashes.clear();
        clearBinding();
    }

    private void clearBinding() {
        bindingActive = false;
        boundSessionId = "";
        boundRequestId = "";
        boundImagesRevision = -1;
        boundImageCount = -1;
        boundBlockHash = "";
    }

    private boolean isReadingMessage(String text) {
        if (text == null) return false;
        String normalized = text.toLowerCase(Locale.ROOT);
        // Lowercased with Locale.ROOT so the match does not depend on the device locale; both the
        // prefix and "in corso" must be present.
        return normalized.startsWith("lettura del menù/listino") && normalized.contains("in corso");
    }

    private void armStep7Attempt(String signature) {
        writeStep7Boolean("analysisAttemptArmed", true);
        writeStep7String("activeAttemptImageSignature", signature);
        // If the revision cannot be read, -1 is written, the same value the reset uses.
        writeStep7Int("activeAnalysisImagesRevision", readStep7Int("imagesRevision"));
    }

    private void resetStep7AttemptArm() {
        writeStep7Boolean("analysisAttemptArmed", false);
        writeStep7String("activeAttemptImageSignature", "");
        writeStep7Int("activeAnalysisImagesRevision", -1);
    }

    private String currentOrderedUriSignature() {
        try {
            // The signature comes from step 7's own method; the overview's rule of one read per
            // ordered block rests on it changing when the images or their order change.
            Method method = Scanner827Step7Activity.class.getDeclaredMethod("currentImageSignature");
            method.setAccessible(true);
            Object value = method.invoke(this);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private int selectedImageCount() {
        try {
            Field field = Scanner827Activity.class.getDeclaredField("selectedImages");
            field.setAccessible(true);
            Object value = field.get(this);
            // Anything other than a List, or a lookup that throws, counts as zero photos, which
            // stops captureBinding.
            return value instanceof List ? ((List<?>) value).size() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String sha256(String value) {
        // Null or empty input yields "" instead of the hash of an empty string, so callers can
        // treat "" as no block.
        if (value == null || value.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            // Two lowercase hex digits per byte, so the 32-byte digest becomes 64 characters.
            for (byte b : digest) builder.append(String.format(Locale.ROOT, "%02x", b));
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private void invokeCoreAnalyze() {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod("analyzeSelectedImages");
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {
            // A failed start disarms step 7 but leaves the hash recorded, so the same block stays
            // blocked.
            resetStep7AttemptArm();
            invokeCoreStatus("Non è stato possibile avviare la lettura.", true);
        }
    }

    private void invokeCoreNoArg(String name) {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {
        }
    }

    private void invokeCoreStatus(String message, boolean isError) {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod("setAnalysisStatus", String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(this, message, isError);
        } catch (Exception ignored) {
            if (analysisStatus != null) {
                analysisStatus.setText(message);
                analysisStatus.setTextColor(isError ? ERROR_COLOR : Color.rgb(38, 91, 52));
            }
        }
    }

    private void invokeStep7NoArg(String name) {
        try {
            Method method = Scanner827Step7Activity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {
        }
    }

    private void invokeStep23NoArg(String name) {
        try {
            Method method = Scanner827Step23Activity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {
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
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private void writeCoreString(String name, String value) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value == null ? "" : value);
        } catch (Exception ignored) {
        }
    }

    private Button readStep7Button(String name) {
        try {
            Field field = Scanner827Step7Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof Button ? (Button) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private LinearLayout readStep7LinearLayout(String name) {
        try {
            Field field = Scanner827Step7Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof LinearLayout ? (LinearLayout) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private int readStep7Int(String name) {
        try {
            Field field = Scanner827Step7Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(this);
        } catch (Exception ignored) {
            // -1 on failure, which captureBinding treats as no revision.
            return -1;
        }
    }

    private void writeStep7Int(String name, int value) {
        try {
            Field field = Scanner827Step7Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(this, value);
        } catch (Exception ignored) {
        }
    }

    private void writeStep7Boolean(String name, boolean value) {
        try {
            Field field = Scanner827Step7Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(this, value);
        } catch (Exception ignored) {
        }
    }

    private void writeStep7String(String name, String value) {
        try {
            Field field = Scanner827Step7Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value == null ? "" : value);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // With the binding cleared, a completion check still queued on the status view returns at
        // once.
        clearBinding();
        attemptedBlockHashes.clear();
        super.onDestroy();
    }
}
