/*
 * Holds the one app user's login, display name, access token and chosen city in a lazily created
 * singleton backed by the app's default SharedPreferences. getSingleton builds the instance on its
 * first call and at once fills username, password and city from preferences. Token and display
 * name are never written, so they stay null after a restart until register sets them. register and
 * unregister change the fields and then write them back through saveToPrefs, and isRegistered
 * looks only at the stored username and password.
 */
package com.galranor.galranor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.galranor.galranor.GalraNorApp;
import com.galranor.galranor.utils.Utils;

public class User {
    public static final String PREFS_KEY_NAME = "prefsKeyName";
    public static final String PREFS_KEY_PWD = "prefsKeyPwd";
    public static final String PREFS_KEY_CITYID = "prefsKeycityId";
    public static final String PREFS_KEY_CITYNAME = "prefsKeycityName";

    private static User singleton;
    private String showName;
	private String username;
    private String password;
    private String token;
    /**
     * Holds -1 when no city has been stored, the default used by loadFromPrefs.
     */
    private int cityId;
    private String cityName;

    public static User getSingleton(){

        if (singleton == null){
            singleton = new User();
            singleton.loadFromPrefs();
        }

        return singleton;
    }

    private User(){

    }

    /**
     * Falls back to the username when the display name is null or empty.
     */
    public String getShowNameOrMail(){
        return TextUtils.isEmpty(showName)?username:showName;
    }

    public String getShowName(){
        return showName;
    }

    /**
     * Joins first and last name with a space through Utils.concat2Strings; ("first", null) gives
     * "first", and when both are null the current username becomes the display name.
     */
    public void setShowName(String showName, String lastname){
        this.showName = Utils.concat2Strings(showName, lastname, " ", username);
    }

    public int getCityId(){
        return cityId;
    }

    public String getCityName(){
        return cityName;
    }

    public void setCity(int cityId, String cityName){
        this.cityId = cityId;
        this.cityName = cityName;
    }

    public String getToken(){
        return token;
    }

    public void setToken(String token){
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The token is not checked, so a user restored from preferences counts as registered even
     * though its token is still null.
     */
    public boolean isRegistered(){
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }


    /**
     * commit writes synchronously and its boolean result is ignored; a null string passed to
     * putString removes that key, so after unregister the next load returns the null defaults.
     */
    public void saveToPrefs(){
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(GalraNorApp.getSingleton());
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(PREFS_KEY_NAME, username);
        ed.putString(PREFS_KEY_PWD, password);
        ed.putInt(PREFS_KEY_CITYID, cityId);
        ed.putString(PREFS_KEY_CITYNAME, cityName);
        ed.commit();
    }

    /**
     * Missing keys yield null strings and city id -1; the token and display name are left
     * untouched here.
     */
    public void loadFromPrefs(){
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(GalraNorApp.getSingleton());
        username = prefs.getString(PREFS_KEY_NAME, null);
        password = prefs.getString(PREFS_KEY_PWD, null);
        cityId = prefs.getInt(PREFS_KEY_CITYID, -1);
        cityName = prefs.getString(PREFS_KEY_CITYNAME, null);
    }

    /**
     * Sets the fields before saving so the new credentials are persisted; the username is also
     * reported to Crashlytics as both user name and email.
     */
    public void register(String access_token, String username, String password, String showName,
                         Context context){
        this.token = access_token;
        this.username = username;
        this.password = password;
        this.showName = showName;
        saveToPrefs();

        Crashlytics.setUserName(username);
        Crashlytics.setUserEmail(username);
    }

    public void unregister(Context context){
        // The city is kept: only credentials and display name are cleared, and the null
        // credentials are then persisted.
        token = username = password = showName = null;
        saveToPrefs();
    }


}
