/*
 * Shows a paged tutorial that moves to the next page every 9 seconds until the user swipes. It
 * hands over to gym search when the user drags past the second-to-last page or presses back.
 * changePageRunnable, posted on the fragment's Handler, advances one page and reschedules itself;
 * onResume posts it and onPause removes it. autoScrollingNow marks a page change that the runnable
 * started, so onPageSelected can tell it apart from a swipe. A swipe sets manualScroll, which
 * stops all later auto-advance. The button's label and target depend on whether the user is
 * registered.
 */
package com.galranor.galranor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.adapters.TutorialAdapter;
import com.galranor.galranor.model.User;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialFragment extends AbstractMainFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * 9 × 1000 = 9000 ms between automatic page changes.
     */
    private static final int AUTO_SLIDE_MILIS = 9 * 1000;

    private ViewPager pager;
    private TutorialAdapter adapter;
    private Button btSignin;

    private Handler handler = new Handler();
    /**
     * manualScroll becomes true on the first user swipe and is never reset, and autoScrollingNow
     * lives from one runnable step until the page-selected event that step causes.
     */
    private boolean manualScroll, autoScrollingNow;
    private Runnable changePageRunnable = new Runnable() {
        @Override
        public void run() {
            if (!manualScroll) {
                int nextPage = pager.getCurrentItem() + 1;
                // On the last page nothing is rescheduled, so auto-advance ends there.
                if (nextPage < adapter.getCount()) {
                    // Set before setCurrentItem because that call delivers onPageSelected, which
                    // must see the flag to avoid treating the change as a swipe.
                    autoScrollingNow = true;
                    pager.setCurrentItem(nextPage, true);
                    // Remove if exists and rechange to avoid double next page.
                    handler.removeCallbacks(changePageRunnable);
                    handler.postDelayed(changePageRunnable, AUTO_SLIDE_MILIS);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.imageViewPager);
        // The number of gyms the tutorial texts tell of (TutorialAdapter's totalGyms).
        adapter = new TutorialAdapter(getActivity(), 800);
        pager.setAdapter(adapter);

        btSignin = ((Button) rootView.findViewById(R.id.btSignin));
        btSignin.setOnClickListener(this);
        // Registered users get a search label and the others a login label, matching the two
        // branches of onClick.
        if (User.getSingleton().isRegistered()) {
            btSignin.setText(R.string.tutorial_search);
        } else
            btSignin.setText(R.string.tutorial_login);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(pager);
        // The indicator registers itself as the pager's listener, so page events reach this
        // fragment by way of the indicator.
        pageIndicator.setOnPageChangeListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a swipe, resuming does not restart auto-advance.
        if (!manualScroll)
            handler.postDelayed(changePageRunnable, AUTO_SLIDE_MILIS);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(changePageRunnable);
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).selectSearchGyms();
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Example: with 5 pages, position 3 is second-to-last, and dragging more than 10% toward
        // page 4 opens gym search, so the last page serves as an exit.
        if (position == adapter.getCount() - 2 && positionOffset > 0.1) {
            ((MainActivity) getActivity()).selectSearchGyms();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Example: the runnable moves from page 1 to 2, so this call only clears the flag, while a
        // user swipe to page 2 sets manualScroll instead.
        if (autoScrollingNow) {
            autoScrollingNow = false;
        } else {
            manualScroll = true;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    @Override
    public void onClick(View v) {
        // The same button sends registered users to gym search and the others to the register
        // screen.
        if (User.getSingleton().isRegistered()) {
            // Go look for a gym
            ((MainActivity) getActivity()).selectSearchGyms();
        } else {
            // Go log in
            ((MainActivity) getActivity()).selectRegister();
        }
    }
}
