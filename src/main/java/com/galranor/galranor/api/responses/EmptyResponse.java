package com.galranor.galranor.api.responses;

/**
 * Answer of the calls that return no data, only a status code in the body.
 */
public class EmptyResponse {
    /**
     * A status code carried in the body, separate from the HTTP status.
     */
    private int code;

    public int getCode() {
        return code;
    }
}
