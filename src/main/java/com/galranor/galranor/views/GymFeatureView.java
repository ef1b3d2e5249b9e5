package com.galranor.galranor.views;

import android.content.Context;
import android.widget.TextView;

/**
 * One row of a gym's feature list: a check mark followed by the feature's name.
 */
public class GymFeatureView extends TextView {

    public GymFeatureView(Context context) {
        super(context);
        setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.checkbox_on_background, 0, 0, 0);
        // This is 8 dp turned into pixels; at density 2 the gap is 16 px.
        setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
    }
}
