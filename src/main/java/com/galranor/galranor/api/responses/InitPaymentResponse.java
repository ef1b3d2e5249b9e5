/*
 * Carries the server's reply when a payment is started: status code, message, price, cart id, a
 * payment token and the user's saved cards. validate accepts the reply only when the code is 200
 * and a token is present. Each Card has its own validate, which checks for a payment method token.
 */
package com.galranor.galranor.api.responses;

import android.text.TextUtils;

import java.util.List;

public class InitPaymentResponse {

  /**
   * Saved cards. Gson leaves this null when the reply has no card key, so callers null-check
   * before iterating.
   */
  private List<Card> card;
  /**
   * Status value; validate treats only 200 as success.
   */
  private int code;
  private String message;
  private float price;
  private long cartId;
  private String paymentToken;

  public List<Card> getCard() {
    return card;
  }

  public void setCard(List<Card> card) {
    this.card = card;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public float getPrice() {
    return price;
  }

  public void setPrice(float price) {
    this.price = price;
  }

  public long getCartId() {
    return cartId;
  }

  public void setCartId(long cartId) {
    this.cartId = cartId;
  }

  public String getPaymentToken() {
    return paymentToken;
  }

  public void setPaymentToken(String paymentToken) {
    this.paymentToken = paymentToken;
  }

  public boolean validate() {
    // TextUtils.isEmpty treats both null and an empty string as empty, so a 200 reply without a
    // token still fails. For example, code 200 with token abc passes, while code 400 with the same
    // token fails.
    return !TextUtils.isEmpty(paymentToken) && code == 200;
  }

  /**
   * One stored payment method. Expiration month and year, last four digits and BIN are kept as
   * sent, with no checks here.
   */
  public static class Card {
    private String paymentMethodToken;
    private String cardHolderName;
    private int paymentMethodStatus;
    private int expirationYear;
    private int expirationMonth;
    private long validDate;
    private String subtype;
    private String lastFourDigits;
    private String binNumber;
    private String paymentMethodType;
    private long paymentMethodLastUsedTimestamp;

    public int getPaymentMethodStatus() {
      return paymentMethodStatus;
    }

    public void setPaymentMethodStatus(int paymentMethodStatus) {
      this.paymentMethodStatus = paymentMethodStatus;
    }

    public String getPaymentMethodToken() {
      return paymentMethodToken;
    }

    public void setPaymentMethodToken(String paymentMethodToken) {
      this.paymentMethodToken = paymentMethodToken;
    }

    public String getCardHolderName() {
      return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
      this.cardHolderName = cardHolderName;
    }

    public int getExpirationYear() {
      return expirationYear;
    }

    public void setExpirationYear(int expirationYear) {
      this.expirationYear = expirationYear;
    }

    public int getExpirationMonth() {
      return expirationMonth;
    }

    public void setExpirationMonth(int expirationMonth) {
      this.expirationMonth = expirationMonth;
    }

    public long getValidDate() {
      return validDate;
    }

    public void setValidDate(long validDate) {
      this.validDate = validDate;
    }

    public String getSubtype() {
      return subtype;
    }

    public void setSubtype(String subtype) {
      this.subtype = subtype;
    }

    public String getLastFourDigits() {
      return lastFourDigits;
    }

    public void setLastFourDigits(String lastFourDigits) {
      this.lastFourDigits = lastFourDigits;
    }

    public String getBinNumber() {
      return binNumber;
    }

    public void setBinNumber(String binNumber) {
      this.binNumber = binNumber;
    }

    public String getPaymentMethodType() {
      return paymentMethodType;
    }

    public void setPaymentMethodType(String paymentMethodType) {
      this.paymentMethodType = paymentMethodType;
    }

    public long getPaymentMethodLastUsedTimestamp() {
      return paymentMethodLastUsedTimestamp;
    }

    public void setPaymentMethodLastUsedTimestamp(long paymentMethodLastUsedTimestamp) {
      this.paymentMethodLastUsedTimestamp = paymentMethodLastUsedTimestamp;
    }

    public boolean validate() {
      // Only the token is checked; a card with a token but no holder name or expiry still counts
      // as valid.
      return !TextUtils.isEmpty(paymentMethodToken);
    }
  }
}
