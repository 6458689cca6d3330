/*
 * Adds a provenance layer on top of the scanner activity it extends. After the content view is
 * set, it reads the parent's views and state from private fields by reflection. It then labels
 * where each business field and each reviewed item field came from (AI, user or GPS) and takes
 * over the submit button. Labels are rebuilt whenever the analysis status text, a business field
 * or a review card field changes, each time through a post to the UI queue. Submission validates
 * through the parent's private validator, builds one JSON item with a provenance object per
 * validated row, and POSTs on a worker thread that reports back through runOnUiThread. The
 * in-flight flag and the parent's submissionCompleted and submissionId fields govern whether a
 * click sends and which id it sends under.
 */
package it.velrofen.app;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every lookup into the parent classes goes by member name through reflection. A renamed or
 * retyped member therefore turns the lookup into null, false, NaN, an empty string or a no-op at
 * run time, not a compile error.
 */
public class Scanner827Step28Activity extends Scanner827Step27Activity {
    /**
     * Target of the JSON POST in performProvenanceSubmit, sent with the bearer token read from the
     * parent's accessToken field.
     */
    private static final String SUBMIT_URL =
            "https://submit-backend.example/functions/v1/scanner827-submit";
    /**
     * Marks the badge TextView inside a review card, so provenanceBadge finds and reuses it
     * instead of adding another badge on every refresh pass.
     */
    private static final String PROVENANCE_TAG = "velrofen827-provenance-badge";
    /**
     * Badge and business-line text colour; the error and OK colours below are used only when the
     * parent's setAnalysisStatus cannot be invoked.
     */
    private static final int MUTED_COLOR = Color.rgb(92, 104, 96);
    private static final int ERROR_COLOR = Color.rgb(139, 47, 47);
    private static final int OK_COLOR = Color.rgb(38, 91, 52);

    /**
     * Set on the main thread just before the worker starts and cleared inside runOnUiThread on
     * both outcomes, so it is read and written only on the UI thread.
     */
    private boolean provenanceSubmitInFlight = false;
    /**
     * These view references are copies of the parent's fields, read once in
     * installProvenanceLayer; each is null when the parent field is missing or holds another type.
     */
    private Button submitButton;
    private Button validateButton;
    private Button analyzeButton;
    private TextView analysisStatus;
    private LinearLayout analysisResults;
    private EditText businessField;
    private EditText localityField;
    private EditText addressField;
    private TextView businessProvenanceView;
    /**
     * Identity-based, so each EditText instance is tracked by reference; refreshProvenanceUi calls
     * watchReviewField on every pass, and this set keeps each field to a single watcher from this
     * class.
     */
    private final Set<EditText> provenanceWatchedFields = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void setContentView(View view) {
        // The parent's setContentView runs first, so whatever it assigns there is in place before
        // installProvenanceLayer reads the fields.
        super.setContentView(view);
        installProvenanceLayer();
    }

