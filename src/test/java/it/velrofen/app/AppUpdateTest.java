package it.velrofen.app;

import static it.velrofen.app.ScannerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Self-update against the stand-in backend, which the build starts offering version 857. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static ActivityController<MainActivity> coldStart() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return controller;
    }

    @Test
    public void newerVersionIsOfferedAndItsVerifiedFileGoesToTheInstallerOnceAllowed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> controller = coldStart();
        MainActivity activity = controller.get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aggiornamento disponibile", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:it.velrofen.app"), settings.getData());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("it.velrofen.app.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] served = Files.readAllBytes(new File("target/velrofen-resources.apk").toPath());
        assertTrue(install.getData().getPath().endsWith("/velrofen-update.apk"));
        assertArrayEquals(served, Files.readAllBytes(
                new File(activity.getCacheDir(), "updates/velrofen-update.apk").toPath()));
    }

    @Test
    public void aFileWhoseHashDiffersIsDeletedAndTheUserTold() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        new VerifiedApkInstaller855(activity).install("https://backend.example/functions/v1/android-update/apk",
                "0".repeat(64));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("eliminato"));
        assertFalse(new File(activity.getCacheDir(), "updates/velrofen-update.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noOfferWhenTheInstalledVersionIsAlreadyTheOfferedOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("it.velrofen.app").setLongVersionCode(857);
        coldStart();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
