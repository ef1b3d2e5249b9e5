/*
 * Asks for an email address, optionally prefilled from the fragment arguments, and after local
 * checks sends a password-reset request through the API adapter. Success closes the dialog and
 * shows a confirmation toast. Failure shows the dialog's error line unless Utils.checkError
 * returns true. Each dialog creation is reported to analytics under the class name.
 */
package com.galranor.galranor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galranor.galranor.GalraNorApp;
import com.galranor.galranor.R;
import com.galranor.galranor.api.GalraNorAdapter;
import com.galranor.galranor.api.responses.EmptyResponse;
import com.galranor.galranor.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordDialog extends DialogFragment {
	
    /**
     * Argument key for the prefill address. The fragment must be given an arguments Bundle,
     * because onCreate calls getArguments() without a null check.
     */
    public static final String EXTRA_EMAIL = "extrEmail";

	private EditText txtEmail;
	private TextView txtError;
	private View pvProgress;
	private Button btOK;
	private String emailInformed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, which runs before onCreateDialog, so the value is ready when the field
		// is built; a missing key yields null.
		emailInformed = getArguments().getString(EXTRA_EMAIL);
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	LayoutInflater inflater = getActivity().getLayoutInflater();
	    	View customView = inflater.inflate(R.layout.dialog_forgotpwd, null);
	
	    	txtEmail	= (EditText)customView.findViewById(R.id.txtEmail);
	    	txtError		= (TextView)customView.findViewById(R.id.txtError);
	    	pvProgress	= customView.findViewById(R.id.progressView);
	    	
	    	btOK = (Button)customView.findViewById(R.id.btOK);
	    	
	    	// Null or empty leaves the field blank for the user to fill.
	    	if(!TextUtils.isEmpty(emailInformed)) txtEmail.setText(emailInformed);
	    	
	    	btOK.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Emptiness is checked before format validation, so an empty field gets the
					// empty-email message rather than the invalid-email one.
					if(Utils.isAnyEmpty(txtEmail.getText())) {
						txtError.setText(getActivity().getString(R.string.info_empty_email));
						txtEmail.setHintTextColor(Color.RED);
					} else if(!Utils.validateEmail(txtEmail.getText().toString())) {
						txtError.setText(R.string.info_invalid_email);
					}else{				
						// Unlike changePassword, this call takes the progress view first and the
						// email second.
						GalraNorAdapter.getSingleton().forgetPassword(pvProgress, txtEmail.getText().toString(), new Callback<EmptyResponse>() {
							@Override
							public void success(
									EmptyResponse response,
									Response arg1) {
									getDialog().cancel();
									Utils.showConfirmToast(R.string.info_forget_pwd, getActivity());
							}
							
							@Override
							public void failure(RetrofitError error) {
								if(!Utils.checkError(error, getActivity())) {
									txtError.setText(R.string.error_forgot_pwd);
								}
							}
						});
					}
				}
			});
	    	
		    // Create the dialog object and set some properties
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		           .setView(customView)
		           .setTitle(getActivity().getString(R.string.forgot_pwd_dialog_title));
		    
		    GalraNorApp.getSingleton().sendGoogleAnalyticsView(getClass().getSimpleName());
		    
		    return builder.create();
	}
}
