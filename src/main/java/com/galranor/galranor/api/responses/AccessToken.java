package com.galranor.galranor.api.responses;

/**
 * OAuth token answer of /oauth/v2/token, for both the password and the client credentials grants.
 */
public class AccessToken {
    /**
     * Named as the JSON key access_token so parsing fills it.
     */
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
