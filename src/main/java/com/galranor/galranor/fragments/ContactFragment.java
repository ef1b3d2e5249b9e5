/*
 * Shows a contact form that the user fills in and sends with the send menu action, either to one
 * gym or as a general message. The form is aimed at a gym only when gymId is above zero. gymId and
 * gymName come through the setters, and each setter refreshes the gym label. When the user is
 * registered, onCreateView fills in the email and name. Tapping or focusing the message-type field
 * opens a picker dialog that stores a numeric code in messageType. On send, validateFields must
 * pass before GalraNorAdapter is called. A success either returns to gym search or ends the
 * hosting activity with RESULT_OK.
 */
package com.galranor.galranor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactFragment extends AbstractMainFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * A value of zero or below means a general contact, because contactToGym tests gymId > 0. That
     * choice decides whether the gym label shows and how many types the picker offers.
     */
    private int gymId;
    private String gymName;
    private TextView txtGymName;
    private EditText txtName;
    private EditText txtPhone;
    private EditText txtEmail;
    private EditText txtMessageType;
    private EditText txtMessage;
    /**
     * -1 means no type has been chosen. The picker sets 0, 1 or 2, and validateFields rejects -1
     * even when the type field holds text.
     */
    private int messageType = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        txtGymName = (TextView) view.findViewById(R.id.txtGymName);
        txtName = (EditText) view.findViewById(R.id.txtName);
        txtPhone = (EditText) view.findViewById(R.id.txtPhone);
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        txtMessageType = (EditText) view.findViewById(R.id.txtMessageType);
        txtMessage = (EditText) view.findViewById(R.id.txtMessage);

        txtMessageType.setOnClickListener(this);
        txtMessageType.setOnFocusChangeListener(this);

        // Only a registered user gets prefilled fields. The email field takes the username, and
        // the name is set only when the show name is not empty, so an empty one leaves the field
        // blank for the user.
        if (User.getSingleton().isRegistered()){
            txtEmail.setText(User.getSingleton().getUsername());
            if (!TextUtils.isEmpty(User.getSingleton().getShowName())){
                txtName.setText(User.getSingleton().getShowName());
            }
        }
        // Applies the gymId and gymName already stored, so the label is correct when the view is
        // first built.
        updateGymName();
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and the send action
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_send){
            handled = true;
            // Nothing is sent when validation fails; validateFields has already shown the toast
            // and marked the fields.
            if (validateFields()){
                // gymId is sent even for a general contact, where contactToGym() tells the server
                // not to treat it as a gym message.
                GalraNorAdapter.getSingleton().sendUserContact(contactToGym(), gymId, txtEmail.getText().toString(),
                        txtName.getText().toString(), txtPhone.getText().toString(), messageType,
                        txtMessage.getText().toString(), new Callback<EmptyResponse>() {
                            @Override
                            public void success(EmptyResponse emptyResponse, Response response) {
                                // The response arrives asynchronously, so the fragment may no
                                // longer be attached; with no activity the result is dropped
                                // silently.
                                if (getActivity() != null){
                                    // Inside the main activity the user is taken back to gym
                                    // search and told the message went out. In any other host, the
                                    // caller learns of success through RESULT_OK.
                                    if (getActivity() instanceof MainActivity){
                                        // Alerta visual de correo enviado.
                                        ((MainActivity)getActivity()).selectSearchGyms();
                                        Utils.showConfirmToast(R.string.info_confirm_contact, getActivity());
                                    }else{
                                        // Retornar OK y finalizar la actividad.
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Utils.checkError is given the error first, and the generic
                                // send-failure toast shows only when it returns false.
                                if (!Utils.checkError(error, getActivity())){
                                    Utils.showAlertToast(R.string.error_cant_send_contact, getActivity());
                                }
                            }
                        });
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean validateFields(){
        boolean result = true;
        ArrayList<EditText> emptyTexts = new ArrayList<>();
        // The order here is the order in which focus is chosen. For example, if both phone and
        // message are empty, phone gets focus and both hints turn red.
        EditText[] fields = {txtName, txtEmail, txtPhone, txtMessage, txtMessageType};

        for (EditText txt : fields){
            if (TextUtils.isEmpty(txt.getText())){
                emptyTexts.add(txt);
            }
        }
        if (!emptyTexts.isEmpty()){
            Utils.showAlertToast(R.string.info_empty_fields, getActivity());
            // Focusing the type field when it is empty also fires onFocusChange, which opens the
            // picker straight away.
            emptyTexts.get(0).requestFocus();
            for (EditText txt : emptyTexts){
                txt.setHintTextColor(Color.RED);
            }
            result = false;
        }else{
            // Reached only when every field has text; this catches a type field holding text with
            // no type chosen from the picker.
            if (messageType == -1){
                // El tipo de mensaje no fue seleccionado
                Utils.showAlertToast(R.string.info_empty_fields, getActivity());
                txtMessageType.requestFocus();
                txtMessageType.setHintTextColor(Color.RED);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == txtMessageType) {
            String[] types;
            // A gym contact offers three types (prices, passes, other), and a general contact
            // offers only passes and other.
            if (contactToGym()){
                types = new String[]{getActivity().getString(R.string.user_contact_type_prices),
                                     getActivity().getString(R.string.user_contact_type_passes),
                                     getActivity().getString(R.string.user_contact_type_other)};
            }else{
                types = new String[]{getActivity().getString(R.string.user_contact_type_passes),
                                     getActivity().getString(R.string.user_contact_type_other)};
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.message_type));

            final String[] typeLabels = types;
            builder.setItems(types, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    txtMessageType.setText(typeLabels[which]);
                    // Codes stay the same in both lists. Without a gym, 'passes' at index 0
                    // becomes 1 and 'other' at index 1 becomes 2, matching the gym list, where
                    // prices=0, passes=1 and other=2.
                    int contactType = which;
                    if (!contactToGym()){
                        // Hay un valor menos en el listado y los tipos seran distintos.
                        contactType++;
                    }
                    messageType = contactType;
                }
            });
            builder.show();
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Makes the type field act as a picker: focus hides the keyboard and opens the same dialog
        // as a tap.
        if (v == txtMessageType && hasFocus){
            // Mostrar el selector
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            onClick(v);
        }
    }

    private boolean contactToGym(){
        return gymId > 0;
    }

    private void updateGymName(){
        if (contactToGym()){
            txtGymName.setText(gymName);
            txtGymName.setVisibility(View.VISIBLE);
        }else{
            txtGymName.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called after onCreateView, since updateGymName writes to txtGymName.
     */
    public void setGymName(String gymName) {
        this.gymName = gymName;
        updateGymName();
    }

    /**
     * Must be called after onCreateView, since updateGymName reads txtGymName. Setting a value of
     * zero or below hides the gym label.
     */
    public void setGymId(int gymId) {
        this.gymId = gymId;
        updateGymName();
    }
}
