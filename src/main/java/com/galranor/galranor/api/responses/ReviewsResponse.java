package com.galranor.galranor.api.responses;

import java.util.List;

/**
 * The reviews written by the user.
 */
public class ReviewsResponse {
    /**
     * Uses the same review type as a gym's detail.
     */
    private List<GymDetailResponse.GymReview> reviews;

    public List<GymDetailResponse.GymReview> getReviews() {
        return reviews;
    }
}
