package com.calvabex.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the media viewer's images.
 */
public class ViewPagerForImageZoom extends ViewPager {

    public ViewPagerForImageZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
