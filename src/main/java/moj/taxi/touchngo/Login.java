/*
 * Shows the login form and passes the trimmed email, the untrimmed password and the push token
 * stored under deviceID to ApiCaller.loginUser. On success it stores the same email and password
 * in the shared preferences file and finishes. On failure it reads the error field of the client's
 * last error JSON and shows it in an alert.
 */
package moj.taxi.touchngo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;
import moj.taxi.touchngo.library.MojTaxi;

/**
 * Logs the client in. On success the credentials are saved for Home's next start and the screen
 * closes; a refused login shows the backend's error message.
 */
public class Login extends Activity {

    EditText email, password;
    Button login;
    MojTaxi mojTaxi = new MojTaxi();
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        sharedPreferences = getSharedPreferences("moj.taxi.touchngo", Context.MODE_PRIVATE);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the email is trimmed; spaces in a password are kept as typed.
                login(email.getText().toString().trim(), password.getText().toString());
            }
        });
    }

    protected void login(String email, String password) {
        // Falls back to an empty string when no push token has been saved yet.
        String deviceID = sharedPreferences.getString("deviceID", "");
        // loginUser returns a boolean directly, so the call finishes on the UI thread before
        // either branch runs.
        if (ApiCaller.loginUser(email, password, deviceID)) {
            sharedPreferences.edit().putString("email", email).putString("password", password).apply();
            finish();
        } else {
            // A missing last error and a missing error field both lead to the generic unknownError
            // string.
            String error = Client.getInstance().getLastError() == null ? null : Client.getInstance().getLastError().optString("error", null);
            mojTaxi.showAlertDialog(Login.this, error == null ? getString(R.string.unknownError) : error);
        }
    }
}
