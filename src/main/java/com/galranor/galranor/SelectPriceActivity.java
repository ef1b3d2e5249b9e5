package com.galranor.galranor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.galranor.adapters.SelectPriceAdapter;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;
import com.galranor.galranor.views.ButtonPrice;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.util.List;

/**
 * Lists ticket prices for a gym and starts a purchase on tap. It reports back through the result
 * code: GymDetailActivity.RESULT_BUY_NOT_REGISTERED means the user tried to buy while unregistered,
 * GymDetailActivity.RESULT_BUY_FINISHED means a purchase finished.
 */
public class SelectPriceActivity extends Activity implements ButtonPrice.BuyActivity,
        AdapterView.OnItemClickListener {

    public static final String EXTRA_PRICES = "extraPrices";

    private ListView lvPrices;
    private SelectPriceAdapter adapter;
    private List<GymSearchResponse.GymTicketPrice> prices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_layout);
        TextView txt = (TextView) getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);
        txt.setText(R.string.title_select_price);
        setContentView(R.layout.activity_select_price);

        lvPrices = (ListView) findViewById(R.id.lvPrices);
        lvPrices.setOnItemClickListener(this);

        // Prices arrive as a parcelable list extra, and the same list instance backs the adapter.
        prices = getIntent().getParcelableArrayListExtra(EXTRA_PRICES);
        adapter = new SelectPriceAdapter(prices, this);
        // The animation adapter wraps the real one, so the list view gets the wrapper.
        // setAbsListView must also be given the list so the animation can track its scrolling.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        lvPrices.setAdapter(animationAdapter);
        animationAdapter.setAbsListView(lvPrices);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void tryToBuyWhileNotRegistered() {
        // Tells the caller that registration is needed before buying.
        setResult(GymDetailActivity.RESULT_BUY_NOT_REGISTERED);
        finish();
    }

    @Override
    public void buyFinished() {
        // Tells the caller a purchase completed.
        setResult(GymDetailActivity.RESULT_BUY_FINISHED);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Unregistered users never see the buy dialog; the screen closes with
        // RESULT_BUY_NOT_REGISTERED instead.
        if (User.getSingleton().isRegistered()) {
            Utils.showBuyDialog(this, adapter.getItem(i).getId());
        } else {
            tryToBuyWhileNotRegistered();
        }
    }
}
