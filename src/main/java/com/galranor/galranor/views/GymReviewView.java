/*
 * Shows one gym review: init inflates the layout, collects the child views and wires the click
 * listeners, and setReview fills the title, text, overall rating, author stats, date, vote totals
 * and up to five per-item ratings. The read-more button toggles an extra section that also shows
 * the gym's reply when there is one. The vote buttons send a like or dislike for the review and,
 * on success, add one to the matching total on screen. setReview must run before showAsUnique or
 * any click, because both paths read the stored review.
 */
package com.galranor.galranor.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galranor.galranor.R;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.GymDetailResponse;
import com.galranor.galranor.utils.Utils;

import java.text.SimpleDateFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GymReviewView extends RelativeLayout implements View.OnClickListener {
    private ImageView imgPerson;
    private ImageView imgGym;
    private ImageButton imgVoteUp;
    private ImageButton imgVoteDown;
    private TextView txtPersonName;
    private TextView txtTitle;
    private TextView txtOpinion;
    private TextView txtResponse;
    private TextView txtVotes;
    private TextView txtNumopinions;
    private TextView txtDate;
    private TextView txtTotalGood;
    private TextView txtTotalBad;
    private Button btReadmore;
    private RatingBar rbGymRate;
    private ViewGroup lyMore;
    private ViewGroup lyResponse;

    /**
     * Parallel arrays: slot i pairs a rating bar with its label, five slots in all.
     */
    private RatingBar[] ratings;
    private TextView[] ratingsTexts;

    private GymDetailResponse.GymReview review;
    /**
     * Formats the creation date as two-digit day, two-digit month and four-digit year, joined by
     * hyphens.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    public GymReviewView(Context context) {
        super(context);
        init(null);
    }

    public GymReviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GymReviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GymReviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_gym_review, this);
        imgPerson = (ImageView) findViewById(R.id.imgPerson);
        imgGym = (ImageView) findViewById(R.id.imgGym);
        imgVoteUp = (ImageButton) findViewById(R.id.imgVoteUp);
        imgVoteDown = (ImageButton) findViewById(R.id.imgVoteDown);
        txtPersonName = (TextView) findViewById(R.id.txtPersonName);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtOpinion = (TextView) findViewById(R.id.txtOpinion);
        btReadmore = (Button) findViewById(R.id.btReadmore);
        txtResponse = (TextView) findViewById(R.id.txtResponse);
        txtNumopinions = (TextView) findViewById(R.id.txtNumopinions);
        txtVotes = (TextView) findViewById(R.id.txtVotes);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtTotalGood = (TextView) findViewById(R.id.txtTotalGood);
        txtTotalBad = (TextView) findViewById(R.id.txtTotalBad);
        rbGymRate = (RatingBar) findViewById(R.id.rbGymRate);
        lyMore = (ViewGroup) findViewById(R.id.lyMore);
        lyResponse = (ViewGroup) findViewById(R.id.lyResponse);

        int[] idsRatings = new int[]{
                R.id.rb0,
                R.id.rb1,
                R.id.rb2,
                R.id.rb3,
                R.id.rb4
        };

        int[] idsTexts = new int[]{
                R.id.txt0,
                R.id.txt1,
                R.id.txt2,
                R.id.txt3,
                R.id.txt4,
        };

        // Both arrays take their size from idsRatings, so idsTexts needs at least as many ids or
        // the loop below runs past its end.
        ratings = new RatingBar[idsRatings.length];
        ratingsTexts = new TextView[idsRatings.length];

        for (int i = 0; i < idsRatings.length; ++i) {
            ratings[i] = (RatingBar) findViewById(idsRatings[i]);
            ratingsTexts[i] = (TextView) findViewById(idsTexts[i]);
        }


        btReadmore.setOnClickListener(this);
        imgVoteDown.setOnClickListener(this);
        imgVoteUp.setOnClickListener(this);

        // The view starts collapsed; only viewMore shows this section.
        lyMore.setVisibility(GONE);

        if (attrs != null) {
            // The styleable attribute lets a layout hide the opinion text without code.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.GymReviewView, 0, 0);
            try {
                // A true value hides the opinion text and its read-more button.
                if (typedArray.getBoolean(R.styleable.GymReviewView_hideShowMoreText, false))
                    hideShowMoreText();
            } finally {
                typedArray.recycle();
            }
        }
    }

    public void hideShowMoreText() {
        btReadmore.setVisibility(GONE);
        txtOpinion.setVisibility(View.GONE);
    }

    public GymDetailResponse.GymReview getReview() {
        return review;
    }

    public void setReview(GymDetailResponse.GymReview review) {
        // Collapsing first means an expansion left from an earlier review does not carry over to
        // this one.
        viewLess();
        this.review = review;
        txtTitle.setText("\"" + review.getTitle() + "\"");
        txtOpinion.setText(review.getMessage());
        rbGymRate.setRating(review.average());
        txtPersonName.setText(review.getUserName());
        // Concatenating with "" turns the count into text; passing the int straight to setText
        // would be read as a string resource id.
        txtNumopinions.setText("" + review.getReviewsUser());
        txtVotes.setText("" + review.getLikesUser());
        // A review with no creation date hides the date line instead of showing an empty one.
        if (review.getCreatedAt() == null)
            txtDate.setVisibility(GONE);
        else {
            txtDate.setVisibility(VISIBLE);
            txtDate.setText(getContext().getString(R.string.review_creation_date, dateFormat.format(review.getCreatedAt())));
        }

        txtTotalBad.setText("" + review.getBadLikes());
        txtTotalGood.setText("" + review.getGoodLikes());

        // The five slots are filled from the review's items in order; with three items slots 0 to
        // 2 are shown and slots 3 and 4 are hidden, and any item past the fifth is not shown.
        for (int i = 0; i < 5; ++i) {
            if (review.getItems().size() > i) {
                ratings[i].setVisibility(VISIBLE);
                ratingsTexts[i].setVisibility(VISIBLE);
                ratings[i].setRating((float) review.getItems().get(i).getScore());
                ratingsTexts[i].setText(review.getItems().get(i).getItem());
            } else {
                ratings[i].setVisibility(GONE);
                ratingsTexts[i].setVisibility(GONE);
            }
        }
    }

    /**
     * For a review shown alone: the details stay open and there is no button to collapse them.
     */
    public void showAsUnique() {
        btReadmore.setVisibility(GONE);
        viewMore();
    }

    @Override
    public void onClick(View v) {
        // The section's visibility is the toggle state, so each tap flips between expanded and
        // collapsed.
        if (v == btReadmore) {
            if (lyMore.getVisibility() == GONE)
                viewMore();
            else
                viewLess();
        } else if (v == imgVoteUp || v == imgVoteDown) {
            // True for the up button and false for the down button; it picks both the value sent
            // and the counter to bump.
            final boolean liked = v != imgVoteDown;
            GalraNorAdapter.getSingleton().likeReview(null, review.getId(), liked, new Callback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse emptyResponse, Response response) {
                    TextView txt = liked ? txtTotalGood : txtTotalBad;
                    // -1 marks unreadable text: "12" becomes 13, while text that does not parse
                    // leaves -1 and the label is left as it is.
                    int count = -1;
                    try {
                        count = Integer.parseInt(txt.getText().toString());
                    } catch (Exception ex) {
                    }
                    // only bump the counter when the current text is a valid number
                    if (count >= 0) {
                        ++count;
                        txt.setText("" + count);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // If checkError does not handle the error, a generic no-data toast is shown;
                    // both calls need the view's context to be an Activity.
                    if (!Utils.checkError(error, (Activity) getContext()))
                        Utils.showAlertToast(R.string.error_no_data, (Activity) getContext());
                }
            });
        }
    }

    private void viewLess() {
        btReadmore.setText(getContext().getString(R.string.show_more));
        lyMore.setVisibility(GONE);
        // Collapsed shows at most 4 lines of the opinion; expanded allows 30.
        txtOpinion.setMaxLines(4);
    }

    private void viewMore() {
        btReadmore.setText(getContext().getString(R.string.show_less));
        lyMore.setVisibility(VISIBLE);
        txtOpinion.setMaxLines(30);
        // A null or empty reply hides the reply block; otherwise its text is filled in.
        if (TextUtils.isEmpty(review.getResponse()))
            lyResponse.setVisibility(GONE);
        else {
            lyResponse.setVisibility(VISIBLE);
            txtResponse.setText(review.getResponse());
        }
    }
}
