/*
 * Holds the countries list of a server answer. Where cities and provinces carry a numeric id, a
 * country carries its two-letter code. Its name and image URL are read through
 * ICityProvinceCountry, which is shared with cities and provinces.
 */
package com.galranor.galranor.api.responses;

import java.util.List;

public class GetCountriesResponse {
    private List<CountryResponse> countries;

    public List<CountryResponse> getCountries() {
        return countries;
    }

    /**
     * A country; urlImage is its flag and code2Digit its two-letter code (e.g. "ES").
     */
    public static class CountryResponse implements ICityProvinceCountry {
        private String code2Digit;
        private String name;
        private String urlImage;

        public String getCode2Digit() {
            return code2Digit;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUrlImage() {
            return urlImage;
        }
    }
}
