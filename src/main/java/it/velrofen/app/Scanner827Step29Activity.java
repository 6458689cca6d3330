/*
 * Replaces the scanner's analyze and retry actions with a guarded flow that reads ordered photo
 * sets, sends them for analysis and maps the formal reading outcome onto the screen. Once the
 * ancestors have built the layout, it finds their views and private members by reflection, adds an
 * outcome banner under the analysis status and takes over the click listeners. Each attempt is
 * first checked against the session's set of attempted photo-set hashes. The photos are then
 * encoded and POSTed as JSON on a worker thread, and the reply is interpreted by
 * Scanner827AnalysisContract. Results go back to the UI thread only while the session id and
 * request id still match. applyOutcomeUi turns the stored outcome into banner text, status text,
 * fallback actions and blocked submission, and text watchers on the two status views re-apply or
 * clear it.
 */
package it.velrofen.app;

import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Private members of Scanner827Activity, Scanner827Step27Activity and Scanner827Step7Activity are
 * found by exact name. If one cannot be found or read, the helper returns null, an empty string,
 * NaN or zero, or does nothing, instead of throwing.
 */
public class Scanner827Step29Activity extends Scanner827Step28Activity {
    /**
     * Endpoint that receives the JSON payload as a POST, with the session access token as a bearer
     * credential.
     */
    private static final String ANALYZE_URL =
            "https://project-ref.example/functions/v1/scanner827-analyze";
    /**
     * OK_COLOR marks a complete read and non-error status text. WARNING_COLOR marks a partial
     * read. ERROR_COLOR marks low quality, not-a-menu and error statuses.
     */
    private static final int OK_COLOR = Color.rgb(38, 91, 52);
    private static final int WARNING_COLOR = Color.rgb(157, 99, 12);
    private static final int ERROR_COLOR = Color.rgb(139, 47, 47);

    /**
     * Views owned by ancestor classes, read once in installOutcomeLayer. Any of them can be null
     * when a lookup fails, so every use is null-checked.
     */
    private Button analyzeButton;
    private Button validateButton;
    private Button submitButton;
    private TextView analysisStatus;
    private TextView imageStatus;
    private Button retryButton;
    private LinearLayout fallbackActions;
    private TextView outcomeBanner;
    /**
     * An empty lastOutcome means there is no outcome to show. It is set only on the UI thread from
     * a current successful response, and cleared on each new attempt, on failure and on a new
     * photo selection.
     */
    private String lastOutcome = "";
    private String lastOutcomeReason = "";
    /**
     * applyOutcomeUi changes the analysis status text, which fires the status TextWatcher. This
     * flag keeps that watcher, and nested calls, from starting another pass.
     */
    private boolean applyingOutcomeUi = false;
    /**
     * Parsed body of the last current successful response, exposed to subclasses through
     * step29LastAnalysisResponse.
     */
    private JSONObject lastAnalysisResponse = null;

    @Override
    public void setContentView(View view) {
        // The layer is installed after the superclass call because the ancestors create and assign
        // their views there. Reading them earlier would find null fields.
        super.setContentView(view);
        installOutcomeLayer();
    }

