package com.galranor.galranor.api.responses;

import java.util.List;

/**
 * One page of a gym search: the gyms of the page, the number of pages and the total number of
 * gyms found.
 */
public class GymsSearchResponse {
    private List<GymSearchResponse> results;
    private int pages;
    /**
     * The total over all pages; results holds only this page's gyms.
     */
    private int numResults;

    public List<GymSearchResponse> getResults() {
        return results;
    }

    public int getPages() {
        return pages;
    }

    public int getNumResults() {
        return numResults;
    }
}
