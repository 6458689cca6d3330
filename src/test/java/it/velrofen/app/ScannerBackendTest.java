/*
 * Drives the scanner activity from start to finish under Robolectric with the ScannerTest helpers:
 * open with a token, pick gallery images, click buttons found by label, and wait for status text.
 * After starting background work, each test polls the status until a prefix appears, then idles
 * the main looper so posted view updates run before the views are read. The tests cover reading
 * pages into review cards, partial and non-menu reads, draft verification, a submission sent
 * twice, and business and locality suggestions.
 */
package it.velrofen.app;

import static it.velrofen.app.ScannerTest.collect;
import static it.velrofen.app.ScannerTest.find;
import static it.velrofen.app.ScannerTest.idle;
import static it.velrofen.app.ScannerTest.openScanner;
import static it.velrofen.app.ScannerTest.pickFromGallery;
import static it.velrofen.app.ScannerTest.picture;
import static it.velrofen.app.ScannerTest.status;
import static it.velrofen.app.ScannerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scanner's jobs against the stand-in backend (stubs/backend), which the build starts. */
@RunWith(RobolectricTestRunner.class)
public class ScannerBackendTest {
    /**
     * Gathers the whole view tree through collect and keeps the shown EditTexts whose hint equals
     * the given text, in the order collect yields them. Tests index the result as card 0, card 1,
     * and so on.
     */
    private static List<EditText> reviewFields(Activity scanner, String hint) {
        List<View> all = new ArrayList<>();
        collect(scanner.getWindow().getDecorView(), all);
        List<EditText> fields = new ArrayList<>();
        for (View view : all) {
            // isShown drops fields inside hidden views, so hidden widgets with the same hint are
            // not counted as review cards.
            if (view instanceof EditText && view.isShown() && hint.contentEquals(((EditText) view).getHint())) {
                fields.add((EditText) view);
            }
        }
        return fields;
    }

    private static List<String> texts(List<EditText> fields) {
        List<String> texts = new ArrayList<>();
        for (EditText field : fields) texts.add(field.getText().toString());
        return texts;
    }

    /** Picks the pages through the gallery and reads them with "Leggi menù / listino". */
    private static Scanner827Step37Activity readMenu(Uri... pages) {
        Scanner827Step37Activity scanner = openScanner("token-827");
        pickFromGallery(scanner, pages);
        find(scanner, Button.class, "Leggi menù").performClick();
        // The read finishes off the main thread. The helper waits for the review status, then
        // idles so the cards are built before callers inspect them.
        waitFor(() -> status(scanner).startsWith("Prodotti da verificare"));
        idle();
        return scanner;
    }

