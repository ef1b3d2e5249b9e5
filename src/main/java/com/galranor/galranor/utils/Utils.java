/*
 * Static helpers shared across screens. They validate email addresses and open the buy dialog and
 * the contact screen. They look up weekday and ticket-type strings and build map intents and gym
 * image URLs from Consts.URL_GYM_IMAGES. They turn Retrofit failures into alert banners and join
 * names for User.setShowName. The Crouton wrappers do nothing when the activity is null, and
 * checkError uses them to show its messages, so callers can pass a possibly detached activity.
 */
package com.galranor.galranor.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.galranor.galranor.ContactActivity;
import com.galranor.galranor.GalraNorApp;
import com.galranor.galranor.R;
import com.galranor.galranor.api.responses.AccessToken;
import com.galranor.galranor.dialogs.BuyDialog;
import com.galranor.galranor.views.ButtonPrice;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RetrofitError;

public class Utils {

    /**
     * Case-insensitive, with a final domain label of 2 to 6 letters; the ^ and $ anchors make
     * find() match the whole string.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * A null argument makes Pattern.matcher throw a NullPointerException.
     */
    public static boolean validateEmail(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        return matcher.find();
    }




    /**
     * The type bound makes the activity both an Activity and a ButtonPrice.BuyActivity, and the
     * dialog receives it as its purchase callback.
     */
    public static <T extends Activity & ButtonPrice.BuyActivity>
                        void showBuyDialog(T activity, int ticketPriceId){
        FragmentManager fm = activity.getFragmentManager();
        BuyDialog buyDialog = new BuyDialog();
        buyDialog.setTicketPriceId(ticketPriceId);
        buyDialog.setBuyActivity(activity);
        buyDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogFragment);
        buyDialog.show(fm, "buy_dialog");
    }

    /**
     * Returns true at the first null or empty argument; with no arguments it returns false.
     */
    public static boolean isAnyEmpty(CharSequence... chars) {
        for (CharSequence c: chars) {
            if (TextUtils.isEmpty(c)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Day 0 is Monday through 6; any other value yields an empty string. Lowercasing uses the
     * default locale.
     */
    public static String getDayOfWeek(int day, boolean uppercase){
        String ret = "";
        switch(day){
            case 0:	ret = GalraNorApp.getSingleton().getString(R.string.monday);break;
            case 1:	ret = GalraNorApp.getSingleton().getString(R.string.tuesday);break;
            case 2:	ret = GalraNorApp.getSingleton().getString(R.string.wednesday);break;
            case 3:	ret = GalraNorApp.getSingleton().getString(R.string.Thursday);break;
            case 4:	ret = GalraNorApp.getSingleton().getString(R.string.friday);break;
            case 5:	ret = GalraNorApp.getSingleton().getString(R.string.saturday);break;
            case 6:	ret = GalraNorApp.getSingleton().getString(R.string.holyday);break;
        }
        if (!uppercase){
            ret = ret.toLowerCase();
        }
        return ret;
    }

    /**
     * Prefers a Google Maps navigation intent; if no installed activity resolves it, a plain web
     * maps URL is used, which a browser can open. locationData is appended as given, without
     * encoding.
     */
    public static Intent getMapIntent(String locationData){

        Uri gmmIntentUri = Uri.parse("google.navigation:q="+locationData);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(GalraNorApp.getSingleton().getPackageManager()) == null) {
            Uri gmmIntentUriWeb = Uri.parse("http://maps.google.com/maps?daddr="+locationData);
            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUriWeb);
        }

        return mapIntent;
    }


    /**
     * Codes 1 to 11 map to ticket string resources, and any other code gets emptyString's id, so
     * the result is always a usable resource id.
     */
    public static int ticketTypeText(int productType){
        int result;
        switch(productType){
            case 1: result = R.string.ticket_type_1_day; break;
            case 2: result = R.string.ticket_type_1_week; break;
            case 3: result = R.string.ticket_type_1_month; break;
            case 4: result = R.string.ticket_type_3_months; break;
            case 5: result = R.string.ticket_type_6_months; break;
            case 6: result = R.string.ticket_type_1_year; break;
            case 7: result = R.string.ticket_type_2_sessions; break;
            case 8: result = R.string.ticket_type_5_sessions; break;
            case 9: result = R.string.ticket_type_10_sessions; break;
            case 10: result = R.string.ticket_type_5_pass; break;
            case 11: result = R.string.ticket_type_10pass; break;
            default: result = R.string.emptyString;
        }
        return result;
    }

    public static boolean checkError(RetrofitError error, Activity activity){
        return checkError(error, activity, null);
    }

    /**
     * Returns true only when it showed an alert: for a failure with no HTTP response, or for a 400
     * on a request whose expected body is AccessToken. A null activity and every other error
     * return false, leaving handling to the caller.
     */
    public static boolean checkError(RetrofitError error, Activity activity, ViewGroup crouton_container){
        boolean result = false;
        if (activity != null) {
            // A null response means the request never got an HTTP reply, such as when there is no
            // connection.
            if (error != null && error.getResponse() == null) {
                Utils.showAlertToast(R.string.error_generic_no_connection,
                        activity, crouton_container);
                result = true;
            } else if (error != null && error.getResponse().getStatus() == 400 &&
                    error.getSuccessType() == AccessToken.class) {
                Utils.showAlertToast(R.string.error_generic_invalid_password,
                        activity, crouton_container);
                result = true;
            }
        }
        return result;
    }

    public static int totalGyms = 800;

    /**
     * Returns ret unchanged only when both strings are null; otherwise ("a", "b", " ", x) gives "a
     * b" and (null, "b", " ", x) gives "b".
     */
    public static String concat2Strings(String str1, String str2, String glue, String ret){
        if (str1 != null || str2 != null){
            if (str1 == null){
                ret = str2;
            } else if (str2 == null){
                ret = str1;
            } else {
                ret = str1 + glue + str2;
            }
        }
        return ret;
    }


    public static void showAlertToast(int strResultID, Activity activity){
        if (activity!=null) {
            Crouton.makeText(activity, strResultID, Style.ALERT).show();
        }

    }
    /**
     * With a null container the banner is shown in the activity's default position, otherwise
     * inside the given view group.
     */
    public static void showAlertToast(int strResultID, Activity activity, ViewGroup container){
        if (activity!=null) {
            if (container==null){
                Crouton.makeText(activity, strResultID, Style.ALERT).show();
            } else {
                Crouton.makeText(activity, strResultID, Style.ALERT, container).show();
            }
        }
    }

    public static void showConfirmToast(String strResult, Activity activity){
        if (activity!=null) {
            Crouton.makeText(activity, strResult, Style.CONFIRM).show();
        }
    }


    public static void showConfirmToast(int strResultID, Activity activity){
        if (activity!=null) {
            Crouton.makeText(activity, strResultID, Style.CONFIRM).show();
        }
    }
    public static void showConfirmToast(int strResultID, Activity activity, ViewGroup container){
        if (activity!=null) {
            if (container==null){
                Crouton.makeText(activity, strResultID, Style.CONFIRM).show();
            } else {
                Crouton.makeText(activity, strResultID, Style.CONFIRM, container).show();
            }
        }
    }


    /**
     * For gym 12 and picture 3 this yields URL_GYM_IMAGES followed by "12/list_3.jpg".
     */
    public static String mainPictureUrlForLists(int gym_id, int picture_id){
        return Consts.URL_GYM_IMAGES+
                gym_id +
                "/list_"
                + picture_id + ".jpg";
    }

    public static String getBigImageUrl(int gym_id, int picture_id){
        return Consts.URL_GYM_IMAGES+
                gym_id +
                "/big_"
                + picture_id + ".jpg";
    }

    /**
     * Request code that the launching activity matches in onActivityResult to recognise the
     * contact screen's result.
     */
    public static final int REQUEST_CONTACT = 225;

    /**
     * The extra keys "extraGymId" and "extraGymName" are the contract with ContactActivity, so
     * renaming them breaks the handoff.
     */
    public static void openContactActivity(Activity activity, int gymId, String gymName){
        Intent intent = new Intent(activity, ContactActivity.class);
        intent.putExtra("extraGymId", gymId);
        intent.putExtra("extraGymName", gymName);
        activity.startActivityForResult(intent, REQUEST_CONTACT);
    }
}
