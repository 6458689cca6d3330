package it.velrofen.app;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Technical preflight. Once the content fingerprint of step 33 proved new, every selected
 * page must decode as an image before the AI reading is started; a page that does not stops the
 * read here, before any request.
 */
public class Scanner827Step30Activity extends Scanner827Step29Activity {
    /**
     * Runs the check off the UI thread on a copy of the ordered selection. The read starts only if
     * the selection is still the one checked when the result comes back.
     */
    private void startTechnicalPreflight(boolean retry) {
        List<Uri> images = readSelectedImages();
        String signature = currentOrderedUriSignature();
        if (images == null || images.isEmpty() || signature.isEmpty()) {
            restoreFormalGate();
            return;
        }
        ArrayList<Uri> snapshot = new ArrayList<>(images);
        new Thread(() -> {
            int failedPage = firstUndecodablePage(snapshot);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (failedPage > 0) {
                    setCoreStatus("La pagina " + failedPage + " non è un’immagine leggibile. "
                            + "Sostituiscila o rimuovila: la lettura AI non è stata avviata.", true);
                    restoreFormalGate();
                    return;
                }
                // A selection changed during the check was not the one checked: nothing starts.
                if (!signature.equals(currentOrderedUriSignature())) {
                    restoreFormalGate();
                    return;
                }
                invokeGuardedOutcomeAnalyze(retry);
            });
        }, "velrofen-827-preflight").start();
    }

    /**
     * After a check that stopped early, the analyze and retry buttons go back to the step 27 gate.
     */
    private void restoreFormalGate() {
        try {
            Method method = Scanner827Step27Activity.class.getDeclaredMethod("syncFormalReadGate");
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * 1-based number of the first page whose bounds do not decode to a positive width and height,
     * or 0 when every page is an image.
     */
    private int firstUndecodablePage(List<Uri> images) {
        for (int i = 0; i < images.size(); i++) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(images.get(i))) {
                if (input != null) BitmapFactory.decodeStream(input, null, bounds);
            } catch (Exception ignored) {
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return i + 1;
        }
        return 0;
    }

    private void invokeGuardedOutcomeAnalyze(boolean retry) {
        try {
            // Looked up on Scanner827Step29Activity itself, whose private method starts the read.
            Method method = Scanner827Step29Activity.class.getDeclaredMethod("guardedOutcomeAnalyze", boolean.class);
            method.setAccessible(true);
            method.invoke(this, retry);
        } catch (Exception ignored) {
            setCoreStatus("Non è stato possibile avviare la lettura.", true);
            restoreFormalGate();
        }
    }

    @SuppressWarnings("unchecked")
    private List<Uri> readSelectedImages() {
        try {
            Field field = Scanner827Activity.class.getDeclaredField("selectedImages");
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof List ? (List<Uri>) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private String currentOrderedUriSignature() {
        try {
            Method method = Scanner827Step27Activity.class.getDeclaredMethod("currentOrderedUriSignature");
            method.setAccessible(true);
            Object value = method.invoke(this);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private void setCoreStatus(String message, boolean error) {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod("setAnalysisStatus", String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(this, message, error);
        } catch (Exception ignored) {
        }
    }
}
