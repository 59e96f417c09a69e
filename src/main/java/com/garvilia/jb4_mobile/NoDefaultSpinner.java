/*
 * A spinner that records the last position passed to setSelection and checks whether the same
 * position is being selected again.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

public class NoDefaultSpinner extends AppCompatSpinner {
    // Last position passed to setSelection, -1 before the first call.
    int lastSelectedPosition = -1;
    public NoDefaultSpinner(Context context) {
        super(context);
    }
    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * sameSelected needs the spinner to have actually moved to the requested position and that
     * position to equal the previous call's. For example, calling setSelection(2) twice gives
     * false the first time, when the stored value is -1, and true the second time. The stored
     * position is updated even when the spinner did not take the request.
     */
    @Override
    public void setSelection(int position) {
        boolean sameSelected = false;
        super.setSelection(position);
        boolean firstSelected = (position == getSelectedItemPosition());
        sameSelected = firstSelected && (lastSelectedPosition == position);
        if (sameSelected) {
            // Same item selected again; the listener is fetched but not invoked.
            AdapterView.OnItemSelectedListener itemSelectedListener = getOnItemSelectedListener();
        }
        lastSelectedPosition = position;
    }
}
