/*
 * Sends one payment method request to the Zooz service on a background thread and reports the
 * outcome to a callback on the main thread. doInBackground posts the request; if the call throws a
 * ZoozException, it keeps the exception in a field instead of returning it. onPostExecute checks
 * that field first, then the response status. It then calls onSuccess with the new token or
 * onFalilure with an error description.
 */
package com.galranor.galranor.api.zooz;

import android.os.AsyncTask;

import com.zooz.api.external.requests.AbstractPaymentMethod;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

public class ZoozPaymentMethodTask extends AsyncTask<Void, Void, ZoozServerResponse<? extends ZoozResponseObject>> {
  private AbstractPaymentMethod paymentMethodRequest;
  private ZoozPaymentMethodTaskResponse callback;
  /**
   * Set only on the background thread and read later in onPostExecute; AsyncTask orders these two
   * steps, so the value is visible.
   */
  private ZoozException zoozException;

  public ZoozPaymentMethodTask(AbstractPaymentMethod paymentMethodRequest, ZoozPaymentMethodTaskResponse callback) {
    this.paymentMethodRequest = paymentMethodRequest;
    this.callback = callback;
  }

  @Override
  protected ZoozServerResponse<? extends ZoozResponseObject> doInBackground(Void... params) {
    ZoozServerResponse<? extends ZoozResponseObject> zoozServerResponse = null;
    try {
      zoozServerResponse = paymentMethodRequest.postToZooz();
    } catch (ZoozException e) {
      zoozException = e;
    }
    return zoozServerResponse;
  }

  @Override
  protected void onPostExecute(ZoozServerResponse<? extends ZoozResponseObject> zoozServerResponse) {

    if (zoozException != null) {

      // Client-side failure: no server response came back, so the description comes from the
      // exception and the response argument is null.
      callback.onFalilure(zoozException.getErrorDescription(), zoozException, zoozServerResponse);
    } else if (zoozServerResponse.getResponseStatus() == 0) {

      // A status of 0 counts as success. The response object is then treated as an
      // AddPaymentMethodResponse to read the token.
      AddPaymentMethodResponse addPaymentMethodResponse = (AddPaymentMethodResponse) zoozServerResponse.getResponseObject();
      String paymentMethodToken = addPaymentMethodResponse.getPaymentMethodToken();

      callback.onSuccess(paymentMethodToken, addPaymentMethodResponse);
    } else {
      // Any non-zero status is a server-side failure: the description comes from the response
      // object and no exception is passed.
      callback.onFalilure(zoozServerResponse.getResponseObject().getErrorDescription(), null, zoozServerResponse);
    }
  }

  public interface ZoozPaymentMethodTaskResponse {
    void onSuccess(String paymentMethodToken, AddPaymentMethodResponse addPaymentMethodResponse);

    void onFalilure(String description, ZoozException zoozException, ZoozServerResponse<? extends ZoozResponseObject> zoozServerResponse);
  }

}
