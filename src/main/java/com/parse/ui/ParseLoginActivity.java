package com.parse.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.parse.ui.events.ParseLoginLogOutEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Parse username/password login screen. Log in returns RESULT_OK; sign up returns
 * RESULT_SIGNED_UP, which tells the caller to upload the local data. Both post a
 * ParseLoginLogOutEvent before finishing.
 */
public class ParseLoginActivity extends AppCompatActivity {

    public static final int RESULT_SIGNED_UP = 1;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText emailInput;
    private Button loginButton;
    private Button signupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parse_login_activity);

        usernameInput = findViewById(R.id.login_username_input);
        passwordInput = findViewById(R.id.login_password_input);
        emailInput = findViewById(R.id.signup_email_input);
        loginButton = findViewById(R.id.parse_login_button);
        signupButton = findViewById(R.id.parse_signup_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });
    }

    private void logIn() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (username.length() == 0 || password.length() == 0) {
            showMessage("Please enter a username and a password.");
            return;
        }

        setBusy(true);
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user != null && e == null) {
                    finishWithResult(RESULT_OK);
                } else {
                    setBusy(false);
                    showMessage(e != null ? e.getMessage() : "Log in failed.");
                }
            }
        });
    }

    private void signUp() {
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String email = emailInput.getText().toString().trim();
        if (username.length() == 0 || password.length() == 0) {
            showMessage("Please enter a username and a password.");
            return;
        }

        // The anonymous current user holds the local data; signing it up keeps its objectId, so
        // the objects it owns stay its own. (new ParseUser() is refused once a subclass is registered.)
        ParseUser currentUser = ParseUser.getCurrentUser();
        final boolean anonymous = currentUser != null && ParseAnonymousUtils.isLinked(currentUser);
        final ParseUser user = anonymous ? currentUser : ParseObject.create(ParseUser.class);
        final boolean savedAnonymous = anonymous && user.getObjectId() != null;

        user.setUsername(username);
        user.setPassword(password);
        if (email.length() > 0) {
            user.setEmail(email);
        }

        setBusy(true);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    finishWithResult(RESULT_SIGNED_UP);
                } else {
                    if (savedAnonymous) {
                        // setUsername dropped the anonymous link and a failed save keeps that change;
                        // revert it so the user stays anonymous.
                        user.revert("username");
                        user.revert("password");
                        user.revert("email");
                        user.revert("authData");
                    }
                    setBusy(false);
                    showMessage(e.getMessage());
                }
            }
        });
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        EventBus.getDefault().post(new ParseLoginLogOutEvent());
        finish();
    }

    private void setBusy(boolean busy) {
        loginButton.setEnabled(!busy);
        signupButton.setEnabled(!busy);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
