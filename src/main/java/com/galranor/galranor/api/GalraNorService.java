/*
 * Declares the remote REST API as a Retrofit 1 interface. Retrofit builds an implementation at
 * runtime, and each void method sends its request asynchronously and hands the parsed body, or the
 * error, to the Callback given as its last argument. The two token methods return an AccessToken;
 * every other method takes an access token string as its first argument and sends it as the
 * access_token query parameter. Every path also carries a fixed passwordserver query value. @Path
 * values fill the braces in the path, @Query values go into the URL, and @Field values go into a
 * form-encoded body, which is why those methods carry @FormUrlEncoded.
 */
package com.galranor.galranor.api;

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

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * Defines all the endpoints that this client needs
 */
public interface GalraNorService {
    @FormUrlEncoded
    @POST("/oauth/v2/token?passwordserver=SERVER_PASSWORD&grant_type=password")
    public void getRegisteredToken(@Query("client_id") String clientId,
                                   @Query("client_secret") String clientSecret,
                                   @Query("username") String username,
                                   @Field("password") String password, Callback<AccessToken> callback);

    /**
     * Client-credentials grant that needs no user. It is a GET with no body, so only query
     * parameters are sent.
     */
    @GET("/oauth/v2/token?passwordserver=SERVER_PASSWORD&grant_type=client_credentials")
    public void getUnregistredToken(@Query("client_id") String clientId,
                                    @Query("client_secret") String clientSecret, Callback<AccessToken> tokenCallback);

    /**
     * provinceId replaces the {provinceId} placeholder. The result has the same GetCitiesResponse
     * shape that searchCities returns.
     */
    @GET("/api/cities/{provinceId}.json?passwordserver=SERVER_PASSWORD")
    public void getCities(@Query("access_token") String token, @Path("provinceId") int provinceId, Callback<GetCitiesResponse> callback);

    /**
     * Looks cities up by free-text name instead of by province. Retrofit URL-encodes the name as a
     * query value.
     */
    @GET("/api/city/search.json?passwordserver=SERVER_PASSWORD")
    public void searchCities(@Query("access_token") String token, @Query("name") String cityName,  Callback<GetCitiesResponse> callback);

    /**
     * Both countryCode and languageCode are spliced into the path, so each fills one segment and
     * is URL-encoded by Retrofit.
     */
    @GET("/api/provinces/{countryCode}/locales/{languageCode}.json?passwordserver=SERVER_PASSWORD")
    public void getProvinces(@Query("access_token") String token, @Path("countryCode") String countryCode, @Path("languageCode") String languageCode, Callback<GetProvincesResponse> callback);

    @GET("/api/countries/{languageCode}.json?passwordserver=SERVER_PASSWORD")
    public void getCountries(@Query("access_token") String token, @Path("languageCode") String languageCode, Callback<GetCountriesResponse> callback);

    /**
     * The converter parses the body straight into an Integer, so the response is a bare number
     * rather than an object.
     */
    @GET("/api/gyms/total/offers.json?passwordserver=SERVER_PASSWORD")
    public void getTotalGyms(@Query("access_token") String token, Callback<Integer> callback);

    /**
     * search_wish_list is always sent as true or false. Every entry of queryParams is appended as
     * an extra query parameter, so filters can vary without changing this signature.
     */
    @GET("/api/gyms/search.json?passwordserver=SERVER_PASSWORD")
    public void searchGyms(@Query("access_token") String token, @Query("search_wish_list") boolean userWishList, @QueryMap Map<String, String> queryParams, Callback<GymsSearchResponse> callback);

    @GET("/api/gyms/{gymId}.json?passwordserver=SERVER_PASSWORD")
    public void gymData(@Query("access_token") String token, @Path("gymId") int gymId, Callback<GymDetailResponse> callback);

    /**
     * Unlike the other gym calls, this one also passes a locale, under the _locale query key.
     */
    @GET("/api/gyms/{gymId}/conditions.json?passwordserver=SERVER_PASSWORD")
    public void getConditions(@Query("access_token") String token, @Path("gymId") int gymId, @Query("_locale") String locale, Callback<ConditionsResponse> callback);

    @GET("/api/gyms/{gymId}/images.json?passwordserver=SERVER_PASSWORD")
    public void gymImages(@Query("access_token") String token, @Path("gymId") int gymId, Callback<GymImagesResponse> callback);

    /**
     * Returns a bare JSON list, parsed into the GymReview type nested in GymDetailResponse rather
     * than into a wrapper object.
     */
    @GET("/api/gyms/{gymId}/reviews.json?passwordserver=SERVER_PASSWORD")
    public void gymReviews(@Query("access_token") String token, @Path("gymId") int gymId, Callback<List<GymDetailResponse.GymReview>> callback);

    @GET("/api/user/reviews.json?passwordserver=SERVER_PASSWORD")
    public void getReviews(@Query("access_token") String token, Callback<ReviewsResponse> callback);