    private static void type(Activity scanner, String hint, String text) {
        find(scanner, EditText.class, hint).setText(text);
        // Idling 300 ms of main-looper time lets work posted with a delay after the text change
        // run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Starts MainActivity with the intent the scanner fired and returns the URL its WebView last
     * loaded. The WebView is taken as the first child of the content view.
     */
    private static String loadedPage(Intent intent) {
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void menuIsReadOnceIntoReviewCardsAPartialReadOffersPageActionsAndANonMenuTheAppFlows() throws Exception {
        Uri pizze = picture("pizze", "PIZZE", "Margherita 6,50", "Diavola 8,00");
        Uri bevande = picture("bevande", "BEVANDE", "Acqua naturale 2,00", "Birra media 5,50");
        Scanner827Step37Activity scanner = readMenu(pizze, bevande);
        // Items from both pages appear in page order, and "6,50" is shown normalized as 6.50.
        assertEquals(List.of("Margherita", "Diavola", "Acqua naturale", "Birra media"),
                texts(reviewFields(scanner, "Prodotto / servizio")));
        assertEquals(List.of("6.50", "8.00", "2.00", "5.50"), texts(reviewFields(scanner, "Prezzo")));
        assertNotNull(find(scanner, TextView.class, "Esito lettura: completa"));
        assertNotNull(find(scanner, TextView.class, "Stato pagine · 2"));
        assertNotNull(find(scanner, TextView.class, "Pagina 2 · Letta bene · 2 voci"));

        // Removing and picking the same two pages again is refused as already read, so the earlier
        // read is still recognised after the photos are removed.
        find(scanner, Button.class, "Rimuovi tutte le foto").performClick();
        pickFromGallery(scanner, pizze, bevande);
        find(scanner, Button.class, "Leggi menù").performClick();
        waitFor(() -> status(scanner).contains("già"));
        assertTrue(status(scanner).startsWith("Questo stesso contenuto è già stato letto"));

        // A menu page plus a welcome notice gives a partial read of 2 items with page 2 marked not
        // relevant. Removing page 2 leaves only the menu page selected.
        Uri notice = picture("avviso", "Benvenuti nel nostro locale", "Aperto tutti i giorni");
        find(scanner, Button.class, "Reset").performClick();
        pickFromGallery(scanner, pizze, notice);
        find(scanner, Button.class, "Leggi menù").performClick();
        waitFor(() -> status(scanner).startsWith("Lettura parziale: 2 voci"));
        idle();
        assertNotNull(find(scanner, TextView.class, "Esito lettura: parziale"));
        assertNotNull(find(scanner, TextView.class, "Pagina 2 · — non pertinente"));
        find(scanner, Button.class, "Rimuovi pagina 2").performClick();
        idle();
        assertEquals(List.of(pizze), ScannerTest.selection(scanner));

        find(scanner, Button.class, "Reset").performClick();
        pickFromGallery(scanner, notice);
        find(scanner, Button.class, "Leggi menù").performClick();
        // The notice on its own is not a menu. Two buttons then hand over to the main app page,
        // with photo=1 or manual=1 in the query.
        waitFor(() -> status(scanner).startsWith("Queste immagini non risultano"));
        idle();
        assertNotNull(find(scanner, TextView.class, "contenuto non riconosciuto come menù"));
        find(scanner, Button.class, "Carica foto").performClick();
        assertTrue(loadedPage(shadowOf(scanner).getNextStartedActivity()).endsWith("index.html?photo=1"));
        find(scanner, Button.class, "Scrivi listino").performClick();
        assertTrue(loadedPage(shadowOf(scanner).getNextStartedActivity()).endsWith("index.html?manual=1"));
    }

    @Test
    public void verifyShowsFieldErrorsAndNormalizesPricesOfAGoodDraft() throws Exception {
        Scanner827Step37Activity scanner = readMenu(picture("dolci", "DOLCI", "Tiramisu 5,00", "Panna cotta 4,50"));
        type(scanner, "Nome attività", "Trattoria da Anna");
        type(scanner, "Località", "Milano");
        Button verify = find(scanner, Button.class, "Verifica dati");
        EditText name = reviewFields(scanner, "Prodotto / servizio").get(0);
        EditText price = reviewFields(scanner, "Prezzo").get(1);

        // A blank product name sets an error on that field, and the submit button stays absent.
        name.setText("");
        verify.performClick();
        idle();
        assertNotNull(name.getError());
        assertNull(find(scanner, Button.class, "Invia contributo"));

        name.setText("Tiramisù");
        // "4,5x" on the second price is rejected the same way.
        price.setText("4,5x");
        verify.performClick();
        idle();
        assertNotNull(price.getError());
        assertNull(find(scanner, Button.class, "Invia contributo"));

        // Once "4,5" is accepted, the submit button appears and both prices are rewritten as 5.00
        // and 4.50.
        price.setText("4,5");
        verify.performClick();
        idle();
        assertNotNull(find(scanner, Button.class, "Invia contributo"));
        assertEquals(List.of("5.00", "4.50"), texts(reviewFields(scanner, "Prezzo")));
    }

    @Test
    public void submissionAfterAPartialReadEndsAsSentAndTheSameSubmissionAgainIsAlreadyReceived() throws Exception {
        Scanner827Step37Activity scanner = openScanner("token-827");
        // The first page holds three priced items under two headings. The opening-hours page is
        // not a menu, so the read is partial with 3 items.
        pickFromGallery(scanner, picture("antipasti", "ANTIPASTI", "Bruschetta al pomodoro 4,50",
                "Tagliere di salumi 12,00", "PRIMI", "Lasagna alla bolognese 9,80"),
                picture("orari", "Orari di apertura", "Lunedi chiuso"));
        find(scanner, Button.class, "Leggi menù").performClick();
        waitFor(() -> status(scanner).startsWith("Lettura parziale: 3 voci"));
        type(scanner, "Nome attività", "Osteria del Sole");
        type(scanner, "Località", "Bologna");
        find(scanner, Button.class, "Verifica dati").performClick();
        idle();
        Button submit = find(scanner, Button.class, "Invia contributo");
        submit.performClick();
        waitFor(() -> status(scanner).startsWith("Contributo inviato: 3 prezzi"));
        idle();
        assertTrue(status(scanner).startsWith("Contributo inviato: 3 prezzi"));
        assertNotNull(find(scanner, TextView.class, "Completato · contributo inviato in verifica"));

        // As when the first answer was lost on the way back: the same submission is sent again.
        Field completed = Scanner827Activity.class.getDeclaredField("submissionCompleted");
        completed.setAccessible(true);
        completed.setBoolean(scanner, false);
        submit.performClick();
        waitFor(() -> status(scanner).startsWith("Contributo già ricevuto: 3 prezzi"));
        idle();
        assertTrue(status(scanner).startsWith("Contributo già ricevuto: 3 prezzi"));
    }

    @Test
    public void choosingASuggestedBusinessFillsItsLocalityAddressAndCoordinates() {
        Scanner827Step37Activity scanner = openScanner("token-827");
        // Typing pizzeria shows a list of suggestions. The test waits for one entry, then picks
        // another, whose label includes address, city and province.
        type(scanner, "Nome attività", "pizzeria");
        waitFor(() -> find(scanner, TextView.class, "Pizzeria Trastevere") != null);
        find(scanner, TextView.class, "Pizzeria Da Gennaro · Via Torino 12 · Milano · MI").performClick();
        idle();
        assertEquals("Pizzeria Da Gennaro", find(scanner, EditText.class, "Nome attività").getText().toString());
        assertEquals("Milano", find(scanner, EditText.class, "Località").getText().toString());
        assertEquals("Via Torino 12", find(scanner, EditText.class, "Indirizzo").getText().toString());
        // Choosing that business fills name, locality and address, and shows its coordinates to
        // six decimal places.
        assertNotNull(find(scanner, TextView.class, "Coordinate attività selezionata: 45.461900, 9.185000"));
    }

    @Test
    public void choosingASuggestedLocalityFillsTheField() {
        Scanner827Step37Activity scanner = openScanner("token-827");
        // "mil" lists several localities. Choosing Milano fills the field and removes the other
        // entries, so Milazzo is no longer shown.
        type(scanner, "Località", "mil");
        waitFor(() -> find(scanner, TextView.class, "Milazzo · ME · Sicilia") != null);
        find(scanner, TextView.class, "Milano · MI · Lombardia").performClick();
        idle();
        assertEquals("Milano", find(scanner, EditText.class, "Località").getText().toString());
        assertNull(find(scanner, TextView.class, "Milazzo · ME · Sicilia"));
    }
}
