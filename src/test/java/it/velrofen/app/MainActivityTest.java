package it.velrofen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "file:///android_asset/www/index.html";

    static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity.AndroidBridge bridge(Activity activity) {
        return (MainActivity.AndroidBridge) shadowOf(webViewOf(activity)).getJavascriptInterface("Android");
    }

    private static String lastScript(Activity activity) {
        return shadowOf(webViewOf(activity)).getLastEvaluatedJavascript();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launcherIntentOpensTheStartPageWithBothBridges() {
        WebView web = webViewOf(start(launcher()));
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof MainActivity.AndroidBridge);
        assertTrue(shadowOf(web).getJavascriptInterface("VelroFenCredentials") instanceof PasswordCredentials849);
    }

    @Test
    public void contentRoutesLoadTheirPageAndOnlyASharedLinkReturnsToTheSharingApp() {
        MainActivity photo = start(new Intent().putExtra(MainActivity.EXTRA_OPEN_PHOTO_CONTRIBUTION, true));
        assertEquals(START + "?photo=1", shadowOf(webViewOf(photo)).getLastLoadedUrl());
        MainActivity manual = start(new Intent().putExtra(MainActivity.EXTRA_OPEN_MANUAL_PRICE, true));
        assertEquals(START + "?manual=1", shadowOf(webViewOf(manual)).getLastLoadedUrl());
        MainActivity plainText = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Nessun link qui"));
        assertEquals(START, shadowOf(webViewOf(plainText)).getLastLoadedUrl());

        String text = "Menù del giorno https://trattoria.example/menu?id=7";
        MainActivity shared = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "Trattoria"));
        assertEquals(START + "?share=1&url=" + Uri.encode(text) + "&text=" + Uri.encode(text) + "&title=Trattoria",
                shadowOf(webViewOf(shared)).getLastLoadedUrl());

        bridge(manual).onSharedMenuSubmitted();
        assertFalse(shadowOf(manual).isTaskMovedToBack());
        bridge(shared).onSharedMenuSubmitted();
        assertTrue(shadowOf(shared).isTaskMovedToBack());
    }

    @Test
    public void googleSignInPairsTheCallbackCodeWithTheVerifierOfItsChallenge() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = controller.get();
        MainActivity.AndroidBridge bridge = bridge(activity);

        assertTrue(bridge.beginGoogleSignIn());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("velrofen://auth/callback", browser.getData().getQueryParameter("redirect_to"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velrofen://auth/callback?code=code-1")));
        JSONObject result = new JSONObject(bridge.consumeGoogleAuthResult());
        assertEquals("code-1", result.getString("code"));
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(result.getString("verifier").getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest),
                browser.getData().getQueryParameter("code_challenge"));
        assertEquals("", bridge.consumeGoogleAuthResult());

        bridge.beginGoogleSignIn();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velrofen://auth/callback")));
        assertEquals("callback_failed", new JSONObject(bridge.consumeGoogleAuthResult()).getString("error"));

        bridge.beginGoogleSignIn();
        activity.getSharedPreferences("velrofen_google_auth", Activity.MODE_PRIVATE).edit()
                .putLong("created", System.currentTimeMillis() - 11 * 60_000L).commit();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velrofen://auth/callback?code=late")));
        assertEquals("callback_failed", new JSONObject(bridge.consumeGoogleAuthResult()).getString("error"));

        bridge.beginGoogleSignIn();
        bridge.cancelGoogleSignIn();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velrofen://auth/callback?code=mail-1")));
        assertEquals("", bridge.consumeGoogleAuthResult());
        assertEquals("mail-1", new JSONObject(bridge.consumeEmailConfirmationResult846()).getString("code"));
        assertEquals("", bridge.consumeEmailConfirmationResult846());
    }

    @Test
    public void scannerLaunchCarriesTokenOriginAndRadiusAndNeedsAToken() {
        MainActivity activity = start(launcher());
        MainActivity.AndroidBridge bridge = bridge(activity);
        bridge.openScanner827("  ");
        bridge.openScanner842(null, "{}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge.openScanner827(" token-1 ");
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(Scanner827Step37Activity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("token-1", scanner.getStringExtra(Scanner827Activity.EXTRA_ACCESS_TOKEN));

        bridge.openScanner842("token-2", "{\"latitude\":45.46,\"longitude\":9.19,\"radiusKm\":250}");
        scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(Scanner827Step37Activity.class.getName(), scanner.getComponent().getClassName());
        assertEquals(45.46, scanner.getDoubleExtra(Scanner827Activity.EXTRA_SEARCH_ORIGIN_LAT, 0), 1e-9);
        assertEquals(9.19, scanner.getDoubleExtra(Scanner827Activity.EXTRA_SEARCH_ORIGIN_LON, 0), 1e-9);
        assertEquals(100, scanner.getDoubleExtra(Scanner827Activity.EXTRA_SEARCH_RADIUS_KM, 0), 1e-9);

        bridge.openScanner842("token-3", "{\"latitude\":95,\"longitude\":9}");
        scanner = shadowOf(activity).getNextStartedActivity();
        assertFalse(scanner.hasExtra(Scanner827Activity.EXTRA_SEARCH_ORIGIN_LAT));
        assertEquals(20, scanner.getDoubleExtra(Scanner827Activity.EXTRA_SEARCH_RADIUS_KM, 0), 1e-9);
    }

    @Test
    public void menuQrScanReportsFoundInvalidOrCancelledAndOnlyValidLinksOpen() {
        MainActivity activity = start(launcher());
        MainActivity.AndroidBridge bridge = bridge(activity);
        assertTrue(bridge.scanMenuQr());
        assertFalse(bridge.scanMenuQr());
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MenuQrCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://menu.example/carta"));
        assertTrue(lastScript(activity).contains("{\"kind\":\"found\",\"url\":\"https:\\/\\/menu.example\\/carta\"}"));

        assertTrue(bridge.scanMenuQr());
        scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "solo testo"));
        assertTrue(lastScript(activity).contains("{\"kind\":\"invalid\"}"));

        assertTrue(bridge.scanMenuQr());
        scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertTrue(lastScript(activity).contains("{\"kind\":\"cancelled\"}"));

        shadowOf(activity).clearNextStartedActivities();
        bridge.openSubmittedQrMenu("javascript:alert(1)");
        bridge.openSubmittedQrMenu("https://");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openSubmittedQrMenu(" https://menu.example/carta ");
        assertEquals(Uri.parse("https://menu.example/carta"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void photoChooserAsksForTheCameraThenOffersACaptureUriAndReturnsPicksWithoutDuplicates() {
        Application app = RuntimeEnvironment.getApplication();
        ScannerTest.installCameraApp();
        MainActivity activity = start(launcher());
        WebView web = webViewOf(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        assertTrue(chrome.onShowFileChooser(web, callback, new ImageChooserParams()));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1004, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent cameraIntent = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("it.velrofen.app.fileprovider", output.getAuthority());
        assertTrue(output.getPath().contains("photo_reports"));

        Uri first = Uri.parse("content://media/picked/1");
        Uri second = Uri.parse("content://media/picked/2");
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        clip.addItem(new ClipData.Item(first));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));

        assertTrue(chrome.onShowFileChooser(web, callback, new ImageChooserParams()));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void pageGeolocationIsAllowedWhenPermittedAndLocationIsOnElseLeadsToLocationSettings() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = controller.get();
        MainActivity.AndroidBridge bridge = bridge(activity);
        WebChromeClient chrome = shadowOf(webViewOf(activity)).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt(START, (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(true), answers);

        shadowOf(location).setLocationEnabled(false);
        chrome.onGeolocationPermissionsShowPrompt(START, (origin, allow, retain) -> answers.add(allow));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attiva posizione", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(location).setLocationEnabled(true);
        controller.pause().resume();
        assertEquals(List.of(true, true), answers);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(bridge.hasLocationPermission());
        assertFalse(bridge.prepareLocation855(true));
        assertEquals(LocationAccess855.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(LocationAccess855.PERMISSION_REQUEST,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lastScript(activity).contains("velrofenRetryLocation855"));
    }

    @Test
    public void passwordBridgeAnswersOnlyTheTrustedPageHoldingTheCurrentNonce() {
        // As on a device without the Credential Manager service: no provider answers.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        MainActivity activity = start(launcher());
        WebView web = webViewOf(activity);
        PasswordCredentials849 credentials =
                (PasswordCredentials849) shadowOf(web).getJavascriptInterface("VelroFenCredentials");
        credentials.onLocalPageReady();
        String nonceScript = lastScript(activity);
        String nonce = nonceScript.substring(nonceScript.indexOf('"') + 1, nonceScript.lastIndexOf('"'));
        assertFalse(nonce.isEmpty());

        credentials.requestSavedPassword849("wrong-nonce");
        credentials.savePasswordCredential849("wrong-nonce", "anna@example.it", "segreta");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(nonceScript, lastScript(activity));

        credentials.requestSavedPassword849(nonce);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(activity).startsWith("window.velroFenCredentialResult849"));
        assertTrue(lastScript(activity).contains("unavailable"));

        credentials.savePasswordCredential849(nonce, "non-una-email", "segreta");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(activity).startsWith("window.velroFenPasswordSaved849"));

        web.loadUrl("https://elsewhere.example/");
        credentials.requestSavedPassword849(nonce);
        credentials.onLocalPageReady();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(activity).startsWith("window.velroFenPasswordSaved849"));
    }

    @Test
    public void semanticCatalogIsValidatedPersistedLoadedAtStartAndMergedWithBuiltInKnowledge() {
        MainActivity activity = start(launcher());
        MainActivity.AndroidBridge bridge = bridge(activity);
        String catalog = "{\"items\":[{\"id\":\"c1\",\"name\":\"Tiramisù della casa\",\"category\":\"Dolci\","
                + "\"aliases\":[\"Tiramisu\"],\"priceMin\":4,\"priceMax\":8}]}";
        assertTrue(bridge.updateSemanticKnowledge(catalog));
        assertFalse(bridge.updateSemanticKnowledge("{\"items\":[]}"));
        assertFalse(bridge.updateSemanticKnowledge("non è json"));
        SharedPreferences prefs = activity.getSharedPreferences("velrofen_semantic_knowledge", Activity.MODE_PRIVATE);
        assertEquals(catalog, prefs.getString("snapshot_v1", null));
        assertEquals("c1", SemanticKnowledgeCache.provider().findBestProduct("Tiramisu", null).catalogItemId);

        prefs.edit().putString("snapshot_v1", "{\"items\":[{\"id\":\"c2\",\"name\":\"Panna cotta\"}]}").commit();
        start(launcher());
        assertEquals("c2", SemanticKnowledgeCache.provider().findBestProduct("Panna cotta", null).catalogItemId);
        assertNull(SemanticKnowledgeCache.provider().findBestProduct("Tiramisu", null));
        SemanticKnowledgeProvider.ProductMatch builtIn =
                SemanticKnowledgeCache.provider().findBestProduct("Margherita", null);
        assertNotNull(builtIn);
        assertEquals("Pizza Margherita", builtIn.canonicalName);
    }

    @Test
    public void smallCallsLanguageRestoreExternalLinksAndBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = controller.get();
        MainActivity.AndroidBridge bridge = bridge(activity);
        SharedPreferences prefs = activity.getSharedPreferences("velrofen_prefs", Activity.MODE_PRIVATE);
        bridge.setLanguage("EN");
        assertEquals("en", prefs.getString("language", null));
        bridge.setLanguage("fr");
        assertEquals("it", prefs.getString("language", null));
        assertEquals("0.3 · 856", bridge.appVersionLabel());
        assertFalse(bridge.consumeUiRestoreRequest());

        WebView web = webViewOf(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, START + "?manual=1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://altro.example/pagina"));
        assertEquals(Uri.parse("https://altro.example/pagina"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(START, shadowOf(web).getLastLoadedUrl());

        activity.onBackPressed();
        assertTrue(lastScript(activity).contains("velrofenHandleBack"));
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        controller.recreate();
        MainActivity.AndroidBridge restored = bridge(controller.get());
        assertTrue(restored.consumeUiRestoreRequest());
        assertFalse(restored.consumeUiRestoreRequest());

        WebView current = webViewOf(controller.get());
        assertTrue(shadowOf(current).getWebViewClient().onRenderProcessGone(current, null));
        assertTrue(shadowOf(current).wasDestroyCalled());
    }

    /** The file chooser parameters a page's image input hands to the WebView. */
    private static final class ImageChooserParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }
}
