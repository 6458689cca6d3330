/*
 * Lets the local WebView page read a saved password from, and offer one to, the Android Credential
 * Manager through JavaScript-callable methods. onLocalPageReady gives a random nonce to a page
 * whose URL passes CredentialPolicy849.isTrustedAssetUrl. Every bridge call must present that
 * nonce, and the trusted method also rechecks the current URL and the activity state; invalidate
 * withdraws the nonce and cancels any pending read. Bridge work runs on the UI thread, where the
 * fetching and saving flags keep a read and a save from overlapping, and results reach the page
 * through window callbacks.
 */
package it.velrofen.app;

import android.app.Activity;
import android.os.CancellationSignal;
import android.view.autofill.AutofillManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

/** JavaScript bridge to the Credential Manager, usable only by trusted local pages holding the current nonce. */
final class PasswordCredentials849 {
    private final Activity activity;
    private final WebView webView;
    /**
     * Volatile so that a replaced or cleared nonce is seen by every thread that checks it.
     */
    private volatile String pageNonce;
    private boolean fetching;
    private boolean saving;
    /**
     * Identifies the read in flight and is cleared whenever that read ends or is cancelled.
     */
    private CancellationSignal getCancellation;

    PasswordCredentials849(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    void onLocalPageReady() {
        if (!CredentialPolicy849.isTrustedAssetUrl(webView.getUrl())) return;
        // A fresh UUID on each ready page means a nonce held by an earlier page stops matching,
        // and JSONObject.quote turns it into a JavaScript string literal.
        pageNonce = UUID.randomUUID().toString();
        webView.evaluateJavascript(
                "window.velroFenBridgeNonce849=" + JSONObject.quote(pageNonce) + ";", null);
    }

    void invalidate() {
        pageNonce = null;
        CancellationSignal cancellation = getCancellation;
        getCancellation = null;
        fetching = false;
        // The state is cleared before cancel runs, so a callback that arrives afterwards fails the
        // stale-result check and delivers nothing.
        if (cancellation != null) cancellation.cancel();
    }

    private boolean trusted(String nonce) {
        // This is checked on each call and again before each delivery, so a page that has
        // navigated away or a destroyed activity gets nothing.
        return nonce != null && nonce.equals(pageNonce) && !activity.isDestroyed()
                && CredentialPolicy849.isTrustedAssetUrl(webView.getUrl());
    }

    private void deliverCredential(String nonce, String kind, String username,
                                   String password) {
        if (!trusted(nonce)) return;
        try {
            JSONObject result = new JSONObject().put("kind", kind);
            if ("selected".equals(kind)) result.put("email", username).put("password", password);
            // The JSON text is quoted again, so the page callback receives a string such as
            // {"kind":"absent"} rather than an object; only the selected kind carries email and
            // password.
            String json = JSONObject.quote(result.toString());
            webView.evaluateJavascript("window.velroFenCredentialResult849&&window.velroFenCredentialResult849("
                    + json + ");", null);
        } catch (Exception ignored) {
        }
    }

    private void commitAutofillOnUiThread() {
        try {
            AutofillManager autofill = activity.getSystemService(AutofillManager.class);
            if (autofill != null) autofill.commit();
        } catch (RuntimeException ignored) {
        }
    }

    private void finishSave(String nonce, boolean committed) {
        if (!trusted(nonce)) return;
        // Autofill is committed only on the commitAutofill849 path, yet every save outcome still
        // notifies the page through velroFenPasswordSaved849.
        if (committed) commitAutofillOnUiThread();
        webView.evaluateJavascript("window.velroFenPasswordSaved849&&window.velroFenPasswordSaved849();", null);
    }

    @JavascriptInterface public void commitAutofill849(String nonce) {
        // JavaScript interface methods run off the UI thread, so each one posts its work to the UI
        // thread, where the bridge's flags are read and written.
        activity.runOnUiThread(() -> finishSave(nonce, true));
    }

    @JavascriptInterface public void requestSavedPassword849(String nonce) {
        activity.runOnUiThread(() -> {
            if (!trusted(nonce)) return;
            // A read requested while another read or a save is active is answered at once as
            // cancelled, without calling the Credential Manager.
            if (fetching || saving) { deliverCredential(nonce, "cancelled", null, null); return; }
            fetching = true;
            CancellationSignal cancellation = new CancellationSignal();
            getCancellation = cancellation;
            try {
                // Asks only for password credentials, with no user or provider filter and
                // auto-select off.
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(new GetPasswordOption(Collections.emptySet(),
                                false, Collections.emptySet())).build();
                // The callbacks run on the main executor, so they share the UI thread with the
                // bridge lambdas.
                CredentialManager.create(activity).getCredentialAsync(activity, request, cancellation,
                        ContextCompat.getMainExecutor(activity), new CredentialManagerCallback<>() {
                            public void onResult(GetCredentialResponse response) {
                                // Ignore results of a request that was cancelled or replaced.
                                if (getCancellation != cancellation || cancellation.isCanceled()) return;
                                getCancellation = null; fetching = false;
                                if (!trusted(nonce)) return;
                                Credential credential = response.getCredential();
                                if (credential instanceof PasswordCredential) {
                                    PasswordCredential saved = (PasswordCredential) credential;
                                    deliverCredential(nonce, "selected", saved.getId(), saved.getPassword());
                                } else deliverCredential(nonce, "unavailable", null, null);
                            }
                            public void onError(GetCredentialException error) {
                                if (getCancellation != cancellation || cancellation.isCanceled()) return;
                                getCancellation = null; fetching = false;
                                // A user cancellation maps to cancelled, no stored password to
                                // absent, and any other failure to unavailable.
                                String status = error instanceof GetCredentialCancellationException
                                        ? "cancelled"
                                        : error instanceof NoCredentialException
                                        ? "absent" : "unavailable";
                                deliverCredential(nonce, status, null, null);
                            }
                        });
            } catch (RuntimeException error) {
                // A synchronous failure while starting the read resets the state and reports
                // unavailable, just as an asynchronous error would.
                getCancellation = null; fetching = false;
                deliverCredential(nonce, "unavailable", null, null);
            }
        });
    }

    @JavascriptInterface public void cancelSavedPassword849(String nonce) {
        activity.runOnUiThread(() -> {
            if (!trusted(nonce)) return;
            // Clearing the state first makes the read's callback drop its outcome, so the page
            // gets no result for a cancelled read.
            CancellationSignal cancellation = getCancellation;
            getCancellation = null; fetching = false;
            if (cancellation != null) cancellation.cancel();
        });
    }

    @JavascriptInterface public void savePasswordCredential849(String nonce, String email,
                                                               String password) {
        activity.runOnUiThread(() -> {
            if (!trusted(nonce)) return;
            // A busy bridge or a pair rejected by CredentialPolicy849.isValidPair still fires the
            // page's saved callback, so the page is not left waiting.
            if (saving || fetching || !CredentialPolicy849.isValidPair(email, password)) {
                finishSave(nonce, false);
                return;
            }
            saving = true;
            try {
                // The page gets the same notification whether the save succeeds, fails or throws.
                CreatePasswordRequest request = new CreatePasswordRequest(email, password, null, false, false);
                CredentialManager.create(activity).createCredentialAsync(activity, request, null,
                        ContextCompat.getMainExecutor(activity), new CredentialManagerCallback<>() {
                            public void onResult(CreateCredentialResponse response) {
                                saving = false; finishSave(nonce, false);
                            }
                            public void onError(CreateCredentialException error) {
                                saving = false; finishSave(nonce, false);
                            }
                        });
            } catch (RuntimeException error) {
                saving = false; finishSave(nonce, false);
            }
        });
    }
}