    private void installOutcomeLayer() {
        // setOnClickListener below replaces any listener the ancestors set on these buttons.
        // Analysis started from them therefore always passes through guardedOutcomeAnalyze.
        analyzeButton = readCoreButton("analyzeButton");
        validateButton = readCoreButton("validateButton");
        submitButton = readCoreButton("submitButton");
        analysisStatus = readCoreTextView("analysisStatus");
        imageStatus = readCoreTextView("imageStatus");
        retryButton = readStep7Button("scannerRetryButton");
        fallbackActions = readStep7LinearLayout("scannerFallbackActions");

        // Must run after analysisStatus is read, because the banner is placed relative to that
        // view.
        installOutcomeBanner();

        if (analyzeButton != null) analyzeButton.setOnClickListener(view -> guardedOutcomeAnalyze(false));
        if (retryButton != null) retryButton.setOnClickListener(view -> guardedOutcomeAnalyze(true));

        if (analysisStatus != null) analysisStatus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Posting delays the pass until the code that changed the text has finished. If
                // ancestor code later rewrites the status, the stored outcome's text and colors
                // are put back.
                if (!applyingOutcomeUi) analysisStatus.post(() -> applyOutcomeUi());
            }
        });

        // A new photo selection invalidates the previous outcome.
        if (imageStatus != null) imageStatus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Image status changes made while a reading is in progress leave the stored
                // outcome alone.
                if (!isCoreReading()) {
                    lastOutcome = "";
                    lastOutcomeReason = "";
                    lastAnalysisResponse = null;
                    if (outcomeBanner != null) outcomeBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    private void installOutcomeBanner() {
        // Without a LinearLayout parent no banner is created, outcomeBanner stays null and
        // showOutcome does nothing.
        if (analysisStatus == null || !(analysisStatus.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) analysisStatus.getParent();
        outcomeBanner = new TextView(this);
        outcomeBanner.setTextSize(12);
        outcomeBanner.setPadding(0, dpLocal(4), 0, dpLocal(6));
        outcomeBanner.setVisibility(View.GONE);
        // The banner goes directly after the status view. For example, status at index 3 puts the
        // banner at index 4. Math.max guards the -1 that indexOfChild would return.
        int index = parent.indexOfChild(analysisStatus);
        // The layout params are -1 (MATCH_PARENT) for width and -2 (WRAP_CONTENT) for height.
        parent.addView(outcomeBanner, Math.max(0, index + 1), new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * retry differs from a normal analyze only in hiding the fallback actions. The duplicate check
     * applies to both.
     */
    private void guardedOutcomeAnalyze(boolean retry) {
        // The session's hash bucket is ensured before the signature and hash are read, so the
        // attempted set belongs to the current session.
        ensureStep27SessionBucket();
        String uriSignature = step27String("currentOrderedUriSignature");
        String hash = step27StringWithArg("sha256", uriSignature);
        // An empty signature or hash, including one caused by a failed reflective call, is treated
        // as having no photos selected.
        if (uriSignature.isEmpty() || hash.isEmpty()) {
            invokeCoreStatus("Seleziona almeno una foto del menù o listino.", true);
            return;
        }
        // The same ordered photo set is read at most once per session.
        Set<String> attempted = readStep27AttemptedHashes();
        if (attempted != null && attempted.contains(hash)) {
            invokeStep7NoArg("showDuplicateReadBlockedMessage");
            invokeStep27NoArg("syncFormalReadGate");
            return;
        }
        // The hash is recorded before the request runs. A set whose read fails or is still in
        // flight is therefore blocked on the next tap. When the set is unavailable (null), no
        // deduplication takes place.
        if (attempted != null) attempted.add(hash);
        invokeStep27StringArg("armStep7Attempt", uriSignature);
        if (retry && fallbackActions != null) fallbackActions.setVisibility(View.GONE);
        lastOutcome = "";
        lastOutcomeReason = "";
        lastAnalysisResponse = null;
        if (outcomeBanner != null) outcomeBanner.setVisibility(View.GONE);

        // Returns as soon as the worker thread starts, so syncFormalReadGate runs before any
        // result arrives.
        analyzeWithFormalOutcome();
        invokeStep27NoArg("syncFormalReadGate");
    }

    private void analyzeWithFormalOutcome() {
        // The field is cast unchecked. Any other type raises ClassCastException here, on the UI
        // thread.
        List<Uri> images = (List<Uri>) readCoreObject("selectedImages");
        if (images == null || images.isEmpty()) {
            invokeCoreStatus("Seleziona almeno una foto del menù o listino.", true);
            return;
        }
        String accessToken = readCoreString("accessToken");
        if (accessToken.isEmpty()) {
            invokeCoreStatus("Sessione non disponibile. Rientra nello scanner.", true);
            return;
        }
        String scanSessionId = readCoreString("scanSessionId");
        // A fresh id per attempt, stored in activeAnalysisRequestId. isCurrentAnalysis later
        // compares it so replies from older attempts are dropped.
        String requestId = UUID.randomUUID().toString();
        String business = coreFieldText("businessField");
        String locality = coreFieldText("localityField");
        String address = coreFieldText("addressField");
        // NaN means the field could not be read. Coordinates are then left out of the payload.
        double latitude = readCoreDouble("detectedLatitude");
        double longitude = readCoreDouble("detectedLongitude");
        // The worker thread gets its own snapshot, so later changes to the selection do not affect
        // this request.
        List<Uri> imageCopy = new ArrayList<>(images);
        writeCoreString("activeAnalysisRequestId", requestId);
        if (analyzeButton != null) analyzeButton.setEnabled(false);
        invokeCoreNoArg("clearAnalysisResult");
        // Written again after clearAnalysisResult, so activeAnalysisRequestId holds this request's
        // id whatever that call leaves in it.
        writeCoreString("activeAnalysisRequestId", requestId);
        // This text contains "in corso", which makes isCoreReading true until the status is
        // replaced.
        invokeCoreStatus("Lettura del menù/listino in corso…", false);

        // Network and encoding work runs here. Every field write and view change is sent back
        // through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // Encoding exceptions arrive wrapped by Method.invoke and fall through to the
                // generic catch.
                Object encoded = invokeCoreEncode(imageCopy);
                if (encoded == null) throw new IllegalStateException("invalid_image");
                // Fields of the encode result are read reflectively. A missing field gives null
                // for objects and 0 for ints.
                JSONArray encodedImages = (JSONArray) readObjectField(encoded, "images");
                int totalBase64Chars = readIntField(encoded, "totalBase64Chars");
                Object profile = readObjectField(encoded, "profile");

                JSONObject payload = new JSONObject();
                payload.put("scan_session_id", scanSessionId);
                payload.put("request_id", requestId);
                payload.put("business_name", business);
                payload.put("locality", locality);
                payload.put("address", address);
                // Coordinates are sent only as a pair. If either one is NaN, neither is sent.
                if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    payload.put("latitude", latitude);
                    payload.put("longitude", longitude);
                }
                if (profile != null) {
                    payload.put("client_image_profile", stringField(profile, "name"));
                    payload.put("client_image_max_edge", readIntField(profile, "maxEdge"));
                    payload.put("client_jpeg_quality", readIntField(profile, "jpegQuality"));
                }
                payload.put("client_base64_chars", totalBase64Chars);
                payload.put("images", encodedImages);

                connection = (HttpURLConnection) new URL(ANALYZE_URL).openConnection();
                connection.setRequestMethod("POST");
                // Connect timeout is 15 seconds and read timeout is 45 seconds. Exceeding either
                // throws into the generic catch.
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(45_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the string length. For example, "menù"
                // is 4 chars but 5 bytes.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body);
                }

                int statusCode = connection.getResponseCode();
                // Any status outside 200–299 reads the error stream, which may be null. readText
                // then returns "".
                InputStream responseStream = statusCode >= 200 && statusCode < 300
                        ? connection.getInputStream() : connection.getErrorStream();
                String responseText = readText(responseStream);
                // An empty body, or that of a 401 or 403 (mapped by status alone), becomes an empty
                // object rather than a parse error. Any other non-JSON body throws, and that is
                // reported through the generic failure path.
                JSONObject responseJson = responseText.isEmpty() || statusCode == 401 || statusCode == 403
                        ? new JSONObject() : new JSONObject(responseText);
                // A failed result becomes an exception carrying the contract's error code, or
                // "analysis_failed" when that code is empty. coreAnalysisErrorMessage turns it
                // into the status message.
                Scanner827AnalysisContract.Result contractResult =
                        Scanner827AnalysisContract.interpret(statusCode, responseJson);
                if (!contractResult.isSuccess()) {
                    throw new IllegalStateException(contractResult.errorCode.isEmpty()
                            ? "analysis_failed" : contractResult.errorCode);
                }

                final String robustOutcome = contractResult.outcome;
                final String robustReason = contractResult.outcomeReason;
                runOnUiThread(() -> {
                    // Drops the result if the session changed or another request replaced this
                    // one.
                    if (!isCurrentAnalysis(scanSessionId, requestId)) return;
                    lastOutcome = robustOutcome;
                    lastOutcomeReason = robustReason;
                    lastAnalysisResponse = responseJson;
                    // The outcome is stored before rendering, so status changes made by
                    // renderAnalysisResult already trigger passes that see it.
                    invokeCoreRender(responseJson);
                    writeCoreString("activeAnalysisRequestId", "");
                    if (analyzeButton != null) analyzeButton.setEnabled(true);
                    // Posted so the outcome pass runs after rendering and its status updates have
                    // settled.
                    if (analysisStatus != null) analysisStatus.post(this::applyOutcomeUi);
                });
            } catch (OutOfMemoryError memoryPressure) {
                // The wrapper's cause is an Error, not an Exception. coreAnalysisErrorMessage
                // therefore passes the wrapper itself, and its "image_memory_pressure" message
                // reaches analysisErrorMessage.
                String errorMessage = coreAnalysisErrorMessage(new IllegalStateException("image_memory_pressure", memoryPressure));
                runOnUiThread(() -> {
                    if (!isCurrentAnalysis(scanSessionId, requestId)) return;
                    writeCoreString("activeAnalysisRequestId", "");
                    lastOutcome = "";
                    lastOutcomeReason = "";
                    lastAnalysisResponse = null;
                    invokeCoreStatus(errorMessage, true);
                    if (analyzeButton != null) analyzeButton.setEnabled(true);
                });
            } catch (Exception exception) {
                // Covers encoding failures, I/O errors, timeouts, JSON parse errors and contract
                // failures.
                String errorMessage = coreAnalysisErrorMessage(exception);
                runOnUiThread(() -> {
                    if (!isCurrentAnalysis(scanSessionId, requestId)) return;
                    writeCoreString("activeAnalysisRequestId", "");
                    lastOutcome = "";
                    lastOutcomeReason = "";
                    lastAnalysisResponse = null;
                    invokeCoreStatus(errorMessage, true);
                    if (analyzeButton != null) analyzeButton.setEnabled(true);
                });
            } finally {
                // Runs on every path, including failures before the connection was opened, when
                // connection is still null.
                if (connection != null) connection.disconnect();
            }
        }, "velrofen-827-analysis-outcome").start();
    }

    /**
     * optString supplies "" for a missing key, so Scanner827Rules always receives two non-null
     * strings.
     */
    private String normalizeOutcome(JSONObject analysis) {
        return Scanner827Rules.normalizeOutcome(
                analysis.optString("document_type", ""),
                analysis.optString("analysis_outcome", ""));
    }

    private void applyOutcomeUi() {
        // Skipped while a reading shows "in corso", when no outcome is stored, once the
        // contribution is sent, and when called again from inside a pass. This keeps a stale
        // outcome from overwriting the progress or completion text.
        if (applyingOutcomeUi || lastOutcome.isEmpty() || isCoreReading()
                || Boolean.TRUE.equals(readCoreObject("submissionCompleted"))) return;
        applyingOutcomeUi = true;
        try {
            // A non-empty reason is appended after a space. For example, reason "Foto sfocata."
            // gives "Esito lettura: parziale. Foto sfocata.".
            String reason = lastOutcomeReason.isEmpty() ? "" : " " + lastOutcomeReason;
            // A complete read keeps the rendered result and only hides the fallback actions.
            if ("OK".equals(lastOutcome)) {
                showOutcome("Esito lettura: completa", OK_COLOR);
                if (fallbackActions != null) fallbackActions.setVisibility(View.GONE);
                return;
            }
            if ("PARTIAL_READ".equals(lastOutcome)) {
                showOutcome("Esito lettura: parziale." + reason, WARNING_COLOR);
                // 0 when reviewRows is missing or is not a List.
                int rows = coreReviewRowCount();
                if (analysisStatus != null) {
                    analysisStatus.setText("Lettura parziale: " + rows
                            + " voci disponibili. Controlla con attenzione ciò che è stato letto; le parti mancanti non sono state inventate.");
                    analysisStatus.setTextColor(WARNING_COLOR);
                }
                if (fallbackActions != null) fallbackActions.setVisibility(View.VISIBLE);
                return;
            }
            if ("LOW_QUALITY".equals(lastOutcome)) {
                // Low quality and not-a-menu both clear the rendered result, hide and disable
                // validate and submit, and show the fallback actions. Any outcome not handled here
                // leaves the screen unchanged.
                invokeCoreNoArg("clearAnalysisResult");
                showOutcome("Esito lettura: qualità insufficiente." + reason, ERROR_COLOR);
                if (analysisStatus != null) {
                    analysisStatus.setText("Le immagini sembrano contenere un menù o listino, ma non sono abbastanza leggibili per un invio affidabile. Modifica le foto oppure usa Carica foto / Scrivi listino.");
                    analysisStatus.setTextColor(ERROR_COLOR);
                }
                blockReviewSubmission();
                if (fallbackActions != null) fallbackActions.setVisibility(View.VISIBLE);
                return;
            }
            if ("NOT_MENU".equals(lastOutcome)) {
                invokeCoreNoArg("clearAnalysisResult");
                showOutcome("Esito lettura: contenuto non riconosciuto come menù/listino." + reason, ERROR_COLOR);
                if (analysisStatus != null) {
                    analysisStatus.setText("Queste immagini non risultano essere un menù, listino o prezzario. Puoi cambiare le foto oppure usare Carica foto / Scrivi listino.");
                    analysisStatus.setTextColor(ERROR_COLOR);
                }
                blockReviewSubmission();
                if (fallbackActions != null) fallbackActions.setVisibility(View.VISIBLE);
            }
        } finally {
            // Resets the flag on every exit, including the early returns inside the branches.
            applyingOutcomeUi = false;
        }
    }


    protected JSONObject step29LastAnalysisResponse() { return lastAnalysisResponse; }
    /**
     * Does nothing when no banner could be installed.
     */
    private void showOutcome(String text, int color) {
        if (outcomeBanner == null) return;
        outcomeBanner.setText(text);
        outcomeBanner.setTextColor(color);
        outcomeBanner.setVisibility(View.VISIBLE);
    }

    private void blockReviewSubmission() {
        // Buttons are hidden and also disabled, so a later visibility change alone does not
        // re-enable submission.
        if (validateButton != null) { validateButton.setVisibility(View.GONE); validateButton.setEnabled(false); }
        if (submitButton != null) { submitButton.setVisibility(View.GONE); submitButton.setEnabled(false); }
    }

    private int coreReviewRowCount() {
        Object rows = readCoreObject("reviewRows");
        return rows instanceof List ? ((List<?>) rows).size() : 0;
    }

    private boolean isCoreReading() {
        // Matches "in corso" case-insensitively anywhere in the status text, such as the progress
        // message set before each request.
        return analysisStatus != null && analysisStatus.getText() != null
                && analysisStatus.getText().toString().toLowerCase(Locale.ROOT).contains("in corso");
    }

    private boolean isCurrentAnalysis(String scanSessionId, String requestId) {
        // Both ids must match. Because activeAnalysisRequestId is cleared to "" once a reply is
        // handled, any later callback for the same request also counts as stale.
        return scanSessionId != null && scanSessionId.equals(readCoreString("scanSessionId"))
                && requestId != null && requestId.equals(readCoreString("activeAnalysisRequestId"));
    }

    /**
     * Not wrapped in try, so reflection or encoding failures propagate to the worker's catch.
     */
    private Object invokeCoreEncode(List<Uri> images) throws Exception {
        Method method = Scanner827Activity.class.getDeclaredMethod("encodeImagesForAnalysis", List.class);
        method.setAccessible(true);
        return method.invoke(this, images);
    }

    private void invokeCoreRender(JSONObject analysis) {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod("renderAnalysisResult", JSONObject.class);
            method.setAccessible(true);
            method.invoke(this, analysis);
        } catch (Exception ignored) {
            // A rendering failure appears as an error status instead of propagating to the caller.
            invokeCoreStatus("La risposta della lettura non può essere mostrata.", true);
        }
    }

    private String coreAnalysisErrorMessage(Exception exception) {
        try {
            // Unwraps one level, such as the InvocationTargetException from a reflective call,
            // when the cause is an Exception.
            Exception cause = exception.getCause() instanceof Exception ? (Exception) exception.getCause() : exception;
            Method method = Scanner827Activity.class.getDeclaredMethod("analysisErrorMessage", Exception.class);
            method.setAccessible(true);
            Object result = method.invoke(this, cause);
            // The generic message is used when the core method returns null or cannot be invoked.
            return result == null ? "Non è stato possibile leggere il menù/listino." : result.toString();
        } catch (Exception ignored) {
            return "Non è stato possibile leggere il menù/listino.";
        }
    }

    private String coreFieldText(String name) {
        Object value = readCoreObject(name);
        // Collapses whitespace. For example, "  Bar   Roma \n" becomes "Bar Roma". Returns "" when
        // the field is not a TextView.
        return value instanceof TextView && ((TextView) value).getText() != null
                ? clean(((TextView) value).getText().toString()) : "";
    }

    private double readCoreDouble(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            // Fails, and returns NaN, when the field is missing or is not convertible to double.
            return field.getDouble(this);
        } catch (Exception ignored) {
            return Double.NaN;
        }
    }

    private Object readCoreObject(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            // Returns null on any lookup or access failure, which callers treat as absent.
            return field.get(this);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String readCoreString(String name) {
        Object value = readCoreObject(name);
        return value == null ? "" : value.toString();
    }

    private void writeCoreString(String name, String value) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            // null is stored as "". Failures to write are silent.
            field.set(this, value == null ? "" : value);
        } catch (Exception ignored) {}
    }

    private Button readCoreButton(String name) {
        Object value = readCoreObject(name);
        return value instanceof Button ? (Button) value : null;
    }

    private TextView readCoreTextView(String name) {
        Object value = readCoreObject(name);
        return value instanceof TextView ? (TextView) value : null;
    }

    private void invokeCoreNoArg(String name) {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {}
    }

    private void invokeCoreStatus(String message, boolean error) {
        try {
            // When setAnalysisStatus cannot be invoked, the text and color are set directly on
            // analysisStatus instead.
            Method method = Scanner827Activity.class.getDeclaredMethod("setAnalysisStatus", String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(this, message, error);
        } catch (Exception ignored) {
            if (analysisStatus != null) {
                analysisStatus.setText(message);
                analysisStatus.setTextColor(error ? ERROR_COLOR : OK_COLOR);
            }
        }
    }

    private void ensureStep27SessionBucket() { invokeStep27NoArg("ensureSessionHashBucket"); }

    @SuppressWarnings("unchecked")
    private Set<String> readStep27AttemptedHashes() {
        try {
            Field field = Scanner827Step27Activity.class.getDeclaredField("attemptedBlockHashes");
            field.setAccessible(true);
            Object value = field.get(this);
            // Returns null when the field is missing or is not a Set, which turns off duplicate
            // blocking.
            return value instanceof Set ? (Set<String>) value : null;
        } catch (Exception ignored) { return null; }
    }

    private String step27String(String name) {
        try {
            Method method = Scanner827Step27Activity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            Object value = method.invoke(this);
            // A null return or a failed call gives "". guardedOutcomeAnalyze treats that as no
            // photos.
            return value == null ? "" : value.toString();
        } catch (Exception ignored) { return ""; }
    }

    private String step27StringWithArg(String name, String argument) {
        try {
            Method method = Scanner827Step27Activity.class.getDeclaredMethod(name, String.class);
            method.setAccessible(true);
            Object value = method.invoke(this, argument);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) { return ""; }
    }

    private void invokeStep27StringArg(String name, String argument) {
        try {
            Method method = Scanner827Step27Activity.class.getDeclaredMethod(name, String.class);
            method.setAccessible(true);
            method.invoke(this, argument);
        } catch (Exception ignored) {}
    }

    private void invokeStep27NoArg(String name) {
        try {
            Method method = Scanner827Step27Activity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {}
    }

    private void invokeStep7NoArg(String name) {
        try {
            Method method = Scanner827Step7Activity.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {}
    }

    private Button readStep7Button(String name) {
        try {
            Field field = Scanner827Step7Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof Button ? (Button) value : null;
        } catch (Exception ignored) { return null; }
    }

    private LinearLayout readStep7LinearLayout(String name) {
        try {
            Field field = Scanner827Step7Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof LinearLayout ? (LinearLayout) value : null;
        } catch (Exception ignored) { return null; }
    }

    private Object readObjectField(Object target, String name) {
        if (target == null) return null;
        try {
            // Looks only at fields declared on the target's runtime class, not at inherited ones.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception ignored) { return null; }
    }

    private int readIntField(Object target, String name) {
        if (target == null) return 0;
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Returns 0 on failure, which becomes the value sent for counts and profile numbers.
            return field.getInt(target);
        } catch (Exception ignored) { return 0; }
    }

    private String stringField(Object target, String name) {
        Object value = readObjectField(target, name);
        return value == null ? "" : value.toString();
    }

    private String readText(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Maps null to "" and collapses whitespace runs into single spaces before trimming.
     */
    private String clean(String value) { return value == null ? "" : value.replaceAll("\\s+", " ").trim(); }
    /**
     * Converts dp to pixels with rounding. For example, density 2.75 turns 4 dp into 11 px.
     */
    private int dpLocal(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
}
