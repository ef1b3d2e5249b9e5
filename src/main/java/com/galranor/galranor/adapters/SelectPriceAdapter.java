/*
 * Lists ticket prices for SelectPriceActivity, one row per price, showing its ticket type text and
 * its amount in euros. Each row has two label pairs, pass and session, and the price's type picks
 * which pair is visible. The other pair is made invisible rather than gone, so it still takes its
 * space. Rows are recycled through a view holder kept in the view tag.
 */
package com.galranor.galranor.adapters;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galranor.galranor.R;
import com.galranor.galranor.SelectPriceActivity;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.utils.Utils;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.List;

public class SelectPriceAdapter extends ArrayAdapter<GymSearchResponse.GymTicketPrice> {

    private SelectPriceActivity activity;
    private LayoutInflater inflater;



    public SelectPriceAdapter(@Nullable List<GymSearchResponse.GymTicketPrice> objects, SelectPriceActivity activity) {
        super(objects);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_select_prices, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtPass = (TextView) convertView.findViewById(R.id.txtPass);
            viewHolder.txtPassAmount = (TextView) convertView.findViewById(R.id.txtPassAmount);
            viewHolder.txtSession = (TextView) convertView.findViewById(R.id.txtSession);
            viewHolder.txtSessionAmount = (TextView) convertView.findViewById(R.id.txtSessionAmount);
            viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        GymSearchResponse.GymTicketPrice price = getItem(position);

        // Types above 6 use the session pair, and types 6 and below use the pass pair; for
        // example, type 7 fills txtSessionAmount and type 3 fills txtPassAmount. Each branch sets
        // all four visibilities because a recycled row may come from the other kind.
        if (price.getType() > 6) {
            viewHolder.txtPass.setVisibility(View.INVISIBLE);
            viewHolder.txtPassAmount.setVisibility(View.INVISIBLE);
            viewHolder.txtSession.setVisibility(View.VISIBLE);
            viewHolder.txtSessionAmount.setVisibility(View.VISIBLE);
            viewHolder.txtSessionAmount.setText(Utils.ticketTypeText(price.getType()));
        } else {
            viewHolder.txtSession.setVisibility(View.INVISIBLE);
            viewHolder.txtSessionAmount.setVisibility(View.INVISIBLE);
            viewHolder.txtPass.setVisibility(View.VISIBLE);
            viewHolder.txtPassAmount.setVisibility(View.VISIBLE);
            viewHolder.txtPassAmount.setText(Utils.ticketTypeText(price.getType()));
        }

        // Two decimals in the default locale, so 12.0 shows as 12.00 €.
        viewHolder.txtPrice.setText(String.format("%.2f",price.getPrice())+" €");


        return convertView;

    }

    /**
     * Held in each row's tag so a recycled row reuses the looked-up views.
     */
    private static class ViewHolder {
        TextView txtPass;
        TextView txtPassAmount;
        TextView txtSession;
        TextView txtSessionAmount;
        TextView txtPrice;


    }

}
