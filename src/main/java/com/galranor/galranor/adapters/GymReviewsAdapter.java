/*
 * Supplies gym reviews to a list, drawing each row with a GymReviewView and reusing any view the
 * list hands back. Callers set the review list from outside, and it is used as given. getCount
 * reports zero until setReviews supplies a list, but getItem has no such guard.
 */
package com.galranor.galranor.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.galranor.galranor.api.responses.GymDetailResponse;
import com.galranor.galranor.views.GymReviewView;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.List;

public class GymReviewsAdapter extends ArrayAdapter<GymDetailResponse.GymReview> {

    private final Activity context;
    private List<GymDetailResponse.GymReview> reviews;
    public GymReviewsAdapter(Activity context) {
        this.context = context;
    }

    public List<GymDetailResponse.GymReview> getReviews() {
        return reviews;
    }

    public void setReviews(List<GymDetailResponse.GymReview> reviews) {
        this.reviews = reviews;
    }

    @Override
    @NonNull
    public GymDetailResponse.GymReview getItem(int position) {
        return reviews.get(position);
    }

    @Override
    public int getCount() {
        return (reviews == null) ? 0 : reviews.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GymReviewView gymReviewView;
        if (convertView == null) {
            gymReviewView = new GymReviewView(context);
        } else {
            // Every row is a GymReviewView, so a recycled view can be cast straight back.
            gymReviewView = (GymReviewView) convertView;
        }

        gymReviewView.setReview(getItem(position));
        // When the list holds exactly one review, the row is also switched to its single-review
        // look.
        if (getCount() == 1) gymReviewView.showAsUnique();

        return gymReviewView;
    }

}
