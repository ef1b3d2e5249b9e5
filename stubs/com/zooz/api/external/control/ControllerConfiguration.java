package com.zooz.api.external.control;

import android.content.Context;

/**
 * Stand-in for the card tokenisation SDK's connection settings (not served by any registry): the
 * stand-in does no network, so the server, app id and token are not kept.
 */
public class ControllerConfiguration {

    public ControllerConfiguration(String serverUrl, String appUniqueId, String token, Context context) {
    }
}
