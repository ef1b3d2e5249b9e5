package com.zooz.common.client.ecomm.beans.responses;

/**
 * Stand-in for the card tokenisation SDK's answer to an accepted card (not served by any registry).
 */
public class AddPaymentMethodResponse extends ZoozResponseObject {
    private final String paymentMethodToken;

    public AddPaymentMethodResponse(String paymentMethodToken) {
        super(null);
        this.paymentMethodToken = paymentMethodToken;
    }

    public String getPaymentMethodToken() {
        return paymentMethodToken;
    }
}
