/*
 * Hosts the app's bundled web UI in one WebView and bridges it to native features. The page calls
 * the AndroidBridge methods exposed as "Android" to reach scanners, location, menu QR scans, mail,
 * language, autofill and a code-challenge Google sign-in, and native results return through
 * JavaScript hooks evaluated on the page. Sign-in and email-confirmation results sit in
 * SharedPreferences guarded by googleAuthLock, so a browser callback that arrives through onCreate
 * or onNewIntent can be stored first and consumed by the page later. Launch intents pick the start
 * URL, file choosing and QR scans round-trip through activity results, and instance state carries
 * share, QR and WebView history across recreation.
 */
package it.velrofen.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Each request code must be distinct, because onActivityResult and onRequestPermissionsResult
     * route results only by comparing these values.
     */
    private static final int FILE_CHOOSER_REQ = 1002;
    /**
     * Boolean extras checked by hasExplicitContentIntent and loadFromIntent; a true value opens
     * the page with "?photo=1" or "?manual=1".
     */
    public static final String EXTRA_OPEN_PHOTO_CONTRIBUTION = "open_photo_contribution";
    public static final String EXTRA_OPEN_MANUAL_PRICE = "open_manual_price";
    private static final int PHOTO_CAMERA_PERMISSION_REQ = 1004;

    private WebView webView;
    /**
     * The WebView expects each file-chooser callback to receive one onReceiveValue call; it is
     * held from onShowFileChooser until onActivityResult answers it or the chooser fails to open.
     */
    private ValueCallback<Uri[]> pendingFileCallback;
    /**
     * Output Uri handed to the camera app, reported as the selected file when the camera returns
     * no Uri of its own.
     */
    private Uri pendingCameraUri;
    /**
     * Chooser parameters parked while the camera permission dialog is open, so
     * onRequestPermissionsResult can build the chooser afterwards.
     */
    private WebChromeClient.FileChooserParams pendingPhotoChooser;
    /**
     * True only while a contribution started from a shared http(s) link is open, so
     * onSharedMenuSubmitted knows to send the task back to the sharing app.
     */
    private boolean externalMenuSharePending;
    /**
     * Volatile because the page reads and clears it from the JavaScript bridge thread, while
     * onCreate sets it on the UI thread.
     */
    private volatile boolean restoreUiRequested;
    private PasswordCredentials849 passwordCredentials849;
    private LocationAccess855 locationAccess855;
    private VerifiedApkInstaller855 updateInstaller855;
    private static final int MENU_QR_REQ = 1003;
    /**
     * Set on the bridge thread and cleared on the UI thread, which is why it is volatile; it keeps
     * a second scanMenuQr call from launching another scanner.
     */
    private volatile boolean menuQrActive;
    /**
     * JSON text for the page's QR hook, kept until deliverQrResult sees the hook accept it, and
     * saved across recreation.
     */
    private String pendingQrResult;
    /**
     * Serialises every read-modify-write of the sign-in and confirmation preferences between
     * bridge threads and the UI thread.
     */
    private final Object googleAuthLock = new Object();

    /**
     * Holds "verifier", "created" and "result" for one sign-in attempt; clearing the file ends the
     * attempt.
     */
    private SharedPreferences googleAuthPrefs() {
        return getSharedPreferences("velrofen_google_auth", MODE_PRIVATE);
    }

    /**
     * Calls both page hooks when they exist, so the page re-reads the sign-in and confirmation
     * results through the consume methods; it runs after a callback, after a browser launch
     * failure and on every resume.
     */
    private void notifyGoogleResult() {
        if (webView != null) {
            webView.evaluateJavascript("window.completeVelroFenGoogleSignIn && window.completeVelroFenGoogleSignIn();" +
                    "window.completeVelroFenEmailConfirmation846 && window.completeVelroFenEmailConfirmation846();", null);
        }
    }

    /**
     * Returns false for anything but a VIEW intent whose data GoogleOAuth.isCallback accepts. When
     * no sign-in is pending ("created" is 0) the callback is stored as an email confirmation in a
     * separate file; otherwise the first callback for the attempt is stored and later ones are
     * ignored. A value starting with "!" marks a failure: "!invalid" replaces the code when it is
     * missing or GoogleOAuth.fresh rejects its age. commit() is synchronous, so the result exists
     * before the page is notified.
     */
    private boolean receiveGoogleCallback(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null ||
                !GoogleOAuth.isCallback(intent.getDataString())) return false;
        synchronized (googleAuthLock) {
            SharedPreferences p = googleAuthPrefs();
            if (p.getLong("created", 0L) == 0L) {
                String code = GoogleOAuth.callbackCode(intent.getDataString());
                getSharedPreferences("velrofen_email_confirmation", MODE_PRIVATE).edit().clear()
                        .putString("result", code == null ? "!invalid" : code)
                        .putLong("created", System.currentTimeMillis()).commit();
            } else if (!p.contains("result")) {
                long created = p.getLong("created", 0L);
                String code = GoogleOAuth.callbackCode(intent.getDataString());
                String value = !GoogleOAuth.fresh(created, System.currentTimeMillis()) || code == null
                        ? "!invalid" : code;
                p.edit().putString("result", value).commit();
            }
        }
        // Replaces the remembered intent so a later getIntent or recreation does not process the
        // same callback again.
        setIntent(new Intent(this, MainActivity.class));
        notifyGoogleResult();
        return true;
    }

    public class AndroidBridge {
        @JavascriptInterface public void openExternal(String url) {
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) { }
            });
        }

        @JavascriptInterface public String appVersionLabel() { return "0.3 · 856"; }

        /**
         * One-shot read: the first call after a restoring onCreate returns true and every later
         * call returns false.
         */
        @JavascriptInterface public boolean consumeUiRestoreRequest() {
            boolean value = restoreUiRequested;
            restoreUiRequested = false;
            return value;
        }

        /**
         * Bridge calls run off the UI thread, so the activity is started through runOnUiThread; a
         * null or blank token opens nothing.
         */
        @JavascriptInterface public void openScanner827(String token) {
            String safe = token == null ? "" : token.trim();
            if (safe.isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(MainActivity.this, Scanner827Step37Activity.class);
                    intent.putExtra(Scanner827Activity.EXTRA_ACCESS_TOKEN, safe);
                    MainActivity.this.startActivity(intent);
                } catch (Exception ignored) { }
            });
        }

        /**
         * Search origin and radius are optional. For example
         * {"latitude":45.4,"longitude":9.2,"radiusKm":250} sets both coordinates and a radius
         * capped at 100; a missing radius gives 20; a latitude of 95 drops the origin; malformed
         * JSON still opens the scanner, only without these extras.
         */
        @JavascriptInterface public void openScanner842(String token, String configJson) {
            String safe = token == null ? "" : token.trim();
            if (safe.isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(MainActivity.this, Scanner827Step37Activity.class);
                    intent.putExtra(Scanner827Activity.EXTRA_ACCESS_TOKEN, safe);
                    try {
                        JSONObject c = new JSONObject(configJson == null ? "{}" : configJson);
                        double lat = c.optDouble("latitude", Double.NaN);
                        double lon = c.optDouble("longitude", Double.NaN);
                        double radius = c.optDouble("radiusKm", 20d);
                        if (Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 90d && Math.abs(lon) <= 180d) {
                            intent.putExtra(Scanner827Activity.EXTRA_SEARCH_ORIGIN_LAT, lat);
                            intent.putExtra(Scanner827Activity.EXTRA_SEARCH_ORIGIN_LON, lon);
                        }
                        if (Double.isFinite(radius) && radius > 0d)
                            intent.putExtra(Scanner827Activity.EXTRA_SEARCH_RADIUS_KM, Math.min(radius, 100d));
                    } catch (Exception ignored) { }
                    MainActivity.this.startActivity(intent);
                } catch (Exception ignored) { }
            });
        }

        /**
         * Either coarse or fine location permission is enough for true.
         */
        @JavascriptInterface public boolean hasLocationPermission() {
            return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Returns false before onCreate has created the helper.
         */
        @JavascriptInterface public boolean prepareLocation855(boolean request) {
            return locationAccess855 != null && locationAccess855.prepare(request);
        }

        @JavascriptInterface public void openEmail() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@contact.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "VelroFen");
                    startActivity(Intent.createChooser(intent, "Scegli l’app di posta"));
                } catch (Exception ignored) { }
            });
        }

        /**
         * Commits the pending autofill session on the UI thread, for example after the page
         * submits a login form.
         */
        @JavascriptInterface public void commitAutofill() {
            runOnUiThread(() -> {
                AutofillManager manager = getSystemService(AutofillManager.class);
                if (manager != null) manager.commit();
            });
        }

        /**
         * Only "en", in any letter case, is kept as English; every other value, null included, is
         * stored as "it". apply() writes asynchronously.
         */
        @JavascriptInterface public void setLanguage(String language) {
            String safe = "en".equalsIgnoreCase(language) ? "en" : "it";
            getSharedPreferences("velrofen_prefs", MODE_PRIVATE).edit().putString("language", safe).apply();
        }

        @JavascriptInterface public boolean updateSemanticKnowledge(String snapshotJson) {
            return SemanticKnowledgeCache.update(MainActivity.this, snapshotJson);
        }

        /**
         * The flag is set before the launch is posted, so two quick calls cannot both open a
         * scanner; it is cleared in onActivityResult or when the launch fails. A false return
         * tells the page a scan is already running.
         */
        @JavascriptInterface public boolean scanMenuQr() {
            if (menuQrActive) return false;
            menuQrActive = true;
            runOnUiThread(() -> {
                try {
                    IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                    integrator.setRequestCode(MENU_QR_REQ);
                    integrator.setCaptureActivity(MenuQrCaptureActivity.class);
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                    integrator.setPrompt("Inquadra il QR code del menù / Scan the menu QR code");
                    integrator.setOrientationLocked(false);
                    integrator.setBeepEnabled(false);
                    integrator.setBarcodeImageEnabled(false);
                    integrator.initiateScan();
                } catch (Exception ignored) {
                    // A scanner that cannot be launched is reported as an invalid scan.
                    menuQrActive = false;
                    pendingQrResult = "{\"kind\":\"invalid\"}";
                    deliverQrResult();
                }
            });
            return true;
        }

        /**
         * MenuQrLink.parse returns null for input it rejects, and nothing opens then.
         */
        @JavascriptInterface public void openSubmittedQrMenu(String value) {
            // Only a valid menu QR link is opened.
            String target = MenuQrLink.parse(value);
            if (target == null) return;
            runOnUiThread(() -> {
                // Opening the menu ends any share-started flow, so a later submission does not
                // move the task to the back.
                externalMenuSharePending = false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))); }
                catch (Exception ignored) { }
            });
        }

        @JavascriptInterface public void onSharedMenuSubmitted() {
            runOnUiThread(() -> {
                // Only the contribution launched from the native share sheet
                // returns to the sharing app. Other flows stay.
                if (!externalMenuSharePending) return;
                externalMenuSharePending = false;
                moveTaskToBack(true);
            });
        }

        /**
         * Stores a fresh verifier with its creation time and sends only its challenge to the
         * authorize endpoint, with the app's scheme as redirect. If the commit fails, false is
         * returned and no browser opens. If no browser can take the intent, "!browser" is stored
         * as the result so the page's next consume call reports callback_failed.
         */
        @JavascriptInterface public boolean beginGoogleSignIn() {
            try {
                String verifier = GoogleOAuth.newVerifier();
                Uri authorizeUrl = Uri.parse("https://YOUR_PROJECT_REF.supabase.co/auth/v1/authorize")
                        .buildUpon()
                        .appendQueryParameter("provider", "google")
                        .appendQueryParameter("redirect_to", "velrofen://auth/callback")
                        .appendQueryParameter("code_challenge", GoogleOAuth.challenge(verifier))
                        .appendQueryParameter("code_challenge_method", "s256")
                        .appendQueryParameter("prompt", "select_account")
                        .build();
                synchronized (googleAuthLock) {
                    if (!googleAuthPrefs().edit().clear().putString("verifier", verifier)
                            .putLong("created", System.currentTimeMillis()).commit()) return false;
                }
                runOnUiThread(() -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, authorizeUrl)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (Exception ignored) {
                        // Only "result" is added here; the verifier and creation time from the
                        // commit above stay in place.
                        synchronized (googleAuthLock) { googleAuthPrefs().edit().putString("result", "!browser").commit(); }
                        notifyGoogleResult();
                    }
                });
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Clears the whole attempt; a callback arriving afterwards finds "created" at 0 and is
         * routed to the email-confirmation branch of receiveGoogleCallback.
         */
        @JavascriptInterface public void cancelGoogleSignIn() {
            synchronized (googleAuthLock) { googleAuthPrefs().edit().clear().commit(); }
        }

        /**
         * Returns "" while no result is stored. The file is cleared before answering, so each
         * result reaches the page once; if clearing fails, "" is returned and the result stays for
         * a retry. A "!"-prefixed value or one GoogleOAuth.fresh rejects becomes
         * {"error":"confirmation_expired"}, otherwise {"code":...}.
         */
        @JavascriptInterface public String consumeEmailConfirmationResult846() {
            synchronized (googleAuthLock) {
                SharedPreferences p = getSharedPreferences("velrofen_email_confirmation", MODE_PRIVATE);
                String code = p.getString("result", null);
                if (code == null) return "";
                long created = p.getLong("created", 0L);
                if (!p.edit().clear().commit()) return "";
                try {
                    JSONObject response = new JSONObject();
                    if (!code.startsWith("!") && GoogleOAuth.fresh(created, System.currentTimeMillis()))
                        response.put("code", code);
                    else response.put("error", "confirmation_expired");
                    return response.toString();
                } catch (Exception ignored) { return ""; }
            }
        }

        /**
         * Same one-shot pattern as the email confirmation, but success also needs a non-empty
         * stored verifier, and the page receives both "code" and "verifier"; every other case
         * yields {"error":"callback_failed"}.
         */
        @JavascriptInterface public String consumeGoogleAuthResult() {
            synchronized (googleAuthLock) {
                SharedPreferences p = googleAuthPrefs();
                String code = p.getString("result", null);
                if (code == null) return "";
                String verifier = p.getString("verifier", "");
                long created = p.getLong("created", 0L);
                if (!p.edit().clear().commit()) return "";
                try {
                    JSONObject response = new JSONObject();
                    if (!code.startsWith("!") && !verifier.isEmpty() && GoogleOAuth.fresh(created, System.currentTimeMillis())) {
                        response.put("code", code);
                        response.put("verifier", verifier);
                    } else response.put("error", "callback_failed");
                    return response.toString();
                } catch (Exception ignored) { return ""; }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The semantic cache is loaded before any page can call updateSemanticKnowledge through
        // the bridge.
        SemanticKnowledgeCache.load(this);
        webView = new WebView(this);
        // The location helper keeps the WebView because it answers the page's geolocation prompts
        // and permission results.
        locationAccess855 = new LocationAccess855(this, webView);
        updateInstaller855 = new VerifiedApkInstaller855(this);
        // The WebView itself is left out of autofill while its descendants, the web form fields,
        // stay eligible.
        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setSaveFormData(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // "Android" is the global name the page's scripts use for every bridge method above.
        webView.addJavascriptInterface(new AndroidBridge(), "Android");
        passwordCredentials849 = new PasswordCredentials849(this, webView);
        webView.addJavascriptInterface(
                passwordCredentials849,
                "VelroFenCredentials");

        // Both overloads route to externalNavigation, so older and newer WebView versions apply
        // the same navigation rule.
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return externalNavigation(request.getUrl().toString());
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return externalNavigation(url);
            }

            // Returning true tells the WebView the loss is handled; false, returned for any other
            // WebView, lets the default handling apply.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Android can terminate the WebView's renderer under low-memory
                // conditions. Destroy only that exact WebView and recreate the
                // Activity.
                return recoverFromRendererTermination(view);
            }

            // Runs only for URLs CredentialPolicy849 accepts as bundled assets. It readies the
            // credential bridge, retries any pending QR result and then injects the Android
            // scripts.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!CredentialPolicy849.isTrustedAssetUrl(url)) return;
                passwordCredentials849.onLocalPageReady();
                deliverQrResult();
                // Scripts load one after another, each appended from the previous one's onload:
                // fixes, enhancements, final UX, auth, photo contributions, 822, then lifecycle
                // state. Semantic sync is appended right after auth without waiting for it.
                // Element ids keep a repeated page finish from injecting a script twice.
                String scriptChain = "var s=document.createElement('script');s.id='velrofen-android-fixes';s.src='android-fixes.js';s.onload=function(){if(document.getElementById('velrofen-android-enhancements'))return;var e=document.createElement('script');e.id='velrofen-android-enhancements';e.src='android-enhancements.js';e.onload=function(){if(document.getElementById('velrofen-android-final-ux'))return;var f=document.createElement('script');f.id='velrofen-android-final-ux';f.src='android-final-ux.js';f.onload=function(){var a=document.createElement('script');a.src='android-auth.js';a.onload=function(){var p=document.createElement('script');p.src='android-photo-contributions.js';p.onload=function(){if(document.getElementById('velrofen-822'))return;var u=document.createElement('script');u.id='velrofen-822';u.src='android-822.js';u.onload=function(){if(document.getElementById('velrofen-android-lifecycle-state'))return;var l=document.createElement('script');l.id='velrofen-android-lifecycle-state';l.src='android-lifecycle-state.js';document.body.appendChild(l);};document.body.appendChild(u);};document.body.appendChild(p);};document.body.appendChild(a);if(document.getElementById('velrofen-semantic-sync-v2'))return;var k=document.createElement('script');k.id='velrofen-semantic-sync-v2';k.src='semantic-sync-v2.js';document.body.appendChild(k);};document.body.appendChild(f);};document.body.appendChild(e);};document.body.appendChild(s);";
                // The outer id check stops the whole chain when the fixes script is already in the
                // document.
                view.evaluateJavascript("(function(){if(document.getElementById('velrofen-android-fixes'))return;" + scriptChain + "})();", null);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                locationAccess855.webPermission(origin, callback);
            }

            // Any earlier callback is answered with null first, since the WebView waits for an
            // answer to each request. When a camera app exists but camera permission is missing,
            // the permission is requested and the chooser opens from onRequestPermissionsResult
            // whether or not it is granted.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (pendingFileCallback != null) pendingFileCallback.onReceiveValue(null);
                pendingFileCallback = filePathCallback;
                pendingCameraUri = null;
                Intent probe = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                boolean canCamera = probe.resolveActivity(getPackageManager()) != null;
                boolean hasCamera = checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;
                if (canCamera && !hasCamera) {
                    pendingPhotoChooser = fileChooserParams;
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            PHOTO_CAMERA_PERMISSION_REQ);
                    return true;
                }
                return openPhotoChooser(fileChooserParams);
            }
        });

        // The Google callback is checked first because it replaces the remembered intent.
        Intent launchIntent = getIntent();
        boolean googleCallback = receiveGoogleCallback(launchIntent);
        boolean explicit = hasExplicitContentIntent(launchIntent);
        // UI restore is requested only for a recreated activity whose intent neither asks for
        // specific content nor carries a callback; a recreation started by a share, for example,
        // loads fresh.
        restoreUiRequested = savedInstanceState != null && !explicit && !googleCallback;
        externalMenuSharePending = savedInstanceState != null
                && savedInstanceState.getBoolean("external_menu_share", false);
        menuQrActive = savedInstanceState != null
                && savedInstanceState.getBoolean("menu_qr_active", false);
        pendingQrResult = savedInstanceState == null ? null
                : savedInstanceState.getString("pending_qr_result");
        boolean restored = false;
        // Restore counts only when it brings back a non-empty history; otherwise the start URL is
        // loaded below.
        if (restoreUiRequested) {
            try {
                WebBackForwardList list = webView.restoreState(savedInstanceState);
                restored = list != null && list.getSize() > 0;
            } catch (Exception ignored) { }
        }
        if (!restored) {
            if (googleCallback) webView.loadUrl("file:///android_asset/www/index.html");
            else loadFromIntent(launchIntent);
        }

        // Update check runs on a fresh start or an explicit content launch, delayed 1.5 seconds
        // after the first load starts.
        if (savedInstanceState == null || explicit)
            webView.postDelayed(() ->
                            AppUpdateChecker.check(this, updateInstaller855),
                    1500L);
    }

    /**
     * Whatever the page's accept types, the intent becomes GET_CONTENT for multiple images. A
     * camera entry is added only when a camera app resolves and permission is granted; it writes
     * to a temporary file under the cache directory's photo_reports folder, shared through the
     * FileProvider authority built from the package name. Any failure answers the callback with
     * null and returns false.
     */
    private boolean openPhotoChooser(WebChromeClient.FileChooserParams fileChooserParams) {
        try {
            Intent contentIntent;
            try {
                contentIntent = fileChooserParams.createIntent();
            } catch (Exception ignored) {
                contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            }
            // The action, category and type are forced after createIntent, so the chooser always
            // opens for images.
            contentIntent.setAction(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType("image/*");
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            // Give the device camera a direct route.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(getPackageManager()) != null
                    && checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                File imagesDir = new File(getCacheDir(), "photo_reports");
                if (!imagesDir.exists()) imagesDir.mkdirs();
                File photoFile = File.createTempFile("velrofen_photo_", ".jpg", imagesDir);
                pendingCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The ClipData copies the output Uri so the write and read grants reach the camera
                // app along with the extra.
                cameraIntent.setClipData(ClipData.newRawUri("VelroFen photo", pendingCameraUri));
            } else {
                cameraIntent = null;
            }

            Intent chooser = Intent.createChooser(contentIntent, "Seleziona fotografie");
            if (cameraIntent != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[]{cameraIntent});
            }
            startActivityForResult(chooser, FILE_CHOOSER_REQ);
            return true;
        } catch (Exception ignored) {
            if (pendingFileCallback != null) pendingFileCallback.onReceiveValue(null);
            pendingFileCallback = null;
            pendingCameraUri = null;
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is remembered first so later getIntent calls see it; a callback is only
        // recorded, and any other intent reloads the page.
        setIntent(intent);
        if (!receiveGoogleCallback(intent)) loadFromIntent(intent);
    }

    private boolean hasExplicitContentIntent(Intent intent) {
        if (intent == null) return false;
        return intent.getBooleanExtra(EXTRA_OPEN_PHOTO_CONTRIBUTION, false)
                || intent.getBooleanExtra(EXTRA_OPEN_MANUAL_PRICE, false)
                || (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null
                && intent.getType().startsWith("text/"));
    }

    private void loadFromIntent(Intent intent) {
        if (receiveGoogleCallback(intent)) {
            webView.loadUrl("file:///android_asset/www/index.html");
            return;
        }
        externalMenuSharePending = false;
        String target = "file:///android_asset/www/index.html";
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_PHOTO_CONTRIBUTION, false)) {
            target += "?photo=1";
        } else if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_MANUAL_PRICE, false)) {
            target += "?manual=1";
        } else if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())
                && intent.getType() != null && intent.getType().startsWith("text/")) {
            String shared = sharedMenuText(intent);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            // A shared menu link only starts the guided contribution.
            if (shared.contains("https://") || shared.contains("http://")) {
                externalMenuSharePending = true;
                // The share intent is replaced so a recreation does not open the same shared link
                // again.
                setIntent(new Intent(this, MainActivity.class));
                target += "?share=1&url=" + enc(shared) + "&text=" + enc(shared)
                        + "&title=" + enc(subject == null ? "" : subject);
                webView.loadUrl(target);
                return;
            }
        }
        webView.loadUrl(target);
    }

    /**
     * Fallback order: plain text with an http(s) marker, the first http(s) URL span, HTML text
     * with a marker, then an http(s) data Uri. If none matches, the trimmed text, possibly empty,
     * is returned.
     */
    private String sharedMenuText(Intent intent) {
        String text = "";
        CharSequence raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (raw != null) text = raw.toString().trim();
        if (text.contains("https://") || text.contains("http://")) return text;

        // Some targets expose a URL span instead of plain text; only an
        // explicit http(s) span is accepted.
        if (raw instanceof Spanned) {
            Spanned spanned = (Spanned) raw;
            for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
                String url = span.getURL();
                if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                    return url;
                }
            }
        }
        String html = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
        if (html != null && (html.contains("https://") || html.contains("http://"))) {
            return html;
        }
        Uri data = intent.getData();
        if (data != null && ("https".equalsIgnoreCase(data.getScheme()) ||
                "http".equalsIgnoreCase(data.getScheme())))
            return data.toString();
        return text;
    }

    /**
     * Detaches and destroys only the current WebView, invalidates the credential bridge and
     * recreates the activity; webView is nulled so lifecycle methods running before recreation
     * skip it.
     */
    private boolean recoverFromRendererTermination(WebView gone) {
        if (gone != webView) return false;
        ViewGroup parent = gone.getParent() instanceof ViewGroup
                ? (ViewGroup) gone.getParent() : null;
        if (parent != null) parent.removeView(gone);
        if (passwordCredentials849 != null) passwordCredentials849.invalidate();
        gone.destroy();
        webView = null;
        recreate();
        return true;
    }


    /**
     * Returning true cancels the WebView load. Only the bundled index.html with an empty authority
     * stays inside; the query string is not part of the path check, so "?photo=1" loads too. http,
     * https and mailto open in another app, and every other scheme is dropped.
     */
    private boolean externalNavigation(String url) {
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme()) && (uri.getAuthority() == null ||
                uri.getAuthority().isEmpty()) &&
                "/android_asset/www/index.html".equals(uri.getPath())) return false;
        if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()) || "mailto".equals(uri.getScheme())) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) { }
        }
        return true;
    }

    /**
     * The page's lifecycle save hook is queued before the WebView is paused.
     */
    @Override protected void onPause() { if (webView != null) { webView.evaluateJavascript("window.velrofenLifecycleState&&window.velrofenLifecycleState.save&&window.velrofenLifecycleState.save();", null); webView.onPause(); } super.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        if (locationAccess855 != null) locationAccess855.resumed();
        if (updateInstaller855 != null) updateInstaller855.resumed();
        // Returning from the browser ends here, so the page is asked to pick up any stored sign-in
        // result.
        notifyGoogleResult();
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("external_menu_share", externalMenuSharePending);
        outState.putBoolean("menu_qr_active", menuQrActive);
        outState.putString("pending_qr_result", pendingQrResult);
        // A WebView state that cannot be saved is ignored; the next start is
        // then a fresh one.
        if (webView != null) {
            webView.evaluateJavascript(
                    "window.velrofenLifecycleState&&window.velrofenLifecycleState.save&&window.velrofenLifecycleState.save();",
                    null);
            try { webView.saveState(outState); } catch (Exception ignored) { }
        }
        // Extras are written before super, and the WebView history is saved only while a WebView
        // exists.
        super.onSaveInstanceState(outState);
    }
    /**
     * The installer and credential bridge are closed before the WebView is detached and destroyed,
     * and the field is nulled for any late callbacks.
     */
    @Override protected void onDestroy() {
        if (updateInstaller855 != null) updateInstaller855.close();
        if (passwordCredentials849 != null) passwordCredentials849.invalidate();
        if (webView != null) {
            ViewGroup p = webView.getParent() instanceof ViewGroup ? (ViewGroup) webView.getParent() : null;
            if (p != null) p.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) { webView.requestLayout(); webView.invalidate(); }
    }
    /**
     * Percent-encodes a value for the query strings built in loadFromIntent.
     */
    private String enc(String s) { return Uri.encode(s); }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHOTO_CAMERA_PERMISSION_REQ) {
            WebChromeClient.FileChooserParams p = pendingPhotoChooser;
            pendingPhotoChooser = null;
            // The chooser opens whatever the permission result was; without permission
            // openPhotoChooser leaves out the camera entry.
            if (pendingFileCallback != null && p != null) openPhotoChooser(p);
        } else if (requestCode == LocationAccess855.PERMISSION_REQUEST && locationAccess855 != null) {
            locationAccess855.permissionResult();
        }
    }

    /**
     * Menu QR results become a kind: "found" when MenuQrLink.parse accepts the contents,
     * "permission" when the scanner reports a missing camera permission, "invalid" for other
     * non-null contents, and "cancelled" otherwise. For example, scanned text that is not a menu
     * link gives {"kind":"invalid"}.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MENU_QR_REQ) {
            menuQrActive = false;
            IntentResult scan = IntentIntegrator.parseActivityResult(resultCode, data);
            String link = scan == null ? null : MenuQrLink.parse(scan.getContents());
            String kind = link != null ? "found"
                    : data != null && data.getBooleanExtra(
                    "MISSING_CAMERA_PERMISSION", false) ? "permission"
                    : scan != null && scan.getContents() != null ? "invalid" : "cancelled";
            try {
                JSONObject result = new JSONObject();
                result.put("kind", kind);
                if (link != null) result.put("url", link);
                pendingQrResult = result.toString();
                deliverQrResult();
            } catch (Exception ignored) { }
            return;
        }
        // Other request codes go to the default handling.
        if (requestCode != FILE_CHOOSER_REQ) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The callback is taken and cleared before it is answered, so it is answered only once.
        ValueCallback<Uri[]> callback = pendingFileCallback;
        pendingFileCallback = null;
        if (callback == null) return;

        // When the camera app returns no image Uri, the capture Uri created
        // above holds the photo and is reported as the selected file.
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            // Clip items come first and a Uri listed twice is kept once; a single data Uri is used
            // only without clip data.
            if (data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null && !uris.contains(u)) uris.add(u);
                }
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            } else if (pendingCameraUri != null) {
                uris.add(pendingCameraUri);
            }
        }
        pendingCameraUri = null;
        // An empty list, as after a cancel, is reported as null, which the WebView treats as no
        // selection.
        callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    /**
     * The page's back handler runs asynchronously, and the native fallback runs from its callback
     * only when the result is not the string "true".
     */
    @Override public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // La pagina gestisce prima il tasto indietro; altrimenti si usa la
        // history del WebView.
        webView.evaluateJavascript("(function(){try{return !!(window.velrofenHandleBack&&window.velrofenHandleBack());}catch(e){return false;}})();", handled -> {
            if ("true".equals(handled)) return;
            fallbackBack();
        });
    }

    /**
     * WebView history comes first; with none left, the default back action, usually finishing the
     * activity, runs.
     */
    private void fallbackBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The result is inserted as a JavaScript object literal. It is cleared only when the page hook
     * reports true and no newer result has replaced it meanwhile; otherwise onPageFinished retries
     * on the next load.
     */
    private void deliverQrResult() {
        WebView target = webView;
        String result = pendingQrResult;
        if (target == null || result == null) return;
        target.evaluateJavascript("(function(){if(!window.velrofenQrResult846)return false;" +
                "window.velrofenQrResult846(" + result + ");return true;})()", ready -> {
            // An undelivered result stays pending until the next page load.
            if ("true".equals(ready) && result.equals(pendingQrResult)) pendingQrResult = null;
        });
    }
}
