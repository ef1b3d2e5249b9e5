/*
 * Holds the cities list of a server answer. Each city has a numeric id, and its name and image URL
 * are read through ICityProvinceCountry, like provinces and countries.
 */
package com.galranor.galranor.api.responses;

import java.util.List;

public class GetCitiesResponse {
    private List<CityResponse> cities;

    public List<CityResponse> getCities() {
        return cities;
    }

    public static class CityResponse implements ICityProvinceCountry {
        private int id;
        private String name;
        private String urlImage;

        public int getId() {
            return id;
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
