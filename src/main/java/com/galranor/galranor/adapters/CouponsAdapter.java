/*
 * Lists a user's coupons filtered by state, either for a coupon screen or for a buy dialog; the
 * constructor fixes which one. setCoupons and setCouponsTypeShowed both rebuild showedCoupons
 * through getCoupons, and getCount and getItem read only that filtered list. Rows are bound by
 * ViewHolder, or by ViewHolderDialog in buy-dialog mode, which always shows the discount and has
 * no used marker. The filter starts as ACTIVE.
 */
package com.galranor.galranor.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galranor.galranor.R;
import com.galranor.galranor.api.responses.CouponResponse;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponsAdapter extends ArrayAdapter<CouponResponse>{

    /**
     * One formatter shared by every instance prints finish dates as day/month/year.
     */
    private static DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    private final Activity context;
    private List<CouponResponse> coupons;
    private List<CouponResponse> showedCoupons;
    private CouponsTypeShowed couponsTypeShowed = CouponsTypeShowed.ACTIVE;
    /**
     * Fixed for the life of the instance, this flag chooses the row layout and holder and adds the
     * finish-date filter.
     */
    private boolean forBuyDialog;

    public CouponsAdapter(Activity context, boolean forBuyDialog){
        this.context = context;
        this.forBuyDialog = forBuyDialog;
    }

    public CouponsTypeShowed getCouponsTypeShowed() {
        return couponsTypeShowed;
    }

    /**
     * The filtered list is rebuilt at once, but this method does not call notifyDataSetChanged, so
     * the list does not redraw by itself.
     */
    public void setCouponsTypeShowed(CouponsTypeShowed couponsTypeShowed) {
        this.couponsTypeShowed = couponsTypeShowed;
        showedCoupons = getCoupons(couponsTypeShowed);
    }

    public List<CouponResponse> getCoupons(CouponsTypeShowed couponsTypeShowed){
        // ALL or a null list returns the stored list itself, not a copy. A null list therefore
        // makes getCount return 0.
        if(couponsTypeShowed == CouponsTypeShowed.ALL || coupons == null) return coupons;
        List<CouponResponse> ret = new ArrayList<>();
        boolean showActive = couponsTypeShowed == CouponsTypeShowed.ACTIVE;
        // The current time is read once, so every coupon is compared against the same moment.
        Date now = new Date();
        for(CouponResponse c : coupons){
            // In the buy dialog, a coupon is also kept only if its finish date is after now.
            // Every coupon needs a non-null finish date, or this comparison fails.
            if(c.isActive() == showActive && (!forBuyDialog || c.getFinishDate().after(now)))
                ret.add(c);
        }
        return ret;
    }

    public void setCoupons(List<CouponResponse> coupons){
        this.coupons = coupons;
        showedCoupons = getCoupons(couponsTypeShowed);
    }

    public List<CouponResponse> getShowedCoupons(){
        return showedCoupons;
    }

    @NonNull
    @Override
    public CouponResponse getItem(int position) {
        // This indexes showedCoupons, so it holds only for positions below getCount.
        return showedCoupons.get(position);
    }

    @Override
    public int getCount() {
        return showedCoupons == null ? 0 : showedCoupons.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A holder is created only for a new row; recycled rows read it back from the tag.
        // forBuyDialog never changes, so a recycled row always carries the matching holder type.
        if (convertView == null){
            if(forBuyDialog){
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_coupons_buy_dialog, parent, false);
                viewHolder = new ViewHolderDialog();
            }
            else {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_coupons, parent, false);
                viewHolder = new ViewHolder();
            }
            viewHolder.getViews(convertView);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.setValues(getItem(position));
        return convertView;
    }

    private class ViewHolder{
        TextView txtCode;
        TextView txtDiscount;
        TextView txtCaducity;
        TextView txtUsed;

        void getViews(View convertView){
            txtCode = (TextView) convertView.findViewById(R.id.txtCode);
            txtDiscount = (TextView) convertView.findViewById(R.id.txtDiscount);
            txtCaducity = (TextView) convertView.findViewById(R.id.txtCaducity);
            txtUsed = (TextView) convertView.findViewById(R.id.txtUsed);
        }

        void setValues(CouponResponse coupon){
            txtCode.setText(coupon.getCode());
            // Visibility is set both ways because recycled rows may have shown the other state
            // before. Active coupons show the discount with a red date, while inactive ones show
            // the used marker with a gray date.
            if(coupon.isActive()) {
                txtCaducity.setTextColor(Color.RED);
                txtDiscount.setText(getDiscountText(coupon));
                txtUsed.setVisibility(View.GONE);
                txtDiscount.setVisibility(View.VISIBLE);
            }
            else{
                txtCaducity.setTextColor(Color.GRAY);
                txtUsed.setVisibility(View.VISIBLE);
                txtDiscount.setVisibility(View.GONE);
            }
            txtCaducity.setText(context.getString(R.string.caducity, df.format(coupon.getFinishDate())));
        }

        String getDiscountText(CouponResponse coupon){
            // Type 1 means a percentage and any other type means euros, both formatted with no
            // decimals. A discount of 12.0 with type 1 prints "12%", and 5.0 with type 2 prints
            // "5€".
            return coupon.getTypeDiscount() == 1 ? String.format("%.0f", coupon.getDiscount()) + "%" : String.format("%.0f", coupon.getDiscount()) + "€";
        }
    }

    /**
     * The dialog layout has no txtUsed, so that field stays null and the overridden setValues
     * never touches it.
     */
    private class ViewHolderDialog extends ViewHolder{

        @Override
        void getViews(View convertView) {
            txtCode = (TextView) convertView.findViewById(R.id.txtCode);
            txtDiscount = (TextView) convertView.findViewById(R.id.txtDiscount);
            txtCaducity = (TextView) convertView.findViewById(R.id.txtCaducity);
        }

        @Override
        void setValues(CouponResponse coupon) {
            // The dialog row shows the code, discount and date without checking isActive.
            txtCode.setText(coupon.getCode());
            txtDiscount.setText(getDiscountText(coupon));
            txtCaducity.setText(context.getString(R.string.caducity, df.format(coupon.getFinishDate())));
        }
    }

    public enum CouponsTypeShowed{
        ALL, ACTIVE, INACTIVE
    }
}
