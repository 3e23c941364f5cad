package com.parse.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.parse.ui.events.ParseLoginLogOutEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Parse username/password login screen. Log in returns RESULT_OK; sign up returns
 * RESULT_SIGNED_UP, which tells the caller to upload the local data. Both post a
 * ParseLoginLogOutEvent once this screen is gone, when the caller has its result and is in front
 * again, so a sign-up's upload starts before the screens reload.
 */
public class ParseLoginActivity extends AppCompatActivity {

    public static final int RESULT_SIGNED_UP = RESULT_FIRST_USER;

    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button signupButton;
    private boolean loggedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parse_login_activity);

        usernameInput = findViewById(R.id.login_username_input);
        passwordInput = findViewById(R.id.login_password_input);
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
        if (username.length() == 0 || password.length() == 0) {
            showMessage("Please enter a username and a password.");
            return;
        }

        // While the current user is anonymous, Parse signs up that user from this new one: it keeps
        // its objectId, so the objects it owns stay its own, and it stays anonymous if the sign-up
        // fails. (new ParseUser() is refused once a subclass is registered.)
        final ParseUser user = ParseObject.create(ParseUser.class);

        user.setUsername(username);
        user.setPassword(password);

        setBusy(true);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    finishWithResult(RESULT_SIGNED_UP);
                } else {
                    setBusy(false);
                    showMessage(e.getMessage());
                }
            }
        });
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        loggedIn = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loggedIn) {
            EventBus.getDefault().post(new ParseLoginLogOutEvent());
        }
    }

    private void setBusy(boolean busy) {
        loginButton.setEnabled(!busy);
        signupButton.setEnabled(!busy);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
