/*
 * Draws one bar of a vote chart: init inflates the layout and finds the bar, total and caption
 * views, then applies an optional caption from XML. setPercent sizes the bar through its layout
 * weight, and setCaptionText and setTotalText fill the two labels.
 */
package com.galranor.galranor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranor.galranor.R;

/**
 * Gráfica de barras de votación
 */
public class RateChartView extends LinearLayout {
    private View vwRate;
    private TextView txtTotal;
    private TextView txtCaption;

    public RateChartView(Context context) {
        super(context);
        init(null);
    }

    public RateChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RateChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RateChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_rate_chart, this);
        vwRate = findViewById(R.id.vwRate);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        txtCaption = (TextView) findViewById(R.id.txtCaption);

        if (attrs != null) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RateChartView, 0, 0);
            try {
                // A missing caption gives null, which shows as empty text.
                setCaptionText(typedArray.getString(R.styleable.RateChartView_captionText));
            } finally {
                typedArray.recycle();
            }
        }
    }

    public void setPercent(int percent)
    {
        // Each call replaces the bar's layout params with width 0 and weight percent, so the bar's
        // share of free space is percent over the total weight in its parent; with a sibling
        // weighted 100 - percent, 40 gives 40%.
        vwRate.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, percent));
    }

    public void setCaptionText(String captionText)
    {
        txtCaption.setText(captionText);
    }

    public void setTotalText(int total)
    {
        // The total goes through string concatenation because an int passed to setText is taken as
        // a resource id.
        txtTotal.setText("" + total);
    }
}
