/*
 * Checks once, when the activity first sets its content view, that named fields and methods still
 * exist on specific scanner ancestor classes, using reflection. setContentView triggers
 * validateStructuralContract, which collects each absent member as a "Class.member" string through
 * requireFields and requireMethod. A non-empty list is handed to failClosed. failClosed shows a
 * dialog that cannot be dismissed by cancelling and finishes the activity when its only button is
 * pressed.
 */
package it.velrofen.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Scanner827Step37Activity extends Scanner827Step33Activity {
    /**
     * Guards the check so later setContentView calls on the same instance skip reflection and
     * never post a second dialog.
     */
    private boolean contractChecked = false;

    /**
     * The view is installed by the superclass before validation runs, so the screen exists even
     * when the scanner is then blocked.
     */
    @Override public void setContentView(View view) {
        super.setContentView(view);
        if (contractChecked) return;
        contractChecked = true;
        List<String> missing = validateStructuralContract();
        // Posting to the view defers the dialog until after setContentView has returned, instead
        // of showing it in the middle of the caller's layout setup.
        if (!missing.isEmpty()) view.post(() -> failClosed(missing));
    }

    private List<String> validateStructuralContract() {
        ArrayList<String> missing = new ArrayList<>();
        // getDeclaredField and getDeclaredMethod only search the exact class passed, so each
        // member must be declared on that class itself, not merely inherited by it.
        requireFields(missing, Scanner827Activity.class,
                "scanSessionId", "selectedImages", "activeAnalysisRequestId",
                "activeLocationSessionId", "accessToken", "submissionId",
                "submissionCompleted", "businessField", "localityField",
                "addressField", "analyzeButton", "validateButton", "submitButton",
                "analysisStatus", "imageStatus", "analysisResults", "reviewRows",
                "detectedLatitude", "detectedLongitude");
        requireMethod(missing, Scanner827Activity.class, "clearAnalysisResult");
        // Parameter types must match exactly. A setAnalysisStatus taking Boolean instead of
        // boolean would be reported as missing.
        requireMethod(missing, Scanner827Activity.class, "setAnalysisStatus",
                String.class, boolean.class);
        requireMethod(missing, Scanner827Activity.class, "encodeImagesForAnalysis",
                List.class);
        requireMethod(missing, Scanner827Activity.class, "renderAnalysisResult",
                JSONObject.class);
        requireMethod(missing, Scanner827Activity.class, "analysisErrorMessage",
                Exception.class);
        requireMethod(missing, Scanner827Activity.class, "validateCurrentDraft");
        requireMethod(missing, Scanner827Activity.class, "normalizeReviewedPrices",
                Scanner827DraftValidator.Result.class);
        requireMethod(missing, Scanner827Activity.class, "submissionErrorMessage",
                Exception.class);
        requireMethod(missing, Scanner827Activity.class, "openReplacementChooser",
                int.class);
        requireMethod(missing, Scanner827Activity.class, "deleteSelectedImage",
                int.class);
        requireMethod(missing, Scanner827Activity.class, "detectCurrentLocation",
                String.class);
        requireMethod(missing, Scanner827Activity.class, "finishLocationAttempt",
                String.class, String.class, boolean.class);
        requireMethod(missing, Scanner827Activity.class, "readExifOrientation",
                Uri.class);
        requireMethod(missing, Scanner827Activity.class, "applyExifOrientation",
                Bitmap.class, int.class);
        requireMethod(missing, Scanner827Activity.class, "orientedImageDimensions",
                Uri.class, int.class, int.class);
        requireFields(missing, Scanner827Step7Activity.class,
                "scannerRetryButton", "scannerFallbackActions", "imagesRevision",
                "activeAnalysisImagesRevision", "reviewCardStates");
        requireMethod(missing, Scanner827Step7Activity.class,
                "currentImageSignature");
        requireMethod(missing, Scanner827Step7Activity.class, "syncReadGate");
        requireMethod(missing, Scanner827Step7Activity.class,
                "scanReviewCardsForManualProtection");
        requireMethod(missing, Scanner827Step7Activity.class,
                "showDuplicateReadBlockedMessage");
        requireMethod(missing, Scanner827Step23Activity.class,
                "syncScannerState");
        requireFields(missing, Scanner827Step27Activity.class,
                "attemptedBlockHashes");
        requireMethod(missing, Scanner827Step27Activity.class,
                "currentOrderedUriSignature");
        requireMethod(missing, Scanner827Step27Activity.class, "sha256",
                String.class);
        requireMethod(missing, Scanner827Step27Activity.class,
                "syncFormalReadGate");
        requireMethod(missing, Scanner827Step27Activity.class, "armStep7Attempt",
                String.class);
        requireMethod(missing, Scanner827Step27Activity.class,
                "ensureSessionHashBucket");
        requireMethod(missing, Scanner827Step29Activity.class,
                "guardedOutcomeAnalyze", boolean.class);
        requireMethod(missing, Scanner827Step30Activity.class,
                "startTechnicalPreflight", boolean.class);
        requireMethod(missing, Scanner827Step30Activity.class,
                "restoreFormalGate");
        requireFields(missing, Scanner827Step31Activity.class,
                "pageStatusPanel");
        // An empty list means every listed member was found.
        return missing;
    }

    private void requireFields(List<String> missing, Class<?> type,
                               String... names) {
        for (String name : names) {
            // Any lookup failure, not only an absent field, records the member as missing.
            try { type.getDeclaredField(name); }
            catch (Exception e) { missing.add(type.getSimpleName() + "." + name); }
        }
    }

    private void requireMethod(List<String> missing, Class<?> type,
                               String name, Class<?>... parameters) {
        // The recorded name has "()" but no parameter types, so a missing overload reads the same
        // as a missing method.
        try { type.getDeclaredMethod(name, parameters); }
        catch (Exception e) { missing.add(type.getSimpleName() + "." + name + "()"); }
    }

    private void failClosed(List<String> missing) {
        // The runnable can run after the activity has started closing. Showing a dialog then would
        // be pointless, so it returns early.
        if (isFinishing() || isDestroyed()) return;
        StringBuilder details = new StringBuilder();
        // At most five names are listed. With eight missing members, five bullet lines appear
        // followed by a line counting the remaining three.
        int shown = Math.min(5, missing.size());
        for (int i = 0; i < shown; i++) {
            if (details.length() > 0) details.append("\n");
            details.append("• ").append(missing.get(i));
        }
        if (missing.size() > shown) {
            details.append("\n• … altri ").append(missing.size() - shown);
        }
        // Cancelling is disabled, so the dialog can only be closed with the button, which finishes
        // the activity.
        new AlertDialog.Builder(this)
                .setTitle("Scanner non disponibile")
                .setMessage("È stato rilevato un aggiornamento interno incompleto. "
                        + "Per sicurezza lo scanner non verrà avviato.\n\n"
                        + details)
                .setCancelable(false)
                .setPositiveButton("Chiudi", (dialog, which) -> finish())
                .show();
    }
}
