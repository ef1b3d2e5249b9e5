/*
 * Lets the user edit their profile and send it to the server. onCreateView binds the fields and
 * makes the birthday and sex fields open pickers, not the keyboard, on click or focus. updateData
 * fetches the profile, and setUser fills the fields and keeps the profile object. The pickers
 * change that object and the save action reads from it. Saving sends the typed text plus the
 * object's sex and birthday; on success it stores the new display name and finishes the host
 * activity with RESULT_OK. The pickers and the save action do nothing until setUser has stored a
 * profile.
 */
package com.galranor.galranor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.galranor.galranor.R;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.UserDataResponse;
import com.galranor.galranor.dialogs.ChangePasswordDialog;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Edit user data
 */
public class UserDataEditFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener {

    // Button
    private Button btChangePwd;

    // EditTexts
    private EditText txtName, txtSurname, txtEmail, txtPhone, txtAddress, txtPostalcode, txtBirthday, txtSex;

    // Progress
    private View progressView;

    // Data
    private UserDataResponse.UserData userData;
    /**
     * Used both to show the birthday and to send it on save, so 5 March 1990 appears and is sent
     * as "05-03-1990"; it follows the default locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_user_data, container, false);
        btChangePwd = (Button) view.findViewById(R.id.btChangePwd);
        txtName = (EditText) view.findViewById(R.id.txtName);
        txtSurname = (EditText) view.findViewById(R.id.txtSurname);
        txtAddress = (EditText) view.findViewById(R.id.txtAddress);
        txtPostalcode = (EditText) view.findViewById(R.id.txtPostalcode);
        txtEmail = (EditText) view.findViewById(R.id.txtEmail);
        txtPhone = (EditText) view.findViewById(R.id.txtPhone);
        txtBirthday = (EditText) view.findViewById(R.id.txtBirthday);
        txtSex = (EditText) view.findViewById(R.id.txtSex);
        progressView = view.findViewById(R.id.progressView);
        // Birthday and sex get both click and focus listeners, so either a tap or moving focus
        // into the field opens its picker; onFocusChange forwards to onClick.
        txtBirthday.setOnClickListener(this);
        txtSex.setOnClickListener(this);
        txtBirthday.setOnFocusChangeListener(this);
        txtSex.setOnFocusChangeListener(this);
        btChangePwd.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the save item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_data, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Until the profile has arrived there is nothing to save, and the pickers do not open.
        if (item.getItemId() == R.id.mnSave && userData != null) {
            // Sex and birthday are read from userData, not from their text fields, because the
            // pickers only write to userData.
            GalraNorAdapter.getSingleton().updateUserProfile(
                    txtName.getText().toString(),
                    txtSurname.getText().toString(),
                    userData.getSex(),
                    txtAddress.getText().toString(),
                    txtPostalcode.getText().toString(),
                    txtPhone.getText().toString(),
                    userData.getBirthday() != null ? dateFormat.format(userData.getBirthday()) : null, // format dd-MM-yyyy
                    progressView,
                    new Callback<EmptyResponse>() {
                        @Override
                        public void success(EmptyResponse o, Response response) {
                            // Keeps the locally stored display name in step with what was just
                            // saved and persists it, so the name is updated without fetching the
                            // profile again.
                            User.getSingleton().setShowName(txtName.getText().toString(), txtSurname.getText().toString());
                            User.getSingleton().saveToPrefs();
                            // Reports success to whichever screen started the host activity for a
                            // result; any other outcome leaves the activity open.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A generic update-error toast is shown only when Utils.checkError
                            // returns false for this error.
                            if (!Utils.checkError(error, getActivity())) {
                                Utils.showAlertToast(R.string.error_update_user, getActivity());
                            }
                        }
                    });
            // True only when a save request was started; other items, or a save before the profile
            // arrived, return false so default handling runs.
            result = true;
        }
        return result;
    }


    /**
     * Fetches the profile and hands the first user in the response to setUser.
     */
    public void updateData() {
        GalraNorAdapter.getSingleton().getUserData(progressView, null, new Callback<UserDataResponse>() {
            @Override
            public void success(UserDataResponse userDataResponse, Response response) {
                setUser(userDataResponse.getUser().get(0));
            }

            @Override
            public void failure(RetrofitError error) {
                if (!Utils.checkError(error, getActivity())) {
                    Utils.showAlertToast(R.string.error_no_data, getActivity());
                }
            }
        });
    }

    /**
     * Keeps a reference to the given object, so later picker choices modify this same instance,
     * and the save action reads it.
     */
    public void setUser(UserDataResponse.UserData user) {
        this.userData = user;
        txtName.setText(user.getName());
        txtSurname.setText(user.getSurname());
        // The email field shows the stored login username, not a profile value, and its text is
        // not sent on save.
        txtEmail.setText(User.getSingleton().getUsername());
        txtPhone.setText(user.getTelephone());
        // A null birthday shows as an empty field; the birthday picker then starts at its default
        // date.
        txtBirthday.setText(user.getBirthday() == null ? "" : dateFormat.format(user.getBirthday()));
        txtAddress.setText(user.getAddress());
        txtPostalcode.setText(user.getPostalCode());
        txtSex.setText(user.getSexStringResource());
    }

    @Override
    public void onClick(View v) {
        if (v == btChangePwd) {
            ChangePasswordDialog dg = new ChangePasswordDialog();
            // The password dialog opens whether or not the profile has loaded.
            dg.show(getFragmentManager(), "changPwd");
        } else if (v == txtBirthday && userData != null) {
            // Defaults used when no birthday is known: 1 January 1980.
            int year = 1980, month = Calendar.JANUARY, day = 1;
            // Calendar months are 0-based, as DatePickerDialog also expects, so a March birthday
            // passes month 2 straight through.
            if (userData.getBirthday() != null) {
                // Set birthday
                Calendar cal = new GregorianCalendar();
                cal.setTime(userData.getBirthday());
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
            }
            // This fragment is the listener, so the chosen date arrives in onDateSet.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            datePickerDialog.show();
        } else if (v == txtSex && userData != null) {
            // Show combo to chose sex
            final String[] sexes = new String[]{getActivity().getString(R.string.man), getActivity().getString(R.string.woman)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.sex));
            builder.setItems(sexes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The first item (man) is stored as 1 and the second (woman) as 2, and the
                    // label comes straight from the array.
                    userData.setSex(which + 1);
                    txtSex.setText(sexes[which]);
                }
            });
            builder.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Builds the date at local midnight; picking 5 March 1990 arrives as monthOfYear 2 and
        // displays as "05-03-1990".
        Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        // No null check is needed because the picker only opens once userData is set.
        userData.setBirthday(cal.getTime());
        txtBirthday.setText(dateFormat.format(userData.getBirthday()));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && (v == txtBirthday || v == txtSex)) {
            // The keyboard is hidden because the field's value comes from a picker, then the same
            // picker as a tap is opened.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            onClick(v);
        }
    }

}
