/*
 * Common read-only view of a named item that has an image URL.
 */
package com.galranor.galranor.api.responses;

public interface ICityProvinceCountry {
    String getName();
    String getUrlImage();
}
