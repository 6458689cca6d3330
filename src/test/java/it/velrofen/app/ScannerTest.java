package it.velrofen.app;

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
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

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
        shadowOf(main).clearNextStartedActivities();
        idle();
        return scanner;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the scanner's worker threads finish, running what they post to the UI thread. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    /** The first view whose text or content description contains the given words. */
    static <T extends View> T find(Activity activity, Class<T> type, String words) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (View view : all) {
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint()
                    : view instanceof TextView ? ((TextView) view).getText() : null;
            CharSequence description = view.getContentDescription();
            if (type.isInstance(view) && view.isShown()
                    && ((text != null && text.toString().contains(words))
                    || (description != null && description.toString().contains(words)))) return type.cast(view);
        }
        return null;
    }

    static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The analysis status: the line right under "Leggi menù / listino". */
    static String status(Activity scanner) {
        Button analyze = find(scanner, Button.class, "Leggi menù");
        ViewGroup parent = (ViewGroup) analyze.getParent();
        return ((TextView) parent.getChildAt(parent.indexOfChild(analyze) + 1)).getText().toString();
    }

    /** Writes a JPEG drawn with Java2D into the app's cache and returns its Uri. */
    static Uri picture(String name, String... lines) throws Exception {
        BufferedImage image = new BufferedImage(1000, 200 + 90 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 60, 130 + 90 * i);
        g.dispose();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) { ImageIO.write(image, "jpg", out); }
        return Uri.fromFile(file);
    }

    /** Picks the given pictures through the scanner's gallery button. */
    static void pickFromGallery(Activity scanner, Uri... pictures) {
        find(scanner, Button.class, "Galleria").performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        ClipData clip = ClipData.newRawUri("", pictures[0]);
        for (int i = 1; i < pictures.length; i++) clip.addItem(new ClipData.Item(pictures[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(scanner).receiveResult(gallery.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** A camera app on the device, answering ACTION_IMAGE_CAPTURE. */
    static void installCameraApp() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(packages).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(camera, capture);
    }

    static int tiles(Activity scanner) {
        int count = 0;
        for (int i = 1; find(scanner, View.class, "Elimina pagina " + i) != null; i++) count++;
        return count;
    }

    @Test
    public void scannerNeedsATokenShowsPrivacyAndAsksBeforeAbandoningWork() throws Exception {
        Intent noToken = new Intent(RuntimeEnvironment.getApplication(), Scanner827Step37Activity.class);
        assertTrue(Robolectric.buildActivity(Scanner827Step37Activity.class, noToken).setup().get().isFinishing());

        Scanner827Step37Activity scanner = openScanner("token-827");
        assertFalse(scanner.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        find(scanner, Button.class, "Privacy e trattamento dati").performClick();
        assertEquals("Informativa Privacy · Scanner",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        pickFromGallery(scanner, picture("pagina", "Margherita 6,50"));
        scanner.onBackPressed();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uscire dallo Scanner?", shadowOf(leave).getTitle().toString());
        assertFalse(scanner.isFinishing());
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void photosAreAddedUpToSixAndCanBeReorderedReplacedDeletedClearedAndReset() throws Exception {
        Scanner827Step37Activity scanner = openScanner("token-827");
        Uri[] pages = new Uri[8];
        for (int i = 0; i < pages.length; i++) pages[i] = picture("p" + i, "Pagina " + i);
        pickFromGallery(scanner, pages);
        assertEquals(6, tiles(scanner));
        assertTrue(find(scanner, TextView.class, "Pagine selezionate").getText().toString().contains("6 / 6"));
        waitFor(() -> find(scanner, ImageView.class, "Anteprima pagina") != null);
        find(scanner, Button.class, "Galleria").performClick();
        assertNull(shadowOf(scanner).getNextStartedActivityForResult());

        find(scanner, View.class, "Elimina pagina 6").performClick();
        find(scanner, View.class, "Elimina pagina 5").performClick();
        find(scanner, View.class, "Elimina pagina 4").performClick();
        idle();
        assertEquals(3, tiles(scanner));
        find(scanner, Button.class, "Sposta pagina 1 a destra").performClick();
        idle();
        List<Uri> order = selection(scanner);
        assertEquals(List.of(pages[1], pages[0], pages[2]), order);

        find(scanner, View.class, "Sostituisci pagina 3").performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        ShadowActivity.IntentForResult replace = shadowOf(scanner).getNextStartedActivityForResult();
        shadowOf(scanner).receiveResult(replace.intent, Activity.RESULT_OK, new Intent().setData(pages[7]));
        idle();
        assertEquals(List.of(pages[1], pages[0], pages[7]), selection(scanner));

        find(scanner, Button.class, "Rimuovi tutte le foto").performClick();
        idle();
        assertEquals(0, tiles(scanner));

        pickFromGallery(scanner, pages[0]);
        find(scanner, EditText.class, "Nome attività").setText("Trattoria da Anna");
        find(scanner, Button.class, "Galleria").performClick();
        ShadowActivity.IntentForResult pending = shadowOf(scanner).getNextStartedActivityForResult();
        find(scanner, Button.class, "Reset").performClick();
        idle();
        assertEquals(0, tiles(scanner));
        assertEquals("", find(scanner, EditText.class, "Nome attività").getText().toString());
        Intent late = new Intent().setData(pages[2]);
        shadowOf(scanner).receiveResult(pending.intent, Activity.RESULT_OK, late);
        idle();
        assertEquals(0, tiles(scanner));
    }

    @Test
    public void cameraNeedsItsPermissionAndAddsTheCapturedPhotoAfterARecreate() {
        Application app = RuntimeEnvironment.getApplication();
        installCameraApp();
        Scanner827Step37Activity scanner = openScanner("token-827");

        find(scanner, Button.class, "Scatta foto").performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        scanner.onRequestPermissionsResult(8461, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(find(scanner, TextView.class, "Accesso alla fotocamera negato") != null);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        find(scanner, Button.class, "Scatta foto").performClick();
        ShadowActivity.IntentForResult shot = shadowOf(scanner).getNextStartedActivityForResult();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction())) {
            shot = shadowOf(scanner).getNextStartedActivityForResult();
        }
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("it.velrofen.app.fileprovider", output.getAuthority());
        // Android recreates the scanner while the camera app is open; the photo still arrives.
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(scanner, saved);
        Scanner827Step37Activity recreated = Robolectric.buildActivity(Scanner827Step37Activity.class,
                scanner.getIntent()).setup(saved).get();
        idle();
        shadowOf(recreated).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of(output), selection(recreated));
    }

    @Test
    public void preflightStopsAPageThatIsNotAnImageBeforeAnyRequest() throws Exception {
        // As on a device, data that is not an image does not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Scanner827Step37Activity scanner = openScanner("token-827");
        File notImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "appunti.txt");
        try (FileOutputStream out = new FileOutputStream(notImage)) { out.write("non è una foto".getBytes()); }
        pickFromGallery(scanner, picture("menu", "Margherita 6,50"), Uri.fromFile(notImage));
        Button analyze = find(scanner, Button.class, "Leggi menù");
        analyze.performClick();
        waitFor(() -> status(scanner).startsWith("La pagina"));
        assertTrue(status(scanner).startsWith("La pagina 2 non è un’immagine leggibile"));
        idle();
        assertTrue(analyze.isEnabled());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void locationTapAsksPermissionThenFillsLocalityAddressAndCoordinates() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Scanner827Step37Activity scanner = openScanner("token-827");
        View geo = find(scanner, Button.class, "Usa posizione attuale");

        geo.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        scanner.onRequestPermissionsResult(8276, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(find(scanner, TextView.class, "Permesso posizione negato."));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        geo.performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitFor(() -> find(scanner, TextView.class, "Coordinate: 45.464200, 9.190000") != null);
        assertEquals("Milano", find(scanner, EditText.class, "Località").getText().toString());
        assertEquals("Via Torino 1, Milano", find(scanner, EditText.class, "Indirizzo").getText().toString());
    }

    @SuppressWarnings("unchecked")
    static List<Uri> selection(Activity scanner) {
        try {
            java.lang.reflect.Field field = Scanner827Activity.class.getDeclaredField("selectedImages");
            field.setAccessible(true);
            return new ArrayList<>((List<Uri>) field.get(scanner));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's geocoder: one address in Milan for any position. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setLocality("Milano");
            address.setAddressLine(0, "Via Torino 1, Milano");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return List.of(address);
        }
    }
}
