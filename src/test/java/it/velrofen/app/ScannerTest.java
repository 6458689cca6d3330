package it.velrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /** Starts the scanner as the page does: through the bridge's openScanner827. */
    static Scanner827Step37Activity openScanner(String token) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ((MainActivity.AndroidBridge) shadowOf(web).getJavascriptInterface("Android")).openScanner827(token);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        Scanner827Step37Activity scanner = Robolectric.buildActivity(Scanner827Step37Activity.class, started)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return scanner;
    }

    @Test
    public void scannerOpensWithTokenAndPassesItsSelfCheck() {
        Scanner827Step37Activity scanner = openScanner("token-827");
        assertFalse(scanner.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("VelroFen", scanner.getTitle().toString());
    }
}
