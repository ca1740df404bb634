/*
 * A TextView subclass that adds nothing of its own; all three constructors pass straight to
 * TextView's, and layout inflation uses the ones taking an AttributeSet.
 */
package com.quanenix.vmm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the page titles, inflated from XML.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
