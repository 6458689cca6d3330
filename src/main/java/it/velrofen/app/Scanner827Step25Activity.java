/*
 * Makes the location permission prompt appear only after the user taps the location button.
 * setContentView replaces that button's listener. A tap stores the current scan session id as the
 * location session, then either starts detection in Scanner827Activity at once or asks for
 * permission. The permission result resumes detection or reports the denial only when the stored
 * location session still matches the current scan session.
 */
package it.velrofen.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Scanner: il permesso di posizione viene richiesto soltanto
 * dopo un tocco esplicito sul pulsante di localizzazione.
 */
public class Scanner827Step25Activity extends Scanner827Step24Activity {

    /**
     * Request code that picks this class's permission results out of those also handled by super.
     */
    private static final int LOCATION_ONLY_PERMISSION_REQ = 8276;

    private Button geoButton;
    private TextView geoStatus;

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        installPermissionBoundary();
    }

    /**
     * Sostituisce il listener del pulsante di posizione con la richiesta
     * esplicita del permesso.
     */
    private void installPermissionBoundary() {
        // The button and the status view are fields of Scanner827Activity read by reflection; if
        // the button is missing, nothing is installed.
        geoButton = readCoreButton("geoButton");
        geoStatus = readCoreTextView("geoStatus");
        if (geoButton == null) return;

        // Overwrites the listener set by earlier code, so every tap goes through the permission
        // check below.
        geoButton.setOnClickListener(v -> requestLocationFromExplicitTap());
    }

    private void requestLocationFromExplicitTap() {
        String sessionId = readCoreString("scanSessionId");
        // With no scan session, a tap does nothing.
        if (sessionId.isEmpty()) return;

        // Stored before any permission prompt so the result callback can tell whether it still
        // belongs to this session.
        writeCoreString("activeLocationSessionId", sessionId);
        // Either fine or coarse permission is enough to start detection.
        if (hasAnyLocationPermission()) {
            startCoreLocationDetection(sessionId);
            return;
        }

        // Il permesso viene richiesto dal click reale sull’azione di localizzazione.
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, LOCATION_ONLY_PERMISSION_REQ);
    }

    private boolean hasAnyLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super runs first so earlier steps still see every result; only this request code
        // continues.
        if (requestCode != LOCATION_ONLY_PERMISSION_REQ) return;

        String sessionId = readCoreString("activeLocationSessionId");
        // For example, a tap in session A stores A; if scanSessionId has become B by the time the
        // user answers, the result is dropped and neither detection nor the denial message runs.
        if (sessionId.isEmpty() || !sessionId.equals(readCoreString("scanSessionId"))) return;

        // Re-checks the grant state instead of reading grantResults, so a grant of coarse location
        // alone still counts.
        if (hasAnyLocationPermission()) {
            startCoreLocationDetection(sessionId);
        } else {
            finishCoreLocationAttempt(sessionId, "Permesso posizione negato.", true);
        }
    }

    private void startCoreLocationDetection(String sessionId) {
        // Calls detectCurrentLocation(String) on Scanner827Activity by reflection; any failure,
        // including a changed signature, is silently ignored.
        invokeCore(
                "detectCurrentLocation",
                new Class<?>[]{String.class},
                new Object[]{sessionId});
    }

    private void finishCoreLocationAttempt(String sessionId, String message, boolean denied) {
        // Reports the end of the attempt through finishLocationAttempt(String, String, boolean) on
        // Scanner827Activity, here with the denial text from the permission result.
        invokeCore(
                "finishLocationAttempt",
                new Class<?>[]{String.class, String.class, boolean.class},
                new Object[]{sessionId, message, denied});
        if (geoStatus != null && geoStatus.getText() == null) geoStatus.setText(message);
    }

    private void invokeCore(String methodName, Class<?>[] parameterTypes, Object[] values) {
        try {
            // Looks the method up only on Scanner827Activity with these exact parameter types; a
            // mismatch throws and is swallowed.
            Method method = Scanner827Activity.class.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            method.invoke(this, values);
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
            // Null is stored as an empty string, matching how readCoreString reports a cleared id.
            field.set(this, value == null ? "" : value);
        } catch (Exception ignored) {
        }
    }
}
