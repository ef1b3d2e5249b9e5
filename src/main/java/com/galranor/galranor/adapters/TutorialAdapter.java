package com.galranor.galranor.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galranor.galranor.R;

/**
 * Tutorial pages: one text each, the first one telling how many gyms there are. The last page is
 * blank on purpose: TutorialFragment leaves the tutorial when the user drags past the
 * second-to-last page, so this page is only what shows during that transition.
 */
public class TutorialAdapter extends PagerAdapter {

    /**
     * One text per page, in order. Each is formatted with totalGyms, and texts without a
     * placeholder ignore it.
     */
    private static final int[] TEXTS = {R.string.tutorial_text_1, R.string.tutorial_text_2,
            R.string.tutorial_text_3, R.string.tutorial_text_4};

    private Context context;
    private int totalGyms;

    public TutorialAdapter(Context context, int totalGyms) {
        this.context = context;
        this.totalGyms = totalGyms;
    }

    @Override
    public int getCount() {
        // One extra blank page follows the texts, e.g. 4 texts give 5 pages.
        return TEXTS.length + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (position < TEXTS.length) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_tutorial, container, false);
            ((TextView) view.findViewById(R.id.txtTutorial)).setText(context.getString(TEXTS[position], totalGyms));
        } else {
            // The blank last page needs no layout.
            view = new View(context);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
