/*
 * Runs a single screen that switches between sign-up and log-in, keeping the current mode only in
 * the main button's label, which willSignIn reads back. onClick sends each tap to one of three
 * paths: the toggle link rewrites labels and visibility, the forgot-password link opens a dialog,
 * and the main button checks the fields, hides the keyboard and then calls either createUser or
 * getRegisteredToken on the GalraNorAdapter singleton. A successful reply stores the credentials
 * through User.getSingleton().register and asks MainActivity to redraw through
 * refreshLoginFragment. After a log-in, refreshOnceLogged first fetches the user's name. Some
 * callbacks check getActivity() for null before casting it, because the fragment may be detached
 * when a reply arrives.
 */
package com.galranor.galranor.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galranor.galranor.MainActivity;
import com.galranor.galranor.R;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.AccessToken;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.api.responses.UserDataResponse;
import com.galranor.galranor.dialogs.ForgotPasswordDialog;
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFragment extends AbstractMainFragment implements View.OnClickListener {

    /**
     * Spinner view from the layout, handed to the createUser and getUserData calls that take it,
     * and shown and hidden directly around the log-in request, whose call does not take it.
     */
    private View progressView;

    private Button btLoginSignin;
    private TextView btChangeLoginSignin, txtForgotPwd, txtConditions;
    private EditText txtMail, txtPwd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        btLoginSignin = (Button) rootView.findViewById(R.id.btLoginSignin);
        btChangeLoginSignin = (TextView) rootView.findViewById(R.id.txtChangeLoginSignin);
        txtForgotPwd = (TextView) rootView.findViewById(R.id.txtForgotPwd);
        txtConditions = (TextView) rootView.findViewById(R.id.txtConditions);
        txtMail = (EditText) rootView.findViewById(R.id.txtMail);
        txtPwd = (EditText) rootView.findViewById(R.id.txtPwd);
        progressView = rootView.findViewById(R.id.progressView);

        // Work around pwd font issue, show ... in the hint.
        txtPwd.setTypeface(Typeface.DEFAULT);
        txtPwd.setTransformationMethod(new PasswordTransformationMethod());

        // Only these three views send taps to onClick; txtConditions is shown or hidden but has no
        // listener.
        btLoginSignin.setOnClickListener(this);
        btChangeLoginSignin.setOnClickListener(this);
        txtForgotPwd.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This call makes the framework invoke onCreateOptionsMenu, which adds the R.menu.empty
        // resource for this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when the button label equals the R.string.signin text, so the label alone
     * decides the mode; each toggle tap flips it, and the layout sets the starting label.
     */
    private boolean willSignIn() {
        return btLoginSignin.getText().toString().equals(getText(R.string.signin));
    }

    @Override
    public void onClick(View v) {
        // In log-in mode the conditions text is made INVISIBLE, keeping its space, and
        // forgot-password is shown; in sign-up mode conditions show and forgot-password is GONE,
        // so it takes no space.
        if (v == btChangeLoginSignin) {
            if (willSignIn()) {
                btLoginSignin.setText(R.string.login);
                btChangeLoginSignin.setText(R.string.notyet_an_account);
                txtConditions.setVisibility(View.INVISIBLE);
                txtForgotPwd.setVisibility(View.VISIBLE);
            } else {
                btLoginSignin.setText(R.string.signin);
                btChangeLoginSignin.setText(R.string.alredy_an_account);
                txtConditions.setVisibility(View.VISIBLE);
                txtForgotPwd.setVisibility(View.GONE);
            }
        } else if (v == txtForgotPwd) {
            ForgotPasswordDialog dg = new ForgotPasswordDialog();
            Bundle args = new Bundle();
            // The dialog receives whatever email is typed under the key "extrEmail", an empty
            // string when the field is blank.
            args.putString("extrEmail", txtMail.getText().toString());
            dg.setArguments(args);
            dg.show(getFragmentManager(), "forgotPwd");
        } else if (v == btLoginSignin) {
            // The empty check runs before the email format check, and both hints turn red even
            // when only one field is empty.
            if (TextUtils.isEmpty(txtMail.getText()) || TextUtils.isEmpty(txtPwd.getText())) {
                Utils.showAlertToast(R.string.info_empty_fields, getActivity());
                txtMail.setHintTextColor(Color.RED);
                txtPwd.setHintTextColor(Color.RED);
            } else if (!Utils.validateEmail(txtMail.getText().toString())) {
                Utils.showAlertToast(R.string.info_invalid_email, getActivity());
                txtMail.setTextColor(Color.RED);
            } else {
                txtMail.setTextColor(txtPwd.getCurrentTextColor());
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtMail.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(txtPwd.getWindowToken(), 0);
                if (willSignIn()) {
                    // Sign-up path: success is decided by code 200 inside the response body rather
                    // than by the HTTP reply alone. On 200 the user is stored with a null token
                    // and the screen is refreshed without any token request.
                    GalraNorAdapter.getSingleton().createUser(txtMail.getText().toString(), txtPwd.getText().toString(), progressView, new Callback<EmptyResponse>() {
                        @Override
                        public void success(EmptyResponse emptyResponse, Response response) {
                            if (emptyResponse.getCode() == 200) {
                                User.getSingleton().register(null, txtMail.getText().toString(), txtPwd.getText().toString(), null, getActivity());
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).refreshLoginFragment();
                            } else {
                                Utils.showAlertToast(R.string.error_creating_user, getActivity());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // checkError gets the first chance; only when it returns false does a
                            // 409 status become the user-exists message, and any other failure
                            // becomes the generic creation error.
                            if (!Utils.checkError(error, getActivity())) {
                                if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 409) {
                                    Utils.showAlertToast(R.string.info_user_exists, getActivity());
                                } else {
                                    Utils.showAlertToast(R.string.error_creating_user, getActivity());
                                }
                            }
                        }
                    });
                } else {
                    // Shown by hand because getRegisteredToken takes no progress view; both
                    // callbacks hide it again first thing.
                    progressView.setVisibility(View.VISIBLE);
                    GalraNorAdapter.getSingleton().getRegisteredToken(txtMail.getText().toString(), txtPwd.getText().toString(), new Callback<AccessToken>() {
                        @Override
                        public void success(AccessToken accessToken, Response response) {
                            progressView.setVisibility(View.GONE);
                            // A reply without a token, null or empty, counts as a failed log-in
                            // even though the request succeeded.
                            if (!TextUtils.isEmpty(accessToken.getAccess_token())) {
                                User.getSingleton().register(accessToken.getAccess_token(), txtMail.getText().toString(), txtPwd.getText().toString(), null, getActivity());
                                refreshOnceLogged();
                            } else {
                                Utils.showAlertToast(R.string.error_on_login, getActivity());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            progressView.setVisibility(View.GONE);
                            // Unlike the sign-up path, status 400 is tested before checkError, so
                            // a wrong user or password always gets its own message.
                            if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 400) {
                                Utils.showAlertToast(R.string.info_incorrect_usr_pwd, getActivity());
                            } else if (!Utils.checkError(error, getActivity())) {
                                Utils.showAlertToast(R.string.error_on_login, getActivity());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Fetches the logged-in user's data to store a display name, then refreshes through
     * MainActivity on success and on failure alike, so the screen always moves on once the token
     * is stored.
     */
    public void refreshOnceLogged() {
        // Get user name to refresh main menu
        GalraNorAdapter.getSingleton().getUserData(progressView, null, new Callback<UserDataResponse>() {
            @Override
            public void success(UserDataResponse userDataResponse, Response response) {
                // Expects the user list in the response to hold at least one entry and takes its
                // name and surname from the first one.
                User.getSingleton().setShowName(userDataResponse.getUser().get(0).getName(), userDataResponse.getUser().get(0).getSurname());
                if (getActivity() != null)
                    ((MainActivity) getActivity()).refreshLoginFragment();
            }

            @Override
            public void failure(RetrofitError error) {
                // Refresh anyway, the user is already logged in.
                if (getActivity() != null)
                    ((MainActivity) getActivity()).refreshLoginFragment();
            }
        });
    }

}
