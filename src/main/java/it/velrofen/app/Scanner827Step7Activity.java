/*
 * Extends the scanner screen once its view is set: it finds the base class's buttons by label and
 * reads its private views and fields through reflection, then adds a phase banner, fallback
 * actions, photo reorder arrows and tracking of user edits. Most state changes are driven by
 * TextWatchers on the analysis status and image status views. Each watcher posts a resync that
 * recomputes the image revision, restores user-owned fields, rematches review cards with saved
 * corrections, records a finished read, gates the read button and refreshes the phase text. An
 * image signature built from the session id and the ordered image URIs decides whether a new read
 * is allowed, together with a revision counter that is bumped whenever that signature changes. A
 * change of session id resets all of this state, including every saved manual correction.
 */
package it.velrofen.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Adds phase guidance, photo re-ordering and protection of manual edits
 * on top of Scanner827Activity, whose private state is accessed via reflection.
 */
public class Scanner827Step7Activity extends Scanner827Activity {
  /**
   * View passed to setContentView, kept so later passes can walk the whole tree again and guard
   * EditTexts that were added since.
   */
  private View scannerRoot;
  private Button scannerAnalyzeButton;
  private Button scannerValidateButton;
  private Button scannerSubmitButton;
  private TextView scannerImageStatus;
  private LinearLayout scannerImagePreviewStrip;
  private LinearLayout scannerAnalysisResults;
  private EditText scannerBusinessField;
  private EditText scannerLocalityField;
  private EditText scannerAddressField;
  private TextView scannerAnalysisStatus;
  private LinearLayout scannerFallbackActions;
  private Button scannerRetryButton;
  private TextView scannerPhaseStatus;
  private TextView scannerPhaseHelp;
  /**
   * Set when a read is requested on images that differ from the last completed read, and cleared
   * once the status shows a finished result or the images change under it.
   */
  private boolean analysisAttemptArmed = false;
  /**
   * True when the last registered read ended with the status in ANALYSIS_ERROR_COLOR;
   * syncFallbackVisibility uses it to decide whether an error shows the fallback panel.
   */
  private boolean lastAttemptFailed = false;
  /**
   * Signature captured when the attempt was armed; an empty value means there is nothing to
   * register.
   */
  private String activeAttemptImageSignature = "";
  private String lastCompletedImageSignature = "";
  /**
   * Counts signature changes within one session; it is reset to 0 for a new session and wraps to 1
   * after Integer.MAX_VALUE.
   */
  private int imagesRevision = 0;
  /**
   * A value of -1 means no armed attempt (active) or no completed read in this session (last
   * completed).
   */
  private int activeAnalysisImagesRevision = -1;
  private int lastCompletedImagesRevision = -1;
  /**
   * Session id and signature that imagesRevision was last synced against; a difference in either
   * one drives syncImagesRevision.
   */
  private String revisionSessionId = "";
  private String revisionImageSignature = "";
  /**
   * True only while restoreProtectedFields writes into the top fields, so the field watchers and
   * the draft guard ignore those writes.
   */
  private boolean restoringProtectedFields = false;
  /**
   * Once the user edits a top field, its value is kept here and written back after each status
   * change, so a later read cannot overwrite it.
   */
  private boolean businessProtectedByUser = false;
  private boolean localityProtectedByUser = false;
  private boolean addressProtectedByUser = false;
  private String protectedBusinessValue = "";
  private String protectedLocalityValue = "";
  private String protectedAddressValue = "";
  /**
   * Row edits and removals that outlive rebuilt review cards; each is matched to a new card by the
   * AI-read values it saved.
   */
  private final ArrayList<ManualRowCorrection> preservedRowCorrections = new ArrayList<>();
  /**
   * Keyed by view identity, so a rebuilt card with the same content is still treated as a new card
   * and gets fresh state and watchers.
   */
  private final IdentityHashMap<LinearLayout, ReviewCardState> reviewCardStates = new IdentityHashMap<>();
  /**
   * Identity-based set of EditTexts that already carry the draft-invalidation watcher, so walking
   * the tree again never adds a second watcher.
   */
  private final Set<EditText> guardedDraftFields = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * An error is detected only when the status text color equals this value exactly; any other
   * color counts as a non-error.
   */
  private static final int ANALYSIS_ERROR_COLOR = Color.rgb(139, 47, 47);
  private static final int OK_COLOR = Color.rgb(38, 91, 52);

