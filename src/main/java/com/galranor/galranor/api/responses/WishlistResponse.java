/*
 * Wraps the list of wishlist items that the server sends under the whishList key.
 */
package com.galranor.galranor.api.responses;

import java.util.List;

public class WishlistResponse {
    private List<WishlistItem> whishList;

    public List<WishlistItem> getWhishList() {
        return whishList;
    }

    public void setWhishList(List<WishlistItem> whishList) {
        this.whishList = whishList;
    }
}
