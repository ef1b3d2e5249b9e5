/*
 * Shows paged gym search results in a list. Each gym row carries a picture, name, rating,
 * distance, a wishlist toggle, and either price buttons or a contact button. After the gyms, one
 * trailing row shows either a spinner while more pages exist or a search hint. The spinner asks
 * the owner for the next page once per load. Callers feed results through setGyms and then
 * addGyms, and each call clears the pending-request flag so the next spinner draw can ask again.
 * Wishlist taps go to the server; on success the adapter updates the gym and tells the wishlist
 * listener.
 */
package com.galranor.galranor.adapters;

import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.LocationHelper;
import com.galranor.galranor.utils.Utils;
import com.galranor.galranor.views.ButtonPrice;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GymsSearchAdapter extends ArrayAdapter<GymSearchResponse> {
	
	// Tag set on the wish toggle while its state is changed programmatically, so the listener ignores it
	private static final String TAG_NOEVENT = "noevent";
    /**
     * Typed as MainActivity because the constructor reads its window size and the wish toggle
     * sends unregistered users to its register screen.
     */
    private final MainActivity context;
	private List<GymSearchResponse> gyms;
    private LayoutInflater inflater;
    /**
     * Full display width in pixels, read once in the constructor and used as the minimum width of
     * every row's price area.
     */
    private int screenWidth;
    /**
     * Set by setGyms and addGyms; decides whether the trailing row is the spinner or the hint.
     */
    private boolean hasMorePages;
    private OnEndOfListReachedListener onEndOfListReachedListener;
    private OnWishListChangedListener onWishListChangedListener;
    /**
     * When true and no more pages remain, the trailing row shows the search hint.
     */
    private boolean showTipAtEnd = true;

    /**
     * Called from getView when the spinner row is drawn, at most once between two calls to setGyms
     * or addGyms.
     */
    public interface OnEndOfListReachedListener {
        void onEndOfListReached();
    }

    /**
     * Fired after the server accepts a wishlist change; position is the gym's index in the list at
     * reply time.
     */
    public interface OnWishListChangedListener {
        void onWishListChanged(GymSearchResponse gym, boolean inWishlist, int position);
    }

    public GymsSearchAdapter(MainActivity context, OnEndOfListReachedListener listener) {
		this.context = context;
        this.onEndOfListReachedListener = listener;
        this.inflater = LayoutInflater.from(context);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
	}

    public void setOnWishListChangedListener(OnWishListChangedListener onWishListChangedListener) {
        this.onWishListChangedListener = onWishListChangedListener;
    }

    public boolean isShowTipAtEnd() {
        return showTipAtEnd;
    }

    public void setShowTipAtEnd(boolean showTipAtEnd) {
        this.showTipAtEnd = showTipAtEnd;
    }

    public List<GymSearchResponse> getGyms() {
        return gyms;
    }

    /**
     * Replaces the list and clears morePagesRequested so a shown spinner asks for the next page
     * again; it does not notify the list itself.
     */
    public void setGyms(List<GymSearchResponse> gyms, boolean hasMorePages) {
        this.gyms = gyms;
        this.hasMorePages = hasMorePages;
        morePagesRequested = false;
    }

    /**
     * Appends to the list held from setGyms, so setGyms must first have supplied a list that
     * accepts additions.
     */
    public void addGyms(List<GymSearchResponse> gyms, boolean hasMorePages) {
        this.gyms.addAll(gyms);
        this.hasMorePages = hasMorePages;
        morePagesRequested = false;
    }

    /**
     * Out-of-range positions are ignored; a valid removal notifies the list at once.
     */
    public void removeGym(int location) {
        if (location >= 0 && location < gyms.size()) {
            gyms.remove(location);
            this.notifyDataSetChanged();
        }
    }

    @Override
    @NonNull
    public GymSearchResponse getItem(int position) {
        return gyms.get(position);
    }

    @Override
    public int getCount() {
        // The extra count is the trailing row: the spinner while more pages are pending, else the
        // tip when showTipAtEnd is set.
        return (gyms == null) ? 0 : (showTipAtEnd || hasMorePages ? gyms.size() + 1 : gyms.size());
    }

    /**
     * Only gym rows take taps: the trailing spinner or hint row has no gym to open.
     */
    @Override
    public boolean isEnabled(int position) {
        return position < gyms.size();
    }

    @Override
    public int getViewTypeCount() {
        // Three view types: 0 for gym rows, 1 for the spinner and 2 for the hint, so the list only
        // recycles a view into a row of the same kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 10 gyms, position 10 is type 1 while more pages exist, else type 2 if
        // showTipAtEnd is set, and positions 0 to 9 are type 0. With neither flag set, getCount
        // leaves out position 10, so its 0 is never used.
        return (position == gyms.size() ? (hasMorePages ? 1 : (showTipAtEnd ? 2 : 0)) : 0);
    }

    /**
     * Keeps repeated redraws of the spinner row from requesting the same page again; set after the
     * first request and cleared by setGyms and addGyms.
     */
    boolean morePagesRequested;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View ret;

        // The trailing row exists only when getCount added it, which is exactly when one of these
        // two flags holds.
        if ((showTipAtEnd || hasMorePages) && position == gyms.size()) {
            if (hasMorePages) {
                // The request fires from inside getView, so the next page is asked for when the
                // spinner row is actually drawn.
                if (onEndOfListReachedListener != null && !morePagesRequested) {
                    onEndOfListReachedListener.onEndOfListReached();
                    morePagesRequested = true;
                }
                // Type 1 views are only ever this ProgressBar, so a recycled one is returned
                // unchanged.
                if (convertView != null) {
                    ret = convertView;
                } else {
                    ProgressBar bar = new ProgressBar(context);
                    ret = bar;
                    bar.setIndeterminate(true);
                    int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_common);
                    bar.setPadding(margin, margin, margin, margin);
                }
            } else {
                // Type 2 views are only ever the hint TextView, whose text never changes, so a
                // recycled one is returned unchanged.
                if (convertView != null) {
                    ret = convertView;
                } else {
                    TextView t = new TextView(context);
                    t.setGravity(Gravity.CENTER_HORIZONTAL);
                    t.setText(R.string.search_hint);
                    int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_common);
                    t.setPadding(margin, margin, margin, margin);
                    ret = t;
                }
            }
            return ret;
        }
        final GymSearchResponse gym = getItem(position);
        final ViewHolder viewHolderFinal;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_gyms_search, parent, false);
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.imgGym = (ImageView) convertView.findViewById(R.id.imgGym);
            viewHolder.txtGym = (TextView) convertView.findViewById(R.id.txtGym);
            viewHolder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
            viewHolder.lyPrices = (LinearLayout) convertView.findViewById(R.id.lyPrices);
            viewHolder.scPrices = (HorizontalScrollView) convertView.findViewById(R.id.scPrices);
            viewHolder.rbGymRate = (RatingBar) convertView.findViewById(R.id.rbGymRate);
            viewHolder.btWish = (ToggleButton) convertView.findViewById(R.id.btWish);
            // Stretching the price area to the screen width keeps it at least one screen wide
            // inside its scroll view.
            convertView.findViewById(R.id.lyPricesParent).setMinimumWidth(screenWidth);
            // TOTAL_PRICES price buttons are created once per row and reused; the binding loop
            // below reads exactly that many entries from getPricesArray.
            viewHolder.buttonPrices = new ButtonPrice[GymSearchResponse.TOTAL_PRICES];

            for (int i = 0; i < GymSearchResponse.TOTAL_PRICES; i++) {
                viewHolder.buttonPrices[i] = new ButtonPrice(context);
                viewHolder.lyPrices.addView(viewHolder.buttonPrices[i]);
            }
            viewHolder.btEmail = (ImageButton) convertView.findViewById(R.id.btEmail);

            convertView.setTag(viewHolder);

            viewHolderFinal = viewHolder;
            // These listeners are attached once when the row is built and read viewHolderFinal.gym
            // at click time. Because getView rebinds that field on every call, a recycled row acts
            // on the gym it currently shows.
            viewHolderFinal.btEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openContactActivity(context, viewHolderFinal.gym.getId(), viewHolderFinal.gym.getName());

                }
            });

            viewHolderFinal.btWish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Changes made by code are skipped; getView and the failure handler set this
                    // tag around their setChecked calls.
                    if (TAG_NOEVENT.equals(buttonView.getTag())) return;
                    // Only registered users can change the wishlist; others are sent to the
                    // register screen with a toast explaining why.
                    if (!User.getSingleton().isRegistered()) {
                        context.selectRegister();
                        Utils.showConfirmToast(R.string.info_need_register_to_wishlist, context);
                    } else {
                        // The request carries the new checked state, and the callback below
                        // decides the toasts and any rollback from that same value.
                        GalraNorAdapter.getSingleton().changeGymToWishlist(viewHolderFinal.gym.getId(),
                                isChecked, null, new Callback<EmptyResponse>() {

                                    // Captures the tapped gym now, because the holder's gym can be
                                    // rebound to another item while the request is pending.
                                    private GymSearchResponse gym = viewHolderFinal.gym;

                                    @Override
                                    public void success(EmptyResponse emptyResponse, Response response) {
                                        if (isChecked) {
                                            gym.setInWishList(true);
                                            Utils.showConfirmToast(context.getString(R.string.gym_added_to_wishlist, gym.getName()), context);
                                        } else {
                                            gym.setInWishList(false);
                                            Utils.showConfirmToast(context.getString(R.string.gym_removed_from_wishlist, gym.getName()), context);
                                        }
                                        // Position comes from indexOf at reply time, so it is -1
                                        // if the gym has left the list meanwhile.
                                        if (onWishListChangedListener != null)
                                            onWishListChangedListener.onWishListChanged(gym, isChecked, gyms.indexOf(gym));
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // When checkError returns false, the toggle is put back to
                                        // its previous state without firing the listener again,
                                        // if its row still shows this gym.
                                        if (!Utils.checkError(error, context)) {
                                            if (isChecked) {
                                                if (viewHolderFinal.gym == gym) {
                                                    buttonView.setTag(TAG_NOEVENT);
                                                    buttonView.setChecked(false);
                                                    buttonView.setTag(null);
                                                }
                                                // The error toast is shown whether or not the toggle
                                                // itself was reverted.
                                                Utils.showAlertToast(R.string.error_add_wishlist, context);
                                            } else {
                                                if (viewHolderFinal.gym == gym) {
                                                    buttonView.setTag(TAG_NOEVENT);
                                                    buttonView.setChecked(true);
                                                    buttonView.setTag(null);
                                                }
                                                Utils.showAlertToast(R.string.error_remove_wishlist, context);
                                            }
                                        }
                                    }
                                });
                    }
                }
            });
        } else {
			viewHolderFinal = (ViewHolder) convertView.getTag();
		}
		
		// Rebinds the holder to this position's gym first, because the click and wish listeners
		// read it.
		viewHolderFinal.gym = gym;
		
		viewHolderFinal.txtGym.setText(gym.getName());
        Picasso.with(context).load(gym.mainPictureUrlForList()).into(viewHolderFinal.imgGym);

        viewHolderFinal.rbGymRate.setRating(gym.getAverage());

        // The tag makes the wish listener ignore this programmatic change, and clearing it right
        // after lets later user taps through.
        viewHolderFinal.btWish.setTag(TAG_NOEVENT);
        viewHolderFinal.btWish.setChecked(gym.isInWishList());
        viewHolderFinal.btWish.setTag(null);

        // The loop indexes getPricesArray up to TOTAL_PRICES, so it must hold at least that many
        // entries. A button shows only if the gym has prices and the entry is non-null with a
        // positive price; for example, a price of 0 hides its button.
        GymSearchResponse.GymTicketPrice[] pricesArray = gym.getPricesArray();
        for (int i = 0; i < GymSearchResponse.TOTAL_PRICES; i++) {
            ButtonPrice btP = viewHolderFinal.buttonPrices[i];
            GymSearchResponse.GymTicketPrice gymTicketPrice = pricesArray[i];
            if (gym.isHasPrices() && gymTicketPrice != null && gymTicketPrice.getPrice() > 0) {
                btP.setVisibility(View.VISIBLE);
                btP.setTicketPrice(gymTicketPrice);
            } else {
                btP.setVisibility(View.GONE);
            }
        }

        // Gyms without prices show the contact button in place of the price buttons.
        if (gym.isHasPrices()) {
            viewHolderFinal.btEmail.setVisibility(View.GONE);
        } else {
            viewHolderFinal.btEmail.setVisibility(View.VISIBLE);
        }
        // Resets the horizontal scroll, which a recycled row would otherwise keep from its
        // previous gym.
        viewHolderFinal.scPrices.scrollTo(0, 0);

        // A missing location, or a null result from LocationHelper, hides the distance text.
        String distance = null;
        if (gym.getLocation() != null)
            distance = LocationHelper.distanceTo(gym.getLocation().getLat(), gym.getLocation().getLon());

        if (distance == null)
            viewHolderFinal.txtDistance.setVisibility(View.GONE);
        else {
            viewHolderFinal.txtDistance.setVisibility(View.VISIBLE);
            viewHolderFinal.txtDistance.setText(distance);
        }

        return convertView;
	}
	
	/**
	 * Stored in each row's tag; gym is the item the row currently shows and is what the email and
	 * wish listeners act on.
	 */
	private static class ViewHolder {
		ImageView imgGym;
		TextView txtGym;
        RatingBar rbGymRate;
        ToggleButton btWish;
		ImageButton btEmail;
        ButtonPrice[] buttonPrices;
		LinearLayout lyPrices;
		HorizontalScrollView scPrices;
		GymSearchResponse gym;

        TextView txtDistance;
	}
}
