/*
 * A ScrollView that forwards each scroll position change to one optional listener, after the base
 * class has handled it, passing itself together with the new and old offsets.
 */
package com.rennenia.drawingboardforkids.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.rennenia.drawingboardforkids.ScrollViewListener;

public class ScrollViewExt extends ScrollView {

    private ScrollViewListener scrollListener = null;

    public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExt(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setScrollViewListener(ScrollViewListener l) {
        this.scrollListener = l;
    }
}
