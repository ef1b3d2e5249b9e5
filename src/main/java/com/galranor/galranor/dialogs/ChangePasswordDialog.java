/*
 * Shows a dialog where the user types the current password and a new one twice; the OK handler
 * checks the fields locally and only then sends the change through the shared API adapter. On
 * success the dialog closes, and the new password is written into the User singleton and
 * persisted. On failure the error goes first to Utils.checkError, and the dialog shows its own
 * message only when that returns false. Each creation of the dialog also reports a view named
 * after the class to analytics.
 */
package com.galranor.galranor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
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
import com.galranor.galranor.model.User;
import com.galranor.galranor.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordDialog extends DialogFragment {
	
	private EditText txtOld;
	private EditText txtNew;
	private EditText txtConfirm;
	private TextView txtError;
	private View pvProgress;
	private Button btOK;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	LayoutInflater inflater = getActivity().getLayoutInflater();
    	View customView = inflater.inflate(R.layout.dialog_changepwd, null);

    	txtOld		= (EditText)customView.findViewById(R.id.txtOld);
    	txtNew		= (EditText)customView.findViewById(R.id.txtNew);
    	txtConfirm	= (EditText)customView.findViewById(R.id.txtConfirm);
    	txtError	= (TextView)customView.findViewById(R.id.txtError);
    	pvProgress	= customView.findViewById(R.id.progressView);
    	
    	// Each field gets the default typeface plus a password transformation, so typed characters
    	// are masked and drawn in the default font.
    	txtOld.setTypeface(Typeface.DEFAULT);
    	txtOld.setTransformationMethod(new PasswordTransformationMethod());
    	txtNew.setTypeface(Typeface.DEFAULT);
    	txtNew.setTransformationMethod(new PasswordTransformationMethod());
    	txtConfirm.setTypeface(Typeface.DEFAULT);
    	txtConfirm.setTransformationMethod(new PasswordTransformationMethod());
    	
    	btOK = (Button)customView.findViewById(R.id.btOK);
    	
    	btOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order. If any field is empty, the handler stops here with the
				// message and turns the hints of all three fields red, even the filled ones. The
				// mismatch test runs only once all three are non-empty.
				if(Utils.isAnyEmpty(txtOld.getText(), txtNew.getText(), txtConfirm.getText())) {
					txtError.setText(getActivity().getString(R.string.info_empty_fields));
					txtOld.setHintTextColor(Color.RED);
					txtNew.setHintTextColor(Color.RED);
					txtConfirm.setHintTextColor(Color.RED);
				}
				else if(!txtNew.getText().toString().equals(txtConfirm.getText().toString())) {
					txtError.setText(getActivity().getString(R.string.info_pwd_not_equal));
				}
				else {
					// Only the old and new values are sent. The confirmation was already compared
					// as exact strings, so for example "abc1" and "abc1 " differ and never reach
					// this call.
					GalraNorAdapter.getSingleton().changePassword(txtOld.getText().toString(),txtNew.getText().toString(),pvProgress, new Callback<EmptyResponse>() {
						@Override
						public void success(
								EmptyResponse response,
								Response arg1) {
								getDialog().cancel();
								// The local copy changes only after the server accepts the change,
								// and saveToPrefs persists it.
								User.getSingleton().setPassword(txtNew.getText().toString());
								User.getSingleton().saveToPrefs();
								Utils.showConfirmToast(R.string.info_pwd_changed, getActivity());
						}
						
						@Override
						public void failure(RetrofitError error) {
							// A true result from checkError suppresses the dialog's own message.
							// The dialog stays open on failure, because cancel is only called on
							// success.
							if(!Utils.checkError(error, getActivity())) {
								txtError.setText(R.string.error_changing_pwd);
							}
						}
					});
				}
			}
		});
    	
	    // Create the dialog object and set some properties
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	           .setView(customView)
	           .setTitle(getActivity().getString(R.string.change_pwd_dialog_title));
	    
	    GalraNorApp.getSingleton().sendGoogleAnalyticsView(getClass().getSimpleName());
	    
	    return builder.create();
	}
}
