package com.galranor.galranor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.galranor.adapters.NavigationDrawerAdapter;
import com.galranor.galranor.fragments.AbstractMainFragment;
import com.galranor.galranor.fragments.AbstractMainFragment.MainFragmentWrapper;
import com.galranor.galranor.fragments.GymsSearchFragment;
import com.galranor.galranor.utils.Utils;
import com.galranor.galranor.views.ButtonPrice;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;

/**
 * Main screen: one section (a main fragment) at a time in the container, chosen from the drawer
 * list that the action bar's home button shows and hides.
 */
public class MainActivity extends Activity implements ButtonPrice.BuyActivity, AdapterView.OnItemClickListener {

    private ListView lvDrawer;
    private NavigationDrawerAdapter drawerAdapter;

    /**
     * Title of the section shown, set when its fragment attaches.
     */
    private CharSequence title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        setContentView(R.layout.activity_main);

        // Every section is listed in order from 0, so a drawer position equals a section number
        // for newInstance and get.
        ArrayList<MainFragmentWrapper> wrappers = new ArrayList<>(MainFragmentWrapper.size());
        for (int i = 0; i < MainFragmentWrapper.size(); i++) {
            wrappers.add(MainFragmentWrapper.get(i));
        }
        drawerAdapter = new NavigationDrawerAdapter(this, wrappers);
        lvDrawer = (ListView) findViewById(R.id.lvDrawer);
        lvDrawer.setAdapter(drawerAdapter);
        lvDrawer.setOnItemClickListener(this);

        // A recreated activity gets its section back from the fragment manager.
        if (savedInstanceState == null) {
            // A first launch opens the gym search.
            selectSearchGyms();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any crouton still queued for this screen so none is shown after it is gone.
        Crouton.clearCroutonsForActivity(this);
    }

    /**
     * The main fragment shown in the container.
     */
    private AbstractMainFragment currentFragment() {
        return (AbstractMainFragment) getFragmentManager().findFragmentById(R.id.container);
    }

    private void selectSection(int position) {
        // Choosing a section also closes the drawer.
        lvDrawer.setVisibility(View.GONE);
        // A section replaces the previous one without a back-stack entry, so Back never returns to
        // an earlier section. The commit runs later, so currentFragment() still finds the old
        // fragment right after this call.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, AbstractMainFragment.newInstance(position)).commit();
    }

    /**
     * Called by each main fragment when it attaches, with its section number.
     */
    public void onSectionAttached(int number) {
        MainFragmentWrapper wrapper = MainFragmentWrapper.get(number);
        // A title resource greater than 0 wins; otherwise the section's plain string is used.
        title = wrapper.getTitleResource() > 0 ? getString(wrapper.getTitleResource()) : wrapper.getTitleString();
        restoreActionBar();
        GalraNorApp.getSingleton().sendGoogleAnalyticsView(currentFragment().nameForAnalytics());
    }

    /**
     * Puts the title bar back: the section title, and under it the result count of the gym
     * search while that section is shown.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.action_bar_layout);
        ((TextView) actionBar.getCustomView().findViewById(R.id.txtActionBarTitle)).setText(title);
        ((TextView) actionBar.getCustomView().findViewById(R.id.txtActionBarSubTitle))
                .setText(currentFragment() instanceof GymsSearchFragment ? GymsSearchFragment.subtitle : "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            // The home button only toggles the drawer and never leaves the screen.
            lvDrawer.setVisibility(lvDrawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectSection(position);
    }

    @Override
    public void onBackPressed() {
        // The section handles Back first; the activity acts only when the section returns false.
        if (!currentFragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The first section is the log-in or the user's data depending on the user being registered:
     * redraws its drawer entry and shows it again.
     */
    public void refreshLoginFragment() {
        drawerAdapter.notifyDataSetChanged();
        // The log-in or user section is always position 0.
        selectSection(0);
    }

    public void selectSearchGyms() {
        selectSection(MainFragmentWrapper.positionOf(MainFragmentWrapper.GYMS_FRAGMENT));
    }

    public void selectRegister() {
        selectSection(MainFragmentWrapper.positionOf(MainFragmentWrapper.LOGIN_FRAGMENT));
    }

    public void selectOrders() {
        selectSection(MainFragmentWrapper.positionOf(MainFragmentWrapper.ORDERS_FRAGMENT));
    }

    public void selectCoupons() {
        selectSection(MainFragmentWrapper.positionOf(MainFragmentWrapper.COUPONS_FRAGMENT));
    }

    public void selectWishlist() {
        selectSection(MainFragmentWrapper.positionOf(MainFragmentWrapper.WHISHLIST_FRAGMENT));
    }

    @Override
    public void tryToBuyWhileNotRegistered() {
        // Opens the log-in section first, then shows why.
        selectRegister();
        Utils.showConfirmToast(R.string.info_need_register_buy, this);
    }

    /**
     * The orders open the new order's detail (BuyDialog leaves its code in OrdersFragment).
     */
    @Override
    public void buyFinished() {
        selectOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The contact screen returns RESULT_OK only after the message is sent; a cancelled form
        // shows nothing.
        if (requestCode == Utils.REQUEST_CONTACT && resultCode == RESULT_OK) {
            Utils.showConfirmToast(R.string.info_confirm_contact, this);
        }
    }
}
