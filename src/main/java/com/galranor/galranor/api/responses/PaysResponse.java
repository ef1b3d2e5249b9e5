package com.galranor.galranor.api.responses;

/**
 * Answer of a payment: the beeper (order code) of the pass just bought.
 */
public class PaysResponse {
    /**
     * The order code of the pass just bought; null if the JSON lacks it.
     */
    private String beeper;

    public String getBeeper() {
        return beeper;
    }
}
