/*
 * Shows a paged, searchable list of gyms loaded from a remote API, along with a toggleable search
 * bar and map, filter and sort panels that are added as child fragments. onCreateView binds the
 * views and listeners and starts the first search. Typing waits 700 ms before searching, while
 * Enter runs the search at once; closing a changed filter or picking a new sort also restarts from
 * page 1. doSearch(int, View) collects the text, location, filter values and sort, and its
 * callback replaces or appends rows, sets the subtitle and updates the map. searchNumber rises
 * with each fresh search so that answers to older requests are dropped.
 */
package com.galranor.galranor.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.galranor.GymDetailActivity;
import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.adapters.GymsSearchAdapter;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.api.responses.GymsSearchResponse;
import com.galranor.galranor.model.ParcelableGym;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.LocationHelper;
import com.galranor.galranor.utils.Utils;
import com.galranor.galranor.views.EditTextHideKeyboardEvent;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GymsSearchFragment extends AbstractMainFragment
        implements TextWatcher, AdapterView.OnItemClickListener, View.OnFocusChangeListener, View.OnKeyListener,
        View.OnClickListener, GymsMapFragment.OnMapInteractionListener,
        GymsSearchFilterFragment.OnSearchFilterChangedListener, GymsSearchSortFragment.OnSortChoosedListener,
        GymsSearchAdapter.OnEndOfListReachedListener {

    /**
     * Request code used in onActivityResult to recognise results coming back from the gym detail
     * screen.
     */
    private static final int REQUEST_GYM_DETAIL = 1;

    /**
     * Last subtitle passed to setSubtitle. It is static and public, so every instance of this
     * fragment shares the one value.
     */
    public static String subtitle = "";

    private ListView lvGyms;
    private View lySearch;
    private EditTextHideKeyboardEvent txtSearch;
    private ImageButton btSearchClose;
    private ImageButton btMap;
    private ImageButton btFilter;
    private ImageButton btSort;
    private View progressView;

    private MenuItem menuSearch;
    private MenuItem menuLocation;
    private View lyToolbar;
    private View txtNoGymsFound;

    private GymsSearchAdapter gymsSearchAdapter;

    /**
     * Sort key sent with every search request. It stays empty until sortChoosed changes it, and it
     * must not be null because sortChoosed calls equals on it.
     */
    private String sort = "";

    private GymsSearchSortFragment sortFragment;
    private GymsMapHolderFragment mapFragment;
    private GymsSearchFilterFragment filterFragment;

    /**
     * Set by onSearchFilterChanged and cleared in hideFilter, so filter edits only start a new
     * search once the filter panel is closed.
     */
    private boolean somethingChangedOnFilter = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this fragment. It is
     * used only to delay and cancel doSearchRunnable.
     */
    private Handler handler = new Handler();

    //Variables para la busqueda
    private int currentPage = 1;
    /** Counts the new searches, so the late answer of an older one is dropped. */
    private int searchNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gyms, container, false);

        lvGyms = (ListView) rootView.findViewById(R.id.lvGyms);

        lySearch = rootView.findViewById(R.id.lySearch);
        txtSearch = (EditTextHideKeyboardEvent) rootView.findViewById(R.id.txtSearch);
        progressView = rootView.findViewById(R.id.progressView);
        btSearchClose = (ImageButton) rootView.findViewById(R.id.btSearchClose);
        btMap = (ImageButton) rootView.findViewById(R.id.btMap);
        btFilter = (ImageButton) rootView.findViewById(R.id.btFilter);
        btSort = (ImageButton) rootView.findViewById(R.id.btSort);
        lyToolbar = rootView.findViewById(R.id.lyToolbar);
        txtNoGymsFound = rootView.findViewById(R.id.txtNoGymsFound);

        // Listeners:
        txtSearch.addTextChangedListener(this);
        txtSearch.setOnFocusChangeListener(this);
        txtSearch.setOnKeyListener(this);
        lvGyms.setOnItemClickListener(this);
        btSearchClose.setOnClickListener(this);
        btMap.setOnClickListener(this);
        btFilter.setOnClickListener(this);
        btSort.setOnClickListener(this);
        // When the keyboard closes on an empty field, the whole search bar is removed. Otherwise
        // onFocusChange is called directly with false, which hides the soft keyboard but does not
        // take focus away from the field.
        txtSearch.setOnKeyboardHiddenListener(new EditTextHideKeyboardEvent.OnKeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden(EditTextHideKeyboardEvent sender) {
                // Si se ha cerrado el teclado y está vacío: quitar el searchbar
                if (TextUtils.isEmpty(txtSearch.getText().toString())) {
                    hideSearchBar();
                } else {
                    //Si tiene texto: quitarle el foco:
                    onFocusChange(txtSearch, false);
                }
            }
        });

        // Borrón y cuenta nueva
        gymsSearchAdapter = new GymsSearchAdapter(((MainActivity) getActivity()), this);

        // The animation wrapper is the adapter the list actually uses. It is also given the
        // ListView so it can animate rows as they appear, while gymsSearchAdapter keeps the data.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(gymsSearchAdapter);
        lvGyms.setAdapter(animationAdapter);

        animationAdapter.setAbsListView(lvGyms);

        // The first search runs as soon as the views are bound. It needs lySearch and txtSearch,
        // because doSearch reads them to decide the search text.
        doSearch();
        setSubtitle("");

        return rootView;
    }

    // MAPA HOLDER FRAGMENT Destroy


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map holder is created lazily in onClick, so it may still be null here.
        if (mapFragment != null) {
            mapFragment.onDestroyView();
        }
    }

    // <editor-fold desc="Menú superior">

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Este fragment añade sus propias opciones al menú
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflar el menú; esto añade items a la action bar.
        inflater.inflate(R.menu.gyms, menu);
        this.menuSearch = menu.findItem(R.id.action_search);
        this.menuLocation = menu.findItem(R.id.action_location);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;

        // Opening the search bar also closes the filter and sort panels. hideFilter may start a
        // new search if the filters changed. Neither opening nor closing the bar starts a search
        // by itself.
        if (item.getItemId() == R.id.action_search) {
            // Toggle Search Bar
            if (lySearch.getVisibility() == View.GONE) {
                lySearch.setVisibility(View.VISIBLE);
                txtSearch.requestFocus();
                hideFilter();
                hideSort();
            } else {
                hideSearchBar();
            }
            handled = true;
        } else if (item.getItemId() == R.id.action_location) {
            // Cambio de ubicación
            //Eliminamos su localizacion y llevamos a la seleccion de ciudad
            User.getSingleton().setCity(-1, null);

            ((MainActivity) getActivity()).selectSearchGyms();
            // The stored city is cleared with -1 and null before the main activity is asked to
            // show the gym search selection again.
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // </editor-fold>

    private void hideSearchBar() {
        // The typed text is kept, but doSearch sends an empty query while the bar is gone. The
        // rows already shown still reflect the old text until the next search.
        lySearch.setVisibility(View.GONE);
    }

    // <editor-fold desc="Funciones de búsqueda de Gyms">

    private void doSearch() {
        // A fresh search always restarts at page 1 and takes a new searchNumber. It scrolls to the
        // top and passes the progress view to the request, whereas next-page requests pass null.
        currentPage = 1;
        searchNumber++;

        // Volver al principio de la lista en una nueva búsqueda
        lvGyms.setSelection(0);

        doSearch(currentPage, progressView);
    }

    /**
     * Realizar la busqueda de la siguiente pagina
     */
    public void doSearchNextPage() {
        // searchNumber is not increased here, so a next-page answer only counts while no fresh
        // search has started. Example: with searchNumber 3 the page-2 request is sent; the user
        // types and searchNumber becomes 4, so the page-2 answer is dropped.
        currentPage++;

        doSearch(currentPage, null);
    }

    private void doSearch(final int page, View progressView) {
        // Requests are not sent while the fragment is detached or its activity is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        String searchText;

        // Text counts only while the search bar is visible; when the bar is hidden, an empty query
        // is sent.
        if (lySearch.getVisibility() == View.VISIBLE) {
            searchText = txtSearch.getText().toString();
        } else {
            searchText = "";
        }

        // Without a known location, the coordinates sent are 0 and 0.
        double latitud = 0;
        double longitud = 0;

        Location loc = LocationHelper.getSingleton().getLastKnowLocation(getActivity());
        if (loc != null) {
            latitud = loc.getLatitude();
            longitud = loc.getLongitude();
        }


        // Defaults used until the filter panel is first opened: no wishlist, prices from 0 to 100,
        // null ticket prices and distance 0.
        boolean wishlist = false;
        int priceGte = 0;
        int priceLte = 100;
        int[] ticketPrices = null;
        int distance = 0;
        if (filterFragment != null) {
            wishlist = filterFragment.getWishlistChecked();
            priceGte = filterFragment.getPriceGte();
            priceLte = filterFragment.getPriceLte();
            ticketPrices = filterFragment.getTicketPrices();
            distance = filterFragment.getDistance();
        }

        // This reads the currentPage field, not the page parameter. Both callers pass currentPage,
        // so the two values match when the request is built.
        if (currentPage == 1) {
            setSubtitle("");
        }

        // The searchNumber is captured at request time, so the callbacks can tell whether a newer
        // search has started since.
        final int search = searchNumber;
        GalraNorAdapter.getSingleton().searchGyms(searchText, latitud, longitud, wishlist, priceGte,
                priceLte, ticketPrices, distance, sort, page, progressView, new Callback<GymsSearchResponse>() {
                    @Override
                    public void success(GymsSearchResponse gymsSearchResponse, Response response) {
                        // The response may arrive after the activity has gone, or after a newer
                        // search; every step below needs the activity for resources and views.
                        if (getActivity() == null || getActivity().isFinishing() || search != searchNumber) {
                            return;
                        }

                        // Example: with 3 pages in total, page 2 gives true and page 3 gives
                        // false, which tells the adapter whether to ask for more pages.
                        boolean hasMorePages = gymsSearchResponse.getPages() > page;

                        // Page 1 replaces the rows and sets the subtitle. getQuantityString uses
                        // total both to choose the plural form and as the format argument. Later
                        // pages only append rows.
                        if (page == 1) {
                            int total = gymsSearchResponse.getNumResults();

                            // Set subtitle
                            String strSubtitle = getActivity().getResources()
                                    .getQuantityString(R.plurals.offers, total, total);

                            setSubtitle(strSubtitle);
                            gymsSearchAdapter.setGyms(gymsSearchResponse.getResults(), hasMorePages);

                        } else {
                            gymsSearchAdapter.addGyms(gymsSearchResponse.getResults(), hasMorePages);
                        }

                        gymsSearchAdapter.notifyDataSetChanged();

                        // The map gets a fresh copy of every row loaded so far, including rows
                        // from earlier pages.
                        if (mapFragment != null) {
                            mapFragment.setGyms(getParcelableGyms());
                        }

                        // The empty message appears only when the first page is empty. An empty
                        // later page leaves the existing list on screen.
                        if (page == 1 && gymsSearchResponse.getResults().size() == 0) {
                            txtNoGymsFound.setVisibility(View.VISIBLE);
                            lvGyms.setVisibility(View.GONE);
                        } else {
                            txtNoGymsFound.setVisibility(View.GONE);

                            lvGyms.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Failures of outdated searches are ignored, just like their successes.
                        if (search != searchNumber) {
                            return;
                        }
                        // If Utils.checkError returns false, a generic no-data toast is shown
                        // instead.
                        if (!Utils.checkError(error, getActivity())) {
                            Utils.showAlertToast(R.string.error_no_data, getActivity());
                        }
                        // Only a failed first page clears the rows and subtitle. A failed later
                        // page keeps the rows already loaded.
                        if (currentPage == 1) {
                            setSubtitle("");

                            gymsSearchAdapter.setGyms(null, false);
                            gymsSearchAdapter.notifyDataSetChanged();
                        }
                    }
                }
        );
    }

    // </editor-fold>

    // <editor-fold "Métodos para la implementacion del Listener del Editext">

    /**
     * Asignar el subtitulo del resultado de la busqueda y tambien el almacenado en local
     *
     * @param newSubtitle
     */
    private void setSubtitle(String newSubtitle) {

        // The static copy is updated even when no activity is attached.
        subtitle = newSubtitle;

        // The subtitle is written only if the action bar has a custom view. If that view lacks the
        // subtitle field, restoreActionBar is called instead, and the text is not set on that
        // call.
        if (getActivity() != null && getActivity().getActionBar() != null
                && getActivity().getActionBar().getCustomView() != null) {
            TextView txtSubtitle = (TextView) getActivity().getActionBar().getCustomView()
                    .findViewById(R.id.txtActionBarSubTitle);

            // Si no se encuentra el subtitulo, restaurar la action bar
            if (txtSubtitle != null) {
                txtSubtitle.setText(newSubtitle);
            } else {
                ((MainActivity) getActivity()).restoreActionBar();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Gaining focus asks the input manager to show the keyboard with SHOW_IMPLICIT. Losing
        // focus hides the keyboard using the field's window token.
        if (v == txtSearch) {
            if (hasFocus) {
                System.out.println("focus");

                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                System.out.println("not focus");

                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Solo relanzamos la búsqueda si hay más de 2 caracteres o el texto está vacío:
        if (txtSearch.getText().length() > 2 || txtSearch.getText().length() == 0) {
            // Each qualifying edit cancels the pending search and schedules a new one 700 ms
            // later. Lengths 1 and 2 schedule nothing, but a run already pending still fires, and
            // it reads whatever text the field holds at that time.
            handler.removeCallbacks(doSearchRunnable);
            handler.postDelayed(doSearchRunnable, 700);
        }
    }

    /**
     * The runnable is kept in a field so that removeCallbacks can find the exact instance that was
     * posted.
     */
    private Runnable doSearchRunnable = new Runnable() {
        @Override
        public void run() {
            doSearch();
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = false;

        // An Enter key-down, or a keyCode equal to the IME search or done action constants,
        // cancels the delayed search and searches at once. The key is then reported as handled.
        if (view == txtSearch && (keyCode == EditorInfo.IME_ACTION_SEARCH
                || keyCode == EditorInfo.IME_ACTION_DONE
                || (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            // Do search
            handler.removeCallbacks(doSearchRunnable);
            doSearch();
            handled = true;
        }

        return handled;
    }

    // </editor-fold>

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Al hacer click en un gym abrimos la pantalla de Detalles
        openGymDetail(gymsSearchAdapter.getItem(position).getId(), gymsSearchAdapter.getItem(position).getName());
    }

    /**
     * Called from the map's listener, so tapping a gym on the map opens the same detail screen as
     * tapping a list row.
     */
    @Override
    public void onGymClick(ParcelableGym gym) {
        openGymDetail(gym.getId(), gym.getName());
    }

    /**
     * The detail activity receives the gym id and name as extras and is started for a result,
     * which onActivityResult handles.
     */
    public void openGymDetail(int idGym, String gymName) {
        // Al hacer click en un gym abrimos la pantalla de Detalles
        Intent intent = new Intent(getActivity(), GymDetailActivity.class);
        intent.putExtra("extraIdGym", idGym);
        intent.putExtra("extraGymName", gymName);

        startActivityForResult(intent, REQUEST_GYM_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen's two buy results are handed to the main activity. Any other result
        // code is ignored.
        if (requestCode == REQUEST_GYM_DETAIL) {
            // The detail screen's buy results are passed on to the main activity.
            if (resultCode == GymDetailActivity.RESULT_BUY_NOT_REGISTERED) {
                ((MainActivity) getActivity()).tryToBuyWhileNotRegistered();
            } else if (resultCode == GymDetailActivity.RESULT_BUY_FINISHED) {
                ((MainActivity) getActivity()).buyFinished();

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires onTextChanged with length 0, which schedules a search with the
        // empty query. An already empty field is left alone, so no extra search is scheduled.
        if (v == btSearchClose) {
            if (!"".equals(txtSearch.getText().toString())) {
                txtSearch.setText("");
            }
        } else if (v == btMap) {
            // The first time, the map holder is built from the current rows and added to lyMain.
            // After that it only gets fresh rows and is shown again. The sort button stays
            // invisible until hideMap brings it back.
            if (mapFragment != null && mapFragment.isVisible()) {
                hideMap();
            } else {
                // Mostrar Mapa
                ArrayList<ParcelableGym> gyms = getParcelableGyms();

                if (mapFragment == null) {
                    mapFragment = GymsMapHolderFragment.newInstance(gyms);
                    mapFragment.setListener(this);
                    getFragmentManager().beginTransaction().add(R.id.lyMain, mapFragment).commit();
                } else {
                    // Ya está creado asique solo seteo los gyms y lo muestro
                    mapFragment.setGyms(gyms);
                    getFragmentManager().beginTransaction().show(mapFragment).commit();
                }

                hideSearchBar();
                hideMenu();
                btSort.setVisibility(View.INVISIBLE);
            }
        } else if (v == btFilter) {
            // Filtro
            if (filterFragment == null) {
                // The filter and sort panels share the lyAuxHolder container, so opening one hides
                // the other. Each panel is created once and then only shown or hidden.
                hideMenu();
                hideSearchBar();
                filterFragment = new GymsSearchFilterFragment();
                filterFragment.setListener(this);
                hideSort();
                getFragmentManager().beginTransaction().add(R.id.lyAuxHolder, filterFragment).commit();
            } else {
                if (!filterFragment.isVisible()) {
                    hideMenu();
                    hideSearchBar();
                    hideSort();
                    getFragmentManager().beginTransaction().show(filterFragment).commit();
                } else {
                    hideFilter();
                }
            }
        } else if (v == btSort) {
            // Orden
            if (sortFragment == null) {
                hideMenu();
                sortFragment = new GymsSearchSortFragment();
                sortFragment.setListener(this);
                hideFilter();
                getFragmentManager().beginTransaction().add(R.id.lyAuxHolder, sortFragment).commit();
            } else {
                if (!sortFragment.isVisible()) {
                    hideMenu();
                    hideFilter();
                    getFragmentManager().beginTransaction().show(sortFragment).commit();
                } else {
                    hideSort();
                }
            }
        }
    }

    /**
     * Builds a new list with one ParcelableGym per adapter row. It returns an empty list when the
     * adapter or its data is null.
     */
    private ArrayList<ParcelableGym> getParcelableGyms() {
        ArrayList<ParcelableGym> gyms;
        if (gymsSearchAdapter == null || gymsSearchAdapter.getGyms() == null) {
            gyms = new ArrayList<ParcelableGym>(0);
        } else {
            gyms = new ArrayList<ParcelableGym>(gymsSearchAdapter.getCount());
            for (GymSearchResponse gymsRes : gymsSearchAdapter.getGyms()) {
                gyms.add(new ParcelableGym(gymsRes));
            }
        }
        return gyms;
    }

    private void hideMenu() {
    }

    private void showMenu() {
    }

    private void hideMap() {
        // Callers only reach this after checking that mapFragment is non-null and visible.
        getFragmentManager().beginTransaction().hide(mapFragment).commit();
        showMenu();
        btSort.setVisibility(View.VISIBLE);
    }

    /**
     * A new search runs only if the filters changed while the panel was open; the flag is cleared
     * after that search starts.
     */
    private void hideFilter() {
        if (filterFragment != null) {
            getFragmentManager().beginTransaction().hide(filterFragment).commit();
            if (somethingChangedOnFilter) {
                doSearch();
                somethingChangedOnFilter = false;
            }
        }
        showMenu();
    }

    private void hideSort() {
        if (sortFragment != null) {
            getFragmentManager().beginTransaction().hide(sortFragment).commit();
            showMenu();
        }
    }

    @Override
    public void sortChoosed(String newSort) {
        // A search restarts only when the sort really changes. Either way, the panel closes.
        if (!sort.equals(newSort)) {
            this.sort = newSort;
            doSearch();
        }
        hideSort();
    }

    @Override
    public void sortClickOutside() {
        hideSort();
    }

    @Override
    public boolean onBackPressed() {
        // Open panels close in the order filter, then map, then sort, one per press. A false
        // result lets the caller handle the back press itself.
        boolean handled = true;

        if (filterFragment != null && filterFragment.isVisible()) {
            hideFilter();
        } else if (mapFragment != null && mapFragment.isVisible()) {
            // Cerrar Mapa
            hideMap();
        } else if (sortFragment != null && sortFragment.isVisible()) {
            // Cerrar Orden
            hideSort();
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onSearchFilterChanged() {
        // Only records the change; the search waits until hideFilter runs.
        somethingChangedOnFilter = true;
    }

    @Override
    public void searchClicked() {
        // The filter panel's search button simply closes the panel, and hideFilter starts the
        // search if anything changed.
        hideFilter();
    }

    @Override
    public void onEndOfListReached() {
        // Called by the adapter when the list reaches its end, which asks for the next page.
        doSearchNextPage();
    }
}
