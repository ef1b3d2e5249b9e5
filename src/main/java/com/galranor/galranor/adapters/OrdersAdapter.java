/*
 * Lists BeepersResponse entries, each row showing the gym's name and picture, its price in euros
 * and its expiry state. Rows are recycled through a view holder kept in the view tag. Items come
 * from the list handed to the ArrayAdapter superclass.
 */
package com.galranor.galranor.adapters;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.api.responses.BeepersResponse;
import com.galranor.galranor.utils.Utils;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

public class OrdersAdapter extends ArrayAdapter<BeepersResponse.Beeper> {


    private MainActivity activity;
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat;

    public OrdersAdapter(@Nullable List<BeepersResponse.Beeper> objects, MainActivity activity) {
        super(objects);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        // Expiry dates print as two-digit day and month, then the four-digit year, joined by
        // hyphens, using the device's default locale.
        this.dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_orders, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.txtCaducity = (TextView) convertView.findViewById(R.id.txtCaducity);
            viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
            viewHolder.imgGym = (ImageView) convertView.findViewById(R.id.imgGym);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        BeepersResponse.Beeper pedido = getItem(position);

        viewHolder.txtName.setText(pedido.getGymName());

        // Two decimals in the default locale, so 7.5 shows as 7.50 € or 7,50 € depending on the
        // locale.
        viewHolder.txtPrice.setText(String.format("%.2f",pedido.getPrice())+" €");
        Picasso.with(activity).load(Utils.mainPictureUrlForLists(pedido.getGymId(), pedido.getMainPictureId())).into(viewHolder.imgGym);

        // An entry counts as lapsed, in red, if flagged expired or if it has no expiry date. Only
        // otherwise is the date formatted and shown in black, so format never receives null.
        if(pedido.isExpired() || pedido.getExpiredAt() == null ){
            viewHolder.txtCaducity.setText(activity.getString(R.string.lapsed));
            viewHolder.txtCaducity.setTextColor(Color.RED);
        }else {
            viewHolder.txtCaducity.setText(activity.getString(R.string.lapsed_on, dateFormat.format(pedido.getExpiredAt())));
            viewHolder.txtCaducity.setTextColor(Color.BLACK);
        }

        return convertView;
    }


    /**
     * Kept in each row's tag so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        TextView txtName;
        TextView txtCaducity;
        TextView txtPrice;
        ImageView imgGym;

    }
}
