package com.zooz.api.external.requests;

import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.Address;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the card tokenisation SDK's add-card request (not served by any registry): a billing
 * stand-in with no network. It refuses every card unless a test switched it to accept.
 */
public class AddPaymentMethod extends AbstractPaymentMethod {
    private static final int STATUS_REFUSED = 1;
    private static final AtomicInteger tokensIssued = new AtomicInteger();
    private static volatile boolean accept;

    private final ClientPaymentMethodDetails paymentMethodDetails;

    public AddPaymentMethod(String paymentToken, String email, Address billingAddress,
                            ClientPaymentMethodDetails paymentMethodDetails, boolean rememberPaymentMethod,
                            ControllerConfiguration configuration) {
        this.paymentMethodDetails = paymentMethodDetails;
    }

    /** Test hook: later requests accept the card (true) or refuse it (false, the default). */
    public static void setAcceptForTests(boolean acceptCards) {
        accept = acceptCards;
    }

    /** Refuses (status 1) by default; when accepting, the token is made of the card's last four digits and a serial. */
    @Override
    public ZoozServerResponse<? extends ZoozResponseObject> postToZooz() throws ZoozException {
        if (!accept) {
            return new ZoozServerResponse<>(STATUS_REFUSED, new ZoozResponseObject("The payment method was refused"));
        }
        String number = paymentMethodDetails.getCardNumber();
        String token = "PM-" + number.substring(Math.max(0, number.length() - 4)) + "-" + tokensIssued.incrementAndGet();
        return new ZoozServerResponse<>(0, new AddPaymentMethodResponse(token));
    }
}
