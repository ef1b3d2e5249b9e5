/*
 * Lets the user pick a city, either by search or from a province list, or switch to a country list
 * to change which country's provinces are shown. A single CitiesAdapter, fed by API calls,
 * displays whichever list is current. A radio group toggles between the two modes: it clears the
 * adapter, then loads provinces or countries, and each list is cached in a field after its first
 * successful fetch. Typing in the search box triggers a delayed city search through a Handler,
 * while Enter runs it at once. Picking a city or the my-location entry saves the choice on the
 * User singleton and asks MainActivity to open the gym search.
 */
package com.galranor.galranor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.adapters.CitiesAdapter;
import com.galranor.galranor.adapters.CitiesAdapter.OnCountrySelectedListener;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.GetCitiesResponse;
import com.galranor.galranor.api.responses.GetCitiesResponse.CityResponse;
import com.galranor.galranor.api.responses.GetCountriesResponse;
import com.galranor.galranor.api.responses.GetCountriesResponse.CountryResponse;
import com.galranor.galranor.api.responses.GetProvincesResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;
import com.galranor.galranor.views.EditTextHideKeyboardEvent;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangeCitycountryFragment extends AbstractMainFragment implements OnCheckedChangeListener, OnCountrySelectedListener,
													OnFocusChangeListener, TextWatcher, OnKeyListener,OnClickListener {
	
	private ListView lvCities;
	private View progressView;
	private CitiesAdapter citiesAdapter;
	private View lySearch;	
	private RadioGroup rgCityCountry;
	private TextView txtMyLocation;	
	private EditTextHideKeyboardEvent txtSearch;
	private ImageButton btSearchClose;
	private RadioButton rbCities;
	/**
	 * Drives the search delay. It is bound to the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler handler = new Handler();

	/**
	 * Country code used for province requests. It starts from a string resource and is replaced,
	 * lowercased, when a country is picked.
	 */
	private String countryCode;
	/**
	 * Language sent with province and country requests. It is set once in onCreateView and a
	 * country pick does not change it.
	 */
	private String languageCode;
	
	/**
	 * Cached lists: null means not fetched yet, and getProvinces and getCountries issue a request
	 * only in that case.
	 */
	private List<GetProvincesResponse.ProvinceResponse> provinces;
	private List<GetCountriesResponse.CountryResponse> countries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
    	
    	countryCode = getActivity().getString(R.string.defaultCountryCode);
    	// The country code doubles as the language code except for "ca", which maps to "es". A
    	// default of "ca" sends "es", and any other value is sent unchanged.
    	languageCode = "ca".equals(countryCode) ? "es" : countryCode;
    	
    	View rootView = inflater.inflate(R.layout.fragment_changecitycountry, container, false);
    	
    	lvCities			= (ListView)rootView.findViewById(R.id.lvCities);
    	progressView 		= rootView.findViewById(R.id.progressView);   	
    	lySearch			= rootView.findViewById(R.id.lySearch); 	
    	rgCityCountry		= (RadioGroup)rootView.findViewById(R.id.rgCityCountry);
    	txtMyLocation		= (TextView)rootView.findViewById(R.id.txtMyLocation);
    	txtSearch			= (EditTextHideKeyboardEvent)rootView.findViewById(R.id.txtSearch);
    	btSearchClose		= (ImageButton)rootView.findViewById(R.id.btSearchClose);
    	rbCities			= (RadioButton)rootView.findViewById(R.id.rbCities);    	
    	
    	btSearchClose.setOnClickListener(this);
    	rgCityCountry.setOnCheckedChangeListener(this);
    	txtMyLocation.setOnClickListener(this);
    	txtSearch.addTextChangedListener(this);
    	txtSearch.setOnFocusChangeListener(this);
    	txtSearch.setOnKeyListener(this);
    	// When the field reports the keyboard hidden, the focus-loss branch of onFocusChange runs
    	// and closes the soft input.
    	txtSearch.setOnKeyboardHiddenListener(new EditTextHideKeyboardEvent.OnKeyboardHiddenListener() {
			@Override
			public void onKeyboardHidden(EditTextHideKeyboardEvent sender) {				
				onFocusChange(txtSearch, false);
			}
		});
    	

    	// The fragment is passed as the adapter's selection listener, so picks come back through
    	// onCountrySelected and onCitySelected.
    	citiesAdapter = new CitiesAdapter(getActivity(), progressView,lvCities, this);
    	
    	lvCities.setAdapter(citiesAdapter);

    	// Loads the province list for the default country as the first content.
    	getProvinces();
    	
    	
    	return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Turns on the options menu so that onCreateOptionsMenu runs and inflates this fragment's
    	// menu resource.
    	setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
    	inflater.inflate(R.menu.empty, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    // #region Handling EditText Filter
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v == txtSearch)
		{
			// Gaining focus toggles the soft keyboard on; losing it hides the keyboard using the
			// field's window token.
			if(hasFocus)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
			else
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
			}
		}				 		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	       // Searches only while the search layout is visible and the text has at least 3
	       // characters or none. Typing "ba" schedules nothing, "bar" does, and clearing the field
	       // schedules a province reload.
	       if(lySearch.getVisibility() == View.VISIBLE && (txtSearch.getText().length() > 2 || txtSearch.getText().length() == 0))
	        {
	        	 // Removing the pending runnable restarts the 700 ms wait on every qualifying
	        	 // change, so only the last change in a quick burst leads to a search.
	        	 handler.removeCallbacks(doSearchRunnable);
	             handler.postDelayed(doSearchRunnable, 700);
	        }
	}
	
	/**
	 * Kept in a field so the same instance can be removed from the handler before it is posted
	 * again.
	 */
	private Runnable doSearchRunnable = new Runnable() {
		
		@Override
		public void run() {
			doSearch();			
		}
	};

	@Override
	public void afterTextChanged(Editable s) { }

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {

		boolean handled = false;
        if(view == txtSearch && (keyCode == EditorInfo.IME_ACTION_SEARCH ||
                keyCode == EditorInfo.IME_ACTION_DONE ||
                event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
        {
        	// Cancels the pending delayed search, so the immediate search is not followed by a
        	// duplicate.
        	handler.removeCallbacks(doSearchRunnable);
        	doSearch();
        	handled = true;
        }
		return handled;
	}	
	// #endregion
	
	@Override
	public void onClick(View v) {
		if(v == btSearchClose)
		{
			// Clearing the text fires onTextChanged with length 0; while the search layout is
			// visible, that schedules the province reload.
			if(!"".equals(txtSearch.getText().toString()))
				txtSearch.setText("");							
		}
		else if(v == txtMyLocation)
		{
			// Stores city id -1 with no name, persists it, then switches to the gym search.
			User.getSingleton().setCity(-1,null);		
			User.getSingleton().saveToPrefs();
			((MainActivity)getActivity()).selectSearchGyms();
		}		
	}
	
	private void doSearch()
	{
		// Empty text shows provinces again, from the cache if already fetched. Any other text asks
		// the server for matching cities.
		if(TextUtils.isEmpty(txtSearch.getText())) {
    		getProvinces();
		}
    	else {
    		GalraNorAdapter.getSingleton().searchCities(progressView, txtSearch.getText().toString(), new Callback<GetCitiesResponse>() {
				
				@Override
				public void success(GetCitiesResponse citiesResponse, Response arg1) {
					citiesAdapter.setCities(citiesResponse.getCities());
					citiesAdapter.notifyDataSetChanged();
				}
				
				@Override
				public void failure(RetrofitError error) {
					// The toast is shown only when checkError returns false.
					if(!Utils.checkError(error,getActivity())) {
						Utils.showAlertToast(R.string.error_get_cities, getActivity());
					}
				}
			});
    	}
		
	}
	
	// #region Cities
	private void getProvinces()
	{		
    	// Fetches once per country: after a success the list is kept, and later calls reuse it
    	// without a request.
    	if(provinces	 == null)
    	{
    		GalraNorAdapter.getSingleton().getProvinces(progressView, countryCode, languageCode, new Callback<GetProvincesResponse>() {
				
				@Override
				public void success(GetProvincesResponse provincesResponse, Response arg1) {
					setProvinces(provincesResponse.getProvinces());
				}
				
				@Override
				public void failure(RetrofitError error) {
					if(!Utils.checkError(error,getActivity())) {
						Utils.showAlertToast(R.string.error_get_provinces, getActivity());
					}
				}
			});
    	}
    	else 
    	{
    		setProvinces(provinces);    		
    	}
	}	
	
	private void getCountries()
	{		
    	if(countries	 == null)
    	{
    		GalraNorAdapter.getSingleton().getCountries(progressView, languageCode, new Callback<GetCountriesResponse>() {
				
				@Override
				public void success(GetCountriesResponse countriesResponse, Response arg1) {
					setCountries(countriesResponse.getCountries());
				}
				
				@Override
				public void failure(RetrofitError error) {
					if(!Utils.checkError(error,getActivity())) {
						Utils.showAlertToast(R.string.error_get_countries, getActivity());
					}
				}
			});
    	}
    	else 
    	{
    		setCountries(countries);    		
    	}
	}
	
	private void setProvinces(List<GetProvincesResponse.ProvinceResponse> provinces)
	{
		// The list is stored as the cache as well as given to the adapter, so a null response list
		// also resets the cache.
		this.provinces	= provinces;
		citiesAdapter.setProvinces(provinces);
		citiesAdapter.notifyDataSetChanged();
	}
	
	private void setCountries(List<GetCountriesResponse.CountryResponse> countries)
	{
		this.countries	= countries;
		citiesAdapter.setCountries(countries);
		citiesAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {		
		
		// All three lists are cleared before loading, so the old mode's rows vanish at once and
		// only the newly requested list is filled.
		citiesAdapter.setProvinces(null);
		citiesAdapter.setCountries(null);
		citiesAdapter.setCities(null);
		citiesAdapter.notifyDataSetChanged();
		
		if(checkedId == R.id.rbCities)
		{
			lySearch.setVisibility(View.VISIBLE);    		
			txtMyLocation.setVisibility(View.VISIBLE);		
			// Forces the keyboard closed when entering cities mode.
			onFocusChange(txtSearch, false);
			getProvinces();
		}
		else
		{			
			lySearch.setVisibility(View.GONE); 			
			txtMyLocation.setVisibility(View.GONE); 
			// Clearing the text here schedules no search, because the search layout is already
			// gone and onTextChanged requires it to be visible.
			txtSearch.setText("");
			getCountries();
		}
	}

	@Override
	public void onCountrySelected(CountryResponse country) 
	{
		// Dropping the cached provinces and then checking the cities button makes onCheckedChanged
		// call getProvinces, which now fetches for the new code. For example, a country code "XY"
		// leads to a request with "xy".
		provinces	= null;
		countryCode = country.getCode2Digit().toLowerCase();
		rbCities.setChecked(true);
		
	}
	
	@Override
	public void onCitySelected(CityResponse city) 
	{				
		// Saves the chosen city id and name on the User singleton and persists them before
		// switching to the gym search.
		User.getSingleton().setCity(city.getId(), city.getName());		
		User.getSingleton().saveToPrefs();
		((MainActivity)getActivity()).selectSearchGyms();
	}
	// #endregion
}
