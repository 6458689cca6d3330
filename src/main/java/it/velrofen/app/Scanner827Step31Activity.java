/*
 * Adds a per-page status panel under the core analysis status view and fills it from the last
 * analysis response. After the content view is set, the core analysisStatus and imageStatus views
 * are read by reflection and a hidden vertical panel is inserted into the analysis status view's
 * parent. A change to the analysis status text posts a render that rebuilds one coloured row per
 * entry of "page_statuses". A change to the image status hides the panel and clears
 * lastRenderedFingerprint. That fingerprint is shared by both watchers and the renderer, and lets
 * the renderer skip rebuilding rows it has already drawn.
 */
package it.velrofen.app;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scanner827Step31Activity extends Scanner827Step30Activity {
    private static final int OK_COLOR = Color.rgb(38, 91, 52);
    private static final int WARNING_COLOR = Color.rgb(157, 99, 12);
    private static final int ERROR_COLOR = Color.rgb(139, 47, 47);
    private static final int MUTED_COLOR = Color.rgb(92, 104, 96);

    private TextView analysisStatus;
    private TextView imageStatus;
    private LinearLayout pageStatusPanel;
    /**
     * JSON text of the status array last drawn. Empty means nothing is rendered, so the next
     * render always rebuilds.
     */
    private String lastRenderedFingerprint = "";

    @Override
    public void setContentView(View view) {
        // Super runs first so the passed view is in place before the panel is inserted next to the
        // status view.
        super.setContentView(view);
        installPageStatusPanel();
    }

    private void installPageStatusPanel() {
        analysisStatus = readCoreTextView("analysisStatus");
        imageStatus = readCoreTextView("imageStatus");
        // Index-based insertion needs a LinearLayout parent. Otherwise pageStatusPanel stays null,
        // and renderPageStatuses returns at once.
        if (analysisStatus == null || !(analysisStatus.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) analysisStatus.getParent();
        pageStatusPanel = new LinearLayout(this);
        pageStatusPanel.setOrientation(LinearLayout.VERTICAL);
        pageStatusPanel.setPadding(dpLocal(10), dpLocal(8), dpLocal(10), dpLocal(8));
        pageStatusPanel.setBackgroundColor(Color.WHITE);
        // Starts hidden and is made visible only once at least one status row has been built.
        pageStatusPanel.setVisibility(View.GONE);
        // For example, a status view at index 3 in a parent of 6 children gives insertIndex 5. In
        // a parent of 4 children the result is clamped to 4, which appends at the end.
        int index = parent.indexOfChild(analysisStatus);
        // Inserted two positions after the core status view, clamped to the child count.
        int insertIndex = Math.min(parent.getChildCount(), Math.max(0, index + 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpLocal(4);
        params.bottomMargin = dpLocal(8);
        parent.addView(pageStatusPanel, insertIndex, params);

        analysisStatus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Posting defers the rebuild until after the text change callback has finished,
                // instead of changing the layout inside the watcher.
                analysisStatus.post(() -> renderPageStatuses());
            }
        });
        if (imageStatus != null) {
            imageStatus.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Clearing the fingerprint forces the next render to rebuild even if the
                    // statuses JSON is identical.
                    lastRenderedFingerprint = "";
                    if (pageStatusPanel != null) pageStatusPanel.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Hides the panel and resets the fingerprint when there is no response or the array is missing
     * or empty. Otherwise it redraws a title and one row per object entry.
     */
    private void renderPageStatuses() {
        if (pageStatusPanel == null) return;
        JSONObject response = step29LastAnalysisResponse();
        if (response == null) {
            pageStatusPanel.setVisibility(View.GONE);
            lastRenderedFingerprint = "";
            return;
        }
        JSONArray statuses = response.optJSONArray("page_statuses");
        if (statuses == null || statuses.length() == 0) {
            pageStatusPanel.setVisibility(View.GONE);
            lastRenderedFingerprint = "";
            return;
        }
        String fingerprint = statuses.toString();
        // Skips only when the data is unchanged and the panel is still showing. A hidden panel
        // with the same data is rebuilt.
        if (fingerprint.equals(lastRenderedFingerprint) && pageStatusPanel.getVisibility() == View.VISIBLE) return;
        lastRenderedFingerprint = fingerprint;
        // Drops the previous rows, and any views other code appended to the panel, so rows don't
        // pile up across renders.
        pageStatusPanel.removeAllViews();
        TextView title = new TextView(this);
        title.setText("Stato pagine · " + statuses.length());
        title.setTextSize(14);
        title.setTextColor(Color.rgb(24, 32, 24));
        title.setPadding(0, 0, 0,dpLocal(5));
        pageStatusPanel.addView(title, matchWrap());

        for (int index = 0; index < statuses.length(); index++) {
            JSONObject item = statuses.optJSONObject(index);
            if (item == null) continue;
            // A missing page_number falls back to the 1-based position, so the third entry shows
            // as page 3.
            int page = item.optInt("page_number", index + 1);
            String status = Scanner827Rules.normalizePageStatus(item.optString("status", "UNKNOWN"));
            String reason = clean(item.optString("reason", ""));
            // Negative counts clamp to 0, which suppresses the count part of the row.
            int itemCount = Math.max(0, item.optInt("item_count", 0));
            TextView row = new TextView(this);
            row.setTextSize(12.5f);
            row.setTextColor(statusColor(status));
            row.setPadding(0, dpLocal(3), 0, dpLocal(3));
            StringBuilder text = new StringBuilder();
            text.append("Pagina ").append(page).append(" · ").append(statusLabel(status));
            if (itemCount > 0) {
                // A count of 1 reads "1 voce" and a count of 4 reads "4 voci".
                text.append(" · ").append(itemCount).append(itemCount == 1 ? " voce" : " voci");
            }
            if (!reason.isEmpty()) text.append("\n").append(reason);
            row.setText(text.toString());
            pageStatusPanel.addView(row, matchWrap());
        }
        pageStatusPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Statuses outside the four named cases, including the "UNKNOWN" default, fall to the last
     * label.
     */
    private String statusLabel(String status) {
        switch (status) {
            case "OK":
                return "Letta bene";
            case "PARTIAL_READ":
                return "Lettura parziale";
            case "LOW_QUALITY":
                return "Qualità insufficiente";
            case "NOT_RELEVANT":
                return "— non pertinente";
            default:
                return "? stato da controllare";
        }
    }

    /**
     * NOT_RELEVANT has no case here, so it shares the muted colour with unknown statuses.
     */
    private int statusColor(String status) {
        switch (status) {
            case "OK":
                return OK_COLOR;
            case "PARTIAL_READ":
                return WARNING_COLOR;
            case "LOW_QUALITY":
                return ERROR_COLOR;
            default:
                return MUTED_COLOR;
        }
    }

    /**
     * Reads a field declared on Scanner827Activity. A missing field, an access failure or a
     * non-TextView value all yield null.
     */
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

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Collapses every whitespace run, including newlines, to one space and trims. For example "a\n
     * b " becomes "a b", so a reason fits on the line after the row header.
     */
    private String clean(String value) {
        if (value == null) return "";
        return value.replaceAll("\\s+", " ").trim();
    }

    /**
     * Converts dp to pixels with rounding. For example, 10 dp at density 2.75 gives 27.5, which
     * rounds to 28.
     */
    private int dpLocal(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
