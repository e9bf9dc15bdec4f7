// Stand-in for the Wearable Support Library's DotsPageIndicator (android.support.wearable.view),
// written from this project's callers. It draws one dot per column of the pager's current row.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per column of the pager's current row, with the current column in white. Radius,
 * spacing and colours are fixed here, and the layout attributes reach only View, while the
 * library's indicator takes its dot settings from them.
 */
public class DotsPageIndicator extends View {
    private static final float DOT_RADIUS_DP = 3f;
    private static final float DOT_SPACING_DP = 10f;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GridViewPager pager;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0x80FFFFFF);
        selectedDotPaint.setColor(Color.WHITE);
    }

    public void setPager(GridViewPager pager) {
        if (this.pager != null) {
            this.pager.indicator = null;
        }
        this.pager = pager;
        if (pager != null) {
            pager.indicator = this;
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(columnCount() * DOT_SPACING_DP * density) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(2 * DOT_RADIUS_DP * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private int columnCount() {
        if (pager == null || pager.adapter == null || pager.adapter.getRowCount() <= pager.currentRow) {
            return 0;
        }
        return pager.adapter.getColumnCount(pager.currentRow);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = columnCount();
        float density = getResources().getDisplayMetrics().density;
        float radius = DOT_RADIUS_DP * density;
        float spacing = DOT_SPACING_DP * density;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * spacing) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * spacing, y, radius,
                    i == pager.currentColumn ? selectedDotPaint : dotPaint);
        }
    }
}
