package com.galranor.galranor;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.galranor.galranor.fragments.ContactFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Contact form on its own screen, addressed to the gym of the extras (a gym id of 0 or less is a
 * general message). The fragment closes it with RESULT_OK once the message is sent.
 */
public class ContactActivity extends Activity {

    public static final String EXTRA_GYM_ID = "extraGymId";
    public static final String EXTRA_GYM_NAME = "extraGymName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_layout);
        TextView txt = (TextView) getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);
        txt.setText(R.string.title_contact_us);
        setContentView(R.layout.activity_contact);
        // The fragment is declared in the layout, so its views exist once the content is set.
        ContactFragment fragment = (ContactFragment) getFragmentManager().findFragmentById(R.id.fgContact);
        // Without the extra the id is 0, which the form treats as a general message rather than
        // one for a gym.
        fragment.setGymId(getIntent().getIntExtra(EXTRA_GYM_ID, 0));
        // Null when the extra is missing.
        fragment.setGymName(getIntent().getStringExtra(EXTRA_GYM_NAME));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen, returning to the screen that opened it instead of
            // starting a new one.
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
        // Drops any crouton still queued for this screen so none is shown after it is gone.
        Crouton.clearCroutonsForActivity(this);
    }
}
