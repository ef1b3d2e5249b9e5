/*
 * Shows one ticket price as a tappable button: the constructor inflates the layout and wires the
 * click, and setTicketPrice fills the price and type labels and keeps the ticket for the click. A
 * tap by a registered user opens the buy dialog for that ticket's id; otherwise the host activity
 * is told through tryToBuyWhileNotRegistered. setTicketPrice must run before a registered user
 * taps, since the click reads the stored ticket's id.
 */
package com.galranor.galranor.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galranor.galranor.R;
import com.galranor.galranor.api.responses.GymSearchResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;

/**
 * Contenedor para los botones de precio
 */
public class ButtonPrice extends FrameLayout {

    private TextView txtPrice;
    private TextView txtType;
    private GymSearchResponse.GymTicketPrice ticketPrice;

    /**
     * The bound makes one object serve both as the Activity that hosts the buy dialog and as the
     * BuyActivity callback for unregistered users.
     */
    public <T extends Activity & BuyActivity> ButtonPrice(final T activity) {
        super(activity);

        LayoutInflater.from(getContext()).inflate(R.layout.view_button_price, this);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtType = (TextView) findViewById(R.id.txtType);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //si está registrado ...
                if (User.getSingleton().isRegistered()) {

                    //llamamos al dialog de comprar pase
                    Utils.showBuyDialog(activity, ticketPrice.getId());
                } else //sino informamos...
                {
                    activity.tryToBuyWhileNotRegistered();
                }
            }
        });
    }

    public void setTicketPrice(GymSearchResponse.GymTicketPrice ticketPrice) {
        this.ticketPrice = ticketPrice;

        //precio
        txtPrice.setText(String.format("%.2f", ticketPrice.getPrice()) + " €");

        //tiempo
        txtType.setText(Utils.ticketTypeText(ticketPrice.getType()));
    }

    public interface BuyActivity {
        void tryToBuyWhileNotRegistered();

        void buyFinished();
    }
}