    private void installProvenanceLayer() {
        // Any view not found stays null, and every later use of these fields checks for null
        // first.
        submitButton = readCoreButton("submitButton");
        validateButton = readCoreButton("validateButton");
        analyzeButton = readCoreButton("analyzeButton");
        analysisStatus = readCoreTextView("analysisStatus");
        analysisResults = readCoreLinearLayout("analysisResults");
        businessField = readCoreEditText("businessField");
        localityField = readCoreEditText("localityField");
        addressField = readCoreEditText("addressField");

        installBusinessProvenanceView();
        watchTopField(businessField);
        watchTopField(localityField);
        watchTopField(addressField);

        if (submitButton != null) {
            // setOnClickListener replaces any listener the parent set, so clicks on this button go
            // only through the provenance submit path.
            submitButton.setOnClickListener(v -> submitReviewedDraftWithProvenance());
        }
        if (analysisStatus != null) {
            analysisStatus.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Posted, not run inline, so the refresh happens after the current text change
                    // has been dispatched and reads the parent's card state afterwards.
                    analysisStatus.post(Scanner827Step28Activity.this::refreshProvenanceUi);
                }
            });
        }
        // One initial pass, queued behind pending UI work, that labels cards existing before any
        // status change.
        if (analysisResults != null) analysisResults.post(this::refreshProvenanceUi);
        refreshBusinessProvenance();
    }

    private void installBusinessProvenanceView() {
        // The line is added only when the address field's direct parent is a LinearLayout;
        // otherwise businessProvenanceView stays null and refreshBusinessProvenance returns at
        // once.
        if (addressField == null || !(addressField.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) addressField.getParent();
        businessProvenanceView = new TextView(this);
        businessProvenanceView.setTextSize(11);
        businessProvenanceView.setTextColor(MUTED_COLOR);
        businessProvenanceView.setPadding(0, dpLocal(4), 0, 0);
        // Places the line directly after the address field: with the field at index 3, the line
        // goes to index 4.
        int insertAt = Math.max(0, parent.indexOfChild(addressField) + 1);
        parent.addView(businessProvenanceView, insertAt, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void watchTopField(EditText field) {
        // Used for the three business fields; a field already in the set gets no second watcher.
        if (field == null || provenanceWatchedFields.contains(field)) return;
        provenanceWatchedFields.add(field);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The refresh is posted so it reads the parent's source fields after the current
                // edit has been fully dispatched.
                if (businessProvenanceView != null) businessProvenanceView.post(Scanner827Step28Activity.this::refreshBusinessProvenance);
            }
        });
    }

    private void refreshBusinessProvenance() {
        // Builds one Italian line for name, locality and address, each shown as AI, TU, GPS or a
        // dash through displaySource.
        if (businessProvenanceView == null) return;
        // The name uses the user fallback in coreBusinessSource; locality and address show the
        // parent's recorded source as normalized.
        String name = coreBusinessSource();
        String locality = normalizeSource(readCoreString("localitySource"));
        String address = normalizeSource(readCoreString("addressSource"));
        businessProvenanceView.setText("Origine attività · nome " + displaySource(name)
                + " · località " + displaySource(locality) + " · indirizzo " + displaySource(address));
    }

    private String coreBusinessSource() {
        // When normalization yields unknown but the field holds non-blank text, the source becomes
        // user: for example, text "  abc " trims to length 3, so it shows as TU instead of a dash.
        String source = normalizeSource(readCoreString("businessNameSource"));
        if ("unknown".equals(source) && businessField != null && businessField.getText() != null
                && businessField.getText().toString().trim().length() > 0) {
            source = "user";
        }
        return source;
    }

    private void refreshProvenanceUi() {
        // Step7's scanReviewCardsForManualProtection runs first, so whatever it changes in the
        // card states is in place before they are read below.
        invokeStep7NoArg("scanReviewCardsForManualProtection");
        refreshBusinessProvenance();
        Map<?, ?> states = readStep7ReviewStates();
        // When the map is unreadable or empty, only the business line is refreshed.
        if (states == null || states.isEmpty()) return;

        for (Object value : states.values()) {
            if (value == null) continue;
            LinearLayout card = asLinearLayout(readObjectField(value, "card"));
            EditText name = asEditText(readObjectField(value, "name"));
            EditText variant = asEditText(readObjectField(value, "variant"));
            EditText price = asEditText(readObjectField(value, "price"));
            EditText description = asEditText(readObjectField(value, "description"));
            // A state missing its card or any of its four inputs is skipped entirely: no watcher
            // is added and no badge is created.
            if (card == null || name == null || variant == null || price == null || description == null) continue;
            // Watching each input makes any later edit on the card trigger another full pass.
            watchReviewField(name);
            watchReviewField(variant);
            watchReviewField(price);
            watchReviewField(description);

            TextView badge = provenanceBadge(card);
            // AI values stored in the card state; a missing field reads as an empty string through
            // stringField.
            String aiName = stringField(value, "aiName");
            String aiVariant = stringField(value, "aiVariant");
            String aiPrice = stringField(value, "aiPrice");
            String aiDescription = stringField(value, "aiDescription");
            // Each source comes from Scanner827Rules comparing the field's trimmed current text
            // with its AI value; price goes through its own rule instead of the text rule.
            badge.setText("Origine · nome " + displaySource(sourceForText(name, aiName))
                    + " · formato " + displaySource(sourceForText(variant, aiVariant))
                    + " · prezzo " + displaySource(sourceForPrice(price, aiPrice))
                    + " · descrizione " + displaySource(sourceForText(description, aiDescription)));
        }
    }

    private void watchReviewField(EditText field) {
        // An edit here triggers a pass over all cards, not just the edited one; nothing is queued
        // when analysisResults is null.
        if (field == null || provenanceWatchedFields.contains(field)) return;
        provenanceWatchedFields.add(field);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (analysisResults != null) analysisResults.post(Scanner827Step28Activity.this::refreshProvenanceUi);
            }
        });
    }

    private TextView provenanceBadge(LinearLayout card) {
        // A tagged TextView already in the card is reused, so repeated passes update one badge.
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child instanceof TextView && PROVENANCE_TAG.equals(child.getTag())) {
                return (TextView) child;
            }
        }
        TextView badge = new TextView(this);
        badge.setTag(PROVENANCE_TAG);
        badge.setTextSize(11);
        badge.setTextColor(MUTED_COLOR);
        badge.setPadding(0, dpLocal(6), 0, dpLocal(2));
        // The new badge goes just below the card's first child: with 5 children, min(1, 5) = 1; an
        // empty card gets index 0.
        int insertAt = Math.min(1, card.getChildCount());
        card.addView(badge, insertAt, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return badge;
    }

    private String sourceForText(EditText field, String aiValue) {
        // Passes the trimmed text; the returned source string feeds both the badge label and the
        // submit payload.
        return Scanner827Rules.textProvenance(valueOf(field), aiValue);
    }

    private String sourceForPrice(EditText field, String aiValue) {
        return Scanner827Rules.priceProvenance(valueOf(field), aiValue);
    }

    private String normalizeSource(String source) {
        // Shared by the business line and the payload, so both show the same source values.
        return Scanner827Rules.normalizeProvenanceSource(source);
    }

    private String displaySource(String source) {
        // Only ai, user and gps have labels; every other value, including unknown, shows as a
        // dash.
        if ("ai".equals(source)) return "AI";
        if ("user".equals(source)) return "TU";
        if ("gps".equals(source)) return "GPS";
        return "—";
    }

    private void submitReviewedDraftWithProvenance() {
        // Once the parent records a completed submission, clicks are ignored without a message.
        if (readCoreBoolean("submissionCompleted")) return;
        if (provenanceSubmitInFlight) {
            Toast.makeText(this, "Invio già in corso.", Toast.LENGTH_SHORT).show();
            return;
        }

        // A null result means the reflective call itself failed, not that the draft is invalid;
        // that case gets a generic status message.
        Scanner827DraftValidator.Result result = validateCurrentDraftReflectively();
        if (result == null) {
            invokeCoreStatus("Controlla i dati prima dell’invio.", true);
            return;
        }
        if (!result.valid) {
            // For an invalid draft, the parent's validateReviewedDraft runs so it can show its own
            // errors; nothing is sent.
            invokeCoreNoArg("validateReviewedDraft");
            return;
        }
        String token = readCoreString("accessToken");
        // readCoreString returns an empty string both for a null token and for an unreadable
        // field, so this check covers both cases.
        if (token.isEmpty()) {
            invokeCoreStatus("Sessione non disponibile. Rientra nello scanner.", true);
            return;
        }

        // Runs before the refresh and before items are built, so the badges and the payload both
        // see whatever the parent's normalization changes.
        normalizeReviewedPricesReflectively(result);
        refreshProvenanceUi();

        String submissionId = readCoreString("submissionId");
        // The id is created once and written back to the parent, so a retry after a failure sends
        // the same id again.
        if (submissionId.isEmpty()) {
            submissionId = UUID.randomUUID().toString();
            writeCoreString("submissionId", submissionId);
        }
        final String finalSubmissionId = submissionId;
        // Every value the worker needs is read here on the UI thread; the worker then uses only
        // these copies and the prebuilt items.
        final String sessionId = readCoreString("scanSessionId");
        final String name = valueOf(businessField);
        final String locality = valueOf(localityField);
        final String address = valueOf(addressField);
        final String businessId = readCoreString("selectedBusinessId");
        // An unreadable coordinate comes back as NaN, which the payload sends as JSON null.
        final double latitude = readCoreDouble("detectedLatitude");
        final double longitude = readCoreDouble("detectedLongitude");

        JSONArray items = buildItemsWithProvenance(result);

        // Items must pair one to one with the validated rows. A build failure or a count mismatch
        // stops here, before any button is disabled or the flag is set.
        if ((items == null) || items.length() != result.rows.size()) {
            invokeCoreStatus("Impossibile associare la provenienza alle voci. Controlla la bozza e riprova.", true);
            return;
        }

        // The flag and the disabled buttons are set before the thread starts, so a second click
        // meets the in-flight check.
        provenanceSubmitInFlight = true;
        if (submitButton != null) submitButton.setEnabled(false);
        if (validateButton != null) validateButton.setEnabled(false);
        if (analyzeButton != null) analyzeButton.setEnabled(false);
        invokeCoreStatus("Invio del contributo in corso…", false);
        // The row count goes with the request so the response can be checked against the number of
        // items sent.
        new Thread(() -> performProvenanceSubmit(sessionId, finalSubmissionId, token, name, locality,
                address, businessId, latitude, longitude, items, result.rows.size()), "velrofen-827-submit-provenance").start();
    }

    /**
     * Pairs validated row i with entry i of the parent's reviewRows by index, so both lists must
     * be in the same order. Any size mismatch or exception during building returns null.
     */
    private JSONArray buildItemsWithProvenance(Scanner827DraftValidator.Result result) {
        try {
            List<?> reviewRows = readCoreList("reviewRows");
            if (reviewRows == null || reviewRows.size() != result.rows.size()) return null;
            JSONArray array = new JSONArray();
            for (int i = 0; i < result.rows.size(); i++) {
                Scanner827DraftValidator.ValidRow row = result.rows.get(i);
                Object reviewRow = reviewRows.get(i);
                JSONObject item = new JSONObject();
                item.put("category", row.category);
                item.put("name", row.name);
                item.put("variant", row.variant);
                // toPlainString keeps the price out of exponent form; for example, 1E+1 is sent as
                // "10".
                item.put("price", row.price.toPlainString());
                item.put("description", row.description);
                item.put("page", row.page);
                item.put("confidence", row.confidence);
                item.put("provenance", provenanceForCoreRow(reviewRow));
                array.put(item);
            }
            return array;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject provenanceForCoreRow(Object reviewRow) throws Exception {
        // These are the row's own inputs; the matching Step7 state is found by comparing the name
        // field's identity.
        EditText name = asEditText(readObjectField(reviewRow, "name"));
        EditText variant = asEditText(readObjectField(reviewRow, "variant"));
        EditText price = asEditText(readObjectField(reviewRow, "price"));
        EditText description = asEditText(readObjectField(reviewRow, "description"));
        // Without a review card state the current values are taken as the AI values.
        Object step7State = findStep7StateForNameField(name);
        String aiName = step7State == null ? valueOf(name) : stringField(step7State, "aiName");
        String aiVariant = step7State == null ? valueOf(variant) : stringField(step7State, "aiVariant");
        String aiPrice = step7State == null ? valueOf(price) : stringField(step7State, "aiPrice");
        String aiDescription = step7State == null ? valueOf(description) : stringField(step7State, "aiDescription");

        JSONObject provenance = new JSONObject();
        // Category, page and confidence are always marked ai; only the four item inputs and the
        // three business fields have computed sources.
        provenance.put("schema", "scanner827-v1");
        provenance.put("category", "ai");
        provenance.put("name", sourceForText(name, aiName));
        provenance.put("variant", sourceForText(variant, aiVariant));
        provenance.put("price", sourceForPrice(price, aiPrice));
        provenance.put("description", sourceForText(description, aiDescription));
        provenance.put("page", "ai");
        provenance.put("confidence", "ai");
        // Uses the same business sources as the line under the address field, including the user
        // fallback for the name.
        provenance.put("business_name", coreBusinessSource());
        provenance.put("business_locality", normalizeSource(readCoreString("localitySource")));
        provenance.put("business_address", normalizeSource(readCoreString("addressSource")));
        return provenance;
    }

    private void performProvenanceSubmit(String sessionId, String submissionId, String token, String name,
                                         String locality, String address, String businessId,
                                         double latitude, double longitude, JSONArray items, int expectedCount) {
        // Runs on the worker thread. It builds the payload, checks its shape locally, sends it,
        // and hands the outcome to the UI thread.
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("scan_session_id", sessionId);
            payload.put("submission_id", submissionId);
            payload.put("business_name", name);
            payload.put("business_city", locality);
            payload.put("business_address", address);
            // business_id is left out entirely when empty, instead of being sent as an empty
            // string.
            if (!businessId.isEmpty()) payload.put("business_id", businessId);
            payload.put("latitude", Double.isNaN(latitude) ? JSONObject.NULL : latitude);
            payload.put("longitude", Double.isNaN(longitude) ? JSONObject.NULL : longitude);
            payload.put("items", items);
            String shapeError = Scanner827SubmitContract.validateRequest(payload);
            // A local shape error is thrown, so it takes the same catch and message path as a
            // network or server failure.
            if (!shapeError.isEmpty()) throw new IllegalStateException(shapeError);

            conn = (HttpURLConnection) new URL(SUBMIT_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(45000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact byte count as Content-Length and streams the body.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(bytes); }

            int code = conn.getResponseCode();
            // Non-2xx bodies come from the error stream, which can be null; readText then returns
            // an empty string, which becomes an empty JSONObject.
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String responseText = readText(stream);
            // A 401 or 403 body is not parsed: the contract maps those by status alone.
            JSONObject response = responseText.isEmpty() || code == 401 || code == 403
                    ? new JSONObject() : new JSONObject(responseText);
            // The submission id and the expected count are passed so the contract can check the
            // response against what was sent.
            Scanner827SubmitContract.Response decoded = Scanner827SubmitContract.interpretResponse(code, response, submissionId, expectedCount);
            if (!decoded.success) {
                // An empty error code is replaced by submission_failed, so the message helper
                // always receives a non-empty message.
                throw new IllegalStateException(decoded.errorCode.isEmpty() ? "submission_failed" : decoded.errorCode);
            }
            int saved = decoded.observationCount;
            boolean idempotent = decoded.idempotent;

            runOnUiThread(() -> {
                provenanceSubmitInFlight = false;
                // The flag is cleared before the session check, so it is reset even when the user
                // has since started a new scan session and this result is dropped.
                if (!sessionId.equals(readCoreString("scanSessionId"))) return;
                // After success the buttons stay disabled, and submissionCompleted makes later
                // clicks return at once.
                writeCoreBoolean("submissionCompleted", true);
                if (submitButton != null) submitButton.setEnabled(false);
                if (validateButton != null) validateButton.setEnabled(false);
                if (analyzeButton != null) analyzeButton.setEnabled(false);
                invokeCoreStatus((idempotent ? "Contributo già ricevuto: " : "Contributo inviato: ")
                        + saved + " prezzi in attesa di verifica. Provenienza AI/utente registrata per i campi inviati.", false);
            });
        } catch (Exception e) {
            // The message is built on the worker thread through the parent's
            // submissionErrorMessage, before switching to the UI thread.
            String message = submissionErrorMessageReflectively(e);
            runOnUiThread(() -> {
                provenanceSubmitInFlight = false;
                if (!sessionId.equals(readCoreString("scanSessionId"))) return;
                // Buttons are re-enabled for a retry; submissionId is kept, so the retry reuses
                // it.
                if (submitButton != null) submitButton.setEnabled(true);
                if (validateButton != null) validateButton.setEnabled(true);
                if (analyzeButton != null) analyzeButton.setEnabled(true);
                invokeCoreStatus(message, true);
            });
        } finally {
            // Runs on every outcome; conn is still null when the failure happened before the
            // connection was opened.
            if (conn != null) conn.disconnect();
        }
    }

    private Scanner827DraftValidator.Result validateCurrentDraftReflectively() {
        try {
            // getDeclaredMethod on Scanner827Activity finds its private method, which
            // this.getClass() would not, because this class is a subclass.
            Method m = Scanner827Activity.class.getDeclaredMethod("validateCurrentDraft");
            m.setAccessible(true);
            return (Scanner827DraftValidator.Result) m.invoke(this);
        } catch (Exception e) {
            return null;
        }
    }

    private void normalizeReviewedPricesReflectively(Scanner827DraftValidator.Result result) {
        try {
            Method m = Scanner827Activity.class.getDeclaredMethod("normalizeReviewedPrices", Scanner827DraftValidator.Result.class);
            m.setAccessible(true);
            // A failure here is ignored, and submission continues with the prices as they are.
            m.invoke(this, result);
        } catch (Exception ignored) {
        }
    }

    private String submissionErrorMessageReflectively(Exception e) {
        try {
            Method m = Scanner827Activity.class.getDeclaredMethod("submissionErrorMessage", Exception.class);
            m.setAccessible(true);
            Object value = m.invoke(this, e);
            // A null result and a failed call get different fallback texts; only the call-failure
            // text promises that a retry will not duplicate the submission.
            return value == null ? "Non è stato possibile inviare il contributo." : value.toString();
        } catch (Exception ignored) {
            return "Non è stato possibile inviare il contributo. Riprova: lo stesso invio non verrà duplicato.";
        }
    }

    private String readText(InputStream input) throws Exception {
        // A null stream gives an empty string.
        if (input == null) return "";
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
        }
        return response.toString();
    }

    private Object findStep7StateForNameField(EditText target) {
        Map<?, ?> states = readStep7ReviewStates();
        if (states == null || target == null) return null;
        for (Object value : states.values()) {
            if (value == null) continue;
            Object name = readObjectField(value, "name");
            // Reference comparison: only the exact EditText instance held by a card state matches.
            if (name == target) return value;
        }
        return null;
    }

    private Map<?, ?> readStep7ReviewStates() {
        try {
            // The field is looked up on Scanner827Step7Activity, where it is declared; a missing
            // field or a non-Map value gives null.
            Field f = Scanner827Step7Activity.class.getDeclaredField("reviewCardStates");
            f.setAccessible(true);
            Object value = f.get(this);
            return value instanceof Map ? (Map<?, ?>) value : null;
        } catch (Exception e) {
            return null;
        }
    }

    private List<?> readCoreList(String fieldName) {
        try {
            Field f = Scanner827Activity.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            Object value = f.get(this);
            // Returns null for a missing field or a value that is not a List, which
            // buildItemsWithProvenance treats as a failure.
            return value instanceof List ? (List<?>) value : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Object readObjectField(Object target, String fieldName) {
        if (target == null) return null;
        try {
            // Looks only at fields declared on the target's runtime class; a field inherited from
            // a superclass is not found and gives null.
            Field f = target.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    private String stringField(Object target, String fieldName) {
        Object value = readObjectField(target, fieldName);
        // Missing fields and null values both become an empty string.
        return value == null ? "" : value.toString();
    }

    private void invokeCoreNoArg(String methodName) {
        try {
            Method m = Scanner827Activity.class.getDeclaredMethod(methodName);
            m.setAccessible(true);
            // Any failure, including a missing method, is ignored silently.
            m.invoke(this);
        } catch (Exception ignored) {
        }
    }

    private void invokeStep7NoArg(String methodName) {
        try {
            // Same pattern as invokeCoreNoArg, but resolved on the Step7 class where the method is
            // declared.
            Method m = Scanner827Step7Activity.class.getDeclaredMethod(methodName);
            m.setAccessible(true);
            m.invoke(this);
        } catch (Exception ignored) {
        }
    }

    private void invokeCoreStatus(String message, boolean error) {
        try {
            // The parent's setAnalysisStatus is tried first; the text and colour below are set
            // directly only if it cannot be invoked.
            Method m = Scanner827Activity.class.getDeclaredMethod("setAnalysisStatus", String.class, boolean.class);
            m.setAccessible(true);
            m.invoke(this, message, error);
        } catch (Exception e) {
            if (analysisStatus != null) {
                // This setText fires the status watcher from installProvenanceLayer, which queues
                // a provenance refresh.
                analysisStatus.setText(message == null ? "" : message);
                analysisStatus.setTextColor(error ? ERROR_COLOR : OK_COLOR);
            }
        }
    }

    private Button readCoreButton(String fieldName) {
        Object value = readCoreField(fieldName);
        // Null when the field is missing or holds something other than a Button; the other typed
        // readers below follow the same rule.
        return value instanceof Button ? (Button) value : null;
    }

    private TextView readCoreTextView(String fieldName) {
        Object value = readCoreField(fieldName);
        return value instanceof TextView ? (TextView) value : null;
    }

    private LinearLayout readCoreLinearLayout(String fieldName) {
        Object value = readCoreField(fieldName);
        return value instanceof LinearLayout ? (LinearLayout) value : null;
    }

    private EditText readCoreEditText(String fieldName) {
        Object value = readCoreField(fieldName);
        return value instanceof EditText ? (EditText) value : null;
    }

    private Object readCoreField(String fieldName) {
        try {
            // Always resolved on Scanner827Activity, not on the runtime class, so private fields
            // declared there are found.
            Field f = Scanner827Activity.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(this);
        } catch (Exception e) {
            return null;
        }
    }

    private String readCoreString(String fieldName) {
        Object value = readCoreField(fieldName);
        // A null value or an unreadable field gives an empty string, which callers test with
        // isEmpty.
        return value == null ? "" : value.toString();
    }

    private boolean readCoreBoolean(String fieldName) {
        try {
            Field f = Scanner827Activity.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.getBoolean(this);
        } catch (Exception e) {
            // Gives false on failure, so an unreadable submissionCompleted never blocks a submit.
            return false;
        }
    }

    private double readCoreDouble(String fieldName) {
        try {
            Field f = Scanner827Activity.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.getDouble(this);
        } catch (Exception e) {
            // NaN marks an unreadable coordinate, which the payload turns into JSON null.
            return Double.NaN;
        }
    }

    private void writeCoreString(String fieldName, String value) {
        try {
            Field f = Scanner827Activity.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            // Null is written as an empty string, matching how readCoreString reads it back.
            f.set(this, value == null ? "" : value);
        } catch (Exception ignored) {
        }
    }

    private void writeCoreBoolean(String fieldName, boolean value) {
        try {
            Field f = Scanner827Activity.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            f.setBoolean(this, value);
        } catch (Exception ignored) {
        }
    }

    private String valueOf(EditText field) {
        // Returns trimmed text; a null field or null text gives an empty string.
        if (field == null || field.getText() == null) return "";
        return field.getText().toString().trim();
    }

    private String normalizeText(String value) {
        if (value == null) return "";
        // Collapses every run of whitespace to one space and trims: "  a \n b " becomes "a b".
        return value.replaceAll("\\s+", " ").trim();
    }

    private EditText asEditText(Object value) {
        return value instanceof EditText ? (EditText) value : null;
    }

    private LinearLayout asLinearLayout(Object value) {
        return value instanceof LinearLayout ? (LinearLayout) value : null;
    }

    private int dpLocal(int value) {
        // Converts dp to pixels and rounds: 4 dp at density 2.75 gives 11.0, which rounds to 11
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
