/*
 * Hosts a UserDataEditFragment for the user's account and feeds it from the intent. If a UserData
 * object was passed in, the fragment receives it directly; otherwise the fragment is told to
 * update its own data. The up arrow closes the screen, and croutons tied to this activity are
 * cleared when it is destroyed.
 */
package com.galranor.galranor;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.galranor.galranor.api.responses.UserDataResponse;
import com.galranor.galranor.fragments.UserDataEditFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class UserDataEditActivity extends Activity {

    public static final String EXTRA_USER_DATA = "extraUserData";
    private UserDataResponse.UserData userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_layout);
        TextView txt = (TextView) getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);
        txt.setText(R.string.title_user_acount);
        setContentView(R.layout.activity_user_data_edit);
        // The fragment is declared in the layout, so it can only be looked up after
        // setContentView.
        UserDataEditFragment fragment = (UserDataEditFragment) getFragmentManager().findFragmentById(R.id.userDataEditFragment);
        userData = (UserDataResponse.UserData) getIntent().getSerializableExtra(EXTRA_USER_DATA);
        // No extra was passed, so the fragment is asked to load the data itself instead of
        // receiving it.
        if(userData == null){
            fragment.updateData();
        }
        else{
            fragment.setUser(userData);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any croutons queued for this activity, so none of them appears after it is gone.
        Crouton.clearCroutonsForActivity(this);
    }
}
