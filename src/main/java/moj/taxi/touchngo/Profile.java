/*
 * Fills six text views from the Client singleton in onCreate and closes when the close button is
 * pressed. The values are read only once, so later changes to the session do not show until the
 * screen is created again.
 */
package moj.taxi.touchngo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import moj.taxi.touchngo.API.Client;

/**
 * Shows the signed-in client's data from the session.
 */
public class Profile extends Activity {

    Button close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // Reads the session once; the name view joins the first and last name with a single space.
        Client client = Client.getInstance();
        ((TextView) findViewById(R.id.name)).setText(client.firstName() + " " + client.lastName());
        ((TextView) findViewById(R.id.email)).setText(client.email());
        ((TextView) findViewById(R.id.phone)).setText(client.phone());
        ((TextView) findViewById(R.id.city)).setText(client.city());
        ((TextView) findViewById(R.id.birth_date)).setText(client.birthDate());
        ((TextView) findViewById(R.id.gender)).setText(client.gender());

        close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
