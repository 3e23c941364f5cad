/*
 * Tests account changes end to end against the Parse Server: signing up an anonymous user, the
 * data-consent (GDPR) dialog, logging out and in, and the server's refusals. Each step clicks a
 * real view, then waits, because Parse works on background threads and results show only after the
 * main looper is idled. The login screen is opened for a result, so openLogin must run before
 * deliver, which reads the intent and controller that openLogin kept in fields. A user ends each
 * flow as either a signed-up account or a fresh anonymous user, and both are checked through the
 * current user's objectId and the drawer label.
 */
package com.cydelin.android.poolCare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ui.GdprDataPolicyDialogFragment;
import com.parse.ui.ParseLoginActivity;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.util.helpers.ParseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AccountTest extends AppTestBase {

    /**
     * Signing up keeps the anonymous user's objectId, and the pool saved while anonymous reaches
     * the server under that account.
     */
    @Test
    public void signUpUploadsTheAnonymousPoolThenLogOutAndLogInAgain() throws Exception {
        MainActivity main = firstStart();
        String anonymousId = ParseUser.getCurrentUser().getObjectId();
        // A name built from nanoTime keeps runs against the same server from hitting an existing
        // username.
        String name = "u" + System.nanoTime();
        Pool pool = new Pool();
        pool.setName(name);
        ParseHelper.syncToParse(main, pool);
        // syncToParse works in the background, so the pool is found by polling the local pin
        // group; a failing query counts as not yet done.
        waitFor("the pool pinned", () -> {
            try {
                return ParseQuery.getQuery(Pool.class).fromPin(ParseHelper.PIN_GROUP)
                        .whereEqualTo(Pool.FIELD_NAME, name).count() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        ParseLoginActivity login = openLogin(main);
        type(login, R.id.login_username_input, name);
        type(login, R.id.login_password_input, "secret");
        login.findViewById(R.id.parse_signup_button).performClick();
        // The test passes 1 as the result of a sign up, and deliver checks it against the login
        // screen's own result code before MainActivity sees it.
        deliver(main, login, 1);
        // Sign up turns the anonymous user into the account in place, so the id read before the
        // login screen opened still matches.
        assertEquals(anonymousId, ParseUser.getCurrentUser().getObjectId());
        assertTrue(ParseHelper.isLoggedIn());
        assertEquals("Log Out", label(main));

        // the local pool is now on the server under the new account
        waitFor("the pool on the server", () -> {
            // This query has no fromPin, so it asks the server, which shows that the upload
            // happened and not only the local pin.
            try {
                return ParseQuery.getQuery(Pool.class).whereEqualTo(Pool.FIELD_NAME, name).count() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // a new account has no gdpr flag: the dialog asks, accept stores it
        GdprDataPolicyDialogFragment gdpr = waitForGdpr(main);
        // The flag is read back through the REST API with the master key, so the check sees the
        // stored user record on the server, not the app's cached copy.
        gdpr.getDialog().findViewById(R.id.accept_button).performClick();
        waitFor("the gdpr flag", () -> {
            try {
                return rest("GET", "users/" + anonymousId, null).optBoolean("gdpr");
            } catch (Exception e) {
                return false;
            }
        });

        logOut(main, true);
        // Logging out gives a new anonymous user, whose objectId differs from that of the account.
        assertFalse(anonymousId.equals(ParseUser.getCurrentUser().getObjectId()));

        login = openLogin(main);
        type(login, R.id.login_username_input, name);
        type(login, R.id.login_password_input, "secret");
        login.findViewById(R.id.parse_login_button).performClick();
        deliver(main, login, Activity.RESULT_OK);
        // Logging in to the same account brings back the objectId it had when it was signed up
        // from the anonymous user.
        assertEquals(anonymousId, ParseUser.getCurrentUser().getObjectId());
        assertEquals("Log Out", label(main));
    }

    /**
     * It covers declining consent, which ends in a log out, and two refusals from the server whose
     * messages reach the user as toasts.
     */
    @Test
    public void refusedGdprLogsOutAndLoginErrorsShowParsesMessage() throws Exception {
        // The controller is kept so the test can move MainActivity to the background and back
        // while the consent dialog is pending.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = firstStart(controller);
        String name = "u" + System.nanoTime();
        ParseLoginActivity login = openLogin(main);
        type(login, R.id.login_username_input, name);
        type(login, R.id.login_password_input, "secret");
        login.findViewById(R.id.parse_signup_button).performClick();
        deliver(main, login, 1);
        // the app goes to the background before the dialog is due: it shows on the return
        controller.pause().stop();
        // The fragment is already added while the activity is stopped; the check after resume
        // expects its dialog to be showing.
        waitForGdpr(main);
        controller.start().resume();
        assertTrue(waitForGdpr(main).getDialog().isShowing());

        // cancel warns and offers to log out
        waitForGdpr(main).getDialog().findViewById(R.id.cancel_button).performClick();
        idle();
        // The warning is an androidx dialog, so it is read through ShadowDialog; the log-out
        // confirmation that follows is a platform AlertDialog.
        androidx.appcompat.app.AlertDialog warning =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = warning.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Please accept the Data Consent Policy"));
        // The negative button of the warning leads to the log-out confirmation, so logOut is
        // called without clicking the drawer.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        logOut(main, false);

        // a taken username is refused with the server's message and the user stays anonymous
        String anonymousId = ParseUser.getCurrentUser().getObjectId();
        // The username was signed up earlier in this same test, so the server refuses a second
        // sign up with it.
        login = openLogin(main);
        type(login, R.id.login_username_input, name);
        type(login, R.id.login_password_input, "other");
        ShadowToast.reset();
        login.findViewById(R.id.parse_signup_button).performClick();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Account already exists for this username.", ShadowToast.getTextOfLatestToast());
        // On a refusal the login screen stays open and the current user stays the same anonymous
        // one.
        assertFalse(login.isFinishing());
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertEquals(anonymousId, ParseUser.getCurrentUser().getObjectId());

        // a wrong password is refused the same way
        ShadowToast.reset();
        // The fields still hold the taken name with the password "other", which differs from the
        // one signed up, so logging in is refused.
        login.findViewById(R.id.parse_login_button).performClick();
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // The login button is enabled again after the failure, so the user can retry.
        assertTrue(login.findViewById(R.id.parse_login_button).isEnabled());
    }

    /**
     * Both fields are set by openLogin and read by deliver; they hold the most recent login screen
     * only.
     */
    private Intent loginIntent;
    private ActivityController<ParseLoginActivity> loginController;

    /**
     * Clicking log_in while anonymous starts the login screen for a result; that intent is both
     * the screen's intent and the key under which MainActivity later gets the result.
     */
    private ParseLoginActivity openLogin(MainActivity main) {
        main.findViewById(R.id.log_in).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ParseLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        loginIntent = started.intent;
        loginController = Robolectric.buildActivity(ParseLoginActivity.class, started.intent);
        return start(loginController);
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the login screen finishes, then hands its result to MainActivity and closes the
     * login screen, in Android's order. */
    private void deliver(MainActivity main, Activity login, int resultCode) throws Exception {
        // The login screen finishes on a background callback from Parse, so the test polls until
        // it is finishing.
        waitFor("the login screen to finish", login::isFinishing);
        assertEquals(resultCode, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(loginIntent, resultCode, null);
        loginController.pause().stop().destroy();
        idle();
    }

    private String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.log_in)).getText().toString();
    }

    /**
     * The dialog may be posted with a delay, so each round advances the main looper's clock by 300
     * ms; a plain idle runs only tasks that are already due.
     */
    private GdprDataPolicyDialogFragment waitForGdpr(MainActivity main) {
        waitFor("the gdpr dialog", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return main.getSupportFragmentManager().findFragmentByTag("gdpr_dialog_fragment") != null;
        });
        return (GdprDataPolicyDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("gdpr_dialog_fragment");
    }

    /**
     * When fromDrawer is false, a log-out confirmation must already be showing, as it is after the
     * consent warning.
     */
    private void logOut(MainActivity main, boolean fromDrawer) {
        if (fromDrawer) {
            main.findViewById(R.id.log_in).performClick();
        }
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The label goes back to "Log In" only after the new anonymous user exists, which makes it
        // the signal that log out is complete.
        waitFor("the new anonymous user", () -> "Log In".equals(label(main)));
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
    }
}