    /**
     * Adding sends the gym id as a query parameter on a POST, while removeGymToWishlist below puts
     * it in the path of a DELETE. Both reply with an EmptyResponse.
     */
    @POST("/api/users/wishlists.json?passwordserver=SERVER_PASSWORD")
    public void addGymToWishlist(@Query("access_token") String token, @Query("gymId") int gimId, Callback<EmptyResponse> callback);

    @POST("/api/users/resetpasswords.json?passwordserver=SERVER_PASSWORD")
    public void resetpasswords(@Query("access_token") String token, @Query("email") String email, Callback<EmptyResponse> callback);

    @DELETE("/api/users/{gymId}/wishlist.json?passwordserver=SERVER_PASSWORD")
    public void removeGymToWishlist(@Query("access_token") String token, @Path("gymId") int gimId, Callback<EmptyResponse> callback);

    /**
     * As in getRegisteredToken, the email rides in the query string and only the password goes
     * into the form body.
     */
    @FormUrlEncoded
    @POST("/api/users.json?passwordserver=SERVER_PASSWORD")
    public void createUser(@Query("access_token") String token,
                           @Query("email") String email,
                           @Field("password") String password,
                           Callback<EmptyResponse> callback);

    @GET("/api/user.json?passwordserver=SERVER_PASSWORD")
    public void getUserData(@Query("access_token") String token, Callback<UserDataResponse> callback);

    @GET("/api/user/wishlist.json?passwordserver=SERVER_PASSWORD")
    public void getWishlist(@Query("access_token") String token, Callback<WishlistResponse> callback);

    @GET("/api/user/coupons.json?passwordserver=SERVER_PASSWORD")
    public void getCoupons(@Query("access_token") String token, Callback<CouponsResponse> callback);

    /**
     * Every profile field is a query parameter on this PUT, so all of them are supplied on each
     * call; sex is passed as an int code.
     */
    @PUT("/api/user/profile.json?passwordserver=SERVER_PASSWORD")
    public void updateUserProfile(@Query("access_token") String token,
                                  @Query("name") String name,
                                  @Query("surname") String surname,
                                  @Query("sex") int sex,
                                  @Query("userAddress") String userAddress,
                                  @Query("postalCode") String postalCode,
                                  @Query("telephone") String telephone,
                                  @Query("birthday") String birthday, Callback<EmptyResponse> callback);

    /**
     * Both old and new password go in the form body of the PUT; only the token stays in the URL.
     */
    @FormUrlEncoded
    @PUT("/api/user/password.json?passwordserver=SERVER_PASSWORD")
    public void changePassword(@Query("access_token") String token,
                                  @Field("oldPassword") String oldPassword,
                                  @Field("newPassword") String newPassword, Callback<EmptyResponse> callback);

    @GET("/api/user/beepers.json?passwordserver=SERVER_PASSWORD")
    public void getBeepers(@Query("access_token") String token, Callback<BeepersResponse> callback);

    /**
     * reviewId and status are both sent as query integers, passed through as given.
     */
    @POST("/api/users/reviews/likes.json?passwordserver=SERVER_PASSWORD")
    public void like(@Query("access_token") String token,
                     @Query("reviewId") int reviewId,
                     @Query("status") int status,
                     Callback<EmptyResponse> callback);

    /**
     * gymId selects the gym through the path. The remaining contact fields, including the
     * free-text message, go as query parameters with the same keys that sendUserContact uses.
     */
    @POST("/api/gyms/{gymId}/contacts.json?passwordserver=SERVER_PASSWORD")
    public void sendGymContact(
                        @Query("access_token") String token,
                        @Path("gymId") int gymId,
                        @Query("email") String email,
                        @Query("name") String name,
                        @Query("telephone") String phone,
                        @Query("message_type") int messageType,
                        @Query("message") String message,
                        Callback<EmptyResponse> callback);

    @POST("/api/users/contacts.json?passwordserver=SERVER_PASSWORD")
    public void sendUserContact(
            @Query("access_token") String token,
            @Query("email") String email,
            @Query("name") String name,
            @Query("telephone") String phone,
            @Query("message_type") int messageType,
            @Query("message") String message,
            Callback<EmptyResponse> callback);

    /**
     * The ticketPriceId argument is sent under the key ticketId, and codeDto as a plain string.
     */
    @POST("/api/inits/payments.json?passwordserver=SERVER_PASSWORD")
    public void initPayment(@Query("access_token") String token,
                            @Query("ticketId") int ticketPriceId,
                            @Query("codeDto") String codeDto,
                            Callback<InitPaymentResponse> callback);

    @FormUrlEncoded
    @POST("/api/pays.json?passwordserver=SERVER_PASSWORD")
    public void pays(@Query("access_token") String token,
                     @Query("cartId") long cartId,
                     @Query("paymentToken") String paymentToken,
                     @Query("paymentMethodToken") String paymentMethodToken,
                     @Field("cvv") String cvv,
                     Callback<PaysResponse> callback);

    /**
     * Only the token is sent, so the request names no card.
     */
    @POST("/api/removes/cards.json?passwordserver=SERVER_PASSWORD")
    public void removeCreditCard(@Query("access_token") String token,
                     Callback<EmptyResponse> callback);

}
