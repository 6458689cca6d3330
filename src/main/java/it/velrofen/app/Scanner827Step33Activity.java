/*
 * Gates the AI menu reading behind a content fingerprint of the selected photos. The analyze and
 * retry buttons start a background SHA-256 hash of each page's bytes, and only a block with no
 * duplicate pages that has not been read yet is passed on to the step-30 preflight. Results come
 * back on the UI thread and are dropped when a newer run id, another scan session or a changed
 * ordered URI signature shows they are stale. A fingerprint stays pending until the status text
 * reports that the reading has started; it then joins the per-session attempted set, and the
 * buttons stay disabled for that block.
 */
package it.velrofen.app;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Scanner827Step33Activity extends Scanner827Step32Activity {
  /**
   * Size of the read buffer used for hashing; it changes only how many reads are made, not the
   * digest.
   */
  private static final int BUFFER_SIZE = 64 * 1024;
  private static final int ERROR_COLOR = Color.rgb(139, 47, 47);
  private static final int INFO_COLOR = Color.rgb(79, 93, 83);

  /**
   * Content fingerprints whose AI reading has actually started in the current scan session;
   * emptied whenever the session id changes.
   */
  private final Set<String> attemptedContentFingerprints = new HashSet<>();
  private Button analyzeButton;
  private Button retryButton;
  private TextView analysisStatus;
  private TextView imageStatus;
  /**
   * Session id that the attempted set and the current and pending fingerprints belong to.
   */
  private String contentBucketSessionId = "";
  /**
   * Blocks a second concurrent check; reset by a finishing run, a session change or destroy.
   */
  private boolean fingerprintInFlight;
  /**
   * Incremented on every start, session change and destroy, so a worker result carrying an older
   * id is ignored.
   */
  private int fingerprintRunId;
  /**
   * Pending triple, set after a successful check and promoted to attempted only once the reading
   * message appears.
   */
  private String pendingFingerprintSessionId = "";
  private String pendingFingerprintUriSignature = "";
  private String pendingContentFingerprint = "";
  /**
   * Last checked block and its URI signature, used by syncContentGate to keep the buttons disabled
   * for a block that was already read.
   */
  private String currentFingerprintUriSignature = "";
  private String currentContentFingerprint = "";

  @Override
  public void setContentView(View view) {
    // The parent runs first so its views exist before they are read by reflection. The new click
    // listeners then replace the parent's listeners on these buttons.
    super.setContentView(view);
    installContentFingerprintGate();
  }

  private void installContentFingerprintGate() {
    analyzeButton = readCoreButton("analyzeButton");
    retryButton = readStep7Button("scannerRetryButton");
    analysisStatus = readCoreTextView("analysisStatus");
    imageStatus = readCoreTextView("imageStatus");
    // The retry flag is only carried through to the step-30 preflight.
    if (analyzeButton != null) analyzeButton.setOnClickListener(v -> startContentFingerprintCheck(false));
    if (retryButton != null) retryButton.setOnClickListener(v -> startContentFingerprintCheck(true));
    if (analysisStatus != null) {
      analysisStatus.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
          // The session is checked first, so a new session clears stale state before the status
          // text is interpreted.
          ensureContentSessionBucket();
          String value = s == null ? "" : s.toString().trim();
          // The AI reading has actually started: the pending content now counts as attempted.
          if (isGeminiReadingMessage(value)) markPendingFingerprintAttemptedIfCurrent();
          // Posted so the gate is applied on a later pass of the UI loop, after the current text
          // change has been dispatched.
          analysisStatus.post(() -> syncContentGate());
        }
      });
    }
    if (imageStatus != null) {
      imageStatus.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
          // Any image status change may mean different photos, so both the current and the pending
          // fingerprint are discarded.
          currentFingerprintUriSignature = "";
          currentContentFingerprint = "";
          clearPendingFingerprint();
          ensureContentSessionBucket();
          imageStatus.post(() -> reopenContentCheckAfterImageChange());
        }
      });
    }
    ensureContentSessionBucket();
  }

  private void startContentFingerprintCheck(boolean retry) {
    ensureContentSessionBucket();
    // A second tap during a check only reports that the check is in progress.
    if (fingerprintInFlight) {
      setLocalStatus("Controllo dell’impronta delle immagini già in corso…", false);
      return;
    }
    List<Uri> images = readSelectedImages();
    if (images == null || images.isEmpty()) {
      setLocalStatus("Seleziona almeno una foto del menù o listino.", true);
      return;
    }
    // Session id and ordered URI signature are captured here and compared again in
    // finishContentFingerprintCheck to detect changes made during hashing.
    String sessionId = readCoreString("scanSessionId");
    String uriSignature = currentOrderedUriSignature();
    if (sessionId.isEmpty() || uriSignature.isEmpty()) {
      setLocalStatus("Non è possibile identificare il blocco di immagini. Reseleziona le foto.", true);
      return;
    }
    // The worker iterates a copy, so changes to the live selection list on the UI thread cannot
    // affect it.
    ArrayList<Uri> imagesSnapshot = new ArrayList<>(images);
    // Example: the first run gets id 1; if the session changes meanwhile,
    // ensureContentSessionBucket raises the counter to 2 and the result of run 1 is ignored.
    final int runId = ++fingerprintRunId;
    fingerprintInFlight = true;
    if (analyzeButton != null) analyzeButton.setEnabled(false);
    if (retryButton != null) retryButton.setEnabled(false);
    setLocalStatus("Controllo locale delle immagini prima della lettura AI…", false);
    // Every image is read in full off the UI thread; runOnUiThread keeps all field updates on the
    // UI thread.
    new Thread(() -> {
      final FingerprintResult result = fingerprintBlock(imagesSnapshot);
      runOnUiThread(() -> finishContentFingerprintCheck(runId, sessionId, uriSignature, retry, result));
    }, "velrofen-827-content-fingerprint").start();
  }

  private FingerprintResult fingerprintBlock(List<Uri> images) {
    // Error results use -1 for both pages, so the later "> 0" duplicate test cannot fire.
    if (images == null || images.isEmpty()) return new FingerprintResult("", "invalid_images", -1, -1);
    ArrayList<Scanner827Rules.PageDescriptor> pages = new ArrayList<>();
    for (int i = 0; i < images.size(); i += 1) {
      // Pages are numbered from 1 and the first unreadable page aborts the whole block; a failing
      // third image gives "page_3_unreadable".
      PageFingerprint page = fingerprintPage(images.get(i), i + 1);
      if (page == null || page.contentSha256.isEmpty()) return new FingerprintResult("", "page_" + (i + 1) + "_unreadable", -1, -1);
      pages.add(new Scanner827Rules.PageDescriptor(page.page, page.width, page.height, page.byteCount, page.contentSha256));
    }
    // The block fingerprint and any duplicate page pair come from Scanner827Rules, built from the
    // ordered page descriptors.
    Scanner827Rules.BlockFingerprint result = Scanner827Rules.documentFingerprint(pages);
    if (result.fingerprint.isEmpty()) return new FingerprintResult("", "invalid_images", -1, -1);
    return new FingerprintResult(result.fingerprint, "", result.duplicatePageA, result.duplicatePageB);
  }

  /**
   * Makes two passes over the URI: a bounds-only decode for the dimensions, where failure leaves
   * 0x0, then a full-stream hash. Returns null for a null URI, a null stream, zero bytes or any
   * exception during hashing.
   */
  private PageFingerprint fingerprintPage(Uri uri, int page) {
    if (uri == null) return null;
    int width = 0;
    int height = 0;
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      // Only the header is decoded and no bitmap is allocated; outWidth and outHeight are -1 when
      // decoding fails, which Math.max turns into 0.
      bounds.inJustDecodeBounds = true;
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        if (input != null) BitmapFactory.decodeStream(input, null, bounds);
      }
      width = Math.max(0, bounds.outWidth);
      height = Math.max(0, bounds.outHeight);
    } catch (Exception ignored) {
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[BUFFER_SIZE];
      long total = 0L;
      // The stream is opened again because the decoder consumed the first one.
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        if (input == null) return null;
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (read <= 0) continue;
          digest.update(buffer, 0, read);
          total += read;
        }
      }
      // An empty file never gets a fingerprint, so its page counts as unreadable.
      if (total <= 0) return null;
      return new PageFingerprint(page, width, height, total, hex(digest.digest()));
    } catch (Exception ignored) {
      return null;
    }
  }

  private void finishContentFingerprintCheck(int runId, String sessionId, String uriSignature, boolean retry, FingerprintResult result) {
    // A stale run returns without touching fingerprintInFlight, because a newer run or a reset now
    // owns it.
    if (runId != fingerprintRunId) return;
    fingerprintInFlight = false;
    ensureContentSessionBucket();
    if (!sessionId.equals(readCoreString("scanSessionId")) || !uriSignature.equals(currentOrderedUriSignature())) {
      clearPendingFingerprint();
      setLocalStatus("Le foto sono cambiate durante il controllo. Verifica il nuovo blocco prima della lettura AI.", true);
      restoreOlderGates();
      return;
    }
    if (result == null || !result.error.isEmpty() || result.blockFingerprint.isEmpty()) {
      clearPendingFingerprint();
      setLocalStatus("Non è stato possibile controllare una delle immagini. La lettura AI non è stata avviata.", true);
      restoreOlderGates();
      return;
    }
    // Recorded even for the duplicate and already-read outcomes below, so syncContentGate can keep
    // the buttons disabled for this exact block.
    currentFingerprintUriSignature = uriSignature;
    currentContentFingerprint = result.blockFingerprint;
    // Both page numbers are positive only when a pair of identical pages was found.
    if (result.duplicatePageA > 0 && result.duplicatePageB > 0) {
      clearPendingFingerprint();
      setLocalStatus("Le pagine " + result.duplicatePageA + " e " + result.duplicatePageB + " sono lo stesso identico file. Rimuovi o sostituisci il duplicato prima della lettura AI.", true);
      restoreOlderGates();
      syncContentGate();
      return;
    }
    // The same content was already read in this session, even if it sits behind different URIs.
    if (attemptedContentFingerprints.contains(result.blockFingerprint)) {
      clearPendingFingerprint();
      setLocalStatus("Questo stesso contenuto è già stato letto nella scansione corrente. Correggi il risultato oppure modifica almeno una pagina.", true);
      restoreOlderGates();
      syncContentGate();
      return;
    }
    // The URI-level block from step 27 is lifted here because the content-level check has just
    // passed.
    allowChangedContentBehindSameUri(uriSignature);
    pendingFingerprintSessionId = sessionId;
    pendingFingerprintUriSignature = uriSignature;
    pendingContentFingerprint = result.blockFingerprint;
    // Only pending here: it becomes attempted when the reading message appears, so a block that
    // the preflight rejects can be checked again.
    invokeStep30Preflight(retry);
  }

  /**
   * Promotes the pending fingerprint only if the session and the ordered URI signature still
   * match; otherwise it is discarded without being recorded.
   */
  private void markPendingFingerprintAttemptedIfCurrent() {
    if (pendingContentFingerprint.isEmpty()) return;
    if (!pendingFingerprintSessionId.equals(readCoreString("scanSessionId"))) {
      clearPendingFingerprint();
      return;
    }
    if (!pendingFingerprintUriSignature.equals(currentOrderedUriSignature())) {
      clearPendingFingerprint();
      return;
    }
    attemptedContentFingerprints.add(pendingContentFingerprint);
    currentFingerprintUriSignature = pendingFingerprintUriSignature;
    currentContentFingerprint = pendingContentFingerprint;
    clearPendingFingerprint();
    syncContentGate();
  }

  // New content behind the same URIs must not be blocked by the URI-based gate of step 27.
  private void allowChangedContentBehindSameUri(String uriSignature) {
    try {
      // The key is computed with step 27's own sha256 helper on the signature and removed from its
      // attemptedBlockHashes set; any reflection failure leaves that set as it is.
      Method method = Scanner827Step27Activity.class.getDeclaredMethod("sha256", String.class);
      method.setAccessible(true);
      Object value = method.invoke(this, uriSignature);
      String uriHash = value == null ? "" : value.toString();
      if (uriHash.isEmpty()) return;
      Field field = Scanner827Step27Activity.class.getDeclaredField("attemptedBlockHashes");
      field.setAccessible(true);
      Object set = field.get(this);
      if (set instanceof Set) ((Set<?>) set).remove(uriHash);
    } catch (Exception ignored) {
    }
  }

  /**
   * Only ever disables. It acts when the current block matches the current URI order and its
   * reading has started.
   */
  private void syncContentGate() {
    ensureContentSessionBucket();
    if (!currentContentFingerprint.isEmpty() && currentFingerprintUriSignature.equals(currentOrderedUriSignature()) && attemptedContentFingerprints.contains(currentContentFingerprint)) {
      if (analyzeButton != null) analyzeButton.setEnabled(false);
      if (retryButton != null) retryButton.setEnabled(false);
    }
  }

  /**
   * Re-enables both buttons unless a check is running, no photos are selected, an analysis request
   * id is active, or the status shows a contribution being sent (compared in lower case).
   */
  private void reopenContentCheckAfterImageChange() {
    if (fingerprintInFlight) return;
    List<Uri> images = readSelectedImages();
    if (images == null || images.isEmpty() || !readCoreString("activeAnalysisRequestId").isEmpty()) return;
    if (analysisStatus != null && analysisStatus.getText() != null && analysisStatus.getText().toString().toLowerCase(Locale.ROOT).contains("invio del contributo in corso")) return;
    if (analyzeButton != null) analyzeButton.setEnabled(true);
    if (retryButton != null) retryButton.setEnabled(true);
  }

  // Resets all fingerprint state when the scan session changes.
  private void ensureContentSessionBucket() {
    String sessionId = readCoreString("scanSessionId");
    if (sessionId.equals(contentBucketSessionId)) return;
    contentBucketSessionId = sessionId;
    attemptedContentFingerprints.clear();
    currentFingerprintUriSignature = "";
    currentContentFingerprint = "";
    clearPendingFingerprint();
    // Raising the run id drops any worker from the previous session; clearing the flag lets the
    // new session start a check at once.
    fingerprintRunId += 1;
    fingerprintInFlight = false;
  }

  private void clearPendingFingerprint() {
    pendingFingerprintSessionId = "";
    pendingFingerprintUriSignature = "";
    pendingContentFingerprint = "";
  }

  /**
   * Matches statuses that start with that prefix and contain "in corso", after lower-casing with
   * Locale.ROOT.
   */
  private boolean isGeminiReadingMessage(String value) {
    if (value == null) return false;
    String normalized = value.toLowerCase(Locale.ROOT);
    return normalized.startsWith("lettura del menù/listino") && normalized.contains("in corso");
  }

  private void invokeStep30Preflight(boolean retry) {
    try {
      // Failure clears the pending fingerprint and restores the older gates, so the buttons do not
      // stay disabled.
      Method method = Scanner827Step30Activity.class.getDeclaredMethod("startTechnicalPreflight", boolean.class);
      method.setAccessible(true);
      method.invoke(this, retry);
    } catch (Exception error) {
      clearPendingFingerprint();
      setLocalStatus("Non è stato possibile avviare il controllo tecnico delle immagini.", true);
      restoreOlderGates();
    }
  }

  private void restoreOlderGates() {
    try {
      Method method = Scanner827Step30Activity.class.getDeclaredMethod("restoreFormalGate");
      method.setAccessible(true);
      method.invoke(this);
    } catch (Exception ignored) {
      // Fallback when the step-30 gate cannot be invoked: both buttons are simply enabled.
      if (analyzeButton != null) analyzeButton.setEnabled(true);
      if (retryButton != null) retryButton.setEnabled(true);
    }
  }

  @SuppressWarnings("unchecked")
  private List<Uri> readSelectedImages() {
    try {
      Field field = Scanner827Activity.class.getDeclaredField("selectedImages");
      field.setAccessible(true);
      Object value = field.get(this);
      return value instanceof List ? (List<Uri>) value : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Returns "" on failure, which startContentFingerprintCheck treats as an unidentifiable block.
   */
  private String currentOrderedUriSignature() {
    try {
      Method method = Scanner827Step27Activity.class.getDeclaredMethod("currentOrderedUriSignature");
      method.setAccessible(true);
      Object value = method.invoke(this);
      return value == null ? "" : value.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Null values and reflection failures both become "", so callers compare strings without null
   * checks.
   */
  private String readCoreString(String name) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(name);
      field.setAccessible(true);
      Object value = field.get(this);
      return value == null ? "" : value.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  private Button readCoreButton(String name) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(name);
      field.setAccessible(true);
      Object value = field.get(this);
      return value instanceof Button ? (Button) value : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private TextView readCoreTextView(String name) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(name);
      field.setAccessible(true);
      Object value = field.get(this);
      return value instanceof TextView ? (TextView) value : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private Button readStep7Button(String name) {
    try {
      Field field = Scanner827Step7Activity.class.getDeclaredField(name);
      field.setAccessible(true);
      Object value = field.get(this);
      return value instanceof Button ? (Button) value : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Falls back to writing the status text directly with the local error or info color.
   */
  private void setLocalStatus(String message, boolean error) {
    try {
      Method method = Scanner827Activity.class.getDeclaredMethod("setAnalysisStatus", String.class, boolean.class);
      method.setAccessible(true);
      method.invoke(this, message, error);
    } catch (Exception ignored) {
      if (analysisStatus != null) {
        analysisStatus.setText(message == null ? "" : message);
        analysisStatus.setTextColor(error ? ERROR_COLOR : INFO_COLOR);
      }
    }
  }

  @SuppressWarnings("unused")
  private String sha256Text(String value) {
    if (value == null || value.isEmpty()) return "";
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Lower-case hex, two characters per byte: byte 0xA3 (-93 as a Java byte) is masked to 163,
   * giving alphabet[10]='a' and alphabet[3]='3', so "a3". A 32-byte SHA-256 digest yields 64
   * characters.
   */
  private String hex(byte[] input) {
    if (input == null || input.length == 0) return "";
    char[] alphabet = "0123456789abcdef".toCharArray();
    char[] output = new char[input.length * 2];
    for (int i = 0; i < input.length; i += 1) {
      int value = input[i] & 0xff;
      output[i * 2] = alphabet[value >>> 4];
      output[i * 2 + 1] = alphabet[value & 0x0f];
    }
    return new String(output);
  }

  @Override
  protected void onDestroy() {
    // A worker that finishes after destroy carries an outdated run id and is ignored.
    fingerprintRunId += 1;
    fingerprintInFlight = false;
    clearPendingFingerprint();
    super.onDestroy();
  }

  /**
   * Per-page facts copied into a Scanner827Rules.PageDescriptor; an empty hash marks the page as
   * unreadable.
   */
  private static final class PageFingerprint {
    final int page;
    final int width;
    final int height;
    final long byteCount;
    final String contentSha256;

    PageFingerprint(int page, int width, int height, long byteCount, String contentSha256) {
      this.page = page;
      this.width = width;
      this.height = height;
      this.byteCount = byteCount;
      this.contentSha256 = contentSha256 == null ? "" : contentSha256;
    }
  }

  /**
   * The error text is empty on success. The duplicate page numbers are 1-based and are -1 in every
   * error result built here.
   */
  private static final class FingerprintResult {
    final String blockFingerprint;
    final String error;
    final int duplicatePageA;
    final int duplicatePageB;

    FingerprintResult(String blockFingerprint, String error, int duplicatePageA, int duplicatePageB) {
      this.blockFingerprint = blockFingerprint == null ? "" : blockFingerprint;
      this.error = error == null ? "" : error;
      this.duplicatePageA = duplicatePageA;
      this.duplicatePageB = duplicatePageB;
    }
  }
}
