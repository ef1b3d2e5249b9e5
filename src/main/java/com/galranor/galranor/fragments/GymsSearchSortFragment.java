package com.galranor.galranor.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galranor.galranor.R;

/**
 * Panel over the gym search with the sort options. A tap on an option reports its sort value, a
 * tap around the options reports a click outside.
 */
public class GymsSearchSortFragment extends Fragment implements View.OnClickListener {

    /**
     * Option views and, at the same index, the sort value the server's gym search takes.
     */
    private static final int[] OPTION_IDS = {R.id.txtSortDistance, R.id.txtSortPrice, R.id.txtSortAverage};
    /**
     * Same length and order as OPTION_IDS; adding an option needs an entry in both.
     */
    private static final String[] SORTS = {"distance", "min_price", "average"};

    private OnSortChoosedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gyms_search_sort, container, false);
        // A tap on the panel outside the options lands on the root and counts as a click outside.
        view.setOnClickListener(this);
        for (int id : OPTION_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    public void setListener(OnSortChoosedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < OPTION_IDS.length; i++) {
            if (v.getId() == OPTION_IDS[i]) {
                // The listener must be set before the first tap, since it is called without a
                // check.
                listener.sortChoosed(SORTS[i]);
                return;
            }
        }
        // Reached for any view not in OPTION_IDS, that is the root.
        listener.sortClickOutside();
    }

    public interface OnSortChoosedListener {
        void sortChoosed(String sort);

        void sortClickOutside();
    }
}
