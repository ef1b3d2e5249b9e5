/*
 * Holds the user's coupons as the server's answer lists them.
 */
package com.galranor.galranor.api.responses;

import java.util.List;

public class CouponsResponse {
    private List<CouponResponse> coupons;

    public List<CouponResponse> getCoupons() {
        return coupons;
    }
}
