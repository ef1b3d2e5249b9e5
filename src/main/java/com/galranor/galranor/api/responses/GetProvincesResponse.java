/*
 * Holds the provinces list of a server answer. Each province has a numeric id, and its name and
 * image URL are read through ICityProvinceCountry, shared with cities and countries.
 */
package com.galranor.galranor.api.responses;

import java.util.List;

public class GetProvincesResponse {
    private List<ProvinceResponse> provinces;

    public List<ProvinceResponse> getProvinces() {
        return provinces;
    }

    public static class ProvinceResponse implements ICityProvinceCountry {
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
