/*
 * Abstract base for search-result rows. The constructor inflates the subclass's layout into this
 * RelativeLayout and paints the background. The background is the selected color when the row is
 * selected, and otherwise alternates by index. Every color goes through Utils.changeHueToTheme
 * before it is applied.
 */
package com.bralevio.rc;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bralevio.rc.core.data.GenericListItem;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.utils.NobexUtils;

public abstract class SearchResult extends RelativeLayout {
    public GenericListItem item;
    public int index;

    public SearchResult(Context context, GenericListItem item, int index) {
        super(context);
        this.item = item;
        this.index = index;
        // getLayoutId runs here, before the subclass constructor has set its own fields, so an
        // override must not depend on them.
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        updateBackground();
    }

    protected abstract int getLayoutId();

    @Override
    public void setSelected(boolean selected) {
        // The background is repainted only on a real change; setting the same selection state
        // again does nothing.
        if (selected != this.isSelected()) {
            super.setSelected(selected);
            updateBackground();
        }
    }

    /**
     * The row height is the search_item_height integer resource read as dp and converted to
     * pixels; the LinearLayout params suit a LinearLayout parent.
     */
    public void setHeight() {
        int heightInDP = NobexUtils.getResInteger(R.integer.search_item_height);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) NobexUtils.dpToPx(heightInDP));
        this.setLayoutParams(lp);
    }

    private void updateBackground() {
        if (this.isSelected()) {
            int selected = this.getResources().getColor(R.color.search_results_selected);
            this.setBackgroundColor(Utils.changeHueToTheme(selected));
        } else {
            // Alternate row colors
            if ((index % 2) == 0) {
                // Index 0, 2 and 4 take the highlight color, and 1, 3 and 5 the non-highlight one;
                // a negative odd index gives -1 above and also takes the non-highlight color.
                int highlight = this.getResources().getColor(R.color.search_results_highlight);
                this.setBackgroundColor(Utils.changeHueToTheme(highlight));
            } else {
                int nonHighlight = this.getResources()
                        .getColor(R.color.search_results_non_highlight);
                this.setBackgroundColor(Utils.changeHueToTheme(nonHighlight));
            }
        }
    }

    /**
     * Subclasses override this to refresh more than the background.
     */
    public void updateItem() {
        updateBackground();
    }
}