  /**
   * Only this overload is overridden: the base class lays out the view first, then the
   * enhancements are installed on that same tree.
   */
  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    scannerRoot = view;
    installScannerEnhancements(view);
  }

  /**
   * Stores the lookups first, then returns silently if the read button is missing, is not inside a
   * LinearLayout or is not followed by a TextView; in that case no extra UI or watchers are added.
   */
  private void installScannerEnhancements(View root) {
    scannerAnalyzeButton = findButtonContaining(root, "Leggi menù / listino");
    scannerValidateButton = findButtonContaining(root, "Verifica dati");
    scannerSubmitButton = findButtonContaining(root, "Invia contributo");
    scannerImageStatus = readPrivateTextView("imageStatus");
    scannerImagePreviewStrip = readPrivateLinearLayout("imagePreviewStrip");
    scannerAnalysisResults = readPrivateLinearLayout("analysisResults");
    scannerBusinessField = readPrivateEditText("businessField");
    scannerLocalityField = readPrivateEditText("localityField");
    scannerAddressField = readPrivateEditText("addressField");
    // Every later step relies on the read button's parent being the LinearLayout that forms the
    // action bar.
    if (scannerAnalyzeButton == null || !(scannerAnalyzeButton.getParent() instanceof LinearLayout)) return;

    LinearLayout actionBar = (LinearLayout) scannerAnalyzeButton.getParent();
    int analysisIndex = actionBar.indexOfChild(scannerAnalyzeButton);
    // The analysis status view is taken to be the child directly after the read button.
    if (analysisIndex < 0 || analysisIndex + 1 >= actionBar.getChildCount()) return;
    View statusCandidate = actionBar.getChildAt(analysisIndex + 1);
    if (!(statusCandidate instanceof TextView)) return;

    scannerAnalysisStatus = (TextView) statusCandidate;
    // Synced before the field watchers are installed, so the revision baseline reflects the
    // current session and images.
    syncImagesRevision();
    installTopFieldProtection();

    scannerPhaseStatus = new TextView(this);
    scannerPhaseStatus.setTextSize(14);
    scannerPhaseStatus.setTextColor(Color.rgb(24, 82, 44));
    scannerPhaseStatus.setPadding(0, dpLocal(8), 0, dpLocal(2));
    scannerPhaseHelp = new TextView(this);
    scannerPhaseHelp.setTextSize(12);
    scannerPhaseHelp.setTextColor(Color.rgb(79, 93, 83));
    scannerPhaseHelp.setPadding(0, 0, 0, dpLocal(8));
    // Both views are inserted at the read button's index: status goes there, help goes one after
    // it, and the button moves to analysisIndex + 2.
    actionBar.addView(scannerPhaseStatus, analysisIndex, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    actionBar.addView(scannerPhaseHelp, analysisIndex + 1, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));

    // Numbered labels still contain the original text, so findButtonContaining keeps matching
    // them.
    scannerAnalyzeButton.setText("1 · Leggi menù / listino");
    if (scannerValidateButton != null) scannerValidateButton.setText("2 · Verifica dati");
    if (scannerSubmitButton != null) scannerSubmitButton.setText("3 · Invia contributo");

    // Arms the attempt on ACTION_UP inside the button, before the click handler runs, so the
    // signature and revision belong to the images as they were when the read was requested.
    // Returning false lets the normal click go ahead. It arms only when the read gate would allow a
    // read: images present and a variation since the last completed read.
    scannerAnalyzeButton.setOnTouchListener((captured, event) -> {
      if (releasedInside(captured, event)) {
        syncImagesRevision();
        String signature = currentImageSignature();
        // Without an image variation the attempt stays unarmed, so a status produced by this click
        // is not registered as a new completed read.
        if (hasImageVariationSinceLastRead()) {
          analysisAttemptArmed = true;
          activeAttemptImageSignature = signature;
          activeAnalysisImagesRevision = imagesRevision;
        }
      }
      return false;
    });

    // Hidden panel that syncFallbackVisibility shows only after a read that failed.
    scannerFallbackActions = new LinearLayout(this);
    scannerFallbackActions.setOrientation(LinearLayout.VERTICAL);
    scannerFallbackActions.setVisibility(View.GONE);
    scannerFallbackActions.setPadding(0, dpLocal(4), 0, dpLocal(6));

    scannerRetryButton = fallbackButton("Riprova dopo modifica foto", true);
    // performClick does not dispatch touch events, so the read button's touch listener never runs
    // here; the retry button therefore checks the gate and arms the attempt itself.
    scannerRetryButton.setOnClickListener(view -> {
      syncImagesRevision();
      if (!hasImageVariationSinceLastRead()) {
        showDuplicateReadBlockedMessage();
        return;
      }
      analysisAttemptArmed = true;
      activeAttemptImageSignature = currentImageSignature();
      activeAnalysisImagesRevision = imagesRevision;
      scannerFallbackActions.setVisibility(View.GONE);
      // The read is started only if the read button is enabled; otherwise the attempt is armed but
      // nothing runs.
      if (scannerAnalyzeButton != null && scannerAnalyzeButton.isEnabled()) scannerAnalyzeButton.performClick();
    });
    scannerFallbackActions.addView(scannerRetryButton, fullWidth());
    Button photoButton = fallbackButton("Carica foto", false);
    photoButton.setOnClickListener(view -> openMainContributionFlow(true));
    scannerFallbackActions.addView(photoButton, fullWidthWithTopMargin());
    Button manualButton = fallbackButton("Scrivi listino", false);
    manualButton.setOnClickListener(view -> openMainContributionFlow(false));
    scannerFallbackActions.addView(manualButton, fullWidthWithTopMargin());

    // The index is looked up after the phase views were inserted, so the panel lands directly
    // below the status view.
    int statusIndex = actionBar.indexOfChild(scannerAnalysisStatus);
    actionBar.addView(scannerFallbackActions, statusIndex + 1, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));

    // Every status change triggers a full resync posted to the next message-loop turn, so it runs
    // after the code that set the text has returned.
    scannerAnalysisStatus.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable editable) {
        scannerAnalysisStatus.post(() -> {
          syncImagesRevision();
          // Fields are restored and cards rematched before the completion is registered, and the
          // completion is registered before syncReadGate, so the gate sees the new last-completed
          // signature.
          restoreProtectedTopFields();
          scanReviewCardsForManualProtection();
          registerCompletedAnalysisIfNeeded();
          syncReadGate();
          syncFallbackVisibility();
          // The tree is walked again from the root so EditTexts added since the last walk also get
          // the guard; fields already guarded are skipped.
          installDraftEditGuards(scannerRoot);
          syncPhaseUi();
        });
      }
    });

    if (scannerImageStatus != null) {
      // Image changes do not register completions or restore fields; they bump the revision, add
      // arrows to new previews and recompute the gate, panel and phase.
      scannerImageStatus.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
          scannerImageStatus.post(() -> {
            syncImagesRevision();
            installImageReorderControls();
            syncReadGate();
            syncFallbackVisibility();
            syncPhaseUi();
          });
        }
      });
    }
    // Initial pass: existing fields are guarded now, while arrows and card scanning are posted to
    // run after this setup returns.
    installDraftEditGuards(root);
    if (scannerImagePreviewStrip != null) scannerImagePreviewStrip.post(this::installImageReorderControls);
    if (scannerAnalysisResults != null) scannerAnalysisResults.post(this::scanReviewCardsForManualProtection);
    syncReadGate();
    syncPhaseUi();
  }

  /**
   * Marks a top field as user-owned on any edit not made by restoreProtectedTopFields, and writes
   * "user" into the base class's matching source field.
   */
  private void installTopFieldProtection() {
    if (scannerBusinessField != null) {
      scannerBusinessField.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
          if (restoringProtectedFields) return;
          String value = valueOf(scannerBusinessField);
          // The business name counts as a user edit only when it differs from the base class's
          // stored read name, so a fill with exactly that name leaves the field unprotected.
          if (!value.equals(readPrivateString("lastGeminiBusinessName"))) {
            businessProtectedByUser = true;
            protectedBusinessValue = value;
            writePrivateString("businessNameSource", "user");
          }
        }
      });
    }

    if (scannerLocalityField != null) {
      scannerLocalityField.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
          // Locality and address use the base class's own suppress flags instead; if such a flag
          // cannot be read, it counts as false and the edit is tracked.
          if (!restoringProtectedFields && !readPrivateBoolean("suppressLocalitySourceTracking")) {
            localityProtectedByUser = true;
            protectedLocalityValue = valueOf(scannerLocalityField);
            writePrivateString("localitySource", "user");
          }
        }
      });
    }

    if (scannerAddressField != null) {
      scannerAddressField.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
          if (!restoringProtectedFields && !readPrivateBoolean("suppressAddressSourceTracking")) {
            addressProtectedByUser = true;
            protectedAddressValue = valueOf(scannerAddressField);
            writePrivateString("addressSource", "user");
          }
        }
      });
    }
  }

  /**
   * Puts each user-owned top field back to the saved value if something else changed it; the
   * try/finally clears the flag even if setText throws.
   */
  private void restoreProtectedTopFields() {
    restoringProtectedFields = true;
    try {
      if (businessProtectedByUser && scannerBusinessField != null
        && !valueOf(scannerBusinessField).equals(protectedBusinessValue)) {
        scannerBusinessField.setText(protectedBusinessValue);
        writePrivateString("businessNameSource", "user");
      }
      if (localityProtectedByUser && scannerLocalityField != null
        && !valueOf(scannerLocalityField).equals(protectedLocalityValue)) {
        scannerLocalityField.setText(protectedLocalityValue);
        writePrivateString("localitySource", "user");
      }
      if (addressProtectedByUser && scannerAddressField != null
        && !valueOf(scannerAddressField).equals(protectedAddressValue)) {
        scannerAddressField.setText(protectedAddressValue);
        writePrivateString("addressSource", "user");
      }
    } finally {
      restoringProtectedFields = false;
    }
  }

  /**
   * Forgets every user-owned value and card link; it is called only when syncImagesRevision sees a
   * new session id.
   */
  private void clearManualProtectionForNewSession() {
    businessProtectedByUser = false;
    localityProtectedByUser = false;
    addressProtectedByUser = false;
    protectedBusinessValue = "";
    protectedLocalityValue = "";
    protectedAddressValue = "";
    preservedRowCorrections.clear();
    reviewCardStates.clear();
  }

  /**
   * Finds review cards, meaning LinearLayout children of the results that have a remove button and
   * at least four EditTexts. It records the values the read produced, matches each card to a saved
   * correction and applies it, then drops state for cards no longer attached.
   */
  private void scanReviewCardsForManualProtection() {
    if (scannerAnalysisResults == null) return;

    // Corrections already bound to a live card are reserved first, so one correction is never
    // applied to two cards.
    IdentityHashMap<ManualRowCorrection, Boolean> usedInThisPass =
      new IdentityHashMap<>();
    for (ReviewCardState state : reviewCardStates.values()) {
      if (state != null && state.card != null
        && state.card.getParent() == scannerAnalysisResults
        && state.correction != null) {
        usedInThisPass.put(state.correction, Boolean.TRUE);
      }
    }

    for (int index = 0; index < scannerAnalysisResults.getChildCount(); index++) {
      View child = scannerAnalysisResults.getChildAt(index);
      if (!(child instanceof LinearLayout)) continue;

      LinearLayout card = (LinearLayout) child;
      // Cards already tracked are skipped, so watchers and the touch listener are attached once
      // per card instance.
      if (reviewCardStates.containsKey(card)) continue;
      Button removeButton = findButtonContaining(card, "Rimuovi questa voce");
      if (removeButton == null) continue;

      ArrayList<EditText> fields = new ArrayList<>();
      collectEditTexts(card, fields);
      // The first four fields in tree order are taken as name, variant, price and description.
      if (fields.size() < 4) continue;

      ReviewCardState state = new ReviewCardState();
      state.card = card;
      state.removeButton = removeButton;
      state.name = fields.get(0);
      state.variant = fields.get(1);
      state.price = fields.get(2);
      state.description = fields.get(3);
      // Snapshot taken before any correction is applied, so the ai* values hold what the read
      // produced.
      state.aiCategory = categoryFromCard(card);
      state.aiName = valueOf(state.name);
      state.aiVariant = valueOf(state.variant);
      state.aiPrice = valueOf(state.price);
      state.aiDescription = valueOf(state.description);

      ManualRowCorrection correction = findMatchingCorrection(state, usedInThisPass);
      if (correction != null) {
        state.correction = correction;
        usedInThisPass.put(correction, Boolean.TRUE);

        // A saved removal is replayed by clicking the card's remove button; the state is stored
        // first, and no field watchers are attached to this card.
        if (correction.removed) {
          reviewCardStates.put(card, state);
          removeButton.performClick();
          continue;
        }

        applyCorrection(state, correction);
      }

      attachManualFieldWatcher(state, state.name, 0);
      attachManualFieldWatcher(state, state.variant, 1);
      attachManualFieldWatcher(state, state.price, 2);
      attachManualFieldWatcher(state, state.description, 3);

      // Removal is recorded on ACTION_UP inside the button, before the base class's click removes
      // the card. Returning false keeps the click working.
      removeButton.setOnTouchListener((touched, event) -> {
        if (releasedInside(touched, event)) {
          ensureCorrection(state).removed = true;
        }
        return false;
      });

      reviewCardStates.put(card, state);
    }

    // Cards are collected first and removed afterwards, because removing from keySet while
    // iterating it would throw ConcurrentModificationException.
    ArrayList<LinearLayout> stale = new ArrayList<>();
    for (LinearLayout card : reviewCardStates.keySet()) {
      if (card == null || card.getParent() != scannerAnalysisResults) {
        stale.add(card);
      }
    }
    for (LinearLayout card : stale) reviewCardStates.remove(card);
  }

  /**
   * Scores every unused correction. A name match is required: 10 for the saved AI name, 9 for a
   * user-edited name. Then it adds 4 (or 3 via an edited variant) for the variant, 2 for the
   * category and 1 for a non-empty description. Example: name and category match, variant differs
   * and was not edited, description empty gives 10 + 2 = 12. The highest score wins, and a tie
   * keeps the earlier correction.
   */
  private ManualRowCorrection findMatchingCorrection(
    ReviewCardState state,
    IdentityHashMap<ManualRowCorrection, Boolean> usedInThisPass
  ) {
    ManualRowCorrection best = null;
    int bestScore = -1;
    String aiNameKey = normalizeKey(state.aiName);
    String aiVariantKey = normalizeKey(state.aiVariant);
    String aiCategoryKey = normalizeKey(state.aiCategory);
    String aiDescriptionKey = normalizeKey(state.aiDescription);

    for (ManualRowCorrection correction : preservedRowCorrections) {
      if (correction == null || usedInThisPass.containsKey(correction)) continue;
      String savedAiKey = normalizeKey(correction.aiName);
      String savedEditedKey = normalizeKey(correction.name);
      int score;
      // An empty AI name never matches, so rows without a name never receive a saved correction.
      if (!aiNameKey.isEmpty() && aiNameKey.equals(savedAiKey)) {
        score = 10;
      } else if (correction.nameEdited && !aiNameKey.isEmpty()
        && aiNameKey.equals(savedEditedKey)) {
        score = 9;
      } else {
        continue;
      }

      String savedAiVariantKey = normalizeKey(correction.aiVariant);
      String savedEditedVariantKey = normalizeKey(correction.variant);
      // Two empty variants count as equal and still add 4.
      if (aiVariantKey.equals(savedAiVariantKey)) score += 4;
      else if (correction.variantEdited && aiVariantKey.equals(savedEditedVariantKey)) score += 3;
      if (aiCategoryKey.equals(normalizeKey(correction.aiCategory))) score += 2;
      if (!aiDescriptionKey.isEmpty()
        && aiDescriptionKey.equals(normalizeKey(correction.aiDescription))) score += 1;
      if (score > bestScore) {
        best = correction;
        bestScore = score;
      }
    }
    // Any name match scores at least 9, so this returns null only when no correction matched by
    // name.
    return bestScore >= 9 ? best : null;
  }

  /**
   * Writes only the fields the user changed, leaving the others at the new read's values;
   * suppressTracking stops this card's own watchers from recording these writes.
   */
  private void applyCorrection(ReviewCardState state, ManualRowCorrection correction) {
    state.suppressTracking = true;
    try {
      if (correction.nameEdited) state.name.setText(correction.name);
      if (correction.variantEdited) state.variant.setText(correction.variant);
      if (correction.priceEdited) state.price.setText(correction.price);
      if (correction.descriptionEdited) state.description.setText(correction.description);
    } finally {
      state.suppressTracking = false;
    }
  }

  /**
   * kind selects the field: 0 for name, 1 for variant, 2 for price, 3 for description. Each edit
   * creates the correction on demand, sets the edited flag by comparing the normalized value with
   * the AI value, and stores the current text.
   */
  private void attachManualFieldWatcher(ReviewCardState state, EditText field, int kind) {
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable editable) {
        if (state.suppressTracking) return;
        ManualRowCorrection correction = ensureCorrection(state);
        String value = valueOf(field);
        if (kind == 0) {
          correction.nameEdited = !sameText(value, state.aiName);
          correction.name = value;
        } else if (kind == 1) {
          correction.variantEdited = !sameText(value, state.aiVariant);
          correction.variant = value;
        } else if (kind == 2) {
          // Prices compare numerically when they parse: "4,50" becomes "4.50" and then 4.5, so
          // changing the AI value "4.5" to "4,50" is not marked as an edit.
          correction.priceEdited = !samePrice(value, state.aiPrice);
          correction.price = value;
        } else {
          correction.descriptionEdited = !sameText(value, state.aiDescription);
          correction.description = value;
        }
        // If every field is reverted to its AI value, the correction is dropped, unless the card
        // was marked removed.
        removeCorrectionIfUnused(state, correction);
      }
    });
  }

  /**
   * Creates and registers a correction whose current values start equal to the card's AI values,
   * so fields that are not edited read as unchanged.
   */
  private ManualRowCorrection ensureCorrection(ReviewCardState state) {
    if (state.correction != null) return state.correction;
    ManualRowCorrection correction = new ManualRowCorrection();
    correction.aiCategory = state.aiCategory;
    correction.aiName = state.aiName;
    correction.aiVariant = state.aiVariant;
    correction.aiPrice = state.aiPrice;
    correction.aiDescription = state.aiDescription;
    correction.name = state.aiName;
    correction.variant = state.aiVariant;
    correction.price = state.aiPrice;
    correction.description = state.aiDescription;
    preservedRowCorrections.add(correction);
    state.correction = correction;
    return correction;
  }

  private void removeCorrectionIfUnused(ReviewCardState state, ManualRowCorrection correction) {
    if (correction != null && !correction.removed
      && !correction.nameEdited && !correction.variantEdited
      && !correction.priceEdited && !correction.descriptionEdited) {
      preservedRowCorrections.remove(correction);
      state.correction = null;
    }
  }

  /**
   * Returns the first non-empty plain TextView among the card's direct children, cut before the
   * first " · " separator; for example, "A · B" gives "A". It returns "" when there is no such
   * view.
   */
  private String categoryFromCard(LinearLayout card) {
    if (card == null) return "";
    for (int index = 0; index < card.getChildCount(); index++) {
      View child = card.getChildAt(index);
      // Button and EditText both extend TextView, so they are excluded explicitly to keep only
      // label text.
      if (child instanceof TextView && !(child instanceof EditText)
        && !(child instanceof Button)) {
        String value = ((TextView) child).getText() == null
          ? "" : ((TextView) child).getText().toString().trim();
        if (value.isEmpty()) continue;
        int separator = value.indexOf(" · ");
        return separator >= 0 ? value.substring(0, separator).trim() : value;
      }
    }
    return "";
  }

  /**
   * Depth-first in child order; this order fixes which field the caller treats as name, variant,
   * price or description.
   */
  private void collectEditTexts(View view, ArrayList<EditText> target) {
    if (view instanceof EditText) {
      target.add((EditText) view);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        collectEditTexts(group.getChildAt(index), target);
      }
    }
  }

  private boolean sameText(String first, String second) {
    return normalizeKey(first).equals(normalizeKey(second));
  }

  private boolean samePrice(String first, String second) {
    return normalizePrice(first).equals(normalizePrice(second));
  }

  /**
   * The comma becomes a dot, then BigDecimal gives a plain form without trailing zeros, so "12,00"
   * becomes "12". Text that does not parse, such as "12 €", falls back to normalizeKey of the raw
   * value.
   */
  private String normalizePrice(String value) {
    String clean = value == null ? "" : value.trim().replace(',', '.');
    try {
      return new BigDecimal(clean).stripTrailingZeros().toPlainString();
    } catch (Exception ignored) {
      return normalizeKey(value);
    }
  }

  /**
   * Collapses whitespace runs into one space, trims, and lowercases with Locale.ROOT; null gives
   * "".
   */
  private String normalizeKey(String value) {
    if (value == null) return "";
    return value.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Null-safe and trimmed, so surrounding spaces never count as an edit.
   */
  private String valueOf(EditText field) {
    return field == null || field.getText() == null ? "" : field.getText().toString().trim();
  }

  /**
   * A new session id resets counters, attempts and all manual protection, and takes the current
   * signature as the baseline without a bump. Within the same session, a changed signature bumps
   * imagesRevision once per sync that sees the change.
   */
  private void syncImagesRevision() {
    String sessionId = readScanSessionId();
    String signature = currentImageSignature();
    if (!sessionId.equals(revisionSessionId)) {
      revisionSessionId = sessionId;
      revisionImageSignature = signature;
      imagesRevision = 0;
      activeAnalysisImagesRevision = -1;
      lastCompletedImagesRevision = -1;
      activeAttemptImageSignature = "";
      lastCompletedImageSignature = "";
      analysisAttemptArmed = false;
      lastAttemptFailed = false;
      clearManualProtectionForNewSession();
      return;
    }
    if (!signature.equals(revisionImageSignature)) {
      revisionImageSignature = signature;
      // Wrapping to 1 keeps the counter non-negative and apart from the -1 sentinel.
      imagesRevision = imagesRevision == Integer.MAX_VALUE ? 1 : imagesRevision + 1;
    }
  }

  /**
   * Any non-empty status without "in corso" ends an armed read. If the revision moved since
   * arming, the attempt is dropped unrecorded; otherwise its signature and revision become the
   * last completed read, and failure is read from the status color.
   */
  private void registerCompletedAnalysisIfNeeded() {
    if (!analysisAttemptArmed) return;
    if (scannerAnalysisStatus == null) return;
    String text = scannerAnalysisStatus.getText() == null ? "" : scannerAnalysisStatus.getText().toString().trim();
    // A status that is empty or still running, or an attempt with no captured signature, leaves
    // the attempt armed for a later status change.
    if (!text.isEmpty() && !text.contains("in corso") && !activeAttemptImageSignature.isEmpty()) {
      if (activeAnalysisImagesRevision != imagesRevision) {
        activeAttemptImageSignature = "";
        activeAnalysisImagesRevision = -1;
        analysisAttemptArmed = false;
        return;
      }
      lastCompletedImageSignature = activeAttemptImageSignature;
      lastCompletedImagesRevision = activeAnalysisImagesRevision;
      lastAttemptFailed = scannerAnalysisStatus.getCurrentTextColor() == ANALYSIS_ERROR_COLOR;
      activeAttemptImageSignature = "";
      activeAnalysisImagesRevision = -1;
      analysisAttemptArmed = false;
    }
  }

  /**
   * Enables the read and retry buttons only when images exist and they differ from the last
   * completed read by revision or signature. While a read is running, the read button's enabled
   * state is left alone, but retry is still updated.
   */
  private void syncReadGate() {
    if (scannerAnalyzeButton == null) return;
    syncImagesRevision();
    String signature = currentImageSignature();
    boolean noImages = signature.isEmpty();
    // Example: a read completes at revision 2 with signature S. Unchanged images keep revision 2
    // and S, so this is true and both buttons are disabled.
    boolean sameAsLastCompleted = !noImages
      && lastCompletedImagesRevision == imagesRevision
      && !lastCompletedImageSignature.isEmpty()
      && signature.equals(lastCompletedImageSignature);
    boolean analysisRunning = scannerAnalysisStatus != null
      && scannerAnalysisStatus.getText() != null
      && scannerAnalysisStatus.getText().toString().contains("in corso");
    if (!analysisRunning) {
      scannerAnalyzeButton.setEnabled(!noImages && !sameAsLastCompleted);
    }
    if (scannerRetryButton != null) {
      scannerRetryButton.setEnabled(!noImages && !sameAsLastCompleted);
    }
  }

  /**
   * Example: removing a photo and adding it back restores the old signature but bumps the revision
   * twice, so the revision differs from the last completed one and a new read is allowed.
   */
  private boolean hasImageVariationSinceLastRead() {
    syncImagesRevision();
    String signature = currentImageSignature();
    if (signature.isEmpty()) return false;
    if (lastCompletedImagesRevision < 0 || imagesRevision != lastCompletedImagesRevision) return true;
    return lastCompletedImageSignature.isEmpty() || !signature.equals(lastCompletedImageSignature);
  }

  /**
   * A missing field, an access failure or a null value all give "".
   */
  private String readScanSessionId() {
    try {
      Field field = Scanner827Activity.class.getDeclaredField("scanSessionId");
      field.setAccessible(true);
      Object value = field.get(this);
      return value == null ? "" : value.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * The session id is followed by "|index:uri" for each non-null URI, so reordering, adding or
   * removing photos changes the result; for example, session "s" with [u1, u2] gives
   * "s|0:u1|1:u2". A missing or empty list gives "", which callers read as no images.
   */
  private String currentImageSignature() {
    try {
      String sessionId = readScanSessionId();
      List<Uri> images = readSelectedImages();
      if (images == null || images.isEmpty()) return "";
      StringBuilder signature = new StringBuilder(sessionId);
      for (int i = 0; i < images.size(); i++) {
        Uri uri = images.get(i);
        if (uri != null) {
          signature.append('|').append(i).append(':').append(uri.toString());
        }
      }
      return signature.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Returns the base class's own list object, so the swap in reorderSelectedImages changes the
   * images the base class uses.
   */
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
   * Like the other read helpers, this returns its empty value (null here) when the field is
   * missing, inaccessible or of another type, so every caller must handle absence.
   */
  private TextView readPrivateTextView(String fieldName) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      Object value = field.get(this);
      return value instanceof TextView ? (TextView) value : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private EditText readPrivateEditText(String fieldName) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      Object value = field.get(this);
      return value instanceof EditText ? (EditText) value : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private LinearLayout readPrivateLinearLayout(String fieldName) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      Object value = field.get(this);
      return value instanceof LinearLayout ? (LinearLayout) value : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private String readPrivateString(String fieldName) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      Object value = field.get(this);
      return value == null ? "" : value.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * getBoolean throws for a field that is not boolean, which also yields false.
   */
  private boolean readPrivateBoolean(String fieldName) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.getBoolean(this);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Failures are ignored; null is stored as "".
   */
  private void writePrivateString(String fieldName, String value) {
    try {
      Field field = Scanner827Activity.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(this, value == null ? "" : value);
    } catch (Exception ignored) {}
  }

  /**
   * Tags the added controls so a preview item is never given a second set.
   */
  private static final String REORDER_TAG = "velrofen827-reorder";

  /**
   * Adds left and right arrows to each LinearLayout preview item that lacks them, and does nothing
   * with fewer than two previews. Each arrow captures its item's index at install time.
   */
  private void installImageReorderControls() {
    if (scannerImagePreviewStrip == null) return;
    int imageCount = scannerImagePreviewStrip.getChildCount();
    if (imageCount < 2) return;
    for (int index = 0; index < imageCount; index++) {
      View child = scannerImagePreviewStrip.getChildAt(index);
      if (!(child instanceof LinearLayout)) continue;
      LinearLayout item = (LinearLayout) child;
      boolean alreadyInstalled = false;
      for (int childIndex = 0; childIndex < item.getChildCount(); childIndex++) {
        if (REORDER_TAG.equals(item.getChildAt(childIndex).getTag())) {
          alreadyInstalled = true;
          break;
        }
      }
      if (alreadyInstalled) continue;

      int position = index;
      int photoNumber = index + 1;
      LinearLayout controls = new LinearLayout(this);
      controls.setTag(REORDER_TAG);
      controls.setOrientation(LinearLayout.HORIZONTAL);

      Button left = new Button(this);
      left.setText("←");
      left.setAllCaps(false);
      left.setTextSize(16);
      left.setMinHeight(dpLocal(48));
      left.setMinimumHeight(dpLocal(48));
      left.setTextColor(Color.rgb(35, 91, 58));
      left.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(239, 245, 241)));
      left.setContentDescription("Sposta pagina " + photoNumber + " a sinistra");
      // The first item cannot move left and the last cannot move right.
      left.setEnabled(index > 0);
      left.setOnClickListener(view -> reorderSelectedImages(position, position - 1));
      LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
      );
      leftParams.setMarginEnd(dpLocal(2));
      controls.addView(left, leftParams);

      Button right = new Button(this);
      right.setText("→");
      right.setAllCaps(false);
      right.setTextSize(16);
      right.setMinHeight(dpLocal(48));
      right.setMinimumHeight(dpLocal(48));
      right.setTextColor(Color.rgb(35, 91, 58));
      right.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(239, 245, 241)));
      right.setContentDescription("Sposta pagina " + photoNumber + " a destra");
      right.setEnabled(index < imageCount - 1);
      right.setOnClickListener(view -> reorderSelectedImages(position, position + 1));
      LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
      );
      rightParams.setMarginStart(dpLocal(2));
      controls.addView(right, rightParams);

      LinearLayout.LayoutParams controlsParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      );
      controlsParams.bottomMargin = dpLocal(4);
      // Inserted as the third child, or at the end if the item has fewer than two children.
      item.addView(controls, Math.min(2, item.getChildCount()), controlsParams);
    }
  }

  /**
   * Swaps two images in place in the base class's list, asks the base class to drop its current
   * analysis and refresh its image status, then replaces the status text with a prompt to read
   * again. Indices that are out of range or equal do nothing.
   */
  private void reorderSelectedImages(int from, int to) {
    List<Uri> images = readSelectedImages();
    if (images == null || from < 0 || to < 0 || from >= images.size() || to >= images.size() || from == to) return;
    Collections.swap(images, from, to);
    // The URIs are now in a different order, so the signature changes and this sync bumps
    // imagesRevision, which reopens the read gate.
    syncImagesRevision();
    invokeScannerPrivateNoArg("invalidateAnalysisForImageChange");
    invokeScannerPrivateNoArg("updateImageStatus");
    if (scannerAnalysisStatus != null) {
      scannerAnalysisStatus.setText("Ordine pagine modificato: controlla la sequenza e rileggi il menù/listino.");
      scannerAnalysisStatus.setTextColor(OK_COLOR);
    }
    if (scannerImagePreviewStrip != null) {
      // Posted so the arrows are added to whatever previews exist after the base class refresh.
      scannerImagePreviewStrip.post(this::installImageReorderControls);
    }
    syncReadGate();
    syncFallbackVisibility();
    syncPhaseUi();
  }

  /**
   * Looks only at parameterless methods declared on Scanner827Activity itself; every failure is
   * ignored, including an exception thrown by the invoked method, which arrives wrapped in
   * InvocationTargetException.
   */
  private void invokeScannerPrivateNoArg(String methodName) {
    try {
      Method method = Scanner827Activity.class.getDeclaredMethod(methodName);
      method.setAccessible(true);
      method.invoke(this);
    } catch (Exception ignored) {}
  }

  /**
   * Uses the error color, so syncFallbackVisibility treats this as an error and shows the panel
   * only if the last read failed.
   */
  private void showDuplicateReadBlockedMessage() {
    if (scannerAnalysisStatus != null) {
      scannerAnalysisStatus.setText("Queste foto sono già state lette. Correggi il risultato oppure modifica una foto prima di avviare una nuova lettura.");
      scannerAnalysisStatus.setTextColor(ANALYSIS_ERROR_COLOR);
    }
    syncReadGate();
    syncFallbackVisibility();
    syncPhaseUi();
  }

  /**
   * Picks one phase in priority order: completed by status prefix, then submit visible and
   * enabled, then validate visible, otherwise phase 1. Help text is hidden only when phase 1 is
   * idle and the images have not been read yet.
   */
  private void syncPhaseUi() {
    if (scannerPhaseStatus == null || scannerPhaseHelp == null) return;
    syncImagesRevision();
    String text = scannerAnalysisStatus == null || scannerAnalysisStatus.getText() == null
      ? "" : scannerAnalysisStatus.getText().toString().trim();
    boolean analysisRunning = text.contains("in corso");
    // Completion is detected only from the start of the status text.
    boolean completed = text.startsWith("Contributo inviato") || text.startsWith("Contributo già ricevuto");
    boolean readyToSubmit = scannerSubmitButton != null
      && scannerSubmitButton.getVisibility() == View.VISIBLE
      && scannerSubmitButton.isEnabled();
    boolean readyToValidate = scannerValidateButton != null
      && scannerValidateButton.getVisibility() == View.VISIBLE;
    boolean sameImagesAlreadyRead = lastCompletedImagesRevision == imagesRevision
      && !lastCompletedImageSignature.isEmpty()
      && lastCompletedImageSignature.equals(currentImageSignature());
    scannerPhaseHelp.setVisibility(View.VISIBLE);

    if (completed) {
      scannerPhaseStatus.setText("Completato · contributo inviato in verifica");
      scannerPhaseHelp.setText("L’invio è concluso. Le foto usate dallo Scanner non vengono archiviate come prova fotografica.");
    } else if (readyToSubmit) {
      scannerPhaseStatus.setText("Fase 3 di 3 · Invio definitivo");
      scannerPhaseHelp.setText("La bozza è stata verificata. Solo il pulsante “3 · Invia contributo” trasmette i dati a VelroFen.");
    } else if (readyToValidate) {
      scannerPhaseStatus.setText("Fase 2 di 3 · Controllo e correzione");
      scannerPhaseHelp.setText("Le correzioni manuali hanno priorità. Controlla nomi, formati, prezzi e descrizioni, poi premi “2 · Verifica dati”.");
    } else {
      scannerPhaseStatus.setText(analysisRunning
        ? "Fase 1 di 3 · Lettura AI in corso"
        : "Fase 1 di 3 · Lettura AI");
      if (analysisRunning) {
        scannerPhaseHelp.setText("VelroFen sta leggendo tutte le pagine selezionate. Attendi il risultato prima di modificare le immagini.");
      } else if (sameImagesAlreadyRead) {
        scannerPhaseHelp.setText("Questo blocco di foto è già stato letto. Modifica le immagini oppure correggi il risultato disponibile.");
      } else {
        scannerPhaseHelp.setText("");
        scannerPhaseHelp.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Recursively adds one watcher per EditText; the set's add returns false for fields already
   * guarded, so no field gets a second watcher.
   */
  private void installDraftEditGuards(View view) {
    if (view == null) return;
    if (view instanceof EditText && guardedDraftFields.add((EditText) view)) {
      ((EditText) view).addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable editable) { invalidateVerifiedDraftAfterUserEdit(); }
      });
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        installDraftEditGuards(group.getChildAt(index));
      }
    }
  }

  /**
   * An edit while submit is visible and enabled hides the submit button and asks for verification
   * again; writes made during restoreProtectedTopFields are skipped.
   */
  private void invalidateVerifiedDraftAfterUserEdit() {
    if (restoringProtectedFields) return;
    if (scannerSubmitButton == null || scannerAnalysisStatus == null) return;
    if (scannerSubmitButton.getVisibility() != View.VISIBLE || !scannerSubmitButton.isEnabled()) return;
    scannerSubmitButton.setVisibility(View.GONE);
    scannerAnalysisStatus.setText("Dati modificati: verifica di nuovo la bozza prima dell’invio.");
    scannerAnalysisStatus.setTextColor(OK_COLOR);
    // With submit hidden, readyToSubmit is false, so the posted syncPhaseUi falls back to phase 2
    // when validate is visible.
    scannerAnalysisStatus.post(this::syncPhaseUi);
  }

  /**
   * Shows the panel only for a status in the error color that is not running, whose text does not
   * start with one of the two excluded prefixes, and only when the last registered read failed;
   * every other case hides it.
   */
  private void syncFallbackVisibility() {
    if (scannerFallbackActions == null || scannerAnalysisStatus == null) return;
    String text = scannerAnalysisStatus.getText() == null ? "" : scannerAnalysisStatus.getText().toString().trim();
    if (text.isEmpty()) {
      scannerFallbackActions.setVisibility(View.GONE);
      return;
    }
    boolean analysisRunning = text.contains("in corso");
    boolean hasError = scannerAnalysisStatus.getCurrentTextColor() == ANALYSIS_ERROR_COLOR && !analysisRunning;
    if (hasError && (text.startsWith("Seleziona almeno una foto") || text.startsWith("Sessione non disponibile"))) {
      scannerFallbackActions.setVisibility(View.GONE);
    } else if (hasError) {
      scannerFallbackActions.setVisibility(lastAttemptFailed ? View.VISIBLE : View.GONE);
    } else {
      scannerFallbackActions.setVisibility(View.GONE);
    }
  }

  /**
   * Starts MainActivity with one boolean extra that selects photo or manual entry; this activity
   * stays open.
   */
  private void openMainContributionFlow(boolean photos) {
    Intent intent = new Intent(this, MainActivity.class);
    if (photos) intent.putExtra("open_photo_contribution", true);
    else intent.putExtra("open_manual_price", true);
    startActivity(intent);
  }

  /**
   * Only the primary button gets custom colors; the others keep the default style with lowercase
   * text preserved.
   */
  private Button fallbackButton(String text, boolean primary) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    if (primary) {
      button.setTextColor(Color.WHITE);
      button.setBackgroundColor(Color.rgb(25, 135, 84));
    }
    return button;
  }

  private LinearLayout.LayoutParams fullWidth() {
    return new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
  }

  private LinearLayout.LayoutParams fullWidthWithTopMargin() {
    LinearLayout.LayoutParams params = fullWidth();
    params.topMargin = dpLocal(6);
    return params;
  }

  /**
   * Returns the first Button whose text contains textPart, searching depth-first in child order,
   * or null if none matches.
   */
  private Button findButtonContaining(View view, String textPart) {
    if (view instanceof Button) {
      CharSequence text = ((Button) view).getText();
      if (text != null && text.toString().contains(textPart)) return (Button) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        Button found = findButtonContaining(group.getChildAt(index), textPart);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** True for a finger lifted inside the view, the touch that also makes its click. */
  private static boolean releasedInside(View view, MotionEvent event) {
    // Coordinates are relative to the view, so 0 up to its width and height means the finger was
    // lifted inside it.
    return event != null && event.getAction() == MotionEvent.ACTION_UP
      && event.getX() >= 0 && event.getX() < view.getWidth()
      && event.getY() >= 0 && event.getY() < view.getHeight();
  }

  /**
   * Converts dp to pixels with rounding: 8 dp at density 2.75 gives 22 px.
   */
  private int dpLocal(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * On a touch down outside the focused EditText's global visible rect, clears focus and hides the
   * keyboard, then dispatches the event normally; the event is never consumed here.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
      View focused = getCurrentFocus();
      if (focused instanceof EditText) {
        Rect bounds = new Rect();
        focused.getGlobalVisibleRect(bounds);
        if (!bounds.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
          focused.clearFocus();
          InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          // A null window token means the view is detached; the keyboard is then left as it is.
          if (inputMethodManager != null && focused.getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
          }
        }
      }
    }
    return super.dispatchTouchEvent(event);
  }

  /**
   * Per-card state: the card's views, the values the read produced (captured when the card is
   * first seen), its linked correction if any, and a flag that mutes the field watchers while
   * corrections are written.
   */
  private static final class ReviewCardState {
    LinearLayout card;
    Button removeButton;
    EditText name;
    EditText variant;
    EditText price;
    EditText description;
    String aiCategory;
    String aiName;
    String aiVariant;
    String aiPrice;
    String aiDescription;
    ManualRowCorrection correction;
    boolean suppressTracking;
  }

  /**
   * User changes to one row, kept across card rebuilds: the AI values used for matching, the
   * current values, a per-field edited flag and whether the row was removed. The current values
   * default to "", but ensureCorrection seeds them with the AI values.
   */
  private static final class ManualRowCorrection {
    String aiCategory;
    String aiName;
    String aiVariant;
    String aiPrice;
    String aiDescription;
    String name = "";
    String variant = "";
    String price = "";
    String description = "";
    boolean nameEdited;
    boolean variantEdited;
    boolean priceEdited;
    boolean descriptionEdited;
    boolean removed;
  }
}
