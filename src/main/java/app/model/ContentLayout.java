/*
 * Measures every child to exactly this view's own size and places each at the top left, so all
 * children cover the whole area and draw in index order.
 */
package app.model;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Lays each child over the whole area, so later children lie on top of earlier ones.
 */
public class ContentLayout extends ViewGroup {

    public ContentLayout(final Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure has fixed this view's size first; each child then gets that size as an
        // EXACTLY spec, whatever it asked for.
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
