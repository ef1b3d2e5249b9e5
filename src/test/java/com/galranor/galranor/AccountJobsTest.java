/*
 * Robolectric tests of the account flows, driven through the real screens: log in, sign up,
 * forgotten and changed passwords, the profile and its edit screen, card removal, log-out and
 * token renewal. Each test starts the app through the harness, works views by id, and checks the
 * shown text, the User singleton and what GalraNorServer recorded. The main and edit fields hold
 * the activities being driven, and helpers such as section, menuEntry, firstEntry and logInWith
 * act on whatever main was last set to. So a test must assign main, directly or through profile()
 * or forgotPassword(), before it calls them.
 */
package com.galranor.galranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.galranor.fragments.LoginFragment;
import com.galranor.galranor.fragments.UserDataFragment;
import com.galranor.galranor.model.User;

import galranor.server.GalraNorServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AccountJobsTest extends JobHarness {

    private MainActivity main;
    private UserDataEditActivity edit;

    /** Opens the drawer's first entry: the log-in screen, or the profile once registered. */
    private Fragment firstEntry() {
        // The drawer is opened through the home item, as a user would, before position 0 of its
        // list is clicked.
        shadowOf(main).clickMenuItem(android.R.id.home);
        ((ListView) main.findViewById(R.id.lvDrawer)).performItemClick(null, 0, 0);
        waitFor(() -> true);
        // Returns whatever fragment now fills the container; callers check its type themselves.
        return section();
    }

    private String menuEntry() {
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        // Asks the adapter for a fresh view of row 0 (no view to reuse), so the text comes from
        // the adapter's current data rather than from a row already on screen.
        return ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.txtName)).getText().toString();
    }

    private Fragment section() {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private static TextView view(Object root, int id) {
        // An Activity is searched directly, and anything else is cast to Dialog, so any other type
        // throws ClassCastException. The id must name a TextView or a subclass; EditText and
        // Button both qualify.
        return (TextView) (root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id));
    }

    /** Waits for the alert (crouton) with the text, then clears it so the next one shows. */
    private static void assertAlert(Activity activity, int text) {
        shows(activity, activity.getString(text));
    }

    /** The profile after logging in as Ana. */
    private void profile() {
        signIn();
        main = startApp();
        firstEntry();
        // A non-empty full name is taken as the sign that the profile data has been shown.
        waitFor(() -> view(main, R.id.txtFullname).length() > 0);
    }

    private void logInWith(String mail, String password) {
        // The same button logs in or signs up; which one it does depends on the toggle the test
        // set beforehand.
        view(main, R.id.txtMail).setText(mail);
        view(main, R.id.txtPwd).setText(password);
        view(main, R.id.btLoginSignin).performClick();
    }

    @Test
    public void logInOpensTheProfileAndNamesTheMenuEntry() {
        main = startApp();
        assertTrue(firstEntry() instanceof LoginFragment);
        logInWith(USER, PASSWORD);
        waitFor(() -> section() instanceof UserDataFragment && view(main, R.id.txtFullname).length() > 0);
        // The drawer's first entry must switch from the log-in title to the user's name once
        // logged in.
        assertEquals("Ana García", view(main, R.id.txtFullname).getText().toString());
        assertEquals("Ana García", menuEntry());
        assertEquals(PASSWORD, User.getSingleton().getPassword());
        assertNotNull(User.getSingleton().getToken());
        // The password travels in the request's body, never in a URL that logs keep.
        assertFalse(GalraNorServer.requestUrls().contains(PASSWORD));
    }

    @Test
    public void logInErrors() {
        main = startApp();
        firstEntry();
        // Three failures in turn: an empty mail (its hint turns red), a malformed one (its text
        // turns red), then a wrong password. Each assertAlert waits for its alert and clears it,
        // so the next one can be seen.
        logInWith("", PASSWORD);
        assertAlert(main, R.string.info_empty_fields);
        assertEquals(Color.RED, ((EditText) view(main, R.id.txtMail)).getCurrentHintTextColor());
        logInWith("ana@", PASSWORD);
        assertAlert(main, R.string.info_invalid_email);
        assertEquals(Color.RED, view(main, R.id.txtMail).getCurrentTextColor());
        logInWith(USER, "wrong");
        assertAlert(main, R.string.info_incorrect_usr_pwd);
        assertTrue(section() instanceof LoginFragment);
        assertFalse(User.getSingleton().isRegistered());
    }

    @Test
    public void signUpCreatesTheAccountAndShowsTheProfile() {
        main = startApp();
        firstEntry();
        // After the toggle, the button reads the signin string and the conditions appear. The
        // toggle-back test checks that the login string returns.
        view(main, R.id.txtChangeLoginSignin).performClick();
        assertEquals(main.getString(R.string.signin), view(main, R.id.btLoginSignin).getText().toString());
        assertEquals(View.VISIBLE, view(main, R.id.txtConditions).getVisibility());
        logInWith("new@example.com", "pass99");
        waitFor(() -> section() instanceof UserDataFragment && view(main, R.id.txtFullname).length() > 0);
        // A new account has no name, so the profile shows the anonymous text and the drawer entry
        // falls back to the e-mail.
        assertEquals(main.getString(R.string.anonimus), view(main, R.id.txtFullname).getText().toString());
        assertEquals("new@example.com", view(main, R.id.txtEmail).getText().toString());
        assertEquals("new@example.com", menuEntry());
        assertFalse(GalraNorServer.requestUrls().contains("pass99"));
    }

    @Test
    public void signUpAnsweredAfterTheUserLeftTheScreenKeepsTheAccount() {
        main = startApp();
        firstEntry();
        view(main, R.id.txtChangeLoginSignin).performClick();
        logInWith("new@example.com", "pass99");
        assertFalse(User.getSingleton().isRegistered());
        // The user moves to drawer position 1 while the sign-up is still unanswered, as the
        // assertion above shows. executePendingTransactions swaps the fragment at once, so the
        // answer arrives after the log-in screen is gone.
        shadowOf(main).clickMenuItem(android.R.id.home);
        ((ListView) main.findViewById(R.id.lvDrawer)).performItemClick(null, 1, 1);
        main.getFragmentManager().executePendingTransactions();
        // The account must still be recorded in the singleton even though the screen that asked
        // for it has been removed.
        waitFor(() -> User.getSingleton().isRegistered());
        assertEquals("new@example.com", User.getSingleton().getUsername());
    }

    @Test
    public void signUpWithATakenEmailAndToggleBack() {
        main = startApp();
        firstEntry();
        view(main, R.id.txtChangeLoginSignin).performClick();
        // USER already has an account, so signing up with it is refused, whatever the password.
        logInWith(USER, "other1");
        assertAlert(main, R.string.info_user_exists);
        assertFalse(User.getSingleton().isRegistered());
        view(main, R.id.txtChangeLoginSignin).performClick();
        assertEquals(main.getString(R.string.login), view(main, R.id.btLoginSignin).getText().toString());
        assertEquals(View.VISIBLE, view(main, R.id.txtForgotPwd).getVisibility());
        logInWith(USER, PASSWORD);
        waitFor(() -> section() instanceof UserDataFragment);
    }

    /** Opens the forgot-password dialog from the log-in screen with the typed e-mail. */
    private Dialog forgotPassword(String typed) {
        main = startApp();
        firstEntry();
        view(main, R.id.txtMail).setText(typed);
        view(main, R.id.txtForgotPwd).performClick();
        // The dialog is found by its tag only after waitFor, because showing a DialogFragment goes
        // through a fragment transaction.
        waitFor(() -> main.getFragmentManager().findFragmentByTag("forgotPwd") != null);
        Dialog dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("forgotPwd")).getDialog();
        // The address typed on the log-in screen must be carried into the dialog's e-mail field.
        assertEquals(typed, view(dialog, R.id.txtEmail).getText().toString());
        return dialog;
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownEmail() {
        Dialog dialog = forgotPassword(USER);
        view(dialog, R.id.btOK).performClick();
        assertAlert(main, R.string.info_forget_pwd);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forgotPasswordErrors() {
        Dialog dialog = forgotPassword("");
        TextView error = view(dialog, R.id.txtError);
        // The empty and malformed checks give their errors right after the click, so no waiting is
        // needed. Only the unknown address waits for the server's refusal, and the dialog then
        // stays open for another try.
        view(dialog, R.id.btOK).performClick();
        assertEquals(main.getString(R.string.info_empty_email), error.getText().toString());
        view(dialog, R.id.txtEmail).setText("ana.example.com");
        view(dialog, R.id.btOK).performClick();
        assertEquals(main.getString(R.string.info_invalid_email), error.getText().toString());
        view(dialog, R.id.txtEmail).setText("nobody@example.com");
        view(dialog, R.id.btOK).performClick();
        waitFor(() -> error.getText().toString().equals(main.getString(R.string.error_forgot_pwd)));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void profileShowsTheDataAndTheServersCounts() {
        // The city is set on the singleton before profile() so it is in place when the profile
        // screen is built.
        User.getSingleton().setCity(801, "Barcelona");
        profile();
        // The four counts can fill in at different moments, so the test waits until each has text
        // before reading the whole container.
        waitFor(() -> view(main, R.id.txtNumreviews).length() > 0 && view(main, R.id.txtNumBeepers).length() > 0
                && view(main, R.id.txtNumcoupons).length() > 0 && view(main, R.id.txtNumWhishlist).length() > 0);
        // Comparing the whole list at once checks both the values and their order, so adding,
        // removing or moving a profile field changes this expected string.
        assertEquals("[Ana García, ana@example.com, Carrer de Provença 150. 08036, Barcelona, My passes, 2, Coupons, 4, Wish list, 2, "
                + "2 reviews, VISA ending in 4242, Log out]", texts(main.findViewById(R.id.container)).toString());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_edit).isEnabled());
    }

    /** Opens the edit screen from the profile's edit item. */
    private Intent editIntent() {
        // performIdentifierAction returns true only when the item was handled. The Intent is kept
        // so that the edit screen's result can later be delivered back with the same Intent.
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.action_edit, 0));
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void editProfileSavesAndShowsTheNewName() {
        profile();
        Intent intent = editIntent();
        // Robolectric records the requested activity instead of launching it, so the test builds
        // the edit screen from the recorded Intent.
        edit = startActivity(UserDataEditActivity.class, intent);
        assertEquals("[Ana, García, ana@example.com, 600123456, Carrer de Provença 150, 08036, 05-03-1990, Woman, Change password]",
                texts(edit.findViewById(R.id.userDataEditFragment)).toString());
        view(edit, R.id.txtBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 11 is December, and the second edit screen expects
        // 24-12-1991.
        picker.updateDate(1991, 11, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
        view(edit, R.id.txtSex).performClick();
        // Item 0 of the sex list is what the second edit screen later shows as Man, replacing
        // Woman.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        view(edit, R.id.txtName).setText("Anna");
        shadowOf(edit).clickMenuItem(R.id.mnSave);
        waitFor(() -> edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric routes no results between activities, so the edit screen's RESULT_OK is
        // handed to main by hand with the Intent that started it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertAlert(main, R.string.info_correct_user_update);
        waitFor(() -> view(main, R.id.txtFullname).getText().toString().equals("Anna García"));
        assertEquals("Anna García", menuEntry());
        // A second edit screen, opened from the refreshed profile, must show the saved name, date
        // and sex. This proves the changes reached the profile and not just the first screen.
        UserDataEditActivity again = startActivity(UserDataEditActivity.class, editIntent());
        assertEquals("[Anna, García, ana@example.com, 600123456, Carrer de Provença 150, 08036, 24-12-1991, Man, Change password]",
                texts(again.findViewById(R.id.userDataEditFragment)).toString());
    }

    @Test
    public void editScreenWithoutTheProfileOpensNoPickerAndSavesNothing() {
        // Opened with no profile in its Intent, the screen fetches it; the password was changed
        // elsewhere, so the token, and so the profile, are refused.
        User.getSingleton().register(null, USER, "wrong", null, null);
        edit = startActivity(UserDataEditActivity.class, new Intent());
        // The progress view leaving marks the refused fetch as finished; after that, neither
        // picker may open, and save must keep the screen open.
        waitFor(() -> edit.findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
        assertEquals("", view(edit, R.id.txtName).getText().toString());
        view(edit, R.id.txtBirthday).performClick();
        view(edit, R.id.txtSex).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(edit).clickMenuItem(R.id.mnSave);
        assertFalse(edit.isFinishing());
    }

    /** Opens the change-password dialog from the edit screen. */
    private Dialog changePassword() {
        profile();
        edit = startActivity(UserDataEditActivity.class, editIntent());
        view(edit, R.id.btChangePwd).performClick();
        // The tag must match the one the edit screen shows its change-password dialog under.
        waitFor(() -> edit.getFragmentManager().findFragmentByTag("changPwd") != null);
        return ((DialogFragment) edit.getFragmentManager().findFragmentByTag("changPwd")).getDialog();
    }

    /**
     * The same dialog takes every attempt, so each call overwrites all three fields before
     * pressing OK.
     */
    private static void fill(Dialog dialog, String old, String password, String confirm) {
        view(dialog, R.id.txtOld).setText(old);
        view(dialog, R.id.txtNew).setText(password);
        view(dialog, R.id.txtConfirm).setText(confirm);
        view(dialog, R.id.btOK).performClick();
    }

    @Test
    public void changePasswordKeepsTheNewOneForTheNextLogIn() {
        Dialog dialog = changePassword();
        fill(dialog, PASSWORD, "secret2", "secret2");
        assertAlert(edit, R.string.info_pwd_changed);
        assertFalse(dialog.isShowing());
        assertEquals("secret2", User.getSingleton().getPassword());
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());
        view(main, R.id.btLogout).performClick();
        waitFor(() -> section() instanceof LoginFragment);
        // Logging in again after log-out proves the change reached the server: the old password is
        // refused and the new one accepted.
        logInWith(USER, PASSWORD);
        assertAlert(main, R.string.info_incorrect_usr_pwd);
        logInWith(USER, "secret2");
        waitFor(() -> section() instanceof UserDataFragment);
        assertFalse(GalraNorServer.requestUrls().contains("secret2"));
    }

    @Test
    public void changePasswordErrors() {
        Dialog dialog = changePassword();
        TextView error = view(dialog, R.id.txtError);
        // Empty and mismatched new passwords fail at once. A wrong old password needs the server's
        // refusal, hence the wait, and afterwards the singleton must still hold PASSWORD.
        fill(dialog, PASSWORD, "", "");
        assertEquals(main.getString(R.string.info_empty_fields), error.getText().toString());
        fill(dialog, PASSWORD, "secret2", "secret3");
        assertEquals(main.getString(R.string.info_pwd_not_equal), error.getText().toString());
        fill(dialog, "wrong", "secret2", "secret2");
        waitFor(() -> error.getText().toString().equals(main.getString(R.string.error_changing_pwd)));
        assertTrue(dialog.isShowing());
        assertEquals(PASSWORD, User.getSingleton().getPassword());
    }

    @Test
    public void removeSavedCard() {
        profile();
        main.findViewById(R.id.lyCreditCard).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertAlert(main, R.string.info_card_removed);
        assertEquals(View.GONE, main.findViewById(R.id.lyCreditCard).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.vwCreditCardSeparator).getVisibility());
        // Reopening the profile checks that the card stays hidden once the screen is built again.
        firstEntry();
        waitFor(() -> view(main, R.id.txtFullname).length() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.lyCreditCard).getVisibility());
    }

    @Test
    public void logOutForgetsTheCredentials() {
        profile();
        view(main, R.id.btLogout).performClick();
        waitFor(() -> section() instanceof LoginFragment);
        assertEquals(main.getString(R.string.title_login), menuEntry());
        // Log-out must also clear the password stored in the default preferences, not only the
        // in-memory user.
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString(User.PREFS_KEY_PWD, null));
    }

    @Test
    public void tokenRenewal() {
        main = startApp();
        String anonymous = User.getSingleton().getToken();
        // A token exists before any log-in, so the app starts with an anonymous token that log-in
        // replaces.
        assertFalse(anonymous == null || User.getSingleton().isRegistered());
        signIn();
        firstEntry();
        waitFor(() -> view(main, R.id.txtFullname).length() > 0);
        String registered = User.getSingleton().getToken();
        assertNotEquals(anonymous, registered);
        // After GalraNorServer.reset, the next profile load must still succeed with a token
        // different from the registered one, and without the progress view left showing.
        GalraNorServer.reset();
        firstEntry();
        waitFor(() -> view(main, R.id.txtFullname).length() > 0);
        assertEquals("Ana García", view(main, R.id.txtFullname).getText().toString());
        assertNotEquals(registered, User.getSingleton().getToken());
        assertEquals(View.GONE, main.findViewById(R.id.progressView).getVisibility());
    }

    @Test
    public void aFailingTokenRequestEndsInTheCallersFailure() {
        main = startApp();
        // A wrong password makes the token request fail, and that failure must reach the profile
        // request. The result is the generic invalid-password alert, the main layout visible, no
        // name and the edit item disabled.
        User.getSingleton().register(null, USER, "wrong", null, main);
        firstEntry();
        assertAlert(main, R.string.error_generic_invalid_password);
        assertEquals(View.GONE, main.findViewById(R.id.progressView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyMain).getVisibility());
        assertEquals(0, view(main, R.id.txtFullname).length());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_edit).isEnabled());
    }
}
