package com.zooz.api.external.requests;

import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

/**
 * Stand-in for the card tokenisation SDK's payment method request (not served by any registry).
 */
public abstract class AbstractPaymentMethod {

    /** Sends the request and returns the service's answer (status 0 means accepted). */
    public abstract ZoozServerResponse<? extends ZoozResponseObject> postToZooz() throws ZoozException;
}
