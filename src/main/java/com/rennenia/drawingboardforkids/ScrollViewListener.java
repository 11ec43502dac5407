/*
 * Callback that PremiumActivity registers on a ScrollViewExt to receive the new x and y scroll
 * offsets and the previous ones.
 */
package com.rennenia.drawingboardforkids;

import com.rennenia.drawingboardforkids.views.ScrollViewExt;

public interface ScrollViewListener {
	void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
