package it.velrofen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: resolves the manifest's MAIN/LAUNCHER intent,
 * creates that activity from it and prints what it loaded. Not a test; run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class VelroFenLauncher {
    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("it.velrofen.app");
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo;
        main.setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), main).setup().get();
        System.out.println("Avviata: " + info.name + " (" + activity.getTitle() + ")");
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildAt(0) instanceof WebView) {
            WebView web = (WebView) content.getChildAt(0);
            System.out.println("Pagina: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("Bridge: Android=" + shadowOf(web).getJavascriptInterface("Android")
                    + ", VelroFenCredentials=" + shadowOf(web).getJavascriptInterface("VelroFenCredentials"));
        }
    }
}
