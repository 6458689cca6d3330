/*
 * Adds replace and remove buttons for problem pages inside the page status panel built by
 * Scanner827Step31Activity. Because super.setContentView runs first, the parent class's watcher on
 * the same analysis status view is registered earlier, so its posted render is queued ahead of
 * decorateProblemPages. Decoration reads the same "page_statuses" array and asks
 * Scanner827Rules.pageAction which buttons each page gets. It appends them in a tagged box to the
 * parent's panel, which it obtains by reflection. Button clicks and status messages invoke private
 * Scanner827Activity methods reflectively, with a local fallback for the status text.
 */
package it.velrofen.app;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scanner827Step32Activity extends Scanner827Step31Activity {
    private static final int WARNING_COLOR = Color.rgb(157, 99, 12);
    private static final int MUTED_COLOR = Color.rgb(92, 104, 96);

    /**
     * These are this class's own references to the core views; the parent class's copies are
     * private to it.
     */
    private TextView analysisStatus;
    private TextView imageStatus;
    /**
     * Status array text last decorated. It is cleared whenever the box is removed so the next pass
     * rebuilds it.
     */
    private String lastActionsFingerprint = "";

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Runs after super, so the parent's panel has already been inserted when this class
        // registers its watchers.
        installTargetedPageActions();
    }

    private void installTargetedPageActions() {
        analysisStatus = readCoreTextView("analysisStatus");
        imageStatus = readCoreTextView("imageStatus");
        if (analysisStatus != null) {
            analysisStatus.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    analysisStatus.post(() -> decorateProblemPages());
                }
            });
        }
        if (imageStatus != null) {
            imageStatus.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    lastActionsFingerprint = "";
                    removeExistingActionBox();
                }
            });
        }
    }

    private void decorateProblemPages() {
        JSONObject response = step29LastAnalysisResponse();
        if (response == null) {
            lastActionsFingerprint = "";
            removeExistingActionBox();
            return;
        }
        JSONArray statuses = response.optJSONArray("page_statuses");
        if (statuses == null || statuses.length() == 0) {
            lastActionsFingerprint = "";
            removeExistingActionBox();
            return;
        }
        String fingerprint = statuses.toString();
        // The parent's rebuild calls removeAllViews, which also drops this box. In that case
        // findActionBox returns null and the box is recreated even for unchanged data.
        if (fingerprint.equals(lastActionsFingerprint) && findActionBox() != null) return;
        lastActionsFingerprint = fingerprint;
        // Removing first keeps at most one tagged box inside the panel.
        removeExistingActionBox();

        LinearLayout panel = readStep31PagePanel();
        // Decorates only a panel the parent class has made visible; a hidden or absent panel
        // leaves nothing to attach to.
        if (panel == null || panel.getVisibility() != View.VISIBLE) return;

        LinearLayout actionBox = new LinearLayout(this);
        // The tag is how findActionBox and removeExistingActionBox pick this box out of the
        // panel's children.
        actionBox.setTag("scanner827_step32_actions");
        actionBox.setOrientation(LinearLayout.VERTICAL);
        actionBox.setPadding(dpLocal(0), dpLocal(8), dpLocal(0), dpLocal(2));

        TextView hint = new TextView(this);
        hint.setText("Correggi solo le pagine problematiche. Dopo la modifica premi di nuovo “Leggi menù / listino”: la lettura AI non parte automaticamente.");
        hint.setTextSize(12);
        hint.setTextColor(MUTED_COLOR);
        hint.setPadding(0, 0, 0, dpLocal(6));
        actionBox.addView(hint, matchWrap());

        int count = 0;
        for (int index = 0; index < statuses.length(); index++) {
            JSONObject item = statuses.optJSONObject(index);
            if (item == null) continue;
            int pageNumber = item.optInt("page_number", index + 1);
            // Core methods take zero-based indexes, so page 3 maps to index 2. When page_number is
            // missing the fallback gives back the loop index.
            int zeroBasedIndex = pageNumber - 1;
            String status = Scanner827Rules.normalizePageStatus(item.optString("status", "UNKNOWN"));
            // Only "REPLACE" and "REPLACE_OR_REMOVE" add buttons. Any other action adds nothing
            // for that page.
            String action = Scanner827Rules.pageAction(status);
            if ("REPLACE".equals(action)) {
                Button replace = new Button(this);
                replace.setText("Sostituisci pagina " + pageNumber);
                replace.setAllCaps(false);
                replace.setOnClickListener(view -> openReplacementChooser(zeroBasedIndex));
                actionBox.addView(replace, matchWrap());
                count++;
            } else if ("REPLACE_OR_REMOVE".equals(action)) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                Button replace = new Button(this);
                replace.setText("Sostituisci pagina " + pageNumber);
                replace.setAllCaps(false);
                replace.setOnClickListener(view -> openReplacementChooser(zeroBasedIndex));
                // Zero width with weight 1 on both buttons splits the row evenly between them.
                LinearLayout.LayoutParams replaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                replaceParams.setMarginEnd(dpLocal(4));
                row.addView(replace, replaceParams);
                Button remove = new Button(this);
                remove.setText("Rimuovi pagina " + pageNumber);
                remove.setAllCaps(false);
                remove.setOnClickListener(view -> deleteSelectedImage(zeroBasedIndex));
                LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                removeParams.setMarginStart(dpLocal(4));
                row.addView(remove, removeParams);
                actionBox.addView(row, matchWrap());
                count++;
            }
        }
        // With no actionable page the box is never attached, so the hint is not shown on its own.
        if (count == 0) return;

        TextView note = new TextView(this);
        note.setText("Se selezioni di nuovo lo stesso file nello stesso ordine, il gate anti-costo blocca una nuova lettura. La verifica del contenuto identico con URI diversa viene gestita separatamente.");
        note.setTextSize(11.5f);
        note.setTextColor(WARNING_COLOR);
        note.setPadding(0, dpLocal(5), 0, 0);
        actionBox.addView(note, matchWrap());
        panel.addView(actionBox, matchWrap());
    }

    /**
     * Calls the core private method by reflection. Any failure, including an exception thrown
     * inside it, shows an error status instead.
     */
    private void openReplacementChooser(int index) {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod("openReplacementChooser", int.class);
            method.setAccessible(true);
            method.invoke(this, index);
        } catch (Exception ignored) {
            setLocalStatus("Non è stato possibile aprire la sostituzione della pagina.", true);
        }
    }

    /**
     * The success message is set only when the reflective call returns without throwing.
     */
    private void deleteSelectedImage(int index) {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod("deleteSelectedImage", int.class);
            method.setAccessible(true);
            method.invoke(this, index);
            setLocalStatus("Pagina rimossa. Premi “Leggi menù / listino” per analizzare il nuovo blocco.", false);
        } catch (Exception ignored) {
            setLocalStatus("Non è stato possibile rimuovere la pagina.", true);
        }
    }

    /**
     * The parent's panel field is private, so it is read reflectively. Any failure returns null
     * and disables decoration and removal.
     */
    private LinearLayout readStep31PagePanel() {
        try {
            Field field = Scanner827Step31Activity.class.getDeclaredField("pageStatusPanel");
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof LinearLayout ? (LinearLayout) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private View findActionBox() {
        LinearLayout panel = readStep31PagePanel();
        if (panel == null) return null;
        for (int index = 0; index < panel.getChildCount(); index++) {
            View child = panel.getChildAt(index);
            if ("scanner827_step32_actions".equals(child.getTag())) return child;
        }
        return null;
    }

    /**
     * Does nothing if the panel or the tagged box is absent, so it can be called repeatedly.
     */
    private void removeExistingActionBox() {
        LinearLayout panel = readStep31PagePanel();
        if (panel == null) return;
        View actionBox = findActionBox();
        if (actionBox != null) panel.removeView(actionBox);
    }

    private TextView readCoreTextView(String fieldName) {
        try {
            Field field = Scanner827Activity.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(this);
            return value instanceof TextView ? (TextView) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers the core setAnalysisStatus. If that cannot be invoked, it writes the text directly,
     * with null treated as empty, and uses red for errors and green otherwise.
     */
    private void setLocalStatus(String message, boolean error) {
        try {
            Method method = Scanner827Activity.class.getDeclaredMethod("setAnalysisStatus", String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(this, message, error);
        } catch (Exception ignored) {
            if (analysisStatus != null) {
                analysisStatus.setText(message == null ? "" : message);
                analysisStatus.setTextColor(error ? Color.rgb(139, 47, 47) : Color.rgb(38, 91, 52));
            }
        }
    }

    /**
     * A new params object is built for each call because each added view is given its own
     * instance.
     */
    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private String clean(String value) {
        if (value == null) return "";
        return value.replaceAll("\\s+", " ").trim();
    }

    /**
     * Converts dp to pixels and rounds to the nearest whole pixel, matching the parent's helper.
     */
    private int dpLocal(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
