package com.galranor.galranor.api.responses;

import java.util.Date;

/**
 * A discount coupon of the user. typeDiscount 1 means the discount is a percentage, any other
 * value an amount in euros.
 */
public class CouponResponse {
    private String code;
    private boolean active;
    /**
     * 1 means a percentage and anything else euros, e.g. a discount of 10 is 10% or 10 €.
     */
    private int typeDiscount;
    private float discount;
    private Date finishDate;

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }

    public int getTypeDiscount() {
        return typeDiscount;
    }

    public float getDiscount() {
        return discount;
    }

    public Date getFinishDate() {
        return finishDate;
    }
}
