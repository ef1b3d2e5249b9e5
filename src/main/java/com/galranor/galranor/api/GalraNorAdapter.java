/*
 * Sends every call to the remote REST service through one pattern that makes sure the shared User
 * has an access token first. Each public method wraps a single service call in an anonymous
 * CheckTokenPetition and starts it. If no token is stored, or the server answers 401, a new token
 * is fetched and the call is sent once more. Registered users get their token from their stored
 * username and password; others get one from client credentials alone. Progress views are shown
 * while a request runs and restored before the caller's callback receives the result or error.
 */
package com.galranor.galranor.api;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galranor.galranor.api.responses.AccessToken;
import com.galranor.galranor.api.responses.BeepersResponse;
import com.galranor.galranor.api.responses.ConditionsResponse;
import com.galranor.galranor.api.responses.CouponsResponse;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.GetCitiesResponse;
import com.galranor.galranor.api.responses.GetCountriesResponse;
import com.galranor.galranor.api.responses.GetProvincesResponse;
import com.galranor.galranor.api.responses.GymDetailResponse;
import com.galranor.galranor.api.responses.GymImagesResponse;
import com.galranor.galranor.api.responses.GymsSearchResponse;
import com.galranor.galranor.api.responses.InitPaymentResponse;
import com.galranor.galranor.api.responses.PaysResponse;
import com.galranor.galranor.api.responses.ReviewsResponse;
import com.galranor.galranor.api.responses.UserDataResponse;
import com.galranor.galranor.api.responses.WishlistResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Consts;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Callers reach this class through getSingleton(); the private constructor keeps one Retrofit
 * service for the whole app.
 */
public class GalraNorAdapter {

    private static GalraNorAdapter singleton ;
    /**
     * Creates the instance on the first call only; every later call returns that same object, so
     * the REST adapter and Gson setup run once.
     */
    public static GalraNorAdapter getSingleton(){
        if(singleton == null){
            singleton = new GalraNorAdapter();
        }
        return singleton;
    }

    /**
     * Retrofit-generated implementation of GalraNorService, built in the constructor and used by
     * every request method and by the token requests.
     */
    private GalraNorService service ;

    private GalraNorAdapter(){
        // JSON dates must match year-month-day, a literal T, then hour:minute:second, with no zone
        // or fraction, or Gson cannot parse them into Date fields.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(Consts.URL_SERVICES)
                .setConverter(new GsonConverter(gson));

        RestAdapter restAdapter = builder.build();
        // In Retrofit 1, interface methods that take a Callback run asynchronously, and on Android
        // the callback runs on the main thread, so the views touched by the callbacks below are
        // updated on the UI thread.
        service = restAdapter.create(GalraNorService.class);
    }

    /**
     * Token request that sends only the client id and secret; used for users who have not
     * registered.
     */
    private void getUnregistredToken(Callback<AccessToken> callback){
        System.out.println("requesting unregistered user token");
        service.getUnregistredToken(Consts.CLIENT_ID, Consts.CLIENT_SECRET, callback);
    }

    /**
     * Sends the client credentials plus the user's credentials; storing the returned token is left
     * to the callback.
     */
    public void getRegisteredToken(String username, String password, Callback<AccessToken> callback){
        System.out.println("requesting new token for existing user");
        service.getRegisteredToken(Consts.CLIENT_ID, Consts.CLIENT_SECRET, username, password, callback);
    }

    /*
        get token for the current user
     */
     private void getToken(Callback<AccessToken> callback){
         User user = User.getSingleton();
         // Picks the grant from the stored user: registered users re-authenticate with their saved
         // username and password, others get an anonymous token.
         if(user.isRegistered()){
             getRegisteredToken(user.getUsername(), user.getPassword(), callback);
         }else{
             getUnregistredToken(callback);
         }
    }

