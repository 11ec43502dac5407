/*
 * Callback that receives the measured soft keyboard height in pixels along with the current
 * orientation.
 */
package com.rennenia.drawingboardforkids.hooks;

public interface KeyboardListener {

    void onKeyboardHeightChanged(int keyboardHeight, int orientation);

}
