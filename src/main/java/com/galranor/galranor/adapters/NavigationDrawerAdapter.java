/*
 * Builds the navigation drawer rows from a list of fragment wrappers, each row showing the
 * wrapper's title and icon. The list is kept as given, so the row count and order follow it.
 */
package com.galranor.galranor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranor.galranor.R;
import com.galranor.galranor.fragments.AbstractMainFragment;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends BaseAdapter {

    private ArrayList<AbstractMainFragment.MainFragmentWrapper> fragmentWrappers;

    private Context context;
    private LayoutInflater layoutInflater;

    public NavigationDrawerAdapter(Context context, ArrayList<AbstractMainFragment.MainFragmentWrapper> fragmentWrappers) {
        this.fragmentWrappers = fragmentWrappers;
        this.context = context;

        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return fragmentWrappers.size();
    }

    @Override
    public Object getItem(int position) {
        return fragmentWrappers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row without a parent; convertView is not used.
        View ret = layoutInflater.inflate(R.layout.adapter_navigation_drawer, null);

        AbstractMainFragment.MainFragmentWrapper fw = fragmentWrappers.get(position);
        // A positive title resource id takes priority; for an id of 0 or below, the plain title
        // string is shown instead.
        if (fw.getTitleResource() > 0)
            ((TextView) ret.findViewById(R.id.txtName)).setText(fw.getTitleResource());
        else
            ((TextView) ret.findViewById(R.id.txtName)).setText(fw.getTitleString());
        ((ImageView) ret.findViewById(R.id.imgThumb)).setImageResource(fw.getIconResource());

        return ret;
    }
}