    /**
     * Even account creation needs a token; with none stored, the unregistered token is fetched
     * first and then the call is sent.
     */
    public void createUser(final String email, final String password, View progressView, Callback<EmptyResponse> callback){
        CheckTokenPetition<EmptyResponse> checkTokenPetition = new CheckTokenPetition<EmptyResponse>(progressView, null , callback){
            @Override
            void doPetition(Callback<EmptyResponse> callback) {
                service.createUser(User.getSingleton().getToken(), email, password, callback);
            }
        };
        // Shows progress, then sends the call or first fetches a token; the result arrives later
        // in callback.
        checkTokenPetition.doPetition();
    }

    /**
     * Fallback search radius: it is sent whenever maxDistance is zero, negative, or at least this
     * value.
     */
    public static final int SEARCH_DIST_MAX = 5000;
    /**
     * Size of the price range; a maxPrice of SEARCH_PRICE_RANGE_MAX-1 or higher counts as no upper
     * limit.
     */
    public static final int SEARCH_PRICE_RANGE_MAX = 100;

    /**
     * Builds the query map once, then sends it with the token. Example: minPrice 0, maxPrice 99,
     * tickets {0,10}, maxDistance 0, page 0 gives tickets_prices, tickets_prices_10 and a distance
     * of 5000, and no price or page keys.
     */
    public void searchGyms(String searchTerm, final double latitude, final double longitude,
                           final boolean wishlist, int minPrice, int maxPrice, int[] ticketsPrices,
                           int maxDistance, String sort, int page, View progressView, Callback<GymsSearchResponse> callback){
        // Final so the anonymous petition can capture it; the same map is sent on the first try
        // and on the retry after a token refresh.
        final HashMap<String, String> options = new HashMap<>();
        if(minPrice > 0){
            options.put("min_price[gte]", String.valueOf(minPrice));
        }
        // With the range size of 100 the cutoff is 99: maxPrice 98 adds the key with value 98,
        // while 99 adds nothing.
        if(maxPrice < SEARCH_PRICE_RANGE_MAX-1){//the top of the range means no upper price limit
            options.put("min_price[lte]", String.valueOf(maxPrice));
        }

        // Zero or negative entries are skipped; a list of only those adds no ticket keys at all,
        // not even the general flag.
        if(ticketsPrices != null && ticketsPrices.length>0){
            // Makes sure the general tickets_prices flag is put once, before the first positive
            // price, and not once per price.
            boolean added = false;
            for(int ticketsPrice : ticketsPrices){
                if(ticketsPrice > 0) {
                    if( ! added){
                        options.put("tickets_prices", "true");
                        added = true;
                    }
                    options.put("tickets_prices_" + String.valueOf(ticketsPrice), "true");
                }
            }
        }

        // A distance is always sent: 1200 is sent as is, while 0 or 7000 become 5000.
        if(maxDistance > 0 && maxDistance < SEARCH_DIST_MAX){
            options.put("filter[location][distance]", String.valueOf(maxDistance));
        }else{
            options.put("filter[location][distance]", String.valueOf(SEARCH_DIST_MAX));
        }

        // A city stored on the user takes priority, and any coordinates passed in are then
        // ignored.
        int cityId = User.getSingleton().getCityId();
        if(cityId > 0){
            options.put("city",String.valueOf(cityId));
        }else if(latitude != 0 && longitude != 0){
            options.put("filter[location][lat]", String.valueOf(latitude));
            options.put("filter[location][lon]", String.valueOf(longitude));
        }

        if( ! TextUtils.isEmpty(searchTerm)){
            options.put("search_term",searchTerm);
        }
        if( ! TextUtils.isEmpty(sort)){
            options.put("sort", sort);
        }
        // Page numbers of zero or below are left out, so the server uses its default page.
        if(page > 0){
            options.put("page", String.valueOf(page));
            System.out.println("Searching page " + page);
        }

        CheckTokenPetition<GymsSearchResponse> checkToken = new CheckTokenPetition<GymsSearchResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<GymsSearchResponse> callback) {
                // The token is read when the call is sent, not when the petition is built, so a
                // retry after a refresh uses the new token.
                service.searchGyms(User.getSingleton().getToken(), wishlist, options, callback);
            }
        };
        checkToken.doPetition();
    }

    /**
     * Same search endpoint with the wishlist flag set and no filter map, so no price, distance or
     * location filters are sent.
     */
    public void searchGymsOnWishList(View progressView, Callback<GymsSearchResponse> callback){
        CheckTokenPetition<GymsSearchResponse> checkToken = new CheckTokenPetition<GymsSearchResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<GymsSearchResponse> callback) {
                service.searchGyms(User.getSingleton().getToken(), true, null , callback);
            }
        };
        checkToken.doPetition();
    }

    /**
     * hideView is hidden while the request runs and made visible again once it succeeds or fails,
     * along with the progress view.
     */
    public void gymData(final int gymId, View progressView, View hideView, Callback<GymDetailResponse> callback){
        CheckTokenPetition<GymDetailResponse> checkToken = new CheckTokenPetition<GymDetailResponse>(progressView, hideView, callback) {
            @Override
            void doPetition(Callback<GymDetailResponse> callback) {
                service.gymData(User.getSingleton().getToken(),gymId,callback);
            }
        };
        checkToken.doPetition();
    }
    public void gymImages(final int gymId, View progressView, Callback<GymImagesResponse> callback){
        CheckTokenPetition<GymImagesResponse> checkToken = new CheckTokenPetition<GymImagesResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<GymImagesResponse> callback) {
                service.gymImages(User.getSingleton().getToken(),gymId,callback);
            }
        };
        checkToken.doPetition();
    }
    /**
     * Reviews of one gym come back as a plain list, not as a wrapper response.
     */
    public void gymReviews(final int gymId, View progressView, Callback<List<GymDetailResponse.GymReview>> callback){
        CheckTokenPetition<List<GymDetailResponse.GymReview>> checkTokenPetition = new CheckTokenPetition<List<GymDetailResponse.GymReview>>(progressView, null, callback) {
            @Override
            void doPetition(Callback<List<GymDetailResponse.GymReview>> callback) {
                service.gymReviews(User.getSingleton().getToken(), gymId, callback);
            }
        };
        checkTokenPetition.doPetition();
    }
    public void getUserData(View progressView, View hideView, Callback<UserDataResponse> callback){
        CheckTokenPetition<UserDataResponse> checkToken = new CheckTokenPetition<UserDataResponse>(progressView, hideView, callback) {
            @Override
            void doPetition(Callback<UserDataResponse> callback) {
                service.getUserData(User.getSingleton().getToken(),callback);
            }
        };
        checkToken.doPetition();
    }

    /**
     * One method for both directions of the wishlist change; the add flag picks the endpoint.
     */
    public void changeGymToWishlist(final int gymId, final boolean add, View progressView, Callback<EmptyResponse> callback){
        CheckTokenPetition<EmptyResponse> checkToken = new CheckTokenPetition<EmptyResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<EmptyResponse> callback) {
                // add true calls the add endpoint and false calls the remove endpoint; both use
                // the same gym id and callback.
                if(add)
                    service.addGymToWishlist(User.getSingleton().getToken(),gymId,callback);
                else
                    service.removeGymToWishlist(User.getSingleton().getToken(),gymId,callback);
            }
        };
        checkToken.doPetition();
    }
    public void changePassword(final String oldPassword, final String newPassword,View progressView, Callback<EmptyResponse> callback){
        CheckTokenPetition<EmptyResponse> checkToken = new CheckTokenPetition<EmptyResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<EmptyResponse> callback) {
                service.changePassword(User.getSingleton().getToken(),oldPassword,newPassword,callback);
            }
        };
        checkToken.doPetition();
    }
    public void updateUserProfile(final String name, final String surname, final int sex, final String address, final String postcode,
                            final String phone, final String birthdate, View progressView, Callback<EmptyResponse> callback){
        CheckTokenPetition<EmptyResponse> checkToken = new CheckTokenPetition<EmptyResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<EmptyResponse> callback) {
                service.updateUserProfile(User.getSingleton().getToken(),name,surname,sex,address,postcode,phone,birthdate, callback);
            }
        };
        checkToken.doPetition();
    }
    public void getCoupons(View progressView, Callback<CouponsResponse> callback){
        CheckTokenPetition<CouponsResponse> checkToken = new CheckTokenPetition<CouponsResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<CouponsResponse> callback) {
                service.getCoupons(User.getSingleton().getToken(),callback);
            }
        };
        checkToken.doPetition();
    }
    public void getBeepers(View progressView, Callback<BeepersResponse> callback){
        CheckTokenPetition<BeepersResponse> checkToken = new CheckTokenPetition<BeepersResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<BeepersResponse> callback) {
                service.getBeepers(User.getSingleton().getToken(),callback);
            }
        };
        checkToken.doPetition();
    }
    public void getWishlist(View progressView, Callback<WishlistResponse> callback){
        CheckTokenPetition<WishlistResponse> checkToken = new CheckTokenPetition<WishlistResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<WishlistResponse> callback) {
                service.getWishlist(User.getSingleton().getToken(),callback);
            }
        };
        checkToken.doPetition();
    }

    public void getReviews(View progressView, Callback<ReviewsResponse> callback){
        CheckTokenPetition<ReviewsResponse> checkToken = new CheckTokenPetition<ReviewsResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<ReviewsResponse> callback) {
                service.getReviews(User.getSingleton().getToken(),callback);
            }
        };
        checkToken.doPetition();
    }
    /**
     * The response body is a bare integer and is handed to the callback as is.
     */
    public void getTotalGyms(View progressView, Callback<Integer> callback){
        CheckTokenPetition<Integer> checkToken = new CheckTokenPetition<Integer>(progressView, null,callback) {
            @Override
            void doPetition(Callback<Integer> callback) {
                service.getTotalGyms(User.getSingleton().getToken(),callback);
            }
        };
        checkToken.doPetition();
    }
    /**
     * progressView is marked final but only passed on to the petition; languageCode is captured
     * without final, which the compiler allows because it is never reassigned.
     */
    public void getCountries(final View progressView, String languageCode, Callback<GetCountriesResponse> callback){
        CheckTokenPetition<GetCountriesResponse> checkToken = new CheckTokenPetition<GetCountriesResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<GetCountriesResponse> callback) {
                service.getCountries(User.getSingleton().getToken(), languageCode,callback);
            }
        };
        checkToken.doPetition();
    }
    public void getProvinces(final View progressView, String countryCode, String languageCode, Callback<GetProvincesResponse> callback){
        CheckTokenPetition<GetProvincesResponse> checkToken = new CheckTokenPetition<GetProvincesResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<GetProvincesResponse> callback) {
                service.getProvinces(User.getSingleton().getToken(), countryCode,languageCode, callback);
            }
        };
        checkToken.doPetition();
    }
    /**
     * Cities are looked up by province id; searchCities below matches by free text instead.
     */
    public void getCities(final View progressView, int provinceId, Callback<GetCitiesResponse> callback){
        CheckTokenPetition<GetCitiesResponse> checkToken = new CheckTokenPetition<GetCitiesResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<GetCitiesResponse> callback) {
                service.getCities(User.getSingleton().getToken(), provinceId, callback);
            }
        };
        checkToken.doPetition();
    }
    public void searchCities(final View progressView, String textToSearch, Callback<GetCitiesResponse> callback){
        CheckTokenPetition<GetCitiesResponse> checkToken = new CheckTokenPetition<GetCitiesResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<GetCitiesResponse> callback) {
                service.searchCities(User.getSingleton().getToken(), textToSearch,callback);
            }
        };
        checkToken.doPetition();
    }
     /**
      * Starts payment for one ticket, optionally with a coupon code; the response is expected to
      * carry the cart id that pays() takes.
      */
     public void initPayment(final View progressView, int ticketId, String couponCode, Callback<InitPaymentResponse> callback){
        CheckTokenPetition<InitPaymentResponse> checkToken = new CheckTokenPetition<InitPaymentResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<InitPaymentResponse> callback) {
                service.initPayment(User.getSingleton().getToken(),ticketId,couponCode,callback);
            }
        };
        checkToken.doPetition();
    }

    /**
     * Sends the cart id together with the payment token, the payment-method token and the CVV in
     * one call.
     */
    public void pays(final View progressView, long cartId, String paymentToken, String paymentMethodToken, String cvv , Callback<PaysResponse> callback){
        CheckTokenPetition<PaysResponse> checkToken = new CheckTokenPetition<PaysResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<PaysResponse> callback) {
                service.pays(User.getSingleton().getToken(),cartId,paymentToken,paymentMethodToken,cvv,callback);
            }
        };
        checkToken.doPetition();
    }
    public void removeCreditCard(View progressView, Callback<EmptyResponse> callback){
        CheckTokenPetition<EmptyResponse> checkToken = new CheckTokenPetition<EmptyResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<EmptyResponse> callback) {
                service.removeCreditCard(User.getSingleton().getToken(),callback);
            }
        };
        checkToken.doPetition();
    }
    /**
     * Passes no progress or hide views, so nothing on screen changes while the conditions load.
     */
    public void getConditions(int gymId, final String locale, Callback<ConditionsResponse> callback){
        CheckTokenPetition<ConditionsResponse> checkToken = new CheckTokenPetition<ConditionsResponse>(null, null, callback) {
            @Override
            void doPetition(Callback<ConditionsResponse> callback) {
                service.getConditions(User.getSingleton().getToken(),gymId,locale,callback);
            }
        };
        checkToken.doPetition();
    }

    public void likeReview(View progressView, int reviewId, boolean like, Callback<EmptyResponse> callback){
        CheckTokenPetition<EmptyResponse> checkToken = new CheckTokenPetition<EmptyResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<EmptyResponse> callback) {
                // The like flag is sent as an integer, 1 for like and 0 for unlike.
                service.like(User.getSingleton().getToken(),reviewId,like?1:0,callback);
            }
        };
        checkToken.doPetition();
    }
    /**
     * isGymMsg picks the endpoint: gym messages include gymId, general messages leave it out.
     * Neither branch shows progress.
     */
    public void sendUserContact(boolean isGymMsg, final int gymId, final String email, final String name, final String tel, final int contactPreference, final String message, Callback<EmptyResponse> callback){
        if(isGymMsg){
            CheckTokenPetition<EmptyResponse> checkToken = new CheckTokenPetition<EmptyResponse>(null, null, callback) {
                @Override
                void doPetition(Callback<EmptyResponse> callback) {
                    service.sendGymContact(User.getSingleton().getToken(),gymId,email,name,tel,contactPreference,message,callback);
                }
            };
            checkToken.doPetition();
        }else{
            CheckTokenPetition<EmptyResponse> checkToken = new CheckTokenPetition<EmptyResponse>(null, null, callback) {
                @Override
                void doPetition(Callback<EmptyResponse> callback) {
                    service.sendUserContact(User.getSingleton().getToken(),email,name,tel,contactPreference,message,callback);
                }
            };
            checkToken.doPetition();
        }
    }
    /**
     * Password reset still goes through the token check, so an unregistered token is fetched first
     * if none is stored.
     */
    public void forgetPassword(View progressView, String email, Callback<EmptyResponse> callback){
        CheckTokenPetition<EmptyResponse> checkToken = new CheckTokenPetition<EmptyResponse>(progressView, null, callback) {
            @Override
            void doPetition(Callback<EmptyResponse> callback) {
                service.resetpasswords(User.getSingleton().getToken(), email, callback);
            }
        };
        checkToken.doPetition();
    }

    /**
     * Runs one token-guarded request. Each subclass supplies the actual service call, and this
     * class handles the progress views and the single token refresh and retry.
     */
    private abstract static class CheckTokenPetition<T> {

        /**
         * Used only for the retry sent after a new token arrives; its failures go straight to the
         * caller, so each request refreshes the token at most once.
         */
        private Callback callbackSecondPetition;
        /**
         * Used for the first attempt; on a 401 or a missing token it fetches a token and sends the
         * call again through callbackSecondPetition.
         */
        private Callback callbackCheckToken;
        private View progressView;
        private View hideView;

        private CheckTokenPetition(View progressView, View hideView, Callback<T> callback){
            this.callbackSecondPetition = createCallbakSecondPetition(callback);
            this.callbackCheckToken = createCallbackCheckToken(callback);
            this.progressView = progressView;
            this.hideView = hideView;
            // Consumes every touch on the progress view so that, while it is visible, taps do not
            // reach the views beneath it.
            if(progressView != null)
                this.progressView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
        }
        /**
         * Shows the progress view and hides hideView; either can be null, and a null view is
         * skipped.
         */
        private void startProgress(){
            if(progressView != null){
                progressView.setVisibility(View.VISIBLE);
            }
            if(hideView != null){
                hideView.setVisibility(View.GONE);
            }
        }
        /**
         * Reverses startProgress; every path that reaches the caller's callback calls this first.
         */
        private void endProgress(){
            if(progressView != null){
                progressView.setVisibility(View.GONE);
            }
            if(hideView != null){
                hideView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Entry point: shows progress, then either sends the request or goes straight into the
         * token-refresh path.
         */
        private void doPetition(){
            startProgress();
            if(TextUtils.isEmpty(User.getSingleton().getToken())) {
                System.out.println("ws request without token, requesting a new one");
                // A null error is the signal for no token yet; it sends control down the same
                // refresh path as a 401, without a network round trip.
                callbackCheckToken.failure(null);
            }else{
                System.out.println("new request with token");
                doPetition(callbackCheckToken);
            }
        }

        /**
         * Implementations make exactly one service call that passes the given callback, so both
         * the first try and the retry go through the same code.
         */
        abstract void doPetition(Callback<T> callback);

        /**
         * Wraps the caller's callback for the retry: it ends progress, then forwards the success
         * or failure unchanged.
         */
        private Callback createCallbakSecondPetition(final Callback callback){
            return new Callback() {
                @Override
                public void success(Object o, Response response) {
                    System.out.println("re-request success");
                    endProgress();
                    callback.success(o, response);
                }
                @Override
                public void failure(RetrofitError error) {
                    System.out.println("re-request failure");
                    endProgress();
                    callback.failure(error);
                }
            };
        }

        /**
         * Wraps the caller's callback for the first attempt; success is forwarded, and failure
         * decides whether to refresh the token.
         */
        private Callback createCallbackCheckToken(final Callback callback){
            return new Callback() {
                @Override
                public void success(Object o, Response response) {
                    System.out.println("requesting service ok");
                    endProgress();
                    callback.success(o, response);
                }
                @Override
                public void failure(RetrofitError error) {
                    // a null error means there was no token yet
                    if(error == null || (error.getResponse() != null && error.getResponse().getStatus() == 401)){
                        // Only a null error or an HTTP 401 triggers a refresh; network errors
                        // without a response and other statuses take the else branch.
                        System.out.println("invalid token, requesting a new one");
                        GalraNorAdapter.getSingleton().getToken(new Callback<AccessToken>() {
                            @Override
                            public void success(AccessToken accessToken, Response response) {
                                if(accessToken == null){
                                    // This calls the token callback's own failure method with
                                    // null, so progress ends and the caller receives a null error.
                                    failure(null);
                                }else{
                                    // Stores the new token on the shared user so this retry and
                                    // all later requests use it.
                                    User.getSingleton().setToken(accessToken.getAccess_token());
                                    System.out.println("new token received, requesting original service");
                                    // Sends the original request again, now with the retry
                                    // callback, so a second 401 goes to the caller instead of
                                    // looping.
                                    doPetition(callbackSecondPetition);
                                }
                            }
                            @Override
                            public void failure(RetrofitError error) {
                                System.out.println("error requesting token");
                                // The token request itself failed; the caller gets that error and
                                // not the original 401.
                                endProgress();
                                callback.failure(error);
                            }
                        });
                    }else {
                        // Any other failure is not about the token, so it is passed to the caller
                        // after progress ends.
                        System.out.println("requesting service KO");
                        endProgress();
                        callback.failure(error);
                    }
                }
            };
        }



    }
}
