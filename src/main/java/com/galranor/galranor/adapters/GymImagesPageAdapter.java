/*
 * A pager adapter that builds an ImageView page for each gym picture. It loads the picture with
 * Picasso from a URL built out of the gym id and the picture id. The scale type, image size and
 * click listener are read only when a page is built. So setters called later change pages created
 * afterwards but not pages already made.
 */
package com.galranor.galranor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galranor.galranor.api.responses.GymImage;
import com.galranor.galranor.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One page per gym picture: the list size image by default, the big one after
 * setUseBigImages(true). Tapping a page tells the listener its position.
 */
public class GymImagesPageAdapter extends PagerAdapter {

    public interface OnImageClickedListener {
        void onImageCliked(int position);
    }

    private Context context;
    private ArrayList<GymImage> images;
    /**
     * Pages fill their whole area by default, cropping the edges of the picture.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * False by default, so pages use the list-size picture URL.
     */
    private boolean useBigImages;
    private OnImageClickedListener onImageClickedListener;

    public GymImagesPageAdapter(Context context, ArrayList<GymImage> images) {
        this.context = context;
        this.images = images;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setUseBigImages(boolean useBigImages) {
        this.useBigImages = useBigImages;
    }

    public void setOnImageClickedListener(OnImageClickedListener onImageClickedListener) {
        this.onImageClickedListener = onImageClickedListener;
    }

    @Override
    public int getCount() {
        // One page per image; the list must not be null.
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        GymImage image = images.get(position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(scaleType);
        // Shows while the picture loads or if it can't be had.
        imageView.setBackgroundColor(Color.LTGRAY);
        // Picks between the big and list-size URL for this image's gym and picture ids.
        String url = useBigImages ? Utils.getBigImageUrl(image.getGymId(), image.getId())
                : Utils.mainPictureUrlForLists(image.getGymId(), image.getId());
        Picasso.with(context).load(url).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on a page are ignored.
                if (onImageClickedListener != null) {
                    onImageClickedListener.onImageCliked(position);
                }
            }
        });
        // The ImageView is both the page view and its key, which isViewFromObject compares by
        // identity.
        container.addView(imageView);
        return imageView;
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
