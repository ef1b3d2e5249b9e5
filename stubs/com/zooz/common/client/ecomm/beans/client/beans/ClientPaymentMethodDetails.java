package com.zooz.common.client.ecomm.beans.client.beans;

/**
 * Stand-in for the card tokenisation SDK's card details (not served by any registry): only the card
 * number is kept; the name, expiry and CVV are not stored.
 */
public class ClientPaymentMethodDetails {
    private final String cardNumber;

    public ClientPaymentMethodDetails(String holderName, String expirationMonth, String expirationYear,
                                      String cvvNumber, String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
