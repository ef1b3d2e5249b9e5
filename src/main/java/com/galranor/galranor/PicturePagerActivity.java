/*
 * Shows a swipeable set of gym images that the starting intent supplies, under an action-bar title
 * taken from the gym name in the same intent. onCreate builds the custom action bar and gives the
 * parcelable image list to a GymImagesPageAdapter set to fit-center and big images. It then ties a
 * circle indicator to the pager and jumps to the requested page. The up arrow closes the screen.
 */
package com.galranor.galranor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranor.galranor.adapters.GymImagesPageAdapter;
import com.viewpagerindicator.CirclePageIndicator;

public class PicturePagerActivity extends Activity {

    public static final String EXTRA_GYM_NAME = "extraGymName";
    public static final String EXTRA_GYM_IMAGES = "extraGymImages";
    public static final String EXTRA_CURRENT_IMAGE = "extraCurrentImage";

    private ViewPager vpGym;
    private CirclePageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_layout);
        TextView txt = (TextView) getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle);
        txt.setText(getIntent().getStringExtra(EXTRA_GYM_NAME));
        setContentView(R.layout.activity_picture_pager);

        vpGym = (ViewPager) findViewById(R.id.vpGym);
        GymImagesPageAdapter adapter = new GymImagesPageAdapter(this, getIntent().getParcelableArrayListExtra(EXTRA_GYM_IMAGES));
        // Scale type and the big-image flag are set on the adapter before it is attached to the
        // pager.
        adapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        adapter.setUseBigImages(true);
        vpGym.setAdapter(adapter);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        // The indicator is bound before setCurrentItem, so it receives the jump to the starting
        // page.
        pageIndicator.setViewPager(vpGym);
        // The starting page defaults to 0 when the extra is absent; an extra of 2 opens on the
        // third image.
        vpGym.setCurrentItem(getIntent().getIntExtra(EXTRA_CURRENT_IMAGE, 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret;
        switch (item.getItemId()) {
            // The up arrow only finishes this activity and returns to whatever screen started it.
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
}
