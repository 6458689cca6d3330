/*
 * Drives a menu and price-list scanner screen. Photos picked by camera or document picker are kept
 * as content URIs, re-encoded as Base64 JPEG on a worker thread and posted with the bearer token
 * to an analysis endpoint. The JSON reply becomes editable review cards. Business name, locality
 * and address come from typing, remote suggestions, device location or the AI reading, and
 * per-field source tags decide which value may replace which. A random scan session id, renewed on
 * reset and blanked on destroy, plus request ids and sequence counters, let each asynchronous
 * callback drop itself once stale. Validated rows are posted under a submission id kept across
 * retries.
 */
package it.velrofen.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity cannot run without a non-blank access token in the launch Intent: onCreate finishes
 * before building any view when the token is absent, so every later method can assume the views
 * exist only after that check passed.
 */
public class Scanner827Activity extends Activity {
    /**
     * Both endpoints receive a JSON POST with a Bearer token and a fixed-length body; the analysis
     * call carries the images, the submit call carries the reviewed rows.
     */
    private static final String ANALYZE_URL = "https://backend.example/functions/v1/scanner827-analyze";
    private static final String SUBMIT_URL = "https://backend.example/functions/v1/scanner827-submit";
    /**
     * Only the token extra is required; the three search extras are optional and fall back to NaN
     * coordinates and a 20 km radius when missing or out of range.
     */
    public static final String EXTRA_ACCESS_TOKEN = "velrofen_827_access_token";
    public static final String EXTRA_SEARCH_ORIGIN_LAT = "velrofen_842_search_origin_lat";
    public static final String EXTRA_SEARCH_ORIGIN_LON = "velrofen_842_search_origin_lon";
    public static final String EXTRA_SEARCH_RADIUS_KM = "velrofen_842_search_radius_km";

    /**
     * Bundle key under which only the pending camera URI is saved, so a photo taken while the
     * activity was recreated can still be accepted.
     */
    private static final String STATE_PENDING_CAMERA_URI = "velrofen827.pending_camera_uri";
    /**
     * The six-page cap is checked before opening camera or picker, inside the multi-select loop
     * and again in addSelectedImage, so no path can grow the list past it.
     */
    private static final int MAX_IMAGES = 6;
    /**
     * Longest-edge targets by batch size: one or two pages get 1600 px, three or four 1500 px,
     * five or six 1400 px, and the low-memory or retry profile 1280 px.
     */
    private static final int IMAGE_EDGE_1_2 = 1600;
    private static final int IMAGE_EDGE_3_4 = 1500;
    private static final int IMAGE_EDGE_5_6 = 1400;
    private static final int IMAGE_EDGE_FALLBACK = 1280;
    private static final int THUMBNAIL_EDGE = 320;

    /**
     * JPEG qualities paired one-to-one with the edge constants above, dropping by one or two
     * points as more pages share the same Base64 budget.
     */
    private static final int JPEG_QUALITY_1_2 = 82;
    private static final int JPEG_QUALITY_3_4 = 81;
    private static final int JPEG_QUALITY_5_6 = 80;
    private static final int JPEG_QUALITY_FALLBACK = 78;
    /**
     * Upper bound on pixels decoded before scaling; 4,000,000 ARGB_8888 pixels take 16,000,000
     * bytes, which keeps each decoded page far below the heap thresholds used for profile choice.
     */
    private static final long MAX_DECODE_PIXELS = 4_000_000L;

    // Budget di caratteri Base64 per l'insieme delle immagini: soglia morbida del primo profilo
    // e soglia finale del profilo di ripiego.
    private static final int SOFT_BASE64_CHARS = 18_000_000;
    /**
     * A batch above the soft budget of 18,000,000 characters triggers one retry with the fallback
     * profile; that retry, or a batch that started on fallback, may reach 23,000,000 characters
     * before failing with images_too_large.
     */
    private static final int MAX_BASE64_CHARS = 23_000_000;
    /**
     * Free-heap thresholds: 72 MiB is 75,497,472 bytes, checked for five or six pages; 48 MiB is
     * 50,331,648 bytes, checked for three or four. Below them the encoder starts straight on the
     * fallback profile.
     */
    private static final long LOW_MEMORY_MULTI_PAGE_BYTES = 72L * 1024L * 1024L;
    private static final long LOW_MEMORY_FEW_PAGE_BYTES = 48L * 1024L * 1024L;

    /**
     * Activity request codes must stay distinct because onActivityResult routes purely on them,
     * and each code has its own pending session and URI fields.
     */
    private static final int GALLERY_REQ = 8273;
    private static final int CAMERA_REQ = 8272;
    private static final int REPLACE_CAMERA_REQ = 8274;
    private static final int REPLACE_GALLERY_REQ = 8275;
    /**
     * Permission request codes are routed in onRequestPermissionsResult; the camera code reopens
     * the camera, the location code starts detection.
     */
    private static final int CAMERA_PERMISSION_REQ_846 = 8461;
    private static final int LOCATION_PERMISSION_REQ = 8271;

    private EditText businessField;
    private EditText localityField;
    private EditText addressField;
    /**
     * Each suggestion list is a vertical container inside a height-capped scroll view, hidden
     * until a response produces at least one choice.
     */
    private LinearLayout localitySuggestions;
    private ScrollView localitySuggestionScroll;
    /**
     * Debounce runnable posted on the field; keeping the reference lets cancelLocalitySuggestions
     * remove it before it fires.
     */
    private Runnable localitySuggestionTask;
    private LinearLayout businessSuggestions;
    private ScrollView businessSuggestionScroll;
    private Runnable businessSuggestionTask;
    /**
     * True only while a business suggestion is being applied, so the business-name watcher ignores
     * the programmatic setText and keeps the selected id and coordinates it would otherwise clear.
     */
    private boolean choosingBusiness;
    private Button geoButton;
    private TextView geoStatus;
    private TextView imageStatus;
    private TextView imageHelp;
    private HorizontalScrollView imagePreviewScroll;
    private LinearLayout imagePreviewStrip;
    private Button clearImagesButton;
    private Button newScanButton;
    private Button analyzeButton;
    private Button validateButton;
    private Button submitButton;
    private LinearLayout analysisResults;
    private TextView analysisStatus;
    private TextView analysisStatusFooter;
    /**
     * Output URI handed to the camera for a new page; it is read back and cleared in
     * onActivityResult, and it is the one value kept across recreation.
     */
    private Uri pendingCameraUri;
    /**
     * Output URI for a camera replacement of an existing page, paired with pendingReplaceIndex and
     * pendingReplaceSessionId.
     */
    private Uri pendingReplaceCameraUri;
    /**
     * Index to resume after the camera permission dialog: -1 means add a new page, zero or more
     * means replace that page.
     */
    private int pendingPermissionCameraIndex846 = -1;
    private String pendingPermissionCameraSession846 = "";
    /**
     * Id of a business chosen from suggestions; blanked whenever the name or locality is typed,
     * and sent as business_id only when not empty.
     */
    private String selectedBusinessId = "";
    /**
     * Incremented on every cancel; a suggestion response is applied only when its captured
     * sequence still equals this value, so older replies are dropped.
     */
    private int businessSuggestionSequence;
    private int localitySuggestionSequence = 0;
    private String accessToken = "";
    // Id della sessione di scansione, rigenerato al reset: confina i callback di immagini,
    // geolocalizzazione, thread e suggerimenti alla sessione corrente.
    private String scanSessionId = UUID.randomUUID().toString();
    /**
     * Id of the one analysis whose result may still be rendered; blanking it makes any in-flight
     * reply ignore itself.
     */
    private String activeAnalysisRequestId = "";
    /**
     * Session id noted when a location request starts; onRequestPermissionsResult reads it, and
     * finishLocationAttempt blanks it.
     */
    private String activeLocationSessionId = "";
    /**
     * Session ids captured when the camera, picker or replacement flow starts; a result is applied
     * only when its id equals the current scanSessionId.
     */
    private String pendingCameraSessionId = "";
    private String pendingGallerySessionId = "";
    private String pendingReplaceSessionId = "";

    // Identità della bozza corrente. Rimane stabile durante validazioni ripetute, così i tentativi
    // di invio della stessa bozza usano lo stesso id.
    private String submissionId = "";
    /**
     * Set to user when the typed name differs from the last AI reading, or to gemini when the
     * reading filled an empty field.
     */
    private String businessNameSource = "";
    /**
     * Last usable name from the AI reading; analyzeSelectedImages compares the field with it to
     * tell a typed name from a filled one.
     */
    private String lastGeminiBusinessName = "";
    // Origine di località e indirizzo: un valore inserito dall'utente non viene sostituito
    // dalla lettura AI.
    private String localitySource = "";
    private String lastGeminiLocality = "";
    /**
     * Raised only around programmatic setText in setLocalityFromSource so the locality watcher
     * does not tag the value as typed, clear coordinates or fetch suggestions.
     */
    private boolean suppressLocalitySourceTracking = false;
    private String addressSource = "";
    private String lastGeminiAddress = "";
    private boolean suppressAddressSourceTracking = false;
    /**
     * Set only after the server confirms a submission; it blocks further submits and keeps
     * refreshReviewCount from hiding the submit button.
     */
    private boolean submissionCompleted = false;

    // Coordinate dal GPS o dall'attività selezionata; detectedCoordinatesSource ne indica l'origine.
    private double detectedLatitude = Double.NaN;
    private double detectedLongitude = Double.NaN;
    /**
     * Holds gps for a precise device fix, business for coordinates copied from a chosen
     * suggestion, or empty when the coordinates are NaN.
     */
    private String detectedCoordinatesSource = "";

    // Contesto di ricerca ricevuto dall'Intent, usato come origine dei suggerimenti.
    private double searchOriginLatitude = Double.NaN;
    private double searchOriginLongitude = Double.NaN;
    /**
     * Radius sent to both suggestion searches; the launch extra may lower it or raise it, but
     * never above 100 km.
     */
    private double searchRadiusKm = 20.0;
    /**
     * Ordered page list: index zero is page 1 in the preview strip and the first image in the
     * analysis payload; duplicates are rejected.
     */
    private final ArrayList<Uri> selectedImages = new ArrayList<>();
    /**
     * Review rows in card order; validation input and error marking pair with this list by
     * position.
     */
    private final ArrayList<ReviewRow> reviewRows = new ArrayList<>();
    /**
     * Page index being replaced, or -1 when no replacement is in progress.
     */
    private int pendingReplaceIndex = -1;

    /**
     * The deprecated getParcelable(String) overload is used to read the saved camera URI.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String tokenExtra = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_ACCESS_TOKEN);
        accessToken = tokenExtra == null ? "" : tokenExtra.trim();
        // Without a token neither analysis, submit nor suggestions could authenticate, so the
        // activity closes before any layout exists.
        if (accessToken.isEmpty()) {
            finish();
            return;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            double lat = launchIntent.getDoubleExtra(EXTRA_SEARCH_ORIGIN_LAT, Double.NaN);
            double lon = launchIntent.getDoubleExtra(EXTRA_SEARCH_ORIGIN_LON, Double.NaN);
            double radius = launchIntent.getDoubleExtra(EXTRA_SEARCH_RADIUS_KM, 20.0);
            // Origin coordinates are accepted only as a finite pair inside latitude ±90 and
            // longitude ±180; otherwise both stay NaN and suggestion calls send null origins.
            if (Double.isFinite(lat) && Double.isFinite(lon)
                    && Math.abs(lat) <= 90.0 && Math.abs(lon) <= 180.0) {
                searchOriginLatitude = lat;
                searchOriginLongitude = lon;
            }
            // Radius clamp, for example 250 becomes 100, 35 stays 35, and 0, negative or NaN
            // values keep the default 20.
            if (Double.isFinite(radius) && radius > 0.0) {
                searchRadiusKm = Math.min(radius, 100.0);
            }
        }
        // Una foto scattata mentre Android ricreava lo Scanner entra nella nuova sessione.
        pendingCameraUri = state == null ? null : state.getParcelable(STATE_PENDING_CAMERA_URI);
        // The restored URI is tied to the freshly generated session id, because the session that
        // launched the camera did not survive recreation.
        if (pendingCameraUri != null) pendingCameraSessionId = scanSessionId;
        setTitle("VelroFen");
        setContentView(buildContent());
    }

    /**
     * Only the pending camera URI is persisted; selected pages, fields and review cards are not
     * written to the bundle here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PENDING_CAMERA_URI, pendingCameraUri);
    }

    /**
     * Cancels pending suggestion runnables and blanks every session and request id, so threads
     * still running see a mismatch and skip their UI updates.
     */
    @Override
    protected void onDestroy() {
        cancelBusinessSuggestions841();
        cancelLocalitySuggestions();
        accessToken = "";
        // Rende inerti i callback ancora in volo di questa Activity.
        scanSessionId = "";
        activeAnalysisRequestId = "";
        activeLocationSessionId = "";
        pendingCameraSessionId = "";
        pendingGallerySessionId = "";
        pendingReplaceSessionId = "";
        pendingReplaceCameraUri = null;
        pendingReplaceIndex = -1;
        super.onDestroy();
    }

