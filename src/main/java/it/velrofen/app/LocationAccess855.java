/*
 * Gets the WebView page a usable location by checking both the location permission and the device
 * location service, and walking the user through whichever is missing. prepare, which posts its
 * work to the UI thread, and webPermission, which answers the WebView geolocation prompt, both
 * lead into ensure, which grants, denies, shows a settings dialog or requests permission.
 * permissionResult and resumed continue the flow after the permission dialog or a settings screen.
 * Success answers the pending WebView callback and runs a one-shot page retry hook, and failure
 * answers no and clears that hook.
 */
package it.velrofen.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import androidx.core.location.LocationManagerCompat;

final class LocationAccess855 {
    static final int PERMISSION_REQUEST = 1001;

    private final Activity activity;
    private final WebView webView;
    private GeolocationPermissions.Callback callback;
    private String origin;
    /**
     * Set when any prompt flow starts and never cleared, so later WebView requests are denied at
     * once; only calls with fromFind true can prompt again.
     */
    private boolean prompted;
    private boolean dialogOpen;
    private boolean permissionOpen;
    /**
     * Holds which settings screen was opened, location or app, until resumed consumes it; while it
     * is set, ensure does nothing.
     */
    private String returningFromSettings;

    LocationAccess855(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    private boolean permissionGranted() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean serviceEnabled() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /**
     * Returns true only when nothing is missing; otherwise it returns false at once, and
     * allowPrompt decides whether an earlier prompt still permits another.
     */
    boolean prepare(boolean allowPrompt) {
        if (permissionGranted() && serviceEnabled()) return true;
        activity.runOnUiThread(() -> ensure(allowPrompt));
        return false;
    }

    void webPermission(String requestOrigin, GeolocationPermissions.Callback requestCallback) {
        origin = requestOrigin;
        callback = requestCallback;
        // The origin and callback are kept until finish answers them, which may happen only after
        // a dialog or a settings screen.
        if (permissionGranted() && serviceEnabled()) finish(true);
        else ensure(false);
    }

    private void ensure(boolean fromFind) {
        // A pending dialog, permission request or settings visit blocks re-entry, so repeated
        // calls cannot stack prompts.
        if (activity.isFinishing() || activity.isDestroyed() || dialogOpen || permissionOpen || returningFromSettings != null) return;
        if (permissionGranted() && serviceEnabled()) {
            ready();
            return;
        }
        if (prompted && !fromFind) {
            finish(false);
            return;
        }
        prompted = true;
        if (!serviceEnabled()) {
            prompt("Attiva posizione", "Per mostrarti prezzi e attività vicino a te, attiva la geolocalizzazione. Puoi anche cercare scegliendo un Comune.",
                    "Attiva posizione", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), "location");
            return;
        }
        // The flag is stored before the first request because shouldShowRequestPermissionRationale
        // also returns false for a permission never asked; only with the flag set does false mean
        // the system dialog will not appear.
        boolean asked = activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("location_permission_asked_855", false);
        // Permission was already asked and the system will no longer show its dialog.
        if (asked && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            prompt("Consenti posizione", "Consenti a VelroFen di usare la posizione dalle impostazioni dell’app, oppure scegli manualmente un Comune.",
                    "Apri impostazioni", new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())), "app");
            return;
        }
        permissionOpen = true;
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("location_permission_asked_855", true).apply();
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);
    }

    private void prompt(String title, String message, String confirm, Intent intent, String pendingAction) {
        dialogOpen = true;
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(confirm, (dialog, which) -> { dialogOpen = false;
                    // The pending action is set before startActivity so that resumed knows which
                    // screen was left; if no activity handles the intent, the flow ends as
                    // unavailable.
                    try { returningFromSettings = pendingAction; activity.startActivity(intent); }
                    catch (RuntimeException exception) { returningFromSettings = null; unavailable(); }
                })
                .setNegativeButton("Non ora", (dialog, which) -> { dialogOpen = false; unavailable(); })
                .setOnCancelListener(dialog -> { dialogOpen = false; unavailable(); })
                .show();
    }

    void permissionResult() {
        permissionOpen = false;
        // After a grant, ensure runs again with fromFind true, because the location service may
        // still be off and need its own prompt.
        if (permissionGranted()) ensure(true);
        else unavailable();
    }

    void resumed() {
        String pendingAction = returningFromSettings;
        if (pendingAction == null) return;
        returningFromSettings = null;
        // A return from location settings with the service now on but no permission continues into
        // the permission request; any other incomplete return denies.
        if (permissionGranted() && serviceEnabled()) ready();
        else if ("location".equals(pendingAction) && serviceEnabled()) ensure(true);
        else unavailable();
    }

    private void finish(boolean allowed) {
        GeolocationPermissions.Callback pending = callback;
        // The last argument is retain, false here, so the WebView does not remember the decision;
        // clearing the fields means each callback is answered at most once.
        if (pending != null) pending.invoke(origin, allowed, false);
        callback = null;
        origin = null;
    }

    private void ready() {
        finish(true);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The retry hook is cleared before it is called, so it runs at most once per setting.
        webView.evaluateJavascript("(function(){var retry=window.velrofenRetryLocation855;"
                + "window.velrofenRetryLocation855=null;if(retry)retry();})()", null);
    }

    private void unavailable() {
        finish(false);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        webView.evaluateJavascript("window.velrofenRetryLocation855=null;", null);
    }
}
