package com.zooz.api.internal.exceptions;

/**
 * Stand-in for the card tokenisation SDK's error (not served by any registry): a request that could
 * not be sent.
 */
public class ZoozException extends Exception {

    public String getErrorDescription() {
        return getMessage();
    }
}
