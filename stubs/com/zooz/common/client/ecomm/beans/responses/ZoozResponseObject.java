package com.zooz.common.client.ecomm.beans.responses;

/**
 * Stand-in for the card tokenisation SDK's response body (not served by any registry).
 */
public class ZoozResponseObject {
    private final String errorDescription;

    public ZoozResponseObject(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /** Why the request was refused; null when it was accepted. */
    public String getErrorDescription() {
        return errorDescription;
    }
}
