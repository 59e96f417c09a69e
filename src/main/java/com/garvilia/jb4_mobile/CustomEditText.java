/*
 * An EditText that clears its focus when the Back key reaches it before the input method, and then
 * dispatches the key event as usual.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both branches return the result of dispatchKeyEvent instead of calling super.onKeyPreIme.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back key drops the focus before the event is dispatched.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.clearFocus();
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

}
