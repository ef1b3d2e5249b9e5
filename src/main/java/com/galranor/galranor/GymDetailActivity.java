/*
 * Shows one gym's detail screen, given its id and name as intent extras, and lets the user buy a
 * ticket, read reviews, manage the wishlist and open related screens. onCreate starts two parallel
 * requests: one for the gym detail and one for the purchase conditions. fillLayout fills the views
 * and attaches every click, toggle, scroll and touch listener only once the detail has arrived, so
 * those handlers can rely on gym being set. The map is configured by setupMap, which runs after
 * both the layout fill and the async map callback. Purchases run through SelectPriceActivity, and
 * its result codes are passed back to this activity's caller.
 */
package com.galranor.galranor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galranor.galranor.adapters.GymImagesPageAdapter;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.ConditionsResponse;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.GymDetailResponse;
import com.galranor.galranor.api.responses.GymImage;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.fragments.GymsMapFragment;
import com.galranor.galranor.model.ParcelableGym;
import com.galranor.galranor.utils.LocationHelper;
import com.galranor.galranor.utils.Utils;
import com.galranor.galranor.views.ButtonPrice;
import com.galranor.galranor.views.GymFeatureView;
import com.galranor.galranor.views.GymReviewView;
import com.galranor.galranor.views.RateChartView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GymDetailActivity extends Activity implements View.OnClickListener, ViewTreeObserver.OnScrollChangedListener,
        CompoundButton.OnCheckedChangeListener, OnMapReadyCallback, View.OnTouchListener, ButtonPrice.BuyActivity {
    /**
     * Intent extra keys that the caller uses to pass the action bar title and the gym id; a
     * missing id makes the activity close at once.
     */
    public static final String EXTRA_GYM_NAME = "extraGymName";
    public static final String EXTRA_ID_GYM = "extraIdGym";

    /**
     * Request code that onActivityResult uses to recognise the answer from SelectPriceActivity.
     */
    public static final int REQUEST_SELECT_PRICE = 1;

    /**
     * Result codes used both for this activity's own result and for the codes it expects back from
     * SelectPriceActivity; 1 and 2 differ from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_BUY_NOT_REGISTERED = 1;
    public static final int RESULT_BUY_FINISHED = 2;

    /**
     * Null until the detail request succeeds; setupMap checks it, and every other handler is
     * attached only after it is set.
     */
    private GymDetailResponse.GymDetail gym;

    private TextView txtName;
    private TextView txtPricesTitle;
    private TextView txtDistance;
    private TextView txtAddress;

    private ViewPager vpGym;
    private ViewGroup lyPrices;
    private ViewGroup lyResumeTitle;

    private ViewGroup svPrices;
    private ViewGroup lyConditions;
    private ViewGroup lyGuideMe;
    private ScrollView scMain;

    private Button btBuy;
    private Button btOpinions;

    private ImageButton btEmail;
    private ImageButton btShowOnMap;

    private ToggleButton btFacilities;
    private ToggleButton btActivities;
    private ToggleButton btEquipments;
    private ToggleButton btGoodies;

    private ToggleButton btWish;

    private RatingBar rbGymRate;

    private LinearLayout lyFeatures1;
    private LinearLayout lyFeatures2;

    private GymReviewView goReview1;
    private GymReviewView goReview2;
    private GymReviewView goReview3;

    private RateChartView rcReview1;
    private RateChartView rcReview2;
    private RateChartView rcReview3;
    private RateChartView rcReview4;
    private RateChartView rcReview5;

    private RateChartView rcItem0;
    private RateChartView rcItem1;
    private RateChartView rcItem2;
    private RateChartView rcItem3;
    private RateChartView rcItem4;

    private TextView txtTimetable;

    /**
     * Indexed by star score minus one (score 1 to slot 0, score 5 to slot 4) and by summary item
     * number 0..4; both arrays are filled in onCreate from the matching views.
     */
    private RateChartView rcReviews[];
    private RateChartView rcItems[];

    private MapFragment fgMap;
    private GoogleMap map;

    /**
     * Read from EXTRA_ID_GYM; -1 means the caller passed no id.
     */
    private int gymId;

    /**
     * Set while onCheckedChanged unchecks the other feature buttons itself, so the nested
     * callbacks those setChecked calls trigger are ignored.
     */
    private boolean changingFeatureButtonsFlag = false;

    // Set as tag on btWish while its state is changed from code, so no wishlist request is sent
    private static final String TAG_NOEVENT = "noevent";

    /**
     * Null until the conditions request returns at least one entry; only the first entry is kept,
     * and the conditions click falls back to the gym's own access rules while this is null.
     */
    private ConditionsResponse.ConditionResponse conditions;

    /**
     * Called when the activity is first created.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title comes from the intent extra rather than from the loaded gym, so it shows
        // before the detail request finishes.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_layout);
        ((TextView)getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle))
                .setText(getIntent().getStringExtra(EXTRA_GYM_NAME));

        setContentView(R.layout.activity_gym_detail);

        txtName = (TextView)findViewById(R.id.txtGym);
        txtPricesTitle = (TextView)findViewById(R.id.txtPricesTitle);
        txtDistance = (TextView)findViewById(R.id.txtDistance);
        txtAddress = (TextView)findViewById(R.id.txtAddress);
        txtTimetable = (TextView)findViewById(R.id.txtTimetable);

        vpGym = (ViewPager)findViewById(R.id.vpGym);
        lyPrices = (ViewGroup)findViewById(R.id.lyPrices);
        svPrices = (ViewGroup)findViewById(R.id.svPrices);
        lyGuideMe = (ViewGroup)findViewById(R.id.lyGuideMe);
        lyResumeTitle = (ViewGroup)findViewById(R.id.lyResumeTitle);
        lyConditions = (ViewGroup)findViewById(R.id.lyConditions);

        scMain = (ScrollView)findViewById(R.id.scMain);
        btBuy = (Button)findViewById(R.id.btBuy);
        btOpinions = (Button)findViewById(R.id.btOpinions);
        btFacilities = (ToggleButton)findViewById(R.id.btFacilities);
        btActivities = (ToggleButton)findViewById(R.id.btActivities);
        btEquipments = (ToggleButton)findViewById(R.id.btEquipments);
        btGoodies = (ToggleButton)findViewById(R.id.btGoodies);

        btEmail = (ImageButton)findViewById(R.id.btEmail);
        btShowOnMap = (ImageButton)findViewById(R.id.btShowOnMap);

        rbGymRate = (RatingBar)findViewById(R.id.rbGymRate);

        btWish = (ToggleButton)findViewById(R.id.btWish);

        goReview1 = (GymReviewView)findViewById(R.id.goOpinion1);
        goReview2 = (GymReviewView)findViewById(R.id.goOpinion2);
        goReview3 = (GymReviewView)findViewById(R.id.goOpinion3);

        rcReview1 = (RateChartView)findViewById(R.id.rcReview1);
        rcReview2 = (RateChartView)findViewById(R.id.rcReview2);
        rcReview3 = (RateChartView)findViewById(R.id.rcReview3);
        rcReview4 = (RateChartView)findViewById(R.id.rcReview4);
        rcReview5 = (RateChartView)findViewById(R.id.rcReview5);

        rcItem0 = (RateChartView)findViewById(R.id.rcItem0);
        rcItem1 = (RateChartView)findViewById(R.id.rcItem1);
        rcItem2 = (RateChartView)findViewById(R.id.rcItem2);
        rcItem3 = (RateChartView)findViewById(R.id.rcItem3);
        rcItem4 = (RateChartView)findViewById(R.id.rcItem4);

        rcReviews = new RateChartView[] {
            rcReview1, rcReview2, rcReview3, rcReview4, rcReview5
        };

        rcItems = new RateChartView[] {
            rcItem0, rcItem1, rcItem2, rcItem3, rcItem4
        };

        lyFeatures1 = (LinearLayout)findViewById(R.id.lyFeatures1);
        lyFeatures2 = (LinearLayout)findViewById(R.id.lyFeatures2);

        // Pushes the floating buy button 1000 px down, out of sight, until the first scroll event
        // places it through onScrollChanged.
        btBuy.setTranslationY(1000);

        // Without a valid id nothing is requested and the activity finishes at once.
        gymId = getIntent().getIntExtra(EXTRA_ID_GYM, -1);
        if (gymId == -1) {
            finish();
        } else {
            // Detail request; both the progress view and the main scroll view are handed to the
            // adapter together with the callback.
            GalraNorAdapter.getSingleton().gymData(gymId, findViewById(R.id.progressView), findViewById(R.id.scMain),      new Callback<GymDetailResponse>() {
                @Override
                public void success(GymDetailResponse gymResponse, Response response) {
                    // The response is stored even when the activity is finishing; the layout is
                    // only filled while it is still active.
                    gym = gymResponse.getGym();
                    if (!isFinishing()) {
                        fillLayout();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The generic no-data toast appears only when Utils.checkError returns false
                    // for this error.
                    if (!Utils.checkError(error, GymDetailActivity.this)) {
                        Utils.showAlertToast(R.string.error_no_data, GymDetailActivity.this);
                    }
                }
            });

            // Runs alongside the detail request, so either response may arrive first; the result
            // is only read when the conditions row is tapped.
            GalraNorAdapter.getSingleton().getConditions(gymId, getString(R.string.defaultCountryCode), new Callback<ConditionsResponse>() {
                @Override
                public void success(ConditionsResponse conditionsResponse, Response response) {
                    if (conditionsResponse.size() > 0) {
                        conditions = conditionsResponse.get(0);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    System.out.println("error en obtenir les condicions");
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any Crouton messages still queued for this activity, so none appear after it is
        // gone.
        Crouton.clearCroutonsForActivity(this);
    }

    /**
     * Fills the views from gym and then wires the listeners; nothing at all happens when the map
     * fragment is absent, so the screen then stays without data or listeners.
     */
    private void fillLayout() {
        if (!isFinishing()) {
            fgMap = (MapFragment) getFragmentManager().findFragmentById(R.id.fgMap);
            if (fgMap != null) {
                // The map arrives later through onMapReady; the setupMap call near the end of this
                // method covers the case where the map is already ready.
                fgMap.getMapAsync(this);

                txtName.setText(gym.getBasicData().getName());
                txtAddress.setText(gym.getAddress() == null ? null : gym.getAddress().toString());
                txtTimetable.setText(gym.schedulesString());
                // The tag marks this setChecked as a change made by code, which onCheckedChanged
                // skips, so loading the initial wishlist state never sends a wishlist request.
                btWish.setTag(TAG_NOEVENT);
                btWish.setChecked(gym.isInWishList());
                btWish.setTag(null);

                btOpinions.setText(getString(R.string.num_opinions, gym.getTotalReviews()));

                GymImagesPageAdapter adapter = new GymImagesPageAdapter(this, gym.getImages());
                vpGym.setAdapter(adapter);

                adapter.setOnImageClickedListener(new GymImagesPageAdapter.OnImageClickedListener() {
                    @Override
                    public void onImageCliked(int position) {
                        // Each image receives the gym id before the list is passed as parcelables
                        // to the picture pager.
                        for (GymImage img : gym.getImages()) {
                            img.setGymId(gymId);
                        }

                        Intent intent = new Intent(GymDetailActivity.this, PicturePagerActivity.class);
                        intent.putParcelableArrayListExtra(PicturePagerActivity.EXTRA_GYM_IMAGES, gym.getImages());
                        intent.putExtra(PicturePagerActivity.EXTRA_GYM_NAME, gym.getBasicData().getName());
                        intent.putExtra(PicturePagerActivity.EXTRA_CURRENT_IMAGE, position);
                        startActivity(intent);
                    }
                });

                // gym rate
                rbGymRate.setRating(gym.getAverageGym());

                // reviews
                if (gym.getReviews().size() > 0) {
                    // Up to three review previews are shown; with two reviews, for example,
                    // goReview3 is hidden.
                    goReview1.setReview(gym.getReviews().get(0));
                } else {
                    goReview1.setVisibility(View.GONE);
                }
                if (gym.getReviews().size() > 1) {
                    goReview2.setReview(gym.getReviews().get(1));
                } else {
                    goReview2.setVisibility(View.GONE);
                }
                if (gym.getReviews().size() > 2) {
                    goReview3.setReview(gym.getReviews().get(2));
                } else {
                    goReview3.setVisibility(View.GONE);
                }

                // Adds one price button per ticket price, in response order, to the price strip.
                for (GymSearchResponse.GymTicketPrice price : gym.getPrices()) {
                    ButtonPrice btPrice = new ButtonPrice(this);
                    btPrice.setTicketPrice(price);
                    lyPrices.addView(btPrice);
                }

                String distance = null;
                if (gym.getAddress() != null) {
                    distance = LocationHelper.distanceTo(gym.getAddress().getLatitude(), gym.getAddress().getLongitude());
                }
                // The distance row is hidden when the gym has no address or LocationHelper returns
                // no distance string.
                if (distance == null) {
                    txtDistance.setVisibility(View.GONE);
                } else {
                    txtDistance.setVisibility(View.VISIBLE);
                    txtDistance.setText(distance);
                }

                // PUNTUACIONS
                float factor = 100.0f / gym.getTotalReviews();
                // Each star bar shows the share of reviews with that score: with 40 reviews,
                // factor is 2.5, so a score 5 counter of 10 becomes 25 percent; scores outside
                // 1..5 are skipped.
                for (GymDetailResponse.SummaryReview review : gym.getSummaryReviews()) {
                    if (review.getScore() > 0 && review.getScore() <= rcReviews.length) {
                        rcReviews[review.getScore() - 1].setPercent((int)(review.getCounter() * factor));
                        rcReviews[review.getScore() - 1].setTotalText(review.getScore());
                    }
                }

                for (GymDetailResponse.SummaryItem item : gym.getSummaryItems()) {
                    if (item.getItem() >= 0 && item.getItem() < rcItems.length) {
                        // Item counters are multiplied by 20, so a counter of 4 gives 80 percent
                        // and 5 gives 100; item numbers outside 0..4 are skipped.
                        rcItems[item.getItem()].setPercent((int)(item.getCounter() * 20.0f));
                        rcItems[item.getItem()].setTotalText(item.getTotal());
                    }
                }

                // Without prices the whole purchase area is hidden, including the floating buy
                // button and the conditions row.
                if (gym.getPrices().isEmpty()) {
                    txtPricesTitle.setVisibility(View.GONE);
                    svPrices.setVisibility(View.GONE);
                    btBuy.setVisibility(View.GONE);
                    lyConditions.setVisibility(View.GONE);
                }

                if (gym.getSummaryReviews().isEmpty()) {
                    findViewById(R.id.lyPunctuations).setVisibility(View.GONE);
                }

                if (gym.getReviews().isEmpty()) {
                    findViewById(R.id.lyOpinions).setVisibility(View.GONE);
                }

                if (TextUtils.isEmpty(gym.schedulesString())) {
                    findViewById(R.id.lyTimetable).setVisibility(View.GONE);
                }

                // Whichever of this call and onMapReady runs last finds both map and gym set and
                // places the marker.
                setupMap();
                btBuy.setOnClickListener(this);
                btOpinions.setOnClickListener(this);

                btFacilities.setOnCheckedChangeListener(this);
                btActivities.setOnCheckedChangeListener(this);
                btEquipments.setOnCheckedChangeListener(this);
                btGoodies.setOnCheckedChangeListener(this);

                // From here on, each scroll moves the floating buy button, so it follows the price
                // strip until it reaches the top.
                scMain.getViewTreeObserver().addOnScrollChangedListener(this);

                btWish.setOnCheckedChangeListener(this);
                lyGuideMe.setOnClickListener(this);
                lyConditions.setOnClickListener(this);
                lyResumeTitle.setOnClickListener(this);

                goReview1.setOnClickListener(this);
                goReview2.setOnClickListener(this);
                goReview3.setOnClickListener(this);

                findViewById(R.id.txtReadAllOpinions).setOnClickListener(this);
                btEmail.setOnClickListener(this);
                btShowOnMap.setOnClickListener(this);

                // The rating bar acts as a shortcut to the scores section rather than as an input;
                // see onTouch.
                rbGymRate.setOnTouchListener(this);
            }
        }
    }

    private void setupMap() {
        // This runs from both fillLayout and onMapReady, and it does nothing until both the map
        // and the gym are available, nor for a gym without an address.
        if (map != null && gym != null && gym.getAddress() != null) {
            LatLng gymLatLng = new LatLng(gym.getAddress().getLatitude(), gym.getAddress().getLongitude());
            map.setMyLocationEnabled(false);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(gymLatLng, 17.0f));
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.addMarker(new MarkerOptions().title(gym.getBasicData().getName()).position(gymLatLng).draggable(false));
        }
    }

    /**
     * Inflates the options menu.
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.empty and returns true so the options menu is shown.
        getMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The action bar's up button just closes this screen rather than navigating to a
            // parent.
            case android.R.id.home:
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onScrollChanged() {
         // Keeps the buy button at the vertical middle of the price strip as seen on screen, held
         // at 0 once the strip scrolls past the top: with the strip at y 800 and height 200,
         // scrollY 300 gives 600, and scrollY 1000 gives -100, clamped to 0.
         float translation = svPrices.getY() + svPrices.getHeight() / 2 - scMain.getScrollY();
         if (translation < 0) {
             translation = 0;
         }
         btBuy.setTranslationY(translation);
    }

    @Override
    public void onClick(View v) {
        // Each branch uses gym without a null check, which holds because this listener is attached
        // only in fillLayout.
        if (v == btBuy) {
            Intent intent = new Intent(this, SelectPriceActivity.class);
            intent.putParcelableArrayListExtra(SelectPriceActivity.EXTRA_PRICES, gym.getPrices());
            startActivityForResult(intent, REQUEST_SELECT_PRICE);
        } else if (v == btOpinions || v.getId() == R.id.txtReadAllOpinions) {
            Intent intent = new Intent(this, GymReviewsActivity.class);
            intent.putExtra(GymReviewsActivity.EXTRA_ID_GYM, gymId);
            intent.putExtra(GymReviewsActivity.EXTRA_GYM_NAME, gym.getBasicData().getName());
            startActivity(intent);
        } else if (v == goReview1 || v == goReview2 || v == goReview3) {
            GymReviewView view = (GymReviewView)v;
            Intent intent = new Intent(this, GymReviewsActivity.class);
            intent.putExtra(GymReviewsActivity.EXTRA_REVIEW, view.getReview());
            intent.putExtra(GymReviewsActivity.EXTRA_GYM_NAME, gym.getBasicData().getName());
            startActivity(intent);
        } else if (v == lyGuideMe) {
            // Opens an external map intent for the gym's location string, or shows an error toast
            // when that string is empty.
            String locationString = gym.locationString();
            if (TextUtils.isEmpty(locationString)) {
                Utils.showAlertToast(R.string.error_no_gym_location, this);
            } else {
                Intent intent = Utils.getMapIntent(locationString);
                startActivity(intent);
            }
        } else if (v == btEmail) {
            Utils.openContactActivity(this, gymId, gym.getBasicData().getName());
        } else if (v == btShowOnMap && gym.getAddress() != null) {
            Intent i = new Intent(GymDetailActivity.this, MapActivity.class);
            ArrayList<ParcelableGym> gyms = new ArrayList<ParcelableGym>(1);
            gyms.add(new ParcelableGym(gym));
            i.putParcelableArrayListExtra(GymsMapFragment.EXTRA_PARCELABLE_GYMS, gyms);
            startActivity(i);
        } else if (v == lyResumeTitle) {
            // Each tap on the summary title toggles the summary section between shown and gone.
            View lyResume = findViewById(R.id.lyResume);
            if (lyResume.getVisibility() == View.GONE) {
                lyResume.setVisibility(View.VISIBLE);
            } else {
                lyResume.setVisibility(View.GONE);
            }
        } else if (v == lyConditions) {
            // Uses the access rules from the conditions request first, then those from the gym's
            // basic data; when both are empty no dialog is shown.
            String text = null;
            if (conditions != null) {
                text = conditions.getAccessRules();
            }
            if (TextUtils.isEmpty(text) && gym.getBasicData() != null) {
                text = gym.getBasicData().getAccessRules();
            }

            if (!TextUtils.isEmpty(text)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.purchase_conditions))
                        .setMessage(text)
                        .show();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for the rating bar consumes every touch on it, so its rating cannot be
        // changed by the user.
        boolean consumed = true;

        if (v == rbGymRate) {
            // On release, scrolls to the scores section, or to the opinions title when the scores
            // section was hidden for lack of summary reviews.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!gym.getSummaryReviews().isEmpty()) {
                    scMain.smoothScrollTo(0, (int) findViewById(R.id.lyPunctuations).getY());
                } else {
                    scMain.smoothScrollTo(0, (int) findViewById(R.id.txtOpineTitle).getY());
                }
            }
        } else {
            consumed = false;
        }

        return consumed;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (buttonView == btWish) {
            // Changes made by code carry TAG_NOEVENT and are skipped here, so only user taps send
            // a wishlist request.
            if (!TAG_NOEVENT.equals(buttonView.getTag())) {
                GalraNorAdapter.getSingleton().changeGymToWishlist(gymId, isChecked, null, new Callback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse emptyResponse, Response response) {
                        if (isChecked) {
                            Utils.showConfirmToast(getString(R.string.gym_added_to_wishlist, gym.getBasicData().getName()), GymDetailActivity.this);
                        } else {
                            Utils.showConfirmToast(getString(R.string.gym_removed_from_wishlist, gym.getBasicData().getName()), GymDetailActivity.this);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure, and only when Utils.checkError returns false, the toggle is
                        // set back to its previous state under TAG_NOEVENT, so the revert itself
                        // does not send another request.
                        if (!Utils.checkError(error, GymDetailActivity.this)) {
                            if (isChecked) {
                                btWish.setTag(TAG_NOEVENT);
                                buttonView.setChecked(false);
                                btWish.setTag(null);

                                Utils.showAlertToast(R.string.error_add_wishlist, GymDetailActivity.this);
                            } else {
                                btWish.setTag(TAG_NOEVENT);
                                buttonView.setChecked(true);
                                btWish.setTag(null);

                                Utils.showAlertToast(R.string.error_remove_wishlist, GymDetailActivity.this);
                            }
                        }
                    }
                });
            }
        } else if (buttonView == btFacilities || buttonView == btActivities || buttonView == btEquipments || buttonView == btGoodies) {
            // Makes the four feature buttons behave like a radio group that can also be fully
            // cleared: checking one unchecks the others, and the nested callbacks from those
            // setChecked calls return early because of the flag.
            if (!changingFeatureButtonsFlag) {
                changingFeatureButtonsFlag = true;
                if (buttonView != btFacilities && btFacilities.isChecked()) {
                    btFacilities.setChecked(false);
                }

                if (buttonView != btActivities && btActivities.isChecked()) {
                    btActivities.setChecked(false);
                }

                if (buttonView != btEquipments && btEquipments.isChecked()) {
                    btEquipments.setChecked(false);
                }

                if (buttonView != btGoodies && btGoodies.isChecked()) {
                    btGoodies.setChecked(false);
                }
                changingFeatureButtonsFlag = false;

                // Both columns are emptied each time; when the button was unchecked they stay
                // empty, so unchecking the active button hides all features.
                lyFeatures1.removeAllViews();
                lyFeatures2.removeAllViews();

                if (isChecked) {
                    List<GymDetailResponse.GymFeature> features = null;
                    if (buttonView == btFacilities) {
                        features = gym.getFacilities();
                    } else if (buttonView == btActivities) {
                        features = gym.getActivities();
                    } else if (buttonView == btEquipments) {
                        features = gym.getEquipments();
                    } else if (buttonView == btGoodies) {
                        features = gym.getGoodies();
                    }

                    if (features != null) {
                        int i = 0;
                        for (GymDetailResponse.GymFeature feature : features) {
                            GymFeatureView featureView = new GymFeatureView(this);
                            featureView.setText(feature.getName());
                            // Features go into the two columns in turn: five features give indices
                            // 0, 2 and 4 in the first column and 1 and 3 in the second.
                            if (i % 2 == 0) {
                                lyFeatures1.addView(featureView);
                            } else {
                                lyFeatures2.addView(featureView);
                            }
                            i ++;
                        }
                    }
                }

                // Ajust scroll
                final LinearLayout lyFeatures = (LinearLayout) findViewById(R.id.lyFeatures);
                // Delayed by 100 ms so that the new feature views have been laid out and their
                // height is known before the scroll is worked out.
                lyFeatures.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Scrolls only when the list's bottom plus a 100 px margin is below the
                        // visible area, and never past the buttons' top: list at y 1500 and height
                        // 400 gives 2000; scrollY 800 with height 1000 shows up to 1800, so the
                        // target is 1000, unless the buttons sit higher than that.
                        float featuresBottom = lyFeatures.getY() + lyFeatures.getHeight() + 100;
                        float visibleBottom = scMain.getScrollY() + scMain.getHeight();

                        float maxScroll = findViewById(R.id.lyFeaturesButtons).getY();
                        if (featuresBottom > visibleBottom) {
                            scMain.smoothScrollTo(0, (int) Math.min(maxScroll, featuresBottom - scMain.getHeight()));
                        }
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for setupMap, which does nothing until gym has also been loaded.
        map = googleMap;
        setupMap();
    }

    @Override
    public void tryToBuyWhileNotRegistered() {
        // Called by ButtonPrice through the BuyActivity interface or relayed from
        // SelectPriceActivity; hands the not-registered outcome to this activity's caller and
        // closes.
        setResult(RESULT_BUY_NOT_REGISTERED);
        finish();
    }

    @Override
    public void buyFinished() {
        // Hands the finished purchase back to the caller and closes the screen.
        setResult(RESULT_BUY_FINISHED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other result codes from the price selection, such as a cancel, leave this screen open
        // without setting a result.
        if (requestCode == REQUEST_SELECT_PRICE) {
            if (resultCode == RESULT_BUY_NOT_REGISTERED) {
                tryToBuyWhileNotRegistered();
            } else if (resultCode == RESULT_BUY_FINISHED) {
                buyFinished();
            }
        } else if (requestCode == Utils.REQUEST_CONTACT && resultCode == RESULT_OK) {
           // A confirmation is shown only when the contact screen opened from btEmail returns
           // RESULT_OK.
           Utils.showConfirmToast(R.string.info_confirm_contact, this);
        }
    }
}
