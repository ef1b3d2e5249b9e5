/*
 * Drives a ListView in one of three modes, chosen by the setter called last: a flat list of
 * cities, a flat list of countries, or provinces that expand in place. Each setter first clears
 * the others through resetAllContent. getCount, getItem and getItemViewType then read whichever
 * list is non-null, checking cities first, then countries, then provinces. Tapping a province
 * fetches its cities and splices them in just below it, and tapping it again collapses it. Taps on
 * cities and countries go to the OnCountrySelectedListener, and the adapter registers itself as
 * the list's click listener.
 */
package com.galranor.galranor.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.galranor.R;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.GetCitiesResponse;
import com.galranor.galranor.api.responses.GetCountriesResponse;
import com.galranor.galranor.api.responses.GetProvincesResponse;
import com.galranor.galranor.api.responses.ICityProvinceCountry;
import com.galranor.galranor.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CitiesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * These view type codes match the count of 3 returned by getViewTypeCount.
     */
    private static final int TYPE_PROVINCES = 0;
    private static final int TYPE_CITIES = 1;
    private static final int TYPE_COUNTRY = 2;
    /**
     * The handler is static, so it is bound to the looper of whichever thread first initializes
     * this class.
     */
    private static final Handler handler =  new Handler();
    private Activity context;
    private View progressView;
    private ListView parent;
    private LayoutInflater layoutInflater;
    private List<GetProvincesResponse.ProvinceResponse> provinces;
    /**
     * Holds the cities of the expanded province; they are counted only while provinceSelectedIndex
     * is non-negative.
     */
    private List<GetCitiesResponse.CityResponse> citiesOfSelectedProvince;
    private List<GetCitiesResponse.CityResponse> cities;
    private List<GetCountriesResponse.CountryResponse> countries;
    /**
     * Index of the expanded province among the list rows; -1 means no province is expanded.
     */
    private int provinceSelectedIndex = -1;
    private OnCountrySelectedListener listener;

    private final Runnable selectCurrentProvinceRunnable = new Runnable() {
        @Override
        public void run() {
            // Scrolls to the expanded province only if its index still falls inside the current
            // row count.
            if(provinceSelectedIndex >= 0 && provinceSelectedIndex < getCount()){
                parent.setSelection(provinceSelectedIndex);
            }
        }
    };

    public CitiesAdapter(Activity context, View progressView, ListView parent, OnCountrySelectedListener listener) {
        this.context = context;
        this.progressView = progressView;
        this.parent = parent;
        this.listener = listener;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parent.setOnItemClickListener(this);
    }

    public void setCountries(List<GetCountriesResponse.CountryResponse> countries) {
        resetAllContent();
        this.countries = countries;
    }

    public void setProvinces(List<GetProvincesResponse.ProvinceResponse> provinces) {
        resetAllContent();
        this.provinces = provinces;
    }

    public void setCities(List<GetCitiesResponse.CityResponse> cities) {
        resetAllContent();
        this.cities = cities;
    }

    /**
     * Every list becomes null here, so getCount returns 0 until the calling setter assigns its own
     * list.
     */
    private void resetAllContent() {
        this.provinces = null;
        this.countries = null;
        this.cities = null;
        this.citiesOfSelectedProvince = null;
        provinceSelectedIndex = -1;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        ICityProvinceCountry icpc = getItem(position);
        return icpc instanceof GetCitiesResponse.CityResponse ? TYPE_CITIES :
                icpc instanceof GetProvincesResponse.ProvinceResponse ? TYPE_PROVINCES : TYPE_COUNTRY;
    }

    @Override
    public int getCount() {
        // In province mode, with 5 provinces and province 1 expanded with 3 cities, the count is 5
        // + 3 = 8 rows.
        return cities != null ? cities.size() : countries != null ? countries.size() :
                provinces == null ? 0 :
                        provinces.size() + (provinceSelectedIndex < 0 || citiesOfSelectedProvince == null ? 0 : citiesOfSelectedProvince.size());
    }

    @Override
    public ICityProvinceCountry getItem(int i) {
        // Take province 1 expanded with 3 cities. Rows 0 to 1 are provinces 0 to 1, rows 2 to 4
        // are cities 0 to 2, and rows 5 to 7 subtract the 3 cities to reach provinces 2 to 4.
        return cities != null ? cities.get(i) :
                countries != null ? countries.get(i) :
                        i > provinceSelectedIndex && citiesOfSelectedProvince != null ?
                                (i - (provinceSelectedIndex + 1)) >= citiesOfSelectedProvince.size() ?
                                        provinces.get(i - citiesOfSelectedProvince.size()) :
                                        citiesOfSelectedProvince.get(i - (provinceSelectedIndex + 1)) :
                                provinces.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        // convertView is ignored, so a fresh row of the matching layout is inflated on every call.
        View view = type == TYPE_PROVINCES ? layoutInflater.inflate(R.layout.adapter_provinces, null) :
                type == TYPE_CITIES ? layoutInflater.inflate(R.layout.adapter_cities, null) :
                        layoutInflater.inflate(R.layout.adapter_country, null);
        view.setTag(view.findViewById(R.id.txtName));
        TextView txt = (TextView) view.getTag();
        txt.setText(getItem(i).getName());
        if(type == TYPE_COUNTRY) {
            ImageView imgFlag = (ImageView) view.findViewById(R.id.imgFlag);
            // Only country rows load a flag image, which Picasso fetches from the item's URL.
            Picasso.with(context).load(getItem(i).getUrlImage()).into(imgFlag);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        if (getItemViewType(i) == TYPE_PROVINCES) {
            // Tapping the province that is already expanded collapses it and drops its cities.
            if(provinceSelectedIndex == i){
                provinceSelectedIndex = -1;
                citiesOfSelectedProvince = null;
                notifyDataSetChanged();
            }
            else {
                // A tapped row below an expanded province sits past that province's city rows, so
                // the city count is subtracted. With province 1 expanded and 3 cities, tapping row
                // 6 selects province 3.
                if (provinceSelectedIndex < 0 || citiesOfSelectedProvince == null || i <= provinceSelectedIndex) {
                    provinceSelectedIndex = i;
                } else {
                    provinceSelectedIndex = i - citiesOfSelectedProvince.size();
                }
                // The old cities go at once, so they never show under the newly tapped province.
                citiesOfSelectedProvince = null;
                notifyDataSetChanged();
                // These captures let the callback check whether its answer still matches the
                // adapter's current state.
                final int requestedIndex = provinceSelectedIndex;
                final List<GetProvincesResponse.ProvinceResponse> requestedProvinces = provinces;
                GalraNorAdapter.getSingleton().getCities(progressView, provinces.get(provinceSelectedIndex).getId(), new Callback<GetCitiesResponse>() {
                    @Override
                    public void success(GetCitiesResponse getCitiesResponse, Response response) {
                        // A late answer for a province that is no longer the expanded one is
                        // dropped.
                        if (requestedIndex != provinceSelectedIndex || requestedProvinces != provinces) {
                            return;
                        }
                        citiesOfSelectedProvince = getCitiesResponse.getCities();
                        notifyDataSetChanged();
                        // The selection is posted rather than set directly, so it runs after the
                        // current message has finished.
                        handler.postDelayed(selectCurrentProvinceRunnable, 0);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // The toast appears only when Utils.checkError returns false. In either
                        // case the province stays marked as expanded but shows no cities.
                        if (!Utils.checkError(retrofitError, context)) {
                            Utils.showAlertToast(R.string.error_no_cities, context);
                        }
                    }
                });
            }
        } else if (getItemViewType(i) == TYPE_CITIES) {
            GetCitiesResponse.CityResponse city = (GetCitiesResponse.CityResponse) getItem(i);
            if(city != null && listener != null){
                listener.onCitySelected(city);
            }
        }
        else if (getItemViewType(i) == TYPE_COUNTRY) {
            GetCountriesResponse.CountryResponse country = (GetCountriesResponse.CountryResponse) getItem(i);
            if(country != null && listener != null){
                listener.onCountrySelected(country);
            }
        }
    }

    /**
     * Receives city and country selections only; province taps are handled inside the adapter and
     * never reported.
     */
    public interface OnCountrySelectedListener {
        public void onCitySelected(GetCitiesResponse.CityResponse city);
        public void onCountrySelected(GetCountriesResponse.CountryResponse country);
    }
}
