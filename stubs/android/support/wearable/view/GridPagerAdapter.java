// Stand-in for the Wearable Support Library's GridPagerAdapter (android.support.wearable.view),
// written from this project's callers.
package android.support.wearable.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {
    // The pager this adapter is set on, told about data changes.
    GridViewPager pager;

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    public abstract Object instantiateItem(ViewGroup container, int row, int column);

    public abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * The column to show when the pager arrives at this row.
     */
    public int getCurrentColumnForRow(int row, int currentColumn) {
        return 0;
    }

    /**
     * Makes the pager drop its page and ask the adapter again.
     */
    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }
}
