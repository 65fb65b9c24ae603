/*
 * Settings screen: it shows the client's name and email from the Client singleton and the app
 * version from the package manager. Its buttons open the profile, payment method, ride history and
 * support screens, or log out. Each navigation button finishes this activity before starting the
 * next one. Logout calls the backend synchronously from the click handler, and only after a
 * successful answer does it clear the saved preferences and the stored response and announce the
 * logout by broadcast.
 */
package moj.taxi.touchngo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;
import moj.taxi.touchngo.Monri.PickPaymentMethodActivity;

public class Settings extends Activity {

    Button profile, btnlogout, cards, btnsupport, close, rides;
    private SharedPreferences sharedPreferences;
    String versionName;
    TextView name, mail, build;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        name = findViewById(R.id.name);
        // firstName and lastName can return null, which string concatenation shows as the text
        // null.
        name.setText(Client.getInstance().firstName() + " " + Client.getInstance().lastName());
        mail = findViewById(R.id.email);
        mail.setText(Client.getInstance().email());

        profile = findViewById(R.id.profile);
        btnlogout = findViewById(R.id.logout);
        btnsupport = findViewById(R.id.support);
        rides = findViewById(R.id.rides);
        close = findViewById(R.id.close);
        cards = findViewById(R.id.cards);

        sharedPreferences = getSharedPreferences("moj.taxi.touchngo", MODE_PRIVATE);


        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent main = new Intent(getApplicationContext(), Profile.class);
                startActivity(main);
            }
        });

        cards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The merchant comes from the stored pgw_settings and is null when the response
                // has none.
                Intent i = PickPaymentMethodActivity.createIntent(Settings.this,true, Client.getInstance().defaultMerchant());
                startActivity(i);
            }
        });

        btnlogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Runs on the main thread, so the screen waits for the DELETE request to
                    // finish.
                    logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        build = findViewById(R.id.build);

        try {
            // If the lookup fails, versionName stays null and the label shows the text null.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        build.setText("Moj Taxi verzija: " + versionName);

        btnsupport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a chooser for an email-style send, with the app version in the subject.
                Intent support = new Intent(Intent.ACTION_SEND);
                support.setType("plain/text");

                support.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@ridesupport.example" });
                support.putExtra(android.content.Intent.EXTRA_SUBJECT, "Moj Taxi " + versionName);
                support.putExtra(android.content.Intent.EXTRA_TEXT, "");

                startActivity(Intent.createChooser(support, ""));
            }
        });

        rides.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                Intent main = new Intent(getApplicationContext(), Rides.class);
                startActivity(main);
            }
        });

    }

    protected void logout() throws IOException {

        // ApiCaller.logout returns true only for a 204 answer. Clearing the preference file
        // removes every saved value. Setting a null response makes sessionID and clientID return
        // null, and the broadcast lets registered receivers react.
        if (ApiCaller.logout()) {
            sharedPreferences.edit().clear().apply();
            Client.getInstance().setApiResponse(null);
            sendBroadcast(new Intent("moj.taxi.touchngo.LOGOUT"));
            finish();

        }
        // Reached on both outcomes, so the screen closes even when the logout request fails.
        finish();
    }
}
