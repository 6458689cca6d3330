/*
 * Handles recreation, back navigation and configuration or resume events for the scanner so that
 * no work resumes on its own. onSaveInstanceState records the session id and whether work, a read
 * or a submission was running. onCreate reads those flags, lets super rebuild the screen, then
 * clears the core session and request ids and explains the reset in the status line. Back presses
 * and the on-screen back button share one path that blocks exit during a submission and asks
 * before discarding unfinished work; after creation, resume and configuration change, a posted
 * call reruns the earlier steps' sync methods through reflection.
 */
package it.velrofen.app;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Scanner: ciclo di vita, navigazione e configurazione.
 *
 * Al ripristino riporta la UI a uno stato sicuro: nessuna richiesta AI viene
 * riagganciata in modo implicito.
 */
public class Scanner827Step24Activity extends Scanner827Step23Activity {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; changing only one side
     * makes the restored value fall back to its default.
     */
    private static final String STATE_SESSION_ID = "velrofen827.saved_session_id";
    private static final String STATE_HAD_WORK = "velrofen827.had_work";
    private static final String STATE_WAS_ANALYZING = "velrofen827.was_analyzing";
    private static final String STATE_WAS_SUBMITTING = "velrofen827.was_submitting";
    private static final int NOTICE_COLOR = Color.rgb(139, 91, 24);

    private View lifecycleRoot;
    /**
     * Separate from the private field of the same name in Scanner827Step23Activity; it is assigned
     * only in installNavigationGuards, so it stays null until setContentView has run.
     */
    private TextView analysisStatus;
    private Button backButton;

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        lifecycleRoot = view;
        installNavigationGuards(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean hadState = savedInstanceState != null;
        // Without a bundle every flag is false and the id is empty, so a fresh start skips the
        // reset below.
        String savedSessionId = hadState ? savedInstanceState.getString(STATE_SESSION_ID, "") : "";
        boolean hadWork = hadState && savedInstanceState.getBoolean(STATE_HAD_WORK, false);
        boolean wasAnalyzing = hadState && savedInstanceState.getBoolean(STATE_WAS_ANALYZING, false);
        boolean wasSubmitting = hadState && savedInstanceState.getBoolean(STATE_WAS_SUBMITTING, false);

        super.onCreate(savedInstanceState);
        // The reset happens only on recreation where saved work existed and a session id was
        // stored; a bundle with had_work true but an empty session id leaves the ids untouched.
        if (hadState && hadWork && !savedSessionId.isEmpty()) {
            // Ripulire gli identificativi evita richieste e completamenti impliciti.
            writeCoreString("activeAnalysisRequestId", "");
            writeCoreString("activeLocationSessionId", "");
            writeCoreString("pendingCameraSessionId", "");
            writeCoreString("pendingGallerySessionId", "");
            writeCoreString("pendingReplaceSessionId", "");
            // analysisStatus is non-null here only if setContentView ran during super.onCreate. A
            // submission takes priority over an analysis when the message is chosen, and
            // NOTICE_COLOR differs from Step23's ERROR_COLOR, so this message alone never produces
            // the ERROR state.
            if (analysisStatus != null) {
                analysisStatus.setText(wasSubmitting
                        ? "L’app è stata ricreata durante un invio. Per sicurezza la vecchia sessione non viene ripresa automaticamente: controlla i contributi prima di reinviare gli stessi dati."
                        : wasAnalyzing
                        ? "L’app è stata ricreata durante la lettura. La richiesta precedente è stata annullata e lo Scanner riparte con una nuova sessione."
                        : "Android ha ricreato lo Scanner. Per evitare dati mescolati, la scansione precedente non viene ripresa automaticamente.");
                analysisStatus.setTextColor(NOTICE_COLOR);
            }
        }
        // Posted so the resync runs after onCreate returns and the layout is in place.
        if (lifecycleRoot != null) lifecycleRoot.post(this::resyncExistingLayers);
    }

