/*
 * Keeps a splash screen up until three startup tasks report done: the total gym count request, a
 * map fragment becoming ready, and, for registered users, a refresh of the user's name. Each task
 * sets its own flag and then calls mainActivity, which opens MainActivity only when all three
 * flags are set, so the callbacks may arrive in any order. The work is posted 500 ms after each
 * onResume. A back press forces every flag after 800 ms.
 */
package com.galranor.galranor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.UserDataResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.LocationHelper;
import com.galranor.galranor.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends Activity implements OnMapReadyCallback{

    /**
     * Set by onMapReady or by the back-press shortcut; it is one of the three flags mainActivity
     * requires.
     */
    private boolean mapReady;
    private boolean getTotalGymsFinished;
    private boolean getUserDataFinished;
    /**
     * Stops a second launch when a callback arrives after all flags are already true.
     */
    private boolean mainLaunched;
    private Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getActionBar().hide();
        // A location lookup starts here, but no flag waits for it, so MainActivity can open before
        // it completes.
        LocationHelper.getSingleton().getLastKnowLocation(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is posted on every onResume, so returning to this screen sends the requests again.
        h.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              GalraNorAdapter.getSingleton().getTotalGyms(null, new Callback<Integer>() {
                                  @Override
                                  public void success(Integer aInt, Response response) {
                                      // Success stores the count in the shared Utils.totalGyms
                                      // field. Failure leaves that field unchanged but still
                                      // counts as finished, so a failed request never blocks
                                      // startup.
                                      Utils.totalGyms = aInt;
                                      getTotalGymsFinished = true;
                                      mainActivity();
                                  }

                                  @Override
                                  public void failure(RetrofitError retrofitError) {
                                      getTotalGymsFinished = true;
                                      mainActivity();
                                  }
                              });
                              // The map fragment is skipped once the activity is finishing. An
                              // exception while adding it is swallowed, and mapReady then stays
                              // false until a back press sets it.
                              if(!isFinishing()){
                                  try {
                                      MapFragment mapFragment = new MapFragment();
                                      getFragmentManager().beginTransaction().add(R.id.mapHolder, mapFragment).commit();
                                      mapFragment.getMapAsync(SplashActivity.this);
                                  }catch (Exception e){

                                  }
                              }
                              // Unregistered users need no user data, so their flag is set at once
                              // and no call to mainActivity is made here; the other callbacks
                              // trigger the check.
                              if(User.getSingleton().isRegistered()){
                                  GalraNorAdapter.getSingleton().getUserData(null, null, new Callback<UserDataResponse>() {
                                      @Override
                                      public void success(UserDataResponse userDataResponse, Response response) {
                                          // Takes the first entry of the returned user list and
                                          // saves its name and surname to prefs before the flag is
                                          // set.
                                          UserDataResponse.UserData userData = userDataResponse.getUser().get(0);
                                          User.getSingleton().setShowName(userData.getName(), userData.getSurname());
                                          User.getSingleton().saveToPrefs();
                                          getUserDataFinished = true;
                                          mainActivity();
                                      }

                                      @Override
                                      public void failure(RetrofitError retrofitError) {
                                          getUserDataFinished = true;
                                          mainActivity();
                                      }
                                  });
                              }
                              else{
                                  getUserDataFinished = true;
                              }
                          }
                      }
                , 500);

    }

    @Override
    public void onBackPressed() {
        // A back press does not leave the app. After 800 ms it marks every task done and tries to
        // open MainActivity, whatever is still pending.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapReady = true;
                getTotalGymsFinished = true;
                getUserDataFinished = true;
                mainActivity();
            }
        },800);
    }

    public void mainActivity(){
        // If the gym count returns first, this check fails because mapReady is false. When the map
        // later becomes ready, all three flags are true and mainLaunched is false, so MainActivity
        // starts and the splash finishes.
        if(mapReady && getTotalGymsFinished && getUserDataFinished && !mainLaunched && !isFinishing()){
            mainLaunched = true;
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapReady = true;
        mainActivity();
    }

}