    /**
     * Builds the whole screen in code: a vertical column inside a scroll view, holding the header,
     * the three location fields with their suggestion lists, image controls and preview strip,
     * analyze, validate and submit buttons, status texts and the privacy link. The widgets stored
     * in fields are the ones later methods update.
     */
    private View buildContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(22));
        root.setBackgroundColor(Color.rgb(248, 250, 248));
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button backTop = new Button(this);
        backTop.setText("Indietro");
        backTop.setAllCaps(false);
        backTop.setTextSize(13);
        backTop.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_velrofen_back,
                0,
                0,
                0
        );
        // The back arrow is tinted after being set because tintStartDrawable only acts on a
        // drawable already attached at the start position.
        tintStartDrawable(backTop, Color.rgb(25, 135, 84));
        backTop.setCompoundDrawablePadding(dp(5));
        styleSecondaryButton(backTop);
        backTop.setOnClickListener(view -> finish());
        root.addView(backTop, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout entryRow = new LinearLayout(this);
        entryRow.setOrientation(LinearLayout.HORIZONTAL);
        entryRow.setGravity(Gravity.CENTER_VERTICAL);
        entryRow.setPadding(0, dp(5), 0, dp(3));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.velrofen_cacciatore_logo);
        logo.setContentDescription("VelroFen Cacciatore di prezzi");
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setAdjustViewBounds(false);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                0,
                dp(89),
                1f
        );
        logoParams.setMarginEnd(dp(10));
        entryRow.addView(logo, logoParams);

        Button cameraTop = new Button(this);
        cameraTop.setText("Scatta foto");
        cameraTop.setAllCaps(false);
        cameraTop.setTextColor(Color.WHITE);
        cameraTop.setTextSize(13);
        cameraTop.setMinHeight(dp(48));
        cameraTop.setMinimumHeight(dp(48));
        cameraTop.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_velrofen_camera,
                0,
                0,
                0
        );
        // getCompoundDrawables()[0] is the start drawable just set; it can be null if the resource
        // failed to load, hence the check.
        if (cameraTop.getCompoundDrawables()[0] != null)
            cameraTop.getCompoundDrawables()[0].setTint(Color.WHITE);
        cameraTop.setCompoundDrawablePadding(dp(6));
        stylePrimaryButton(cameraTop);
        cameraTop.setOnClickListener(view -> openCamera());
        entryRow.addView(cameraTop, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        root.addView(entryRow, matchWrap());

        TextView intro = new TextView(this);
        intro.setText("Puoi caricare fino a sei foto dello stesso menù o listino. Compila i dati sulla posizione dopo la prima scansione.");
        intro.setTextSize(12);
        intro.setTextColor(Color.rgb(79, 93, 83));
        intro.setPadding(0, 0, 0, dp(3));
        root.addView(intro, matchWrap());

        root.addView(label("Nome attività *"), matchWrap());
        businessField = field("Nome attività");
        businessField.setSingleLine(true);
        root.addView(businessField, matchWrap());
        businessSuggestions = new LinearLayout(this);
        businessSuggestions.setOrientation(LinearLayout.VERTICAL);
        businessSuggestionScroll = suggestionScroll(businessSuggestions);
        root.addView(businessSuggestionScroll, matchWrap());
        // Any typed change to the business name drops the selected business id and any coordinates
        // copied from that business, then starts a debounced suggestion search; skipped while a
        // suggestion is being applied.
        businessField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable value) {
                if (choosingBusiness) return;
                selectedBusinessId = "";
                if ("business".equals(detectedCoordinatesSource)) clearDetectedCoordinates();
                suggestBusinesses841(value.toString());
            }
        });
        root.addView(label("Località *"), matchWrap());
        localityField = field("Località");
        localityField.setSingleLine(true);
        // Typing a locality cancels business suggestions, drops the selected business and all
        // detected coordinates, and marks the locality as typed so later AI readings will not
        // replace it.
        localityField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (suppressLocalitySourceTracking) return;
                cancelBusinessSuggestions841();
                selectedBusinessId = "";
                localitySource = "user";
                clearDetectedCoordinates();
                suggestLocalities(s.toString());
            }
        });
        root.addView(localityField, matchWrap());
        localitySuggestions = new LinearLayout(this);
        localitySuggestions.setOrientation(LinearLayout.VERTICAL);
        localitySuggestionScroll = suggestionScroll(localitySuggestions);
        root.addView(localitySuggestionScroll, matchWrap());
        root.addView(label("Indirizzo (facoltativo)"), matchWrap());
        FrameLayout addressLayer = new FrameLayout(this);
        addressField = field("Indirizzo");
        addressField.setSingleLine(true);
        // The 58 dp end padding keeps text clear of the 40 dp location button, placed 4 dp from
        // the end, that overlaps the field inside the same FrameLayout.
        addressField.setPadding(dp(12), dp(8), dp(58), dp(8));
        addressField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Any edit not made through setAddressFromSource marks the address as typed, which
            // blocks later AI replacement in renderAnalysisResult.
            public void afterTextChanged(Editable s) {
                if (!suppressAddressSourceTracking) addressSource = "user";
            }
        });
        FrameLayout.LayoutParams addressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(48)
        );
        addressLayer.addView(addressField, addressParams);

        geoButton = new Button(this);
        geoButton.setText("");
        geoButton.setAllCaps(false);
        geoButton.setContentDescription("Usa posizione attuale");
        geoButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_velrofen_crosshair,
                0,
                0,
                0
        );
        tintStartDrawable(geoButton, Color.rgb(101, 184, 124));
        // Zero padding lets the crosshair icon sit centred in the 40 by 40 dp square set by
        // geoParams.
        geoButton.setPadding(0, 0, 0, 0);
        geoButton.setMinHeight(dp(40));
        geoButton.setMinimumHeight(dp(40));
        geoButton.setBackgroundTintList(null);
        geoButton.setBackground(roundedSurface(
                Color.rgb(234, 247, 238),
                Color.rgb(199, 226, 207),
                12
        ));
        geoButton.setElevation(0);
        geoButton.setOnClickListener(view -> requestCurrentLocation());
        FrameLayout.LayoutParams geoParams = new FrameLayout.LayoutParams(
                dp(40),
                dp(40),
                Gravity.CENTER_VERTICAL | Gravity.END
        );
        geoParams.setMarginEnd(dp(4));
        addressLayer.addView(geoButton, geoParams);
        root.addView(addressLayer, matchWrap());
        geoStatus = new TextView(this);
        geoStatus.setText("");
        geoStatus.setTextSize(12);
        geoStatus.setTextColor(Color.rgb(105, 115, 107));
        root.addView(geoStatus, matchWrap());

        imageHelp = new TextView(this);
        imageHelp.setText("Nome attività e località sono obbligatori per l’invio. Dopo la scansione AI completa i dati mancanti. Usa il crocino verde sul luogo dell’attività per salvare anche le coordinate.");
        imageHelp.setTextSize(12);
        imageHelp.setTextColor(Color.rgb(79, 93, 83));
        imageHelp.setPadding(0, dp(5), 0, dp(4));
        root.addView(imageHelp, matchWrap());

        LinearLayout imageRow = new LinearLayout(this);
        imageRow.setOrientation(LinearLayout.HORIZONTAL);
        imageRow.setGravity(Gravity.CENTER_VERTICAL);
        Button galleryTop = new Button(this);
        galleryTop.setText("Galleria");
        galleryTop.setAllCaps(false);
        galleryTop.setTextSize(13);
        galleryTop.setMinHeight(dp(48));
        galleryTop.setMinimumHeight(dp(48));
        galleryTop.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_velrofen_gallery,
                0,
                0,
                0
        );
        galleryTop.setCompoundDrawablePadding(dp(6));
        stylePrimaryButton(galleryTop);
        tintStartDrawable(galleryTop, Color.WHITE);
        galleryTop.setOnClickListener(view -> openGallery());
        imageRow.addView(galleryTop, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Weighted spacer pushes the Reset button to the end of the row while Galleria keeps its
        // natural width.
        View spacer = new View(this);
        imageRow.addView(spacer, new LinearLayout.LayoutParams(0, dp(1), 1));
        newScanButton = new Button(this);
        newScanButton.setText("Reset");
        newScanButton.setAllCaps(false);
        newScanButton.setTextSize(12);
        newScanButton.setMinHeight(dp(40));
        newScanButton.setMinimumHeight(dp(40));
        newScanButton.setPadding(dp(12), dp(2), dp(12), dp(2));
        newScanButton.setBackgroundTintList(null);
        newScanButton.setBackground(roundedButtonBackground(
                Color.rgb(255, 230, 204),
                Color.rgb(248, 214, 180),
                Color.rgb(244, 244, 244),
                Color.rgb(239, 196, 155)
        ));
        newScanButton.setTextColor(Color.rgb(121, 74, 31));
        newScanButton.setElevation(0);
        newScanButton.setOnClickListener(view -> resetScannerSession());
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(40)
        );
        resetParams.setMarginStart(dp(16));
        imageRow.addView(newScanButton, resetParams);
        LinearLayout.LayoutParams imageRowParams = matchWrap();
        imageRowParams.topMargin = dp(7);
        imageRowParams.bottomMargin = dp(14);
        root.addView(imageRow, imageRowParams);
        imageStatus = new TextView(this);
        imageStatus.setTextSize(13);
        imageStatus.setTextColor(Color.rgb(79, 93, 83));
        imageStatus.setPadding(0, dp(4), 0, dp(2));
        root.addView(imageStatus, matchWrap());
        // The preview strip stays hidden until renderSelectedImages finds at least one page.
        imagePreviewScroll = new HorizontalScrollView(this);
        imagePreviewScroll.setHorizontalScrollBarEnabled(true);
        imagePreviewScroll.setFillViewport(false);
        imagePreviewScroll.setVisibility(View.GONE);
        imagePreviewStrip = new LinearLayout(this);
        imagePreviewStrip.setOrientation(LinearLayout.HORIZONTAL);
        imagePreviewStrip.setPadding(0, dp(2), 0, dp(4));
        imagePreviewScroll.addView(imagePreviewStrip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        root.addView(imagePreviewScroll, matchWrap());
        clearImagesButton = new Button(this);
        clearImagesButton.setText("Rimuovi tutte le foto");
        clearImagesButton.setAllCaps(false);
        clearImagesButton.setTextSize(12);
        styleSecondaryButton(clearImagesButton);
        clearImagesButton.setVisibility(View.GONE);
        clearImagesButton.setOnClickListener(view -> clearCurrentImages());
        root.addView(clearImagesButton, matchWrap());

        analyzeButton = new Button(this);
        analyzeButton.setText("Leggi menù / listino");
        analyzeButton.setAllCaps(false);
        analyzeButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_velrofen_scan,
                0,
                0,
                0
        );
        tintStartDrawable(analyzeButton, Color.WHITE);
        analyzeButton.setCompoundDrawablePadding(dp(7));
        stylePrimaryButton(analyzeButton);
        analyzeButton.setOnClickListener(view -> analyzeSelectedImages());
        root.addView(analyzeButton, matchWrap());

        analysisStatus = new TextView(this);
        analysisStatus.setText("");
        analysisStatus.setTextSize(13);
        analysisStatus.setPadding(0, dp(8), 0, dp(4));
        analysisStatus.setTextColor(Color.rgb(79, 93, 83));
        root.addView(analysisStatus, matchWrap());
        analysisResults = new LinearLayout(this);
        analysisResults.setOrientation(LinearLayout.VERTICAL);
        root.addView(analysisResults, matchWrap());
        validateButton = new Button(this);
        validateButton.setText("Verifica dati");
        validateButton.setAllCaps(false);
        validateButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_velrofen_check,
                0,
                0,
                0
        );
        validateButton.setCompoundDrawablePadding(dp(7));
        stylePrimaryButton(validateButton);
        validateButton.setVisibility(View.GONE);
        validateButton.setOnClickListener(view -> validateReviewedDraft());
        LinearLayout.LayoutParams validateParams = matchWrap();
        validateParams.topMargin = dp(10);
        root.addView(validateButton, validateParams);
        submitButton = new Button(this);
        submitButton.setText("Invia contributo");
        submitButton.setAllCaps(false);
        stylePrimaryButton(submitButton);
        submitButton.setVisibility(View.GONE);
        submitButton.setOnClickListener(view -> submitReviewedDraft());
        LinearLayout.LayoutParams submitParams = matchWrap();
        submitParams.topMargin = dp(8);
        root.addView(submitButton, submitParams);
        analysisStatusFooter = resultText();
        analysisStatusFooter.setTextSize(13);
        analysisStatusFooter.setPadding(0, dp(8), 0, dp(4));
        analysisStatusFooter.setVisibility(View.GONE);
        analysisStatusFooter.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(analysisStatusFooter, matchWrap());
        // The mirror is posted instead of run at once because refreshReviewCount sets the text
        // before the colour; the posted run copies the colour that is final by then.
        analysisStatus.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                analysisStatus.post(Scanner827Activity.this::mirrorAnalysisStatus843);
            }
        });
        Button privacyButton = new Button(this);
        privacyButton.setText("Privacy e trattamento dati");
        privacyButton.setAllCaps(false);
        privacyButton.setTextSize(12);
        styleLinkButton(privacyButton);
        privacyButton.setOnClickListener(view -> showScannerPrivacyNotice());
        LinearLayout.LayoutParams privacyParams = matchWrap();
        privacyParams.topMargin = dp(18);
        privacyParams.bottomMargin = dp(4);
        root.addView(privacyButton, privacyParams);

        // Applies the empty-page state: hides the page counter, the clear button and the preview
        // strip.
        updateImageStatus();
        return scroll;
    }

    /**
     * Shows a static privacy dialog that only closes itself.
     */
    private void showScannerPrivacyNotice() {
        new AlertDialog.Builder(this)
                .setTitle("Informativa Privacy · Scanner")
                .setMessage("Questa informativa riguarda la funzione Cacciatore di prezzi. Le immagini selezionate vengono utilizzate per leggere menù e listini e preparare i dati da controllare prima dell’invio a VelroFen.\n\n"
                        + "I dati trattati possono comprendere account VelroFen, nome attività, località, eventuale indirizzo, immagini selezionate, dati tecnici della scansione, prezzi e altre informazioni ricavate dalla lettura. Se usi la posizione, possono essere trattati anche i dati necessari a determinare la località e, quando autorizzato, le coordinate dell’attività.\n\n"
                        + "Le immagini dello Scanner vengono trasmesse al servizio di analisi AI per il tempo necessario alla lettura e non vengono archiviate da VelroFen come fotografie dello Scanner. I dati utili confermati dall’utente possono essere inviati al database VelroFen come contributo.\n\n"
                        + "Evita di fotografare persone riconoscibili o altri dati personali non necessari alla lettura del menù o listino.\n\n"
                        + "Per richieste relative ai dati personali: privacy@contact.example.\n\n"
                        + "Prima del rilascio pubblico devono essere completati i dati identificativi del titolare del trattamento e gli eventuali ulteriori elementi obbligatori dell’informativa.")
                .setPositiveButton("Chiudi", null)
                .show();
    }

    /**
     * Restores the screen to a blank scan while keeping the token and search context.
     */
    private void resetScannerSession() {
        // Nuova sessione: scarta foto, coordinate, attività selezionata e richieste ancora in attesa.
        cancelBusinessSuggestions841();
        cancelLocalitySuggestions();
        // A new random id makes every outstanding result, thumbnail, location fix and suggestion
        // reply fail its session check.
        scanSessionId = UUID.randomUUID().toString();
        activeAnalysisRequestId = "";
        activeLocationSessionId = "";
        pendingCameraSessionId = "";
        pendingGallerySessionId = "";
        pendingReplaceSessionId = "";
        pendingCameraUri = null;
        pendingReplaceCameraUri = null;
        pendingReplaceIndex = -1;
        selectedImages.clear();
        clearDetectedCoordinates();
        selectedBusinessId = "";
        businessNameSource = "";
        lastGeminiBusinessName = "";
        localitySource = "";
        lastGeminiLocality = "";
        addressSource = "";
        lastGeminiAddress = "";
        if (businessField != null) {
            businessField.setText("");
            businessField.clearFocus();
        }
        if (localityField != null) {
            // Goes through setLocalityFromSource and setAddressFromSource so the emptying setText
            // is not tagged as a typed value.
            setLocalityFromSource("", "");
            localityField.clearFocus();
        }
        if (addressField != null) {
            setAddressFromSource("", "");
            addressField.clearFocus();
        }
        if (geoStatus != null) geoStatus.setText("");
        if (geoButton != null) geoButton.setEnabled(true);
        if (analyzeButton != null) analyzeButton.setEnabled(true);
        // Removes review cards and resets submissionId, so the next analysis produces a new draft
        // id.
        clearAnalysisResult();
        updateImageStatus();
    }

    /**
     * Drops all pages and pending capture state but keeps business, locality, address and
     * coordinates.
     */
    private void clearCurrentImages() {
        selectedImages.clear();
        pendingCameraUri = null;
        pendingReplaceCameraUri = null;
        pendingCameraSessionId = "";
        pendingGallerySessionId = "";
        pendingReplaceSessionId = "";
        pendingReplaceIndex = -1;
        // Any review already on screen belonged to the removed pages, so it is discarded.
        invalidateAnalysisForImageChange();
        updateImageStatus();
    }

    /**
     * Blanking the active request id turns any in-flight analysis reply into a no-op, and the
     * analyze button is re-enabled because that reply will no longer do it.
     */
    private void invalidateAnalysisForImageChange() {
        // I risultati già letti non valgono più dopo una modifica delle foto.
        activeAnalysisRequestId = "";
        clearAnalysisResult();
        if (analyzeButton != null) analyzeButton.setEnabled(true);
    }

    /**
     * Null, the empty id set in onDestroy, or any id from before a reset all give false, except
     * that an empty id still equals an empty scanSessionId after onDestroy.
     */
    private boolean isCurrentScanSession(String sessionId) {
        return sessionId != null && sessionId.equals(scanSessionId);
    }

    /**
     * A reply is applied only when both the session and the exact request still match; a reset or
     * a photo change each break one of the two.
     */
    private boolean isCurrentAnalysisRequest(String sessionId, String requestId) {
        return isCurrentScanSession(sessionId)
                && requestId != null
                && requestId.equals(activeAnalysisRequestId);
    }

    /**
     * Starts one analysis: checks that pages and token exist, marks a new request as active,
     * disables the button, then encodes and posts on a worker thread; the reply comes back through
     * runOnUiThread and is shown only if still current.
     */
    private void analyzeSelectedImages() {
        String businessName = textOf(businessField);
        String locality = textOf(localityField);
        String address = textOf(addressField);
        // A name that is non-empty and differs from the last AI reading counts as typed, so it is
        // tagged user before the request.
        if (!businessName.isEmpty() && !businessName.equals(lastGeminiBusinessName)) {
            businessNameSource = "user";
        }
        if (selectedImages.isEmpty()) {
            setAnalysisStatus("Seleziona almeno una foto del menù o listino.", true);
            return;
        }
        if (accessToken.isEmpty()) {
            setAnalysisStatus("Sessione non disponibile. Rientra nello scanner.", true);
            return;
        }
        // Captured on the UI thread so the thread and its callbacks compare against the session
        // that started the request.
        String sessionId = scanSessionId;
        String requestId = UUID.randomUUID().toString();
        activeAnalysisRequestId = requestId;
        // The button stays disabled until the current reply or error arrives, or until a reset or
        // photo change re-enables it.
        analyzeButton.setEnabled(false);
        clearAnalysisResult();
        activeAnalysisRequestId = requestId;
        setAnalysisStatus("Lettura del menù/listino in corso…", false);

        // Copie dei valori correnti per il thread di rete.
        ArrayList<Uri> imageSnapshot = new ArrayList<>(selectedImages);
        String tokenSnapshot = accessToken;
        double latitudeSnapshot = detectedLatitude;
        double longitudeSnapshot = detectedLongitude;

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // Decoding and encoding run on this worker thread; an OutOfMemoryError from it
                // lands in the dedicated catch below.
                EncodedImageBatch encodedBatch = encodeImagesForAnalysis(imageSnapshot);
                JSONArray images = encodedBatch.images;

                JSONObject payload = new JSONObject();
                payload.put("scan_session_id", sessionId);
                payload.put("request_id", requestId);
                payload.put("business_name", businessName);
                payload.put("locality", locality);
                payload.put("address", address);
                // Coordinates are sent only as a complete pair; a NaN in either leaves both keys
                // out.
                if (!Double.isNaN(latitudeSnapshot) && !Double.isNaN(longitudeSnapshot)) {
                    payload.put("latitude", latitudeSnapshot);
                    payload.put("longitude", longitudeSnapshot);
                }
                // The chosen profile and total Base64 length are reported with the images, for
                // example detail-1600-q82 for a two-page batch without retry.
                payload.put("client_image_profile", encodedBatch.profile.name);
                payload.put("client_image_max_edge", encodedBatch.profile.maxEdge);
                payload.put("client_jpeg_quality", encodedBatch.profile.jpegQuality);
                payload.put("client_base64_chars", encodedBatch.totalBase64Chars);
                payload.put("images", images);

                connection = (HttpURLConnection) new URL(ANALYZE_URL).openConnection();
                connection.setRequestMethod("POST");
                // Fifteen seconds to connect and forty-five to read; a timeout surfaces as an
                // exception whose message analysisErrorMessage checks for timeout wording.
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(45_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + tokenSnapshot);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact UTF-8 byte count instead of buffering the
                // whole body a second time inside the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }

                int status = connection.getResponseCode();
                // Success codes read the input stream and others the error stream; readText turns
                // a null error stream into an empty string.
                String text = readText(status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                // 401 and 403 are mapped before parsing, so a non-JSON error body on these codes
                // never reaches the JSONObject constructor.
                if (status == 401) throw new IllegalStateException("authentication_required");
                if (status == 403) throw new IllegalStateException("price_hunter_required");
                JSONObject response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                // For other failures the server's error field wins, then reason, then the generic
                // analysis_failed code.
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(
                            response.optString("error", response.optString("reason", "analysis_failed")));
                }
                // A 2xx reply whose status is fallback is treated as a failure and its reason
                // becomes the message code.
                if ("fallback".equals(response.optString("status"))) {
                    throw new IllegalStateException(
                            response.optString("reason", "analysis_failed"));
                }

                runOnUiThread(() -> {
                    // Clearing the request id before re-enabling the button marks this request
                    // finished, so a second analysis can start cleanly.
                    if (!isCurrentAnalysisRequest(sessionId, requestId)) return;
                    renderAnalysisResult(response);
                    activeAnalysisRequestId = "";
                    analyzeButton.setEnabled(true);
                });
            } catch (OutOfMemoryError error) {
                // Memory exhaustion from this thread is turned into the image_memory_pressure code
                // so the user gets the reduce-pages message.
                String message = analysisErrorMessage(new IllegalStateException(
                        "image_memory_pressure", error));
                runOnUiThread(() -> {
                    if (!isCurrentAnalysisRequest(sessionId, requestId)) return;
                    activeAnalysisRequestId = "";
                    setAnalysisStatus(message, true);
                    analyzeButton.setEnabled(true);
                });
            } catch (Exception error) {
                String message = analysisErrorMessage(error);
                runOnUiThread(() -> {
                    if (!isCurrentAnalysisRequest(sessionId, requestId)) return;
                    activeAnalysisRequestId = "";
                    setAnalysisStatus(message, true);
                    analyzeButton.setEnabled(true);
                });
            } finally {
                // Disconnect runs on success, error and memory failure alike; connection stays
                // null if encoding failed before opening.
                if (connection != null) connection.disconnect();
            }
        }, "velrofen-827-analysis").start();
    }

    /**
     * Picks edge and quality by page count unless fallback is forced, for example 1 or 2 pages
     * give 1600 px at 82, 3 or 4 give 1500 at 81, 5 or more give 1400 at 80, fallback gives 1280
     * at 78.
     */
    private ImageEncodingProfile imageEncodingProfile(
            int imageCount,
            boolean fallback
    ) {
        if (fallback) {
            return new ImageEncodingProfile(
                    IMAGE_EDGE_FALLBACK,
                    JPEG_QUALITY_FALLBACK,
                    "fallback-1280-q78"
            );
        }
        if (imageCount <= 2) {
            return new ImageEncodingProfile(
                    IMAGE_EDGE_1_2,
                    JPEG_QUALITY_1_2,
                    "detail-1600-q82"
            );
        }
        if (imageCount <= 4) {
            return new ImageEncodingProfile(
                    IMAGE_EDGE_3_4,
                    JPEG_QUALITY_3_4,
                    "balanced-1500-q81"
            );
        }
        return new ImageEncodingProfile(
                IMAGE_EDGE_5_6,
                JPEG_QUALITY_5_6,
                "multi-1400-q80"
        );
    }

    /**
     * Encodes all pages with at most two passes: the count-based profile first, then the fallback
     * profile if the first pass reports retry_fallback or memory pressure; a batch that started on
     * fallback gets no second pass.
     */
    private EncodedImageBatch encodeImagesForAnalysis(
            List<Uri> uris
    ) throws Exception {
        if (uris == null || uris.isEmpty()) {
            throw new IllegalArgumentException("invalid_image");
        }

        // With low free heap the first pass is skipped, for example five pages with 60 MiB
        // available start straight on the 1280 px profile.
        boolean fallback = shouldStartWithFallbackProfile(uris.size());
        ImageEncodingProfile profile = imageEncodingProfile(uris.size(), fallback);
        try {
            return encodeImagesWithProfile(uris, profile, fallback);
        } catch (IllegalStateException error) {
            String reason = error.getMessage() == null ? "" : error.getMessage();
            // Only these two reasons earn a retry; invalid_image is an IllegalArgumentException
            // and skips this catch entirely, failing the request at once.
            if (fallback || (!"retry_fallback".equals(reason)
                    && !"image_memory_pressure".equals(reason))) {
                throw error;
            }
        } catch (OutOfMemoryError error) {
            // An OutOfMemoryError in the first pass falls through to the fallback pass; on the
            // fallback pass it becomes the memory-pressure code.
            if (fallback) throw new IllegalStateException("image_memory_pressure", error);
        }

        // The retry keeps the same URIs and uses the larger final budget via softBudgetFinal.
        ImageEncodingProfile fallbackProfile = imageEncodingProfile(uris.size(), true);
        try {
            return encodeImagesWithProfile(uris, fallbackProfile, true);
        } catch (OutOfMemoryError error) {
            throw new IllegalStateException("image_memory_pressure", error);
        }
    }

    /**
     * Encodes pages in list order and accumulates their Base64 lengths, failing as soon as the
     * running total exceeds the budget so later pages are never decoded.
     */
    private EncodedImageBatch encodeImagesWithProfile(
            List<Uri> uris,
            ImageEncodingProfile profile,
            boolean softBudgetFinal
    ) throws Exception {
        JSONArray images = new JSONArray();
        int total = 0;
        // softBudgetFinal selects the 23,000,000-character budget for the last pass and the
        // 18,000,000-character budget for the first.
        int budget = softBudgetFinal ? MAX_BASE64_CHARS : SOFT_BASE64_CHARS;
        for (Uri uri : uris) {
            String encoded = encodeImageForAnalysis(
                    uri,
                    profile.maxEdge,
                    profile.jpegQuality
            );
            long projectedTotal =
                    (long) total + encoded.length();
            // Summed as long so the check cannot overflow; for example 17,500,000 plus a
            // 700,000-character page exceeds the soft budget and asks for the fallback pass.
            if (projectedTotal > budget) {
                if (softBudgetFinal)
                    throw new IllegalArgumentException("images_too_large");
                throw new IllegalStateException("retry_fallback");
            }
            // The cast is safe because the total was just shown not to exceed the budget, which
            // fits in an int.
            total = (int) projectedTotal;
            JSONObject image = new JSONObject();
            image.put("mime_type", "image/jpeg");
            image.put("data", encoded);
            images.put(image);
        }
        return new EncodedImageBatch(images, total, profile);
    }

    /**
     * One or two pages never start on fallback; three or four do below 48 MiB of free heap, five
     * or six below 72 MiB.
     */
    private boolean shouldStartWithFallbackProfile(int requestedImages) {
        long available = availableHeapBytes();
        if (requestedImages >= 5) return available < LOW_MEMORY_MULTI_PAGE_BYTES;
        return requestedImages >= 3
                && available < LOW_MEMORY_FEW_PAGE_BYTES;
    }

    /**
     * Free room before hitting the heap limit: max minus in-use, for example 256 MiB max with 100
     * MiB reserved and 20 MiB of it free gives 176 MiB.
     */
    private long availableHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        long allocated = runtime.totalMemory() - runtime.freeMemory();
        return Math.max(0L, runtime.maxMemory() - allocated);
    }

    /**
     * Two passes over the stream: the first reads only dimensions, the second decodes with a
     * power-of-two sample size, then EXIF orientation is applied and the unrotated bitmap
     * recycled.
     */
    private Bitmap decodeSampledImage(Uri uri, int maxEdge) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("invalid_image");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Non-positive bounds mean the stream was not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("invalid_image");
        }

        // Doubles the sample size while the decoded area would exceed 4,000,000 pixels or the long
        // edge would exceed 1.5 times the target. For 4000×3000 at a 1600 target: size 1 gives
        // 12,000,000 pixels, size 2 gives 3,000,000 pixels and a 2000 px edge, under 2400, so 2 is
        // kept.
        int sampleSize = 1;
        int targetEdge = Math.max(1, maxEdge);
        int longestEdge = Math.max(bounds.outWidth, bounds.outHeight);
        long sourcePixels = (long) bounds.outWidth * bounds.outHeight;
        while (true) {
            int nextSampleSize = sampleSize * 2;
            boolean decodedTooLarge =
                    (sourcePixels / (sampleSize * (long) sampleSize)) > MAX_DECODE_PIXELS;
            boolean scaledEdgeTooLarge = (longestEdge / sampleSize) > (targetEdge * 3 / 2);
            // nextSampleSize becoming zero or negative after doubling past int range stops the
            // loop instead of spinning.
            if ((!decodedTooLarge && !scaledEdgeTooLarge) || nextSampleSize <= 0) {
                break;
            }
            sampleSize = nextSampleSize;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Full ARGB_8888 keeps colour detail for the JPEG sent to analysis.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("invalid_image");
            Bitmap sampled = BitmapFactory.decodeStream(input, null, options);
            if (sampled == null) throw new IllegalArgumentException("invalid_image");
            // Orientation is read by reopening the URI, because the decode stream has already been
            // consumed.
            int orientation = readExifOrientation(uri);
            Bitmap oriented = applyExifOrientation(sampled, orientation);
            if (oriented != sampled) sampled.recycle();
            return oriented;
        }
    }

    /**
     * Same two-pass decode as the analysis path, but sized for a preview and ignoring the pixel
     * cap.
     */
    private Bitmap decodeThumbnail(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("invalid_image");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IllegalArgumentException("invalid_image");

        // Doubles while half the long edge is still at least 320; for 4000 px: 2000, 1000 and 500
        // qualify, 250 does not, so size 8 gives a 500 px edge.
        int sampleSize = 1;
        int longestEdge = Math.max(bounds.outWidth, bounds.outHeight);
        while (longestEdge / (sampleSize * 2) >= THUMBNAIL_EDGE) sampleSize *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Le miniature servono solo all'anteprima: RGB_565 occupa meno memoria.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("invalid_image");
            Bitmap decoded = BitmapFactory.decodeStream(input, null, options);
            if (decoded == null) throw new IllegalArgumentException("invalid_image");
            int orientation = readExifOrientation(uri);
            Bitmap oriented = applyExifOrientation(decoded, orientation);
            if (oriented != decoded) decoded.recycle();
            return oriented;
        }
    }

    /**
     * Any failure to open or parse EXIF counts as normal orientation, so a missing tag never
     * blocks decoding.
     */
    private int readExifOrientation(Uri uri) {
        if (uri == null) return ExifInterface.ORIENTATION_NORMAL;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return ExifInterface.ORIENTATION_NORMAL;
            return new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        } catch (Exception ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private boolean exifSwapsDimensions(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    private int[] orientedImageDimensions(Uri uri, int width, int height) {
        return exifSwapsDimensions(readExifOrientation(uri))
                ? new int[] {height, width}
                : new int[] {width, height};
    }

    /**
     * Maps each EXIF orientation to a matrix and returns a transformed copy; normal or unknown
     * values return the same bitmap, which callers detect by reference to decide whether to
     * recycle.
     */
    private Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            // Transpose is a 90° rotation followed by a horizontal mirror; transverse uses -90°
            // before the same mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
            }
            default -> {
                return bitmap;
            }
        }
        // If creating the rotated copy fails the unrotated bitmap is returned, so the page is
        // still sent.
        try {
            return Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    true
            );
        } catch (Exception ignored) {
            return bitmap;
        }
    }

    /**
     * Decodes a sampled bitmap, scales its longest edge down to maxEdge if needed, compresses to
     * JPEG and returns Base64 without line breaks; both bitmaps are recycled on every exit.
     */
    private String encodeImageForAnalysis(Uri uri, int maxEdge, int jpegQuality) throws Exception {
        Bitmap oriented = null;
        Bitmap scaled = null;
        try {
            oriented = decodeSampledImage(uri, maxEdge);
            int sourceWidth = oriented.getWidth();
            int sourceHeight = oriented.getHeight();
            int longestEdge = Math.max(sourceWidth, sourceHeight);
            Bitmap scaledBitmap = oriented;
            // Proportional downscale, for example 2000×1500 with a 1600 limit uses scale 0.8 and
            // gives 1600×1200; images already within the limit are sent at decoded size.
            if (longestEdge > maxEdge) {
                float scale = (float) maxEdge / longestEdge;
                int scaledWidth = Math.max(1, Math.round(sourceWidth * scale));
                int scaledHeight = Math.max(1, Math.round(sourceHeight * scale));
                scaledBitmap = Bitmap.createScaledBitmap(oriented, scaledWidth, scaledHeight, true);
            }
            scaled = scaledBitmap;

            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                // A false return from compress is reported as invalid_image.
                if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bytes)) {
                    throw new IllegalArgumentException("invalid_image");
                }
                byte[] data = bytes.toByteArray();
                return Base64.encodeToString(data, Base64.NO_WRAP);
            }
        } catch (OutOfMemoryError error) {
            // Rewrapped so encodeImagesForAnalysis can treat memory exhaustion during one page as
            // a retryable reason.
            throw new IllegalStateException("image_memory_pressure", error);
        } finally {
            // The scaled copy is recycled only when it is a distinct bitmap, then the oriented
            // source, so neither is recycled twice.
            if (scaled != null && scaled != oriented && !scaled.isRecycled()) scaled.recycle();
            if (oriented != null && !oriented.isRecycled()) oriented.recycle();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and concatenates lines without separators, which is enough
     * for JSON bodies; null input gives an empty string.
     */
    private String readText(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        }
        return text.toString();
    }

    /**
     * Turns a successful reply into the review UI: resets old cards, starts a new draft id, fills
     * location fields from the reading where allowed, then adds one card per item while skipping
     * exact duplicates and flagging conflicting prices.
     */
    private void renderAnalysisResult(JSONObject response) {
        clearAnalysisResult();
        // A not_menu verdict shows an error and leaves no cards or draft id behind.
        if ("not_menu".equals(response.optString("document_type", ""))) {
            setAnalysisStatus("Le immagini non sembrano contenere un menù o listino leggibile.", true);
            return;
        }

        // A fresh id per rendered reading, so a submission of this draft is distinct from earlier
        // readings but stable across retries of the same one.
        submissionId = UUID.randomUUID().toString();
        submissionCompleted = false;
        JSONArray categories = response.optJSONArray("categories");
        // Counts raw items before deduplication, so the first status line can be higher than the
        // later "Prodotti da verificare" count.
        int productCount = 0;
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject group = categories.optJSONObject(i);
                JSONArray groupItems = group == null ? null : group.optJSONArray("items");
                if (groupItems != null) productCount += groupItems.length();
            }
        }
        setAnalysisStatus("Prodotti riconosciuti: " + productCount + " · controlla e correggi prima dell’invio.", false);
        TextView note = resultText();
        note.setText("Verifica i dati letti da VelroFen. Puoi correggere nome, formato, prezzo e descrizione oppure rimuovere una voce errata.");
        note.setPadding(dp(10), dp(10), dp(10), dp(10));
        note.setBackgroundColor(Color.rgb(238, 249, 241));
        LinearLayout.LayoutParams noteParams = matchWrap();
        noteParams.bottomMargin = dp(8);
        analysisResults.addView(note, noteParams);

        String businessName = Scanner827Rules.normalizeAiText(
                response.optString("business_name", ""));
        String locality = Scanner827Rules.normalizeAiText(
                response.optString("business_locality", ""));
        String address = Scanner827Rules.normalizeAiText(
                response.optString("business_address", ""));
        // The AI name fills only an empty field and only when it is not a generic word such as
        // pizzeria; it is remembered either way for the typed-name test.
        if (isUsableBusinessName(businessName)) {
            lastGeminiBusinessName = businessName;
            if (businessField != null && textOf(businessField).isEmpty()) {
                businessField.setText(businessName);
                businessNameSource = "gemini";
            }
        }
        // AI locality and address replace the field unless the user typed it or chose a
        // suggestion, both tagged user.
        if (!locality.isEmpty()) {
            lastGeminiLocality = locality;
            if (!"user".equals(localitySource)) {
                setLocalityFromSource(locality, "gemini");
            }
        }
        if (!address.isEmpty()) {
            lastGeminiAddress = address;
            if (!"user".equals(addressSource)) {
                setAddressFromSource(address, "gemini");
            }
        }
        // The summary card appears when any of the three values was read, with a dash for a
        // missing name.
        if (!businessName.isEmpty() || !locality.isEmpty() || !address.isEmpty()) {
            TextView business = resultText();
            StringBuilder businessText = new StringBuilder("Attività letta: ")
                    .append(businessName.isEmpty() ? "—" : businessName);
            if (!locality.isEmpty()) {
                businessText.append("\nLocalità: ").append(locality);
            }
            if (!address.isEmpty()) {
                businessText.append("\n").append(address);
            }
            business.setText(businessText.toString());
            business.setPadding(dp(10), dp(10), dp(10), dp(10));
            business.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams businessParams = matchWrap();
            businessParams.bottomMargin = dp(8);
            analysisResults.addView(business, businessParams);
        }

        // Without categories, a placeholder line is shown and the count refreshed to zero, which
        // hides the validate button.
        if (categories == null || categories.length() == 0) {
            TextView empty = resultText();
            empty.setText("Nessuna voce di prezzo riconosciuta.");
            analysisResults.addView(empty, matchWrap());
            refreshReviewCount();
            return;
        }

        // seenRows drops exact repeats, seenPrices keeps the first price per name, quantity and
        // page key, and seenCards keeps that first card so a later conflict can flag it too.
        Set<String> seenRows = new HashSet<>();
        Map<String, String> seenPrices = new HashMap<>();
        Map<String, LinearLayout> seenCards = new HashMap<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject group = categories.optJSONObject(i);
            if (group == null) continue;
            String category = Scanner827Rules.normalizeAiText(group.optString("name", ""));
            JSONArray items = group.optJSONArray("items");
            if (items == null) continue;
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item == null) continue;
                String name = Scanner827Rules.normalizeAiText(item.optString("name", ""));
                String quantity = quantityLabel(item);
                if (quantity.isEmpty())
                    quantity = Scanner827Rules.normalizeAiText(item.optString("variant", ""));
                String price = priceEditorValue(item);
                String description = Scanner827Rules.normalizeAiText(
                        item.optString("description", ""));
                int rowPage = item.optInt("page_number", 0);
                String exactFingerprint = Scanner827Rules.reviewItemFingerprint(
                        category,
                        name,
                        quantity,
                        price,
                        description,
                        rowPage);
                // An empty fingerprint is never treated as a duplicate, so such rows are always
                // shown.
                if (!exactFingerprint.isEmpty() && !seenRows.add(exactFingerprint)) continue;

                // The key groups the same item read on the same page regardless of price; if the
                // first and a later row at 3.50 and 4.00 conflict, both cards get the warning.
                String sameItemKey = Scanner827Rules.reviewItemKey(name, quantity, rowPage);
                boolean conflict = false;
                if (!sameItemKey.isEmpty()
                        && seenPrices.containsKey(sameItemKey)
                        && Scanner827Rules.pricesConflict(seenPrices.get(sameItemKey), price)) {
                    conflict = true;
                }
                // The card is added before the key is recorded, so a conflicting row is still
                // shown for the user to choose between.
                LinearLayout card = addReviewCard(category, item);
                if (!sameItemKey.isEmpty() && !seenPrices.containsKey(sameItemKey)) {
                    seenPrices.put(sameItemKey, price);
                    seenCards.put(sameItemKey, card);
                }
                // Marking the first card again on a third conflict is harmless because
                // markPriceConflict skips cards that already carry the warning.
                if (conflict) {
                    markPriceConflict(seenCards.get(sameItemKey));
                    markPriceConflict(card);
                }
            }
        }
        refreshReviewCount();
    }

    /**
     * Rejects empty names and a fixed set of generic words compared in lowercase after whitespace
     * cleanup, so Ristorante or "  MENU " are not used to fill the field.
     */
    private boolean isUsableBusinessName(String value) {
        String clean = clean(value);
        if (clean.isEmpty()) return false;
        String normalized = clean.toLowerCase(Locale.ROOT);
        return !(normalized.equals("ristorante")
                || normalized.equals("pizzeria")
                || normalized.equals("bar")
                || normalized.equals("caffè")
                || normalized.equals("caffe")
                || normalized.equals("trattoria")
                || normalized.equals("osteria")
                || normalized.equals("menu")
                || normalized.equals("menù")
                || normalized.equals("listino")
                || normalized.equals("prezzario"));
    }

    /**
     * Writes the locality with an explicit source tag while the watcher is muted; pending
     * suggestions are cancelled first so no stale list appears for the new value.
     */
    private void setLocalityFromSource(String value, String source) {
        cancelLocalitySuggestions();
        if (localityField == null) return;
        suppressLocalitySourceTracking = true;
        try {
            localityField.setText(value == null ? "" : value);
            localitySource = source == null ? "" : source;
        } finally {
            suppressLocalitySourceTracking = false;
        }
    }

    /**
     * Address counterpart of setLocalityFromSource, muting the address watcher so the source tag
     * is the one passed here.
     */
    private void setAddressFromSource(String value, String source) {
        if (addressField == null) return;
        suppressAddressSourceTracking = true;
        try {
            addressField.setText(value == null ? "" : value);
            addressSource = source == null ? "" : source;
        } finally {
            suppressAddressSourceTracking = false;
        }
    }

    /**
     * Builds one editable card for an item and registers its ReviewRow; category, page and
     * confidence are kept from the reply and only name, format, price and description can be
     * edited.
     */
    private LinearLayout addReviewCard(String category, JSONObject item) {
        ReviewRow row = new ReviewRow();
        row.category = category;
        row.page = item.optInt("page_number", 0);
        row.confidence = item.optInt("confidence", 0);

        LinearLayout card = new LinearLayout(this);
        row.card = card;
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(9), dp(7), dp(9), dp(7));
        card.setBackground(roundedSurface(Color.WHITE, Color.rgb(224, 232, 226), 14));
        TextView meta = resultText();
        // The header shows only positive values, for example Bevande · p.2 · 87%, or just Voce
        // riconosciuta when the category is empty.
        meta.setText((category.isEmpty() ? "Voce riconosciuta" : category)
                + (row.page > 0 ? " · p." + row.page : "")
                + (row.confidence > 0 ? " · " + row.confidence + "%" : ""));
        meta.setTextSize(11);
        meta.setTextColor(Color.rgb(105, 115, 107));
        meta.setPadding(0, 0, 0, dp(3));
        card.addView(meta, matchWrap());

        row.name = compactReviewField(
                card,
                "Prodotto / servizio",
                Scanner827Rules.normalizeAiText(item.optString("name", "")),
                InputType.TYPE_CLASS_TEXT,
                16,
                true);
        String quantityLabel = quantityLabel(item);
        if (quantityLabel.isEmpty()) {
            quantityLabel = Scanner827Rules.normalizeAiText(item.optString("variant", ""));
        }
        LinearLayout formatPriceRow = new LinearLayout(this);
        formatPriceRow.setOrientation(LinearLayout.HORIZONTAL);
        formatPriceRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams formatPriceParams = matchWrap();
        formatPriceParams.topMargin = dp(4);
        card.addView(formatPriceRow, formatPriceParams);
        row.variant = compactReviewField(
                formatPriceRow,
                "Formato / variante",
                quantityLabel,
                InputType.TYPE_CLASS_TEXT,
                14,
                false);
        // Format takes the remaining width through weight 1 while the price keeps a fixed 104 dp.
        LinearLayout.LayoutParams variantParams =
                (LinearLayout.LayoutParams) row.variant.getLayoutParams();
        variantParams.width = 0;
        variantParams.weight = 1;
        variantParams.setMarginEnd(dp(5));
        row.variant.setLayoutParams(variantParams);

        row.price = compactReviewField(
                formatPriceRow,
                "Prezzo",
                priceEditorValue(item),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                15,
                true);
        LinearLayout.LayoutParams priceParams = (LinearLayout.LayoutParams) row.price.getLayoutParams();
        priceParams.width = dp(104);
        priceParams.weight = 0;
        row.price.setLayoutParams(priceParams);

        String description = Scanner827Rules.normalizeAiText(
                item.optString("description", ""));
        row.description = compactReviewField(
                card,
                "Descrizione",
                description,
                InputType.TYPE_CLASS_TEXT,
                13,
                false);
        row.description.setSingleLine(false);
        row.description.setMinLines(1);
        row.description.setMaxLines(2);
        // An empty description editor is hidden, though its empty text still goes to validation.
        if (description.isEmpty()) {
            row.description.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams descriptionParams =
                    (LinearLayout.LayoutParams) row.description.getLayoutParams();
            descriptionParams.topMargin = dp(4);
            row.description.setLayoutParams(descriptionParams);
        }

        row.validationErrors = resultText();
        row.validationErrors.setTextSize(12);
        row.validationErrors.setTextColor(Color.rgb(139, 47, 47));
        row.validationErrors.setPadding(0, dp(5), 0, dp(3));
        row.validationErrors.setVisibility(View.GONE);
        card.addView(row.validationErrors, matchWrap());

        Button remove = new Button(this);
        remove.setText("Rimuovi questa voce");
        remove.setAllCaps(false);
        remove.setTextSize(12);
        styleSecondaryButton(remove);
        // Removing a card also removes its row so position-based pairing with validation stays
        // aligned, and the refresh hides the submit button until the draft is validated again.
        remove.setOnClickListener(view -> {
            reviewRows.remove(row);
            if (card.getParent() instanceof LinearLayout) {
                ((LinearLayout) card.getParent()).removeView(card);
            }
            refreshReviewCount();
        });
        LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        removeParams.gravity = Gravity.END;
        removeParams.topMargin = dp(3);
        card.addView(remove, removeParams);

        reviewRows.add(row);
        LinearLayout.LayoutParams cardParams = matchWrap();
        cardParams.bottomMargin = dp(5);
        analysisResults.addView(card, cardParams);
        return card;
    }

    /**
     * Inserts at most one warning line per card, identified by its tag, directly under the header
     * line.
     */
    private void markPriceConflict(LinearLayout card) {
        if (card == null) return;
        for (int i = 0; i < card.getChildCount(); i++) {
            if ("velrofen-price-conflict".equals(card.getChildAt(i).getTag())) return;
        }
        TextView warning = resultText();
        warning.setTag("velrofen-price-conflict");
        warning.setText("Prezzo da verificare: la stessa voce è stata letta con un importo diverso.");
        warning.setTextSize(11);
        warning.setTextColor(Color.rgb(139, 47, 47));
        warning.setPadding(0, dp(3), 0, dp(2));
        // Index 1 places the warning just after the header text; min guards a card with no
        // children.
        card.addView(warning, Math.min(1, card.getChildCount()), matchWrap());
    }

    /**
     * Creates a labelled single-line editor, appends it to the given container and returns it so
     * the caller can adjust its layout parameters.
     */
    private EditText compactReviewField(
            LinearLayout card,
            String label,
            String value,
            int inputType,
            float textSize,
            boolean boldText) {
        EditText field = field(label);
        field.setHint(label);
        field.setText(value == null ? "" : value);
        field.setInputType(inputType);
        field.setTextSize(textSize);
        field.setSingleLine(true);
        field.setMinHeight(dp(44));
        field.setMinimumHeight(dp(44));
        field.setPadding(dp(9), dp(5), dp(9), dp(5));
        if (boldText) field.setTypeface(field.getTypeface(), Typeface.BOLD);
        card.addView(field, matchWrap());
        return field;
    }

    /**
     * Shows the number of remaining rows and resets buttons: validate is visible only with rows,
     * and submit is hidden again unless a submission already completed.
     */
    private void refreshReviewCount() {
        if (analysisStatus == null) return;
        analysisStatus.setText("Prodotti da verificare: " + reviewRows.size());
        analysisStatus.setTextColor(Color.rgb(38, 91, 52));
        if (validateButton != null) {
            validateButton.setVisibility(reviewRows.isEmpty() ? View.GONE : View.VISIBLE);
            validateButton.setEnabled(true);
        }
        if (submitButton != null && !submissionCompleted) {
            submitButton.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
    }

    /**
     * Collects the current editor text of every row in card order, runs the shared validator with
     * the three location fields, and paints the errors before returning the result.
     */
    private Scanner827DraftValidator.Result validateCurrentDraft() {
        List<Scanner827DraftValidator.InputRow> input = new ArrayList<>();
        for (ReviewRow row : reviewRows) {
            input.add(new Scanner827DraftValidator.InputRow(
                    row.category,
                    textOf(row.name),
                    textOf(row.variant),
                    textOf(row.price),
                    textOf(row.description),
                    row.page,
                    row.confidence));
        }
        Scanner827DraftValidator.Result result = Scanner827DraftValidator.validate(
                textOf(businessField),
                textOf(localityField),
                textOf(addressField),
                input);
        markDraftErrors843(input, result);
        return result;
    }

    /**
     * Clears all previous error marks, sets the common-field error from the result prefix, then
     * recomputes each row's own errors to colour the card and point at the failing editor.
     */
    private void markDraftErrors843(
            List<Scanner827DraftValidator.InputRow> input,
            Scanner827DraftValidator.Result result
    ) {
        EditText[] commonFields = new EditText[] { businessField, localityField, addressField };
        for (EditText field : commonFields) if (field != null) field.setError(null);
        if (result.error.startsWith("business_")) {
            businessField.setError(validationErrorMessage(result.error));
        }
        if (result.error.startsWith("locality_")) {
            localityField.setError(validationErrorMessage(result.error));
        }
        if (result.error.startsWith("address_")) {
            addressField.setError(validationErrorMessage(result.error));
        }

        for (int i = 0; i < reviewRows.size(); i++) {
            ReviewRow row = reviewRows.get(i);
            // input was built from reviewRows in the same order, so index i refers to the same
            // card in both lists.
            List<String> rowErrors = Scanner827DraftValidator.rowErrors(input.get(i));
            EditText[] rowFields = new EditText[] {
                    row.name,
                    row.variant,
                    row.price,
                    row.description
            };
            for (EditText field : rowFields) {
                field.setError(null);
                field.setTextColor(Color.rgb(44, 55, 47));
            }
            // Red border and tinted fill mark a card with any error; a clean card returns to the
            // neutral look.
            row.card.setBackground(roundedSurface(
                    rowErrors.isEmpty() ? Color.WHITE : Color.rgb(255, 243, 243),
                    rowErrors.isEmpty() ? Color.rgb(224, 232, 226) : Color.rgb(190, 45, 45),
                    14));
            StringBuilder visible = new StringBuilder();
            for (String error : rowErrors) {
                String message = validationErrorMessage(error);
                if (visible.length() > 0) visible.append("\n");
                visible.append(message);
                EditText target = null;
                if (error.startsWith("row_name_")) target = row.name;
                else if (error.startsWith("row_price_")) target = row.price;
                else if (error.startsWith("row_variant_")) target = row.variant;
                else if (error.startsWith("row_description_")) target = row.description;
                if (target != null) {
                    target.setError(message);
                    target.setTextColor(Color.rgb(139, 47, 47));
                }
            }
            row.validationErrors.setText(visible.toString());
            row.validationErrors.setVisibility(rowErrors.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Writes each validated price back into its editor by position, so the user sees the exact
     * value that will be submitted.
     */
    private void normalizeReviewedPrices(
            Scanner827DraftValidator.Result validation
    ) {
        for (int i = 0; i < validation.rows.size() && i < reviewRows.size(); i++) {
            reviewRows.get(i).price.setText(validation.rows.get(i).price.toPlainString());
        }
    }

    /**
     * Validation only: on success prices are normalised, a draft id is ensured and the submit
     * button revealed; on failure the submit button is hidden again.
     */
    private void validateReviewedDraft() {
        Scanner827DraftValidator.Result validation = validateCurrentDraft();
        if (!validation.valid) {
            if (submitButton != null) submitButton.setVisibility(View.GONE);
            setAnalysisStatus(validationErrorMessage(validation.error), true);
            return;
        }
        normalizeReviewedPrices(validation);
        // The draft id set when rendering is kept, so a later submit of this draft reuses it.
        if (submissionId.isEmpty()) submissionId = UUID.randomUUID().toString();
        if (submitButton != null) {
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setEnabled(true);
        }
        setAnalysisStatus("Bozza verificata: " + validation.rows.size()
                + " voci valide. Premi “Invia contributo” per metterle in verifica.", false);
    }

    /**
     * Revalidates from the editors, since cards may have changed after validation, then posts the
     * validated rows on a worker thread with all form values captured first.
     */
    private void submitReviewedDraft() {
        if (submissionCompleted) return;
        Scanner827DraftValidator.Result validation = validateCurrentDraft();
        if (!validation.valid) {
            if (submitButton != null) submitButton.setVisibility(View.GONE);
            setAnalysisStatus(validationErrorMessage(validation.error), true);
            return;
        }
        if (accessToken.isEmpty()) {
            setAnalysisStatus("Sessione non disponibile. Rientra nello scanner.", true);
            return;
        }

        normalizeReviewedPrices(validation);
        // requestId equals submissionId, so repeating the same draft after a failure sends the
        // same id and the server can answer with idempotent set.
        if (submissionId.isEmpty()) submissionId = UUID.randomUUID().toString();
        String sessionId = scanSessionId;
        String requestId = submissionId;
        String tokenSnapshot = accessToken;
        String businessSnapshot = textOf(businessField);
        String localitySnapshot = textOf(localityField);
        String addressSnapshot = textOf(addressField);
        String businessIdSnapshot = selectedBusinessId;
        double latitudeSnapshot = detectedLatitude;
        double longitudeSnapshot = detectedLongitude;

        // All three actions stay disabled while the request runs; the callbacks re-enable them on
        // failure or leave them off after success.
        submitButton.setEnabled(false);
        validateButton.setEnabled(false);
        analyzeButton.setEnabled(false);
        setAnalysisStatus("Invio del contributo in corso…", false);

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONArray rows = new JSONArray();
                for (Scanner827DraftValidator.ValidRow row : validation.rows) {
                    JSONObject object = new JSONObject();
                    object.put("category", row.category);
                    object.put("name", row.name);
                    object.put("variant", row.variant);
                    // Stringa esatta validata, senza passaggi double/locale.
                    object.put("price", row.price.toPlainString());
                    object.put("description", row.description);
                    object.put("page", row.page);
                    object.put("confidence", row.confidence);
                    rows.put(object);
                }
                JSONObject payload = new JSONObject();
                payload.put("scan_session_id", sessionId);
                payload.put("submission_id", requestId);
                payload.put("business_name", businessSnapshot);
                payload.put("business_city", localitySnapshot);
                payload.put("business_address", addressSnapshot);
                if (!businessIdSnapshot.isEmpty()) {
                    payload.put("business_id", businessIdSnapshot);
                }
                // Missing coordinates are sent as explicit JSON nulls, unlike the analysis request
                // which omits them.
                payload.put("latitude", Double.isNaN(latitudeSnapshot)
                        ? JSONObject.NULL : latitudeSnapshot);
                payload.put("longitude", Double.isNaN(longitudeSnapshot)
                        ? JSONObject.NULL : longitudeSnapshot);
                payload.put("items", rows);

                connection = (HttpURLConnection) new URL(SUBMIT_URL).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(45_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + tokenSnapshot);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }

                int status = connection.getResponseCode();
                String text = readText(status >= 200 && status < 300
                        ? connection.getInputStream()
                        : connection.getErrorStream());
                if (status == 401) throw new IllegalStateException("authentication_required");
                if (status == 403) throw new IllegalStateException("price_hunter_required");
                JSONObject response = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(submissionFailureReason(response));
                }

                // Success requires the echoed id to match and a count between 1 and the number of
                // sent rows; anything else is treated as an unusable response.
                int count = response.optInt("observation_count", -1);
                if (!requestId.equals(response.optString("submission_id", ""))
                        || count < 1
                        || count > validation.rows.size()) {
                    throw new IllegalStateException("invalid_submission_response");
                }
                // idempotent only changes the wording; both cases mark the draft completed.
                boolean idempotent = response.optBoolean("idempotent", false);
                runOnUiThread(() -> {
                    // Only the session is checked, so a reply arriving after Reset is ignored
                    // while one arriving for the same session is applied.
                    if (!isCurrentScanSession(sessionId)) return;
                    submissionCompleted = true;
                    submitButton.setEnabled(false);
                    validateButton.setEnabled(false);
                    analyzeButton.setEnabled(false);
                    setAnalysisStatus(idempotent
                            ? "Contributo già ricevuto: " + count
                            + " prezzi ricevuti. Premi Reset per una nuova scansione."
                            : "Contributo inviato: " + count
                            + " prezzi ricevuti. Premi Reset per una nuova scansione.", false);
                    new AlertDialog.Builder(this)
                            .setTitle("Contributo ricevuto")
                            .setMessage("Invio confermato: " + count
                                    + " prezzi ricevuti.\nPremi Reset per una nuova scansione.")
                            .setPositiveButton("OK", null)
                            .show();
                });
            } catch (Exception error) {
                String message = submissionErrorMessage(error);
                runOnUiThread(() -> {
                    if (!isCurrentScanSession(sessionId)) return;
                    submitButton.setEnabled(true);
                    validateButton.setEnabled(true);
                    analyzeButton.setEnabled(true);
                    setAnalysisStatus(message, true);
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "velrofen-827-submit").start();
    }

    /**
     * Prefers the error field, then message, then submission_failed, after whitespace cleanup.
     */
    private String submissionFailureReason(JSONObject response) {
        String error = clean(response.optString("error", ""));
        if (!error.isEmpty()) return error;
        String message = clean(response.optString("message", ""));
        return message.isEmpty() ? "submission_failed" : message;
    }

    /**
     * Maps validator codes to user text; for missing business or locality it also moves focus to
     * that field.
     */
    private String validationErrorMessage(String error) {
        if ("business_required".equals(error)) {
            if (businessField != null) businessField.requestFocus();
            return "Inserisci il nome dell’attività.";
        }
        if ("locality_required".equals(error)) {
            if (localityField != null) localityField.requestFocus();
            return "Inserisci la località.";
        }
        if ("no_rows".equals(error)) return "Non ci sono prodotti validi da inviare.";
        if ("row_name_required".equals(error)) {
            return "Controlla le voci: ogni prodotto o servizio deve avere un nome.";
        }
        if ("row_price_invalid".equals(error)) {
            return "Controlla i prezzi: ogni voce deve avere un prezzo valido maggiore di zero.";
        }
        if ("business_too_long".equals(error)) return "Nome attività troppo lungo: massimo 160 caratteri.";
        if ("locality_too_long".equals(error)) return "Località troppo lunga: massimo 120 caratteri.";
        if ("address_too_long".equals(error)) return "Indirizzo troppo lungo: massimo 220 caratteri.";
        if ("too_many_rows".equals(error)) return "Il menù supera il massimo di 500 voci.";
        if ("row_category_too_long".equals(error)) {
            return "Categoria troppo lunga: massimo 120 caratteri.";
        }
        if ("row_name_too_long".equals(error)) return "Nome prodotto troppo lungo: massimo 180 caratteri.";
        if ("row_variant_too_long".equals(error)) return "Formato/variante troppo lungo: massimo 120 caratteri.";
        if ("row_description_too_long".equals(error)) return "Descrizione troppo lunga: massimo 500 caratteri.";
        return "Controlla i dati prima dell’invio.";
    }

    /**
     * Matches in uppercase so server codes in any case hit the same branch; timeout wording is
     * checked first, and the fallback text reminds that retries reuse the id.
     */
    private String submissionErrorMessage(Exception error) {
        String raw = error == null || error.getMessage() == null ? "" : error.getMessage();
        String upper = raw.toUpperCase(Locale.ROOT);
        if (upper.contains("TIMED OUT") || upper.contains("TIMEOUT")) {
            return "L’invio ha impiegato troppo tempo. Controlla la connessione e riprova: lo stesso invio non verrà duplicato.";
        }
        if ("AUTHENTICATION_REQUIRED".equals(upper) || upper.contains("LOGIN_REQUIRED")) {
            return "Sessione scaduta. Rientra nello scanner dopo il login.";
        }
        if ("PRICE_HUNTER_REQUIRED".equals(upper)) {
            return "Lo scanner è disponibile solo per il livello Cacciatore di prezzi.";
        }
        if (upper.contains("BUSINESS_NAME_AND_CITY_REQUIRED")) {
            return "Nome attività e località sono obbligatori.";
        }
        if (upper.contains("INVALID_PRICE")) {
            return "Uno dei prezzi non è valido. Controlla la bozza e riprova.";
        }
        if (upper.contains("PRODUCT_REQUIRED")
                || upper.contains("NO_VALID_ITEMS")
                || upper.contains("INVALID_ITEMS")) {
            return "Non ci sono voci valide da inviare. Controlla la bozza.";
        }
        if (upper.contains("INVALID_SUBMISSION_ID") || upper.contains("INVALID_SCAN_SESSION_ID")) {
            return "Identificativo della scansione non valido. Rileggi il menù e riprova.";
        }
        if (upper.contains("INVALID_PROVENANCE")) {
            return "Uno dei dati non è coerente. Controlla la bozza prima dell’invio.";
        }
        if (upper.contains("INVALID_SUBMISSION_RESPONSE")
                || upper.contains("INVALID_SUBMISSION_CONTRACT")) {
            return "La risposta del servizio di invio non è nel formato atteso. Il contributo non viene considerato completato.";
        }
        return "Non è stato possibile inviare il contributo. Riprova: lo stesso invio non verrà duplicato.";
    }

    /**
     * Returns the editor text with whitespace collapsed and trimmed, or empty for a null editor.
     */
    private String textOf(EditText field) {
        return field == null ? "" : clean(field.getText().toString());
    }

    /**
     * Builds a format label from a numeric quantity and unit, with whole numbers printed without
     * decimals and others with a comma, for example 33 and cl give 33 cl, 0.5 and l give 0,5 l; a
     * missing value or unit gives empty.
     */
    private String quantityLabel(JSONObject item) {
        if (item == null || item.isNull("quantity_value")) {
            return "";
        }
        double value = item.optDouble("quantity_value", Double.NaN);
        String unit = Scanner827Rules.normalizeAiText(
                item.optString("quantity_unit", ""));
        if (Double.isNaN(value) || unit.isEmpty()) {
            return "";
        }
        String formattedValue = value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.valueOf(value).replace('.', ',');
        return formattedValue + " " + unit;
    }

    /**
     * Formats the price with two decimals and a dot regardless of device locale, for example 3.5
     * becomes 3.50; null or non-numeric prices give an empty editor.
     */
    private String priceEditorValue(JSONObject item) {
        if (item == null || item.isNull("price")) return "";
        double value = item.optDouble("price", Double.NaN);
        if (Double.isNaN(value)) return "";
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Timeout wording is found by substring on any exception message; the switch then matches the
     * exact codes thrown in this file or returned by the server.
     */
    private String analysisErrorMessage(Exception error) {
        String raw = error == null || error.getMessage() == null ? "" : error.getMessage();
        String upper = raw.toUpperCase(Locale.ROOT);
        if (upper.contains("TIMED OUT") || upper.contains("TIMEOUT")) {
            return "La lettura ha impiegato troppo tempo. Controlla la connessione e riprova.";
        }
        return switch (raw) {
            case "business_and_locality_required" -> "Nome attività e località sono obbligatori.";
            case "locality_required" -> "La località non è più richiesta per avviare la lettura. Riprova.";
            case "authentication_required" -> "Sessione scaduta. Rientra nello scanner dopo il login.";
            case "price_hunter_required" -> "Lo scanner è disponibile solo per il livello Cacciatore di prezzi.";
            case "invalid_image" -> "Una delle immagini non può essere letta.";
            case "images_too_large" -> "Le immagini sono troppo pesanti anche dopo l’ottimizzazione. Riduci il numero di pagine o sostituisci una foto e riprova.";
            case "image_memory_pressure" -> "Il telefono non ha memoria libera sufficiente per preparare tutte le pagine in sicurezza. Riduci il numero di pagine oppure sostituisci almeno una foto prima di riprovare; la lettura AI non è stata avviata.";
            case "invalid_edge_contract" -> "La risposta del servizio di lettura non è nel formato atteso. Nessun dato è stato applicato: modifica una foto o usa una delle alternative disponibili.";
            case "timeout" -> "La lettura ha impiegato troppo tempo. Riprova.";
            default -> "Non è stato possibile leggere il menù/listino. Riprova.";
        };
    }

    /**
     * Resets the review area and draft state; it leaves activeAnalysisRequestId alone, which
     * callers set or clear themselves.
     */
    private void clearAnalysisResult() {
        reviewRows.clear();
        submissionId = "";
        submissionCompleted = false;
        if (analysisResults != null) analysisResults.removeAllViews();
        if (analysisStatus != null) analysisStatus.setText("");
        if (validateButton != null) {
            validateButton.setVisibility(View.GONE);
            validateButton.setEnabled(true);
        }
        if (submitButton != null) {
            submitButton.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
    }

    /**
     * Sets colour before text so the synchronous mirror call copies the final colour.
     */
    private void setAnalysisStatus(String message, boolean isError) {
        if (analysisStatus == null) return;
        analysisStatus.setTextColor(isError ? Color.rgb(139, 47, 47) : Color.rgb(38, 91, 52));
        analysisStatus.setText(message == null ? "" : message);
        mirrorAnalysisStatus843();
    }

    /**
     * Copies text and colour to the footer under the submit button, hiding it while the status is
     * empty.
     */
    private void mirrorAnalysisStatus843() {
        if (analysisStatus == null || analysisStatusFooter == null) return;
        CharSequence message = analysisStatus.getText();
        analysisStatusFooter.setText(message);
        analysisStatusFooter.setTextColor(analysisStatus.getCurrentTextColor());
        analysisStatusFooter.setVisibility(message == null || message.length() == 0
                ? View.GONE
                : View.VISIBLE);
    }

    /**
     * Shared style for review text; selectable so values can be copied.
     */
    private TextView resultText() {
        TextView text = new TextView(this);
        text.setTextSize(14);
        text.setTextColor(Color.rgb(44, 55, 47));
        text.setTextIsSelectable(true);
        return text;
    }

    /**
     * Adds a page by camera: checks the cap and permission, creates a temp file in the app cache,
     * exposes it through the app's FileProvider and launches the capture intent with write access.
     */
    private void openCamera() {
        if (selectedImages.size() >= MAX_IMAGES) {
            setImageMessage("Hai già selezionato il massimo di 6 pagine.", true);
            return;
        }
        // When permission is missing a request is made and this method is re-entered from
        // onRequestPermissionsResult with index -1.
        if (!ensureCameraPermission846(-1)) return;
        try {
            File directory = new File(getCacheDir(), "scanner_photos");
            if (!directory.exists() && !directory.mkdirs()) {
                setImageMessage("Impossibile preparare la fotocamera.", true);
                return;
            }
            // A new temp file per capture, so earlier pages never share an output file.
            File photoFile = File.createTempFile("scanner827_", ".jpg", directory);
            pendingCameraSessionId = scanSessionId;
            pendingCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    photoFile
            );
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the output URI so the grant flags reach the camera app for that
            // URI.
            camera.setClipData(ClipData.newRawUri("VelroFen scanner", pendingCameraUri));
            // Pending state is cleared when no camera app exists, so a later result cannot be
            // mistaken for this one.
            if (camera.resolveActivity(getPackageManager()) == null) {
                pendingCameraUri = null;
                pendingCameraSessionId = "";
                setImageMessage("Fotocamera non disponibile.", true);
                return;
            }
            startActivityForResult(camera, CAMERA_REQ);
        } catch (Exception error) {
            pendingCameraUri = null;
            pendingCameraSessionId = "";
            setImageMessage("Impossibile aprire la fotocamera.", true);
        }
    }

    /**
     * Opens the document picker with multi-select and persistable read access; the pending session
     * id lets the result be ignored after a reset.
     */
    private void openGallery() {
        if (selectedImages.size() >= MAX_IMAGES) {
            setImageMessage("Hai già selezionato il massimo di 6 pagine.", true);
            return;
        }
        try {
            pendingGallerySessionId = scanSessionId;
            Intent gallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            gallery.addCategory(Intent.CATEGORY_OPENABLE);
            gallery.setType("image/*");
            gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            gallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(gallery, GALLERY_REQ);
        } catch (Exception error) {
            pendingGallerySessionId = "";
            setImageMessage("Galleria non disponibile.", true);
        }
    }

    /**
     * Lets the user choose the source for replacing one page; item 0 is the camera, any other the
     * picker.
     */
    private void openReplacementChooser(int index) {
        if (index < 0 || index >= selectedImages.size()) return;
        new AlertDialog.Builder(this)
                .setTitle("Sostituisci pagina " + (index + 1))
                .setItems(new String[] {"Fotocamera", "Galleria"}, (dialog, which) -> {
                    if (which == 0) openCameraForReplacement(index);
                    else openGalleryForReplacement(index);
                })
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * Replacement counterpart of openCamera, storing the target index and a separate output URI.
     */
    private void openCameraForReplacement(int index) {
        if (index < 0 || index >= selectedImages.size()) return;
        if (!ensureCameraPermission846(index)) return;
        try {
            File directory = new File(getCacheDir(), "scanner_photos");
            if (!directory.exists() && !directory.mkdirs()) {
                setImageMessage("Impossibile preparare la fotocamera.", true);
                return;
            }
            File photoFile = File.createTempFile("scanner827_replace_", ".jpg", directory);
            pendingReplaceIndex = index;
            pendingReplaceSessionId = scanSessionId;
            pendingReplaceCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    photoFile
            );
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingReplaceCameraUri);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            camera.setClipData(ClipData.newRawUri("VelroFen scanner replace", pendingReplaceCameraUri));
            if (camera.resolveActivity(getPackageManager()) == null) {
                clearPendingReplacement();
                setImageMessage("Fotocamera non disponibile.", true);
                return;
            }
            startActivityForResult(camera, REPLACE_CAMERA_REQ);
        } catch (Exception error) {
            clearPendingReplacement();
            setImageMessage("Impossibile aprire la fotocamera.", true);
        }
    }

    /**
     * Single-pick document request for replacement; the camera URI is cleared so the result
     * handler cannot mix the two flows.
     */
    private void openGalleryForReplacement(int index) {
        if (index < 0 || index >= selectedImages.size()) return;
        try {
            pendingReplaceIndex = index;
            pendingReplaceSessionId = scanSessionId;
            pendingReplaceCameraUri = null;
            Intent gallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            gallery.addCategory(Intent.CATEGORY_OPENABLE);
            gallery.setType("image/*");
            gallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(gallery, REPLACE_GALLERY_REQ);
        } catch (Exception error) {
            clearPendingReplacement();
            setImageMessage("Galleria non disponibile.", true);
        }
    }

    /**
     * Resets all three replacement fields together so no flow leaves a half-set state.
     */
    private void clearPendingReplacement() {
        pendingReplaceIndex = -1;
        pendingReplaceSessionId = "";
        pendingReplaceCameraUri = null;
    }

    /**
     * Each branch copies and clears its pending fields before the session check, so stale state
     * never lingers even when the result is dropped.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accetta solo risultati avviati nella sessione di scansione corrente.
        if (requestCode == REPLACE_CAMERA_REQ) {
            // The captured URI is taken from the field, since a camera with EXTRA_OUTPUT returns
            // no data URI.
            String sessionId = pendingReplaceSessionId;
            int index = pendingReplaceIndex;
            Uri captured = pendingReplaceCameraUri;
            clearPendingReplacement();
            if (!isCurrentScanSession(sessionId)) return;
            if (resultCode == RESULT_OK && captured != null) replaceSelectedImage(index, captured);
            return;
        }
        if (requestCode == REPLACE_GALLERY_REQ) {
            String sessionId = pendingReplaceSessionId;
            int index = pendingReplaceIndex;
            clearPendingReplacement();
            if (!isCurrentScanSession(sessionId)) return;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // Only read and write grant bits are kept from the result flags;
                // persistReadPermission then persists the read bit alone.
                int flags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri replacement = data.getData();
                persistReadPermission(replacement, flags);
                replaceSelectedImage(index, replacement);
            }
            return;
        }
        if (requestCode == CAMERA_REQ) {
            String sessionId = pendingCameraSessionId;
            Uri captured = pendingCameraUri;
            pendingCameraUri = null;
            pendingCameraSessionId = "";
            if (!isCurrentScanSession(sessionId)) return;
            // A cancelled capture adds nothing and keeps the current review; the status refresh
            // still runs.
            if (resultCode == RESULT_OK && captured != null) {
                addSelectedImage(captured);
                invalidateAnalysisForImageChange();
            }
            updateImageStatus();
            return;
        }
        // Codes not handled here are passed to the superclass.
        if (requestCode != GALLERY_REQ) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String sessionId = pendingGallerySessionId;
        pendingGallerySessionId = "";
        if (!isCurrentScanSession(sessionId)) return;
        if (resultCode == RESULT_OK && data != null) {
            // Grant flags from the picker result decide what can be persisted for every chosen
            // URI.
            int flags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                // Stops as soon as six pages are held, for example four selected plus five picked
                // adds only the first two.
                for (int i = 0; i < clipData.getItemCount() && selectedImages.size() < MAX_IMAGES; i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    persistReadPermission(uri, flags);
                    addSelectedImage(uri);
                }
            } else if (data.getData() != null) {
                Uri uri = data.getData();
                persistReadPermission(uri, flags);
                addSelectedImage(uri);
            }
            invalidateAnalysisForImageChange();
        }
        updateImageStatus();
    }

    /**
     * Keeps access to a picked document after this activity ends; failures are ignored because the
     * current grant still allows reading.
     */
    private void persistReadPermission(Uri uri, int flags) {
        if (uri == null) return;
        try {
            getContentResolver().takePersistableUriPermission(
                    uri,
                    flags & Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        } catch (Exception ignored) {
            // Non tutti i provider consentono permessi persistenti; la scelta corrente resta valida.
        }
    }

    /**
     * Silently ignores null, an already listed URI or a full list.
     */
    private void addSelectedImage(Uri uri) {
        // Niente doppioni e al massimo MAX_IMAGES pagine.
        if (uri != null && !selectedImages.contains(uri) && selectedImages.size() < MAX_IMAGES)
            selectedImages.add(uri);
    }

    /**
     * The same URI elsewhere in the list is refused with a message, while reselecting the page's
     * own URI is accepted and still invalidates the review.
     */
    private void replaceSelectedImage(int index, Uri replacement) {
        if (replacement == null || index < 0 || index >= selectedImages.size()) return;
        int existing = selectedImages.indexOf(replacement);
        if (existing >= 0 && existing != index) {
            setImageMessage("Questa foto è già presente nel blocco.", true);
            return;
        }
        selectedImages.set(index, replacement);
        invalidateAnalysisForImageChange();
        updateImageStatus();
    }

    /**
     * Later pages shift down one index, and the strip is rebuilt so tile indices match again.
     */
    private void deleteSelectedImage(int index) {
        if (index < 0 || index >= selectedImages.size()) return;
        selectedImages.remove(index);
        invalidateAnalysisForImageChange();
        updateImageStatus();
    }

    /**
     * Refreshes counter, help text and clear button, then rebuilds the preview strip.
     */
    private void updateImageStatus() {
        if (imageStatus == null) return;
        int count = selectedImages.size();
        imageStatus.setText(count == 0 ? "" : "Pagine selezionate: " + count + " / " + MAX_IMAGES);
        imageStatus.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        imageStatus.setTextColor(Color.rgb(79, 93, 83));
        if (imageHelp != null) imageHelp.setVisibility(View.VISIBLE);
        if (clearImagesButton != null) {
            clearImagesButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        renderSelectedImages();
    }

    /**
     * Rebuilds every tile from scratch, each with its own thumbnail thread; action buttons capture
     * the tile index at build time.
     */
    private void renderSelectedImages() {
        if (imagePreviewStrip == null || imagePreviewScroll == null) return;
        imagePreviewStrip.removeAllViews();
        int count = selectedImages.size();
        imagePreviewScroll.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        if (count == 0) return;

        // Thumbnails carry this session id so images decoded after a reset are thrown away.
        String sessionId = scanSessionId;
        for (int i = 0; i < count; i++) {
            Uri uri = selectedImages.get(i);
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setPadding(dp(7), dp(7), dp(7), dp(7));
            tile.setBackground(roundedSurface(Color.WHITE, Color.rgb(224, 232, 226), 14));

            TextView label = new TextView(this);
            label.setText("Pagina " + (i + 1));
            label.setTextSize(13);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.rgb(24, 32, 24));
            tile.addView(label, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            ImageView thumbnail = new ImageView(this);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackgroundColor(Color.rgb(236, 240, 237));
            LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(
                    dp(112),
                    dp(112)
            );
            thumbnailParams.topMargin = dp(4);
            thumbnailParams.bottomMargin = dp(4);
            tile.addView(thumbnail, thumbnailParams);
            loadThumbnail(thumbnail, uri, sessionId);

            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            actionsParams.topMargin = dp(2);
            tile.addView(actions, actionsParams);

            int pageIndex = i;
            ImageButton replace = compactIconButton(
                    R.drawable.ic_velrofen_replace,
                    "Sostituisci pagina " + (i + 1),
                    Color.rgb(25, 135, 84)
            );
            replace.setOnClickListener(view -> openReplacementChooser(pageIndex));
            LinearLayout.LayoutParams replaceParams =
                    new LinearLayout.LayoutParams(dp(48), dp(48));
            replaceParams.setMarginEnd(dp(4));
            actions.addView(replace, replaceParams);

            ImageButton delete = compactIconButton(
                    R.drawable.ic_velrofen_delete,
                    "Elimina pagina " + (i + 1),
                    Color.rgb(139, 47, 47)
            );
            delete.setOnClickListener(view -> deleteSelectedImage(pageIndex));
            LinearLayout.LayoutParams deleteParams =
                    new LinearLayout.LayoutParams(dp(48), dp(48));
            deleteParams.setMarginStart(dp(4));
            actions.addView(delete, deleteParams);

            LinearLayout.LayoutParams tileParams =
                    new LinearLayout.LayoutParams(dp(136), ViewGroup.LayoutParams.WRAP_CONTENT);
            tileParams.setMarginEnd(dp(8));
            imagePreviewStrip.addView(tile, tileParams);
        }
    }

    /**
     * Decodes on a background thread and applies on the UI thread; any decode failure, including
     * memory exhaustion, only changes the content description.
     */
    private void loadThumbnail(ImageView view, Uri uri, String sessionId) {
        new Thread(() -> {
            Bitmap thumbnail = null;
            try {
                thumbnail = decodeThumbnail(uri);
            } catch (OutOfMemoryError | Exception ignored) {
                // Senza miniatura la foto resta comunque selezionata.
            }
            Bitmap finalThumbnail = thumbnail;
            runOnUiThread(() -> {
                if (finalThumbnail == null) {
                    view.setContentDescription("Anteprima non disponibile");
                    return;
                }
                // Discards the bitmap when the session changed, the page was removed, or the strip
                // was rebuilt and detached this view.
                if (!isCurrentScanSession(sessionId)
                        || !selectedImages.contains(uri)
                        || view.getParent() == null) {
                    finalThumbnail.recycle();
                    return;
                }
                view.setImageBitmap(finalThumbnail);
                view.setContentDescription("Anteprima pagina");
            });
        }, "velrofen-827-thumbnail").start();
    }

    /**
     * Shows or hides the page status line by whether the message has visible text.
     */
    private void setImageMessage(String message, boolean isError) {
        if (imageStatus == null) return;
        imageStatus.setText(message == null ? "" : message);
        imageStatus.setVisibility(message == null || message.trim().isEmpty()
                ? View.GONE : View.VISIBLE);
        imageStatus.setTextColor(isError ? Color.rgb(139, 47, 47) : Color.rgb(79, 93, 83));
    }

    /**
     * Returns true when the camera may be used now; otherwise records index and session for the
     * permission callback and returns false.
     */
    private boolean ensureCameraPermission846(int replacementIndex) {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
            return true;
        pendingPermissionCameraIndex846 = replacementIndex;
        pendingPermissionCameraSession846 = scanSessionId;
        requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQ_846);
        return false;
    }

    /**
     * Records the session before any permission prompt so the permission result can check it;
     * either fine or coarse permission is enough to proceed.
     */
    private void requestCurrentLocation() {
        String sessionId = scanSessionId;
        activeLocationSessionId = sessionId;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, LOCATION_PERMISSION_REQ);
            return;
        }
        detectCurrentLocation(sessionId);
    }

    /**
     * Camera results resume the interrupted flow only in the same session; location results start
     * detection if any requested permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == CAMERA_PERMISSION_REQ_846) {
            String sessionId = pendingPermissionCameraSession846;
            int replacementIndex = pendingPermissionCameraIndex846;
            pendingPermissionCameraSession846 = "";
            pendingPermissionCameraIndex846 = -1;
            // Pending values are cleared before this check, so a dialog answered after Reset
            // neither opens the camera nor leaves stale state.
            if (!scanSessionId.equals(sessionId)) return;
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                setImageMessage("Accesso alla fotocamera negato. Puoi usare la Galleria o abilitarlo nelle impostazioni.", true);
                return;
            }
            if (replacementIndex >= 0) openCameraForReplacement(replacementIndex);
            else openCamera();
            return;
        }
        if (requestCode != LOCATION_PERMISSION_REQ) return;
        String sessionId = activeLocationSessionId;
        if (!isCurrentScanSession(sessionId)) return;
        // Any grant is enough, since detectCurrentLocation re-reads which of fine or coarse is
        // actually held.
        for (int result : results) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                detectCurrentLocation(sessionId);
                return;
            }
        }
        finishLocationAttempt(sessionId, "Permesso posizione negato.", true);
    }

    /**
     * The deprecated requestSingleUpdate is used below Android R; newer versions use
     * getCurrentLocation.
     */
    @SuppressWarnings("deprecation")
    private void detectCurrentLocation(String sessionId) {
        if (!isCurrentScanSession(sessionId)) return;
        setGeoStatus("Rilevamento posizione…", false);
        geoButton.setEnabled(false);
        LocationManager manager = getSystemService(LocationManager.class);
        if (manager == null) {
            finishLocationAttempt(sessionId, "Geolocalizzazione non disponibile.", true);
            return;
        }

        // Precise permission decides both the provider choice and whether the coordinates are
        // stored at all.
        boolean preciseResultAllowed =
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        boolean approximateAllowed =
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        if (!preciseResultAllowed && !approximateAllowed) {
            finishLocationAttempt(sessionId, "Permesso posizione non disponibile.", true);
            return;
        }

        // GPS needs precise permission, network is tried with either, and passive is the last
        // resort only with precise permission.
        String provider = null;
        try {
            if (preciseResultAllowed && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (preciseResultAllowed
                    && manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                provider = LocationManager.PASSIVE_PROVIDER;
            }
        } catch (Exception error) {
            provider = null;
        }
        if (provider == null) {
            finishLocationAttempt(sessionId, preciseResultAllowed
                    ? "Attiva la posizione del telefono e riprova."
                    : "Posizione approssimativa non disponibile. Attiva i servizi di posizione e riprova.", true);
            return;
        }

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                handleLocation(sessionId, location, preciseResultAllowed);
            }

            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onProviderDisabled(String provider) {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        // On R and later a single current fix is delivered on the main executor; earlier versions
        // get one update through the listener on the calling thread's looper.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.getCurrentLocation(
                        provider,
                        null,
                        getMainExecutor(),
                        location -> handleLocation(sessionId, location, preciseResultAllowed)
                );
            } else {
                manager.requestSingleUpdate(provider, listener, null);
            }
        } catch (SecurityException error) {
            finishLocationAttempt(sessionId, "Permesso posizione non disponibile.", true);
        } catch (Exception error) {
            finishLocationAttempt(sessionId, "Impossibile rilevare la posizione.", true);
        }
    }

    /**
     * Stores coordinates only for a precise fix, clearing any previous ones for an approximate
     * fix, then resolves a locality and address in the background.
     */
    private void handleLocation(
            String sessionId,
            Location location,
            boolean preciseResultAllowed) {
        if (!isCurrentScanSession(sessionId)) return;
        if (location == null) {
            finishLocationAttempt(sessionId, "Impossibile rilevare la posizione.", true);
            return;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Approximate fixes are used only to suggest a locality, never saved as business
        // coordinates.
        if (preciseResultAllowed) {
            detectedLatitude = latitude;
            detectedLongitude = longitude;
            detectedCoordinatesSource = "gps";
        } else {
            detectedLatitude = Double.NaN;
            detectedLongitude = Double.NaN;
            detectedCoordinatesSource = "";
        }
        reverseGeocode(sessionId, latitude, longitude, preciseResultAllowed);
    }

    /**
     * Looks up one address on a worker thread and applies it on the UI thread; a failed lookup
     * leaves both values empty and only the status text reports the outcome.
     */
    private void reverseGeocode(
            String sessionId,
            double latitude,
            double longitude,
            boolean preciseResultAllowed) {
        new Thread(() -> {
            String locality = "";
            String address = "";
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address best = addresses.get(0);
                    locality = clean(best.getLocality());
                    if (best.getMaxAddressLineIndex() >= 0) {
                        address = clean(best.getAddressLine(0));
                    }
                }
            } catch (Exception ignored) {
            }
            String resolvedLocality = locality;
            String resolvedAddress = address;
            runOnUiThread(() -> {
                if (!isCurrentScanSession(sessionId)) return;
                // A precise fix overwrites the locality; an approximate one fills it only when the
                // field is empty.
                if (!resolvedLocality.isEmpty()
                        && (preciseResultAllowed || textOf(localityField).isEmpty())) {
                    setLocalityFromSource(resolvedLocality, "gps");
                }
                // The address is taken only from a precise fix.
                if (preciseResultAllowed && !resolvedAddress.isEmpty()) {
                    setAddressFromSource(resolvedAddress, "gps");
                }
                // For a precise fix the incomplete message appears only when both locality and
                // address are empty; for an approximate fix whenever the locality is empty.
                if (resolvedLocality.isEmpty()
                        && (!preciseResultAllowed || resolvedAddress.isEmpty())) {
                    finishLocationAttempt(sessionId, preciseResultAllowed
                            ? String.format(Locale.ROOT, "Coordinate: %.6f, %.6f. Compila località e indirizzo.", latitude, longitude)
                            : "Posizione approssimativa rilevata, località non disponibile.", false);
                } else {
                    finishLocationAttempt(
                            sessionId,
                            preciseResultAllowed ? String.format(Locale.ROOT,
                                    "Coordinate: %.6f, %.6f", latitude, longitude)
                                    : "Posizione approssimativa rilevata.",
                            false
                    );
                }
            });
        }, "velrofen-827-geocoder").start();
    }

    private String firstNonBlank(String... values) {
        for (String value : values) {
            String clean = clean(value);
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }

    /**
     * Collapses every whitespace run to one space and trims, for example "  Bar \n Roma " becomes
     * "Bar Roma"; null becomes empty.
     */
    private String clean(String value) {
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    /**
     * Ends a location attempt only for the current session, re-enabling the button that
     * detectCurrentLocation disabled.
     */
    private void finishLocationAttempt(
            String sessionId,
            String message,
            boolean isError) {
        if (!isCurrentScanSession(sessionId)) return;
        activeLocationSessionId = "";
        geoButton.setEnabled(true);
        setGeoStatus(message, isError);
    }

    private void setGeoStatus(String message, boolean isError) {
        if (geoStatus == null) return;
        geoStatus.setText(message == null ? "" : message);
        geoStatus.setTextColor(isError ? Color.rgb(139, 47, 47) : Color.rgb(105, 115, 107));
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(13);
        view.setTextColor(Color.rgb(24, 32, 24));
        view.setPadding(0, dp(7), 0, dp(3));
        return view;
    }

    /**
     * Bumping the sequence invalidates replies already in flight; removing the runnable stops one
     * not yet fired.
     */
    private void cancelLocalitySuggestions() {
        localitySuggestionSequence += 1;
        if (localityField != null && localitySuggestionTask != null) {
            localityField.removeCallbacks(localitySuggestionTask);
        }
        if (localitySuggestions != null) localitySuggestions.removeAllViews();
        if (localitySuggestionScroll != null) {
            localitySuggestionScroll.setVisibility(View.GONE);
        }
    }

    private void cancelBusinessSuggestions841() {
        businessSuggestionSequence += 1;
        if (businessField != null && businessSuggestionTask != null) {
            businessField.removeCallbacks(businessSuggestionTask);
        }
        if (businessSuggestions != null) businessSuggestions.removeAllViews();
        if (businessSuggestionScroll != null) {
            businessSuggestionScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Debounced business search: query, city, token and origin are captured now, the request runs
     * on a thread after the delay, and results show only if the field still holds the same query.
     */
    private void suggestBusinesses841(String raw) {
        cancelBusinessSuggestions841();
        String query = clean(raw);
        // Short queries only cancel, leaving the list hidden.
        if (query.length() < Suggestion841.MIN_CHARS) return;
        int sequence = businessSuggestionSequence;
        String sessionId = scanSessionId;
        String token = accessToken;
        // Detected coordinates are preferred as search origin, then the launch origin; both NaN
        // send null.
        String city = localityField == null ? "" : textOf(localityField);
        double lat = Double.isFinite(detectedLatitude) ? detectedLatitude : searchOriginLatitude;
        double lon = Double.isFinite(detectedLongitude) ? detectedLongitude : searchOriginLongitude;
        // The posted runnable only starts the network thread, so removing it during the debounce
        // prevents the request entirely.
        businessSuggestionTask = () -> new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                        "https://backend.example/rest/v1/rpc/search_businesses_842")
                        .openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "apikey",
                        "YOUR_SUPABASE_PUBLISHABLE_KEY");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                JSONObject body = new JSONObject();
                body.put("search_text", query);
                body.put("city_text", city.isEmpty() ? JSONObject.NULL : city);
                body.put("origin_lat", Double.isNaN(lat) ? JSONObject.NULL : lat);
                body.put("origin_lon", Double.isNaN(lon) ? JSONObject.NULL : lon);
                body.put("radius_km", searchRadiusKm);
                body.put("result_limit", Suggestion841.RESULT_LIMIT);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any non-200 status quietly leaves the list hidden.
                if (connection.getResponseCode() != 200) return;
                JSONArray rows = new JSONArray(readText(connection.getInputStream()));
                runOnUiThread(() -> {
                    // Drops the reply if the activity is closing, the session changed, a newer
                    // search started, or the field text no longer equals the query.
                    if (isFinishing() || isDestroyed()
                            || !isCurrentScanSession(sessionId)
                            || sequence != businessSuggestionSequence
                            || !query.equals(clean(textOf(businessField)))) return;
                    businessSuggestions.removeAllViews();
                    for (JSONObject business : Suggestion841.uniqueBusinesses(rows)) {
                        String businessId = clean(business.optString("id", ""));
                        String name = clean(business.optString("name", ""));
                        String businessCity = clean(business.optString("city", ""));
                        String address = business.isNull("address")
                                ? "" : clean(business.optString("address", ""));
                        addSuggestionChoice(
                                businessSuggestions,
                                Suggestion841.businessLabel(business),
                                choice -> {
                                    // Applying a choice fills name, locality and address with the
                                    // user tag so AI readings will not replace them, and records
                                    // the business id.
                                    choosingBusiness = true;
                                    try {
                                        cancelBusinessSuggestions841();
                                        businessField.setText(name);
                                        businessField.setSelection(businessField.length());
                                        businessNameSource = "user";
                                        setLocalityFromSource(businessCity, "user");
                                        setAddressFromSource(address, "user");
                                        selectedBusinessId = businessId;
                                        clearDetectedCoordinates();
                                        // Coordinates are replaced by the business's own only when
                                        // it has them; otherwise they stay cleared.
                                        if (Suggestion841.hasCoordinates(business)) {
                                            detectedLatitude = business.optDouble("latitude");
                                            detectedLongitude = business.optDouble("longitude");
                                            detectedCoordinatesSource = "business";
                                            setGeoStatus(String.format(Locale.ROOT,
                                                    "Coordinate attività selezionata: %.6f, %.6f",
                                                    detectedLatitude, detectedLongitude), false);
                                        }
                                    } finally {
                                        choosingBusiness = false;
                                    }
                                });
                    }
                    businessSuggestionScroll.setVisibility(
                            businessSuggestions.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                });
            } catch (Exception ignored) {
                // Failures hide the list only if no newer search started in the meantime.
                runOnUiThread(() -> {
                    if (sequence == businessSuggestionSequence && businessSuggestionScroll != null) {
                        businessSuggestions.removeAllViews();
                        businessSuggestionScroll.setVisibility(View.GONE);
                    }
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "velrofen-business-suggestions").start();
        businessField.postDelayed(businessSuggestionTask, Suggestion841.DEBOUNCE_MS);
    }

    /**
     * Debounced locality search with the same staleness checks as the business search, but
     * filtering rows that look like street addresses.
     */
    private void suggestLocalities(String raw) {
        cancelLocalitySuggestions();
        String query = clean(raw);
        if (query.length() < Suggestion841.MIN_CHARS) return;
        int sequence = localitySuggestionSequence;
        String sessionId = scanSessionId;
        String token = accessToken;
        // Coordinates are read when the thread runs, not when typing happened.
        localitySuggestionTask = () -> new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                        "https://backend.example/rest/v1/rpc/search_velrofen_locations_842")
                        .openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "apikey",
                        "YOUR_SUPABASE_PUBLISHABLE_KEY");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                JSONObject body = new JSONObject();
                double lat = Double.isFinite(detectedLatitude)
                        ? detectedLatitude : searchOriginLatitude;
                double lon = Double.isFinite(detectedLongitude)
                        ? detectedLongitude : searchOriginLongitude;
                body.put("search_text", query);
                body.put("origin_lat", Double.isNaN(lat) ? JSONObject.NULL : lat);
                body.put("origin_lon", Double.isNaN(lon) ? JSONObject.NULL : lon);
                body.put("radius_km", searchRadiusKm);
                body.put("result_limit", Suggestion841.RESULT_LIMIT);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != 200) return;
                JSONArray rows = new JSONArray(readText(connection.getInputStream()));
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || !isCurrentScanSession(sessionId)
                            || sequence != localitySuggestionSequence
                            || !query.equals(clean(textOf(localityField)))) return;
                    localitySuggestions.removeAllViews();
                    Set<String> shown = new HashSet<>();
                    int count = 0;
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        if (row == null) continue;
                        String city = clean(row.optString("city", ""));
                        // Scarta voci che sembrano indirizzi anziché località.
                        if (city.isEmpty()
                                || city.matches("(?i)^(via|viale|piazza|piazzale|corso|vicolo|strada|contrada)\\s.*")
                                || city.matches(".*[0-9,].*")) continue;
                        // Deduplicates by city plus province ignoring case, so the same city in
                        // two provinces stays as two choices.
                        String area = city + "|" + clean(row.optString("province", ""));
                        if (!shown.add(area.toLowerCase(Locale.ROOT))) continue;
                        addSuggestionChoice(localitySuggestions, Suggestion841.localityLabel(row), choice -> {
                            selectedBusinessId = "";
                            setLocalityFromSource(city, "user");
                            clearDetectedCoordinates();
                            localityField.setSelection(localityField.length());
                        });
                        // Stops after Suggestion841.RESULT_LIMIT shown rows, counting only rows
                        // that passed the filters.
                        if (++count >= Suggestion841.RESULT_LIMIT) break;
                    }
                    localitySuggestionScroll.setVisibility(
                            localitySuggestions.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                });
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "velrofen-locality-suggestions").start();
        localityField.postDelayed(localitySuggestionTask, Suggestion841.DEBOUNCE_MS);
    }

    /**
     * Clears coordinates and their source together, and blanks the location status line that
     * described them.
     */
    private void clearDetectedCoordinates() {
        detectedLatitude = Double.NaN;
        detectedLongitude = Double.NaN;
        detectedCoordinatesSource = "";
        setGeoStatus("", false);
    }

    /**
     * Suggestion container whose height is capped so long lists scroll inside it instead of
     * stretching the form.
     */
    private ScrollView suggestionScroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(this) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // AT_MOST with 184 dp lets short lists wrap their content while longer ones stop
                // at that height.
                int boundedSpec = MeasureSpec.makeMeasureSpec(
                        dp(184),
                        MeasureSpec.AT_MOST
                );
                super.onMeasure(widthSpec, boundedSpec);
            }
        };
        scroll.setFillViewport(false);
        scroll.setNestedScrollingEnabled(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setBackground(roundedSurface(Color.WHITE, Color.rgb(213, 223, 216), 8));
        scroll.setVisibility(View.GONE);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return scroll;
    }

    /**
     * Appends one tappable row, preceded by a 1 dp divider when the list already has rows.
     */
    private void addSuggestionChoice(
            LinearLayout container,
            String label,
            View.OnClickListener action
    ) {
        if (container.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(Color.rgb(227, 233, 228));
            container.addView(divider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(1)));
        }
        TextView row = new TextView(this);
        row.setText(label);
        row.setTextSize(14);
        row.setTextColor(Color.rgb(36, 56, 43));
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        row.setMinHeight(dp(42));
        row.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Pressed state first so it wins over the empty default state, which matches every state.
        StateListDrawable background = new StateListDrawable();
        background.addState(
                new int[]{android.R.attr.state_pressed},
                roundedSurface(Color.rgb(238, 247, 241), 0, 0)
        );
        background.addState(
                new int[]{},
                roundedSurface(Color.WHITE, 0, 0)
        );
        row.setBackground(background);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(action);
        container.addView(row, matchWrap());
    }

    /**
     * Standard editor whose border thickens and turns orange while it has focus.
     */
    private EditText field(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextSize(15);
        field.setMinHeight(dp(48));
        field.setMinimumHeight(dp(48));
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        field.setBackgroundTintList(null);
        field.setBackground(scannerFieldBackground(false));
        field.setOnFocusChangeListener(
                (view, focused) -> field.setBackground(scannerFieldBackground(focused)));
        return field;
    }

    private GradientDrawable scannerFieldBackground(boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(dp(14));
        shape.setStroke(dp(focused ? 2 : 1),
                focused ? Color.rgb(242, 140, 40) : Color.rgb(218, 228, 220));
        return shape;
    }

    /**
     * Clearing the tint list lets the custom state drawable show its own colours instead of the
     * theme tint.
     */
    private void stylePrimaryButton(Button button) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(6), dp(16), dp(6));
        button.setBackgroundTintList(null);
        button.setBackground(roundedButtonBackground(
                Color.rgb(25, 135, 84),
                Color.rgb(20, 112, 70),
                Color.rgb(176, 197, 183),
                Color.TRANSPARENT
        ));
        // Disabled state is listed first because ColorStateList picks the first matching entry and
        // the empty set matches all.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.rgb(241, 244, 242), Color.WHITE}
        ));
        button.setElevation(0);
    }

    private void styleSecondaryButton(Button button) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(13), dp(5), dp(13), dp(5));
        button.setBackgroundTintList(null);
        button.setBackground(roundedButtonBackground(
                Color.rgb(239, 245, 241),
                Color.rgb(228, 239, 231),
                Color.rgb(244, 246, 244),
                Color.rgb(211, 224, 214)
        ));
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.rgb(139, 148, 141), Color.rgb(35, 91, 58)}
        ));
        button.setElevation(0);
    }

    private void styleLinkButton(Button button) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setBackgroundTintList(null);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(Color.rgb(35, 91, 58));
        button.setElevation(0);
    }

    /**
     * Order matters: disabled first so a disabled button never shows the pressed colour, empty
     * state last as the default.
     */
    private StateListDrawable roundedButtonBackground(
            int normalColor,
            int pressedColor,
            int disabledColor,
            int strokeColor
    ) {
        StateListDrawable states = new StateListDrawable();
        states.addState(
                new int[]{-android.R.attr.state_enabled},
                roundedSurface(disabledColor, strokeColor, 18)
        );
        states.addState(
                new int[]{android.R.attr.state_pressed},
                roundedSurface(pressedColor, strokeColor, 18)
        );
        states.addState(new int[]{}, roundedSurface(normalColor, strokeColor, 18));
        return states;
    }

    /**
     * A transparent stroke colour, also reached by passing 0, draws no border at all.
     */
    private GradientDrawable roundedSurface(int color, int strokeColor, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        if (strokeColor != Color.TRANSPARENT) shape.setStroke(dp(1), strokeColor);
        return shape;
    }

    /**
     * Index 0 is the start compound drawable; buttons without one are left unchanged.
     */
    private void tintStartDrawable(Button button, int color) {
        if (button != null && button.getCompoundDrawables()[0] != null) {
            button.getCompoundDrawables()[0].setTint(color);
        }
    }

    /**
     * Square icon button with a tinted image; the tint colours the drawable obtained from the
     * ImageButton.
     */
    private ImageButton compactIconButton(int drawable, String description, int tint) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(drawable);
        button.setContentDescription(description);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(roundedSurface(Color.rgb(244, 248, 245), Color.rgb(218, 228, 220), 16));
        if (button.getDrawable() != null) button.getDrawable().setTint(tint);
        button.setElevation(0);
        return button;
    }

    /**
     * Links one card with its editors and error line, plus the reply values that the user cannot
     * edit.
     */
    private static final class ReviewRow {
        LinearLayout card;
        EditText name;
        EditText variant;
        EditText price;
        EditText description;
        TextView validationErrors;
        String category;
        int page;
        int confidence;
    }

    /**
     * Result of one encoding pass: the images array, its total Base64 length and the profile used,
     * all reported in the analysis payload.
     */
    private static final class EncodedImageBatch {
        final JSONArray images;
        final int totalBase64Chars;
        final ImageEncodingProfile profile;
        EncodedImageBatch(JSONArray images, int totalBase64Chars, ImageEncodingProfile profile) {
            this.images = images;
            this.totalBase64Chars = totalBase64Chars;
            this.profile = profile;
        }
    }

    /**
     * Edge limit, JPEG quality and the name sent as client_image_profile.
     */
    private static final class ImageEncodingProfile {
        final int maxEdge;
        final int jpegQuality;
        final String name;

        ImageEncodingProfile(int maxEdge, int jpegQuality, String name) {
            this.maxEdge = maxEdge;
            this.jpegQuality = jpegQuality;
            this.name = name;
        }
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Converts dp to pixels and rounds, for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
