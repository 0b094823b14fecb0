/*
 * AutoCompleteTextView with no added behavior; its three constructors let it be built in code or
 * inflated from a layout, and its suggestions depend entirely on the adapter set on it.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The quick-setup search field: suggestions come from its adapter's filter as the user types.
 */
public class ToymailAutoCompleteSearchView extends AutoCompleteTextView {

    public ToymailAutoCompleteSearchView(Context context) {
        super(context);
    }

    public ToymailAutoCompleteSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToymailAutoCompleteSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