    private void installNavigationGuards(View root) {
        analysisStatus = readCoreTextView("analysisStatus");
        backButton = findButtonContaining(root, "Indietro");
        // Replaces any click listener set earlier on this button, so the on-screen back goes
        // through the same checks as the system back.
        if (backButton != null) backButton.setOnClickListener(v -> handleBackNavigation());
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * Three outcomes, tested in order: a running submission shows a dialog with only a stay button
     * and returns; unfinished, uncompleted work asks for confirmation; anything else finishes at
     * once.
     */
    private void handleBackNavigation() {
        if (isFinishing() || isDestroyed()) return;
        if (isSubmissionRunning()) {
            new AlertDialog.Builder(this)
                    .setTitle("Invio in corso")
                    .setMessage("Attendi l’esito dell’invio prima di uscire dallo Scanner. In questo modo VelroFen può mostrarti con certezza se il contributo è stato ricevuto.")
                    .setPositiveButton("Resta nello scanner", null)
                    .show();
            return;
        }
        if (!isSubmissionCompleted() && hasCurrentScannerWork()) {
            new AlertDialog.Builder(this)
                    .setTitle("Uscire dallo Scanner?")
                    .setMessage("La scansione corrente verrà abbandonata. Le foto dello Scanner non vengono archiviate e nessuna lettura AI verrà rilanciata automaticamente.")
                    .setNegativeButton("Continua scansione", null)
                    .setPositiveButton("Esci", (dialog, which) -> abandonAndFinish())
                    .show();
            return;
        }
        finish();
    }

    private void abandonAndFinish() {
        // Clears the same five ids as the recreation reset in onCreate before finishing.
        writeCoreString("activeAnalysisRequestId", "");
        writeCoreString("activeLocationSessionId", "");
        writeCoreString("pendingCameraSessionId", "");
        writeCoreString("pendingGallerySessionId", "");
        writeCoreString("pendingReplaceSessionId", "");
        finish();
    }

    private boolean hasCurrentScannerWork() {
        // Any selected image, review row, active analysis request or submission id counts as work;
        // reflection failures count as none.
        if (coreListSize("selectedImages") > 0 || coreListSize("reviewRows") > 0) return true;
        return !readCoreString("activeAnalysisRequestId").isEmpty() || !readCoreString("submissionId").isEmpty();
    }

    private boolean isSubmissionCompleted() {
        return readCoreBoolean("submissionCompleted");
    }

    private boolean isSubmissionRunning() {
        // Detected only from the status text prefix, the same prefix Step23 maps to SUBMITTING.
        return analysisStatus != null && analysisStatus.getText() != null
                && analysisStatus.getText().toString().trim().startsWith("Invio del contributo in corso");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_SESSION_ID, readCoreString("scanSessionId"));
        outState.putBoolean(STATE_HAD_WORK, hasCurrentScannerWork());
        // was_analyzing is true whenever a request id is set, whatever the status text says,
        // unlike Step23's READING test, which also needs the text.
        outState.putBoolean(STATE_WAS_ANALYZING, !readCoreString("activeAnalysisRequestId").isEmpty());
        outState.putBoolean(STATE_WAS_SUBMITTING, isSubmissionRunning());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the resync runs after the configuration change has reached the views.
        if (lifecycleRoot != null) lifecycleRoot.post(this::resyncExistingLayers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reruns the full resync, so returning from another screen re-derives the
        // buttons from the current fields.
        if (lifecycleRoot != null) lifecycleRoot.post(this::resyncExistingLayers);
    }

    private void resyncExistingLayers() {
        // Order matters: syncScannerState runs last, so its per-state flags are the ones left on
        // the three buttons.
        invokeNoArg(Scanner827Step7Activity.class, "syncReadGate");
        invokeNoArg(Scanner827Step7Activity.class, "syncPhaseUi");
        invokeNoArg(Scanner827Step23Activity.class, "syncScannerState");
    }

    /**
     * A missing field or a non-List value counts as empty.
     */
    private int coreListSize(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof List ? ((List<?>) value).size() : 0;
        } catch (Exception ignored) {
            return 0;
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

    private boolean readCoreBoolean(String name) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(this);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null is stored as an empty string, which the readers treat as cleared; failures are ignored.
     */
    private void writeCoreString(String name, String value) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value == null ? "" : value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks the method up on the given class, so private methods of earlier steps can be called on
     * this instance; any failure is ignored.
     */
    private void invokeNoArg(Class<?> owner, String methodName) {
        try {
            Method method = owner.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * The same depth-first, first-match search as in Scanner827Step23Activity; the label test is a
     * substring match, so any button whose text contains "Indietro" qualifies.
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
