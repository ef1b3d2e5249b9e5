/*
 * Shows a gym's reviews in a list. onCreate titles the action bar with the gym name from the
 * extras and binds a GymReviewsAdapter to the list. A review passed in the extras goes straight to
 * the adapter with no server call. Otherwise the reviews for the extras' gym id are requested, and
 * they are put in the adapter when they arrive, with an error toast on failure.
 */
package com.galranor.galranor;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.galranor.adapters.GymReviewsAdapter;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.GymDetailResponse;
import com.galranor.galranor.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Every review of a gym, loaded from the server; given one review as an extra it shows that one
 * alone, expanded.
 */
public class GymReviewsActivity extends Activity {

    /**
     * Read with a default of -1, so a missing gym id still makes the request, with -1 as the id.
     */
    public static final String EXTRA_ID_GYM = "extraIdGym";
    public static final String EXTRA_GYM_NAME = "extraGymName";
    public static final String EXTRA_REVIEW = "extraReview";

    private GymReviewsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_layout);
        TextView txt = (TextView) getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);
        txt.setText(getIntent().getStringExtra(EXTRA_GYM_NAME));
        setContentView(R.layout.activity_gym_reviews);

        // Created before any data, so both the single-review path and the server callback fill the
        // same adapter.
        adapter = new GymReviewsAdapter(this);
        ((ListView) findViewById(R.id.lvReviews)).setAdapter(adapter);

        GymDetailResponse.GymReview review = (GymDetailResponse.GymReview) getIntent().getSerializableExtra(EXTRA_REVIEW);
        if (review != null) {
            // A single review is shown expanded by the adapter.
            adapter.setReviews(Collections.singletonList(review));
        } else {
            // The progress view is handed to the request along with the callback; the list stays
            // empty until success runs.
            GalraNorAdapter.getSingleton().gymReviews(getIntent().getIntExtra(EXTRA_ID_GYM, -1), findViewById(R.id.progressView),
                    new Callback<List<GymDetailResponse.GymReview>>() {
                        @Override
                        public void success(List<GymDetailResponse.GymReview> reviews, Response response) {
                            adapter.setReviews(reviews);
                            // The adapter only redraws after this notification, so the loaded
                            // reviews appear only once it runs.
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // checkError returning false leads to the generic no-data alert
                            // instead.
                            if (!Utils.checkError(error, GymReviewsActivity.this)) {
                                Utils.showAlertToast(R.string.error_no_data, GymReviewsActivity.this);
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The home button closes this screen, going back to whatever opened it, and returning true
        // consumes the tap.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the Crouton messages still queued for this activity once it is destroyed.
        Crouton.clearCroutonsForActivity(this);
    }
}
