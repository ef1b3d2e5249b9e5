/*
 * Shows one order from the extras: its gym name, code, price and expiry, plus a purchase
 * confirmation when the confirm flag is set. Everything is filled once in onCreate, and the home
 * button closes the screen.
 */
package com.galranor.galranor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galranor.galranor.api.responses.BeepersResponse;

import java.text.SimpleDateFormat;

/**
 * One order: its gym, price, expiry and the code to show at the gym. Opened right after a
 * purchase it also shows the purchase confirmation.
 */
public class OrderDetailActivity extends Activity {

    public static final String EXTRA_ORDER = "extraOrder";
    public static final String EXTRA_BUY_CONFIRM = "extraBuyConfirm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_layout);
        TextView txt = (TextView) getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);
        txt.setText(R.string.title_order_detail);
        setContentView(R.layout.activity_order_detail);

        // The order extra is required: every field below reads from it.
        BeepersResponse.Beeper order = (BeepersResponse.Beeper) getIntent().getSerializableExtra(EXTRA_ORDER);
        // The confirmation shows only when the flag is passed as true; with the flag missing it
        // defaults to false and stays hidden.
        findViewById(R.id.txtBuyConfirm).setVisibility(
                getIntent().getBooleanExtra(EXTRA_BUY_CONFIRM, false) ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.txtName)).setText(order.getGymName());
        ((TextView) findViewById(R.id.txtCode)).setText(getString(R.string.order_code, order.getUserBeeper()));
        // Price and expiry as in the orders list.
        ((TextView) findViewById(R.id.txtPrice)).setText(String.format("%.2f", order.getPrice()) + " €");
        TextView txtCaducity = (TextView) findViewById(R.id.txtCaducity);
        // An order with no expiry date counts as lapsed, the same as one flagged expired, and both
        // show in red.
        if (order.isExpired() || order.getExpiredAt() == null) {
            txtCaducity.setText(getString(R.string.lapsed));
            txtCaducity.setTextColor(Color.RED);
        } else {
            // The date is formatted as day-month-year with two-digit day and month and a
            // four-digit year, in black.
            txtCaducity.setText(getString(R.string.lapsed_on,
                    new SimpleDateFormat("dd-MM-yyyy").format(order.getExpiredAt())));
            txtCaducity.setTextColor(Color.BLACK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
