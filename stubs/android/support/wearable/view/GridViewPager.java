// Stand-in for the Wearable Support Library's GridViewPager (android.support.wearable.view),
// written from this project's callers. It keeps one page, the current one, and moves one column
// per horizontal swipe.
package android.support.wearable.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class GridViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                            int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    GridPagerAdapter adapter;
    private OnPageChangeListener listener;
    // Told to measure and draw again when the page changes.
    DotsPageIndicator indicator;
    int currentRow;
    int currentColumn;
    // The adapter's object for the page on show, or null when none is.
    private Object currentItem;
    private boolean populated;
    private float downX;
    private float downY;
    private final Runnable populateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!populated) {
                currentColumn = adapter.getCurrentColumnForRow(currentRow, currentColumn);
                showPage(currentRow, currentColumn);
            }
        }
    };

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Shows the adapter's pages. The first page is built on a later turn of the main looper, not
     * inside this call.
     */
    public void setAdapter(GridPagerAdapter adapter) {
        mainHandler.removeCallbacks(populateRunnable);
        if (this.adapter != null) {
            destroyCurrent();
            this.adapter.pager = null;
        }
        this.adapter = adapter;
        currentRow = 0;
        currentColumn = 0;
        populated = false;
        if (adapter != null) {
            adapter.pager = this;
            mainHandler.post(populateRunnable);
        }
        updateIndicator();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves to the given page and reports it through onPageSelected.
     */
    public void setCurrentItem(int row, int column) {
        if (adapter == null || row < 0 || row >= adapter.getRowCount()
                || column < 0 || column >= adapter.getColumnCount(row)) {
            return;
        }
        if (populated && row == currentRow && column == currentColumn) {
            return;
        }
        mainHandler.removeCallbacks(populateRunnable);
        showPage(row, column);
        if (listener != null) {
            listener.onPageSelected(row, column);
        }
    }

    // Called by the adapter's notifyDataSetChanged: the page on show is built anew.
    void dataSetChanged() {
        mainHandler.removeCallbacks(populateRunnable);
        int rows = adapter.getRowCount();
        int row = Math.max(0, Math.min(currentRow, rows - 1));
        int columns = rows > 0 ? adapter.getColumnCount(row) : 0;
        showPage(row, Math.max(0, Math.min(currentColumn, columns - 1)));
    }

    private void showPage(int row, int column) {
        destroyCurrent();
        currentRow = row;
        currentColumn = column;
        populated = true;
        if (row < adapter.getRowCount() && column < adapter.getColumnCount(row)) {
            // The adapter adds the page view to this container itself.
            currentItem = adapter.instantiateItem(this, row, column);
        }
        updateChildVisibility();
        updateIndicator();
    }

    private void destroyCurrent() {
        if (currentItem != null) {
            Object item = currentItem;
            currentItem = null;
            adapter.destroyItem(this, currentRow, currentColumn, item);
        }
    }

    // Only the current page's view is shown; any other child, including ones added to this
    // container by someone else, stays gone.
    private void updateChildVisibility() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(isCurrent(child) ? VISIBLE : GONE);
        }
    }

    private boolean isCurrent(View child) {
        return currentItem != null && adapter != null && adapter.isViewFromObject(child, currentItem);
    }

    private void updateIndicator() {
        if (indicator != null) {
            indicator.requestLayout();
            indicator.invalidate();
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!isCurrent(child)) {
            child.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, r - l, b - t);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    // A swipe to the left shows the next column, to the right the previous one.
                    setCurrentItem(currentRow, currentColumn + (dx < 0 ? 1 : -1));
                }
                return true;
            default:
                return true;
        }
    }
}
