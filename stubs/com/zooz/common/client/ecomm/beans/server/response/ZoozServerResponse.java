package com.zooz.common.client.ecomm.beans.server.response;

import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;

/**
 * Stand-in for the card tokenisation SDK's answer envelope (not served by any registry): a status
 * (0 means accepted) and the response body.
 */
public class ZoozServerResponse<T extends ZoozResponseObject> {
    private final int responseStatus;
    private final T responseObject;

    public ZoozServerResponse(int responseStatus, T responseObject) {
        this.responseStatus = responseStatus;
        this.responseObject = responseObject;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public T getResponseObject() {
        return responseObject;
    }
}
