/*
 * A ViewPager whose drag check defers to a TouchImageView child, so a horizontal drag pans the
 * image until it reaches an edge and only then turns the page.
 */
package com.evlenex.android.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            //по Х скроллим  на кол-во = dx
            return ((TouchImageView) v).canScrollHorizontallyBy(-dx);
        }
        // по дефолту как и было
        return super.canScroll(v, checkV, dx, x, y);
    }
}
