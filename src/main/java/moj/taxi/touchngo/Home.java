/*
 * Main map screen of a taxi-booking client. It shows vehicles as map pins, books a ride either
 * with one tapped vehicle or by calling nearby vehicles one after another, and reacts to broadcast
 * messages about bookings, arrivals and payments. Booking state lives in the private preferences
 * keys active_booking, feellucky, vehicle and booking_canceled. The message receiver, the delayed
 * timeout runnables, the static scheduled worker and sendTaxiCall all read these keys to decide
 * whether to keep calling vehicles. Pins come from loadLocations, which runs on resume and every
 * three seconds. A booking starts with showBookingDialog, is sent by sendTaxiCall, and ends with a
 * reply, a timeout or cancelRide.
 */
package moj.taxi.touchngo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.FirebaseApp;

import hr.alralor.pay2.data.Merchant;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;
import moj.taxi.touchngo.API.Transaction;
import moj.taxi.touchngo.Monri.PickPaymentMethodActivity;
import moj.taxi.touchngo.Monri.WebtehWebViewActivity;
import moj.taxi.touchngo.library.AlertDialogManager;
import moj.taxi.touchngo.library.GPSTracker;
import moj.taxi.touchngo.library.GPSTrackerDelegate;
import moj.taxi.touchngo.library.MojTaxi;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends FragmentActivity implements GoogleMap.OnMarkerClickListener, GPSTrackerDelegate, OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    /** The booking backend's base URL; the setting touchngo.booking.url points it elsewhere. */
    static final String BOOKING_URL = System.getProperty("touchngo.booking.url", "https://api.booking.example/mojTaxi/API/V5");
    AlertDialogManager alert = new AlertDialogManager();
    GPSTracker gps;
    public GoogleMap mGoogleMap;
    MojTaxi mojTaxi = new MojTaxi();
    AsyncTask<Void, Void, Void> mRegisterTask;
    Button btnCall, btnCancel, btnlucky, btnSettings, btnCallPin, btnCancelPin;
    private AdView mAdView;
    /**
     * Last position reported by the GPS tracker. Both stay 0 until the first fix; loadAddress
     * treats 0,0 as having no position, and centerMap would show the point at 0,0.
     */
    double latitude, longitude;
    boolean mapReady;
    /**
     * The booking progress dialog, created by showBookingDialog. The receiver, the timeout
     * runnables and sendTaxiCall dismiss it, so it must exist before any of them run.
     */
    private ProgressDialog cd;
    Location location;
    ImageView locate;
    /**
     * city, zip and address are filled by loadAddress; taxi_id, arrival_in, vehicle_id, fare_id
     * and ride_status come from booking replies. zip starts as "0" and city as empty, so
     * sendTaxiCall always has a value to send.
     */
    String city = "", zip = "0", address, taxi_id, arrival_in, vehicle_id, fare_id, ride_status, validna;
    /**
     * A single static thread runs the timed feel-lucky calls one after another. Because it is
     * static, every Home instance shares it and it outlives a destroyed activity.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set when a vehicle accepts. The pin-booking timeout runnable shows its not-responding dialog
     * only while this is false.
     */
    Boolean bookingCallAnswered = false;
    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int TAG_CODE_PERMISSION_LOCATION = 133;
    /**
     * Created on the main thread during construction, so its delayed runnables, such as the
     * pin-booking timeout, run on the main thread. Every removeCallbacksAndMessages(null) call
     * drops that pending timeout.
     */
    public final Handler waitingHandler = new Handler();
    EditText pinAddress;
    EditText addressTextView;
    View lucky;
    /**
     * Current vehicle list as a JSON array. parseClientData, the anonymous load in loadLocations
     * and tryLucky replace it; pin drawing, timeout lookups and the timed calls read it.
     */
    JSONArray vehicles;
    /**
     * Index into vehicles of the next vehicle the feel-lucky cycle calls. scheduleTimedCall reads
     * it and its task advances it.
     */
    int currentVehicleID;
    View pin;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Saved payment methods, refreshed in onCreate and onResume. selectPaymentMethod only counts
     * the entries of its payment_methods array.
     */
    JSONObject paymentMethods;
    /**
     * Global shared preferences
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Rebuilds the button texts and visibility when a logout broadcast arrives, so the buttons
     * follow whatever login state Client then holds.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("VMK", "logout notification received");
            menu();
        }
    };
    JSONObject message;
    /**
     * Handles broadcast messages. While active_booking is set, from showBookingDialog until the
     * next message, that message is treated as the reply to a booking call. Otherwise it is a
     * plain notice, a vehicle arrival or a payment request. Either way active_booking is cleared
     * at the end, so only the first message after a booking dialog counts as a reply.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);

            boolean activeBooking = sharedPreferences.getBoolean("active_booking", false);
            if (activeBooking) {
                String newMessage = intent.getExtras().getString("message");
                String organisation_name = "organisation";
                // stop the thread waiting for vehicle's response
                waitingHandler.removeCallbacksAndMessages(null);

                try {
                    // The parsed reply is kept in the message field. The branch below depends on
                    // whether it names the taxi that accepted.
                    message = new JSONObject(newMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // vehicle accepted request
                if (message.has("taxi_id")) {
                    // get vehicle call response data
                    try {
                        // A missing key stops reading at that point, and the later fields keep
                        // their previous values.
                        fare_id = message.getString("fare_id");
                        vehicle_id = message.getString("vehicle_id");
                        ride_status = message.getString("status");
                        taxi_id = message.getString("taxi_id");
                        arrival_in = message.getString("arrival_in");
                        organisation_name = message.getString("organisation_name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Storing the accepting vehicle marks the booking as reserved. sendTaxiCall
                    // and scheduleTimedCall stop calling further vehicles once this key is set,
                    // and drawPinsOnTheMap shows this vehicle with the reserved icon.
                    sharedPreferences.edit().putString("vehicle", vehicle_id).apply();

                    // play notification sound
                    r.play();

                    // hide and dismiss dialog windows
                    String feellucky = sharedPreferences.getString("feellucky", null);
                    // An empty or "no" feellucky means a single-pin booking, whose spinner is the
                    // mojTaxi progress dialog. In the feel-lucky cycle the flag is cleared
                    // instead, so tryLucky's group timeout later does nothing.
                    if (TextUtils.isEmpty(feellucky) || feellucky.equals("no")) {
                        mojTaxi.hideProgressDialog(Home.this);
                    } else {
                        sharedPreferences.edit().putString("feellucky", null).apply();
                        cd.dismiss();
                    }

                    // The main button is found again and turned yellow with the cancel text. Its
                    // click listener stays as it was until parseClientData runs again with an
                    // active fare.
                    btnlucky = findViewById(R.id.btnlucky);
                    String yellow = "#ffea28";
                    btnlucky.setBackgroundColor(Color.parseColor(yellow));
                    btnlucky.setText(R.string.cancelRide);

                    organisation_name = "<b>" + organisation_name + " " + taxi_id + "</b>";
                    // arrival_in must be an integer string. For example "5" selects the minutes2
                    // text, while 1 to 4 select the minutes text.
                    Integer arrive_in = Integer.parseInt(arrival_in);
                    String arrival_string;
                    if (arrive_in == 1)
                        arrival_string = getResources().getString(R.string.minutes);
                    else if (arrive_in == 2 || arrive_in == 3 || arrive_in == 4)
                        arrival_string = getResources().getString(R.string.minutes);
                    else
                        arrival_string = getResources().getString(R.string.minutes2);

                    // Marks the call answered, so a pin timeout that still fires skips its dialog.
                    bookingCallAnswered = true;
                    cd.dismiss();

                    mojTaxi.showAlertDialog(Home.this, getResources().getString(R.string.rideAccepted)
                            + " <b>" + organisation_name + "</b> "
                            + getResources().getString(R.string.onItsWay)
                            + " "
                            + getResources().getString(R.string.forArticle)
                            + " " + arrival_in + " " + arrival_string + "!");
                    // Reloading right away redraws the pins with the accepted vehicle in its new
                    // state instead of waiting for the three-second poll.
                    loadLocations();

                    // vehicle did not accept the request, show a popup
                } else {
                    waitingHandler.removeCallbacksAndMessages(null);
                    // get vehicle call response data
                    try {
                        fare_id = message.getString("fare_id");
                        vehicle_id = message.getString("vehicle_id");
                        ride_status = message.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only a single-pin booking shows the not-responding dialog. During the
                    // feel-lucky cycle a refusal is silent, because scheduleTimedCall moves on to
                    // the next vehicle.
                    String feellucky = sharedPreferences.getString("feellucky", null);
                    if (TextUtils.isEmpty(feellucky) || feellucky.equals("no")) {
                        // play notification sound
                        r.play();
                        mojTaxi.hideProgressDialog(Home.this);

                        ImageView logo = new ImageView(Home.this);
                        logo.setImageDrawable(getResources().getDrawable(R.drawable.injazat));
                        logo.setAdjustViewBounds(true);
                        logo.setBackgroundColor(Color.parseColor("#000000"));
                        logo.setPadding(0, 0, 0, 0);

                        cd.dismiss();
                        AlertDialog alertDialog = new AlertDialog.Builder(Home.this, AlertDialog.THEME_HOLO_LIGHT).create();
                        alertDialog.setMessage(getResources().getString(R.string.notResponding));
                        alertDialog.setCustomTitle(logo);
                        alertDialog.setButton(Dialog.BUTTON_POSITIVE,
                                getResources().getString(R.string.btn_feel_lucky), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        feelLucky();
                                    }
                                }
                        );
                        alertDialog.setButton(Dialog.BUTTON_NEGATIVE,
                                getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );

                        alertDialog.show();
                    }
                }
                // app is not waiting for a vehicle to accept incoming request
            } else {
                String newMessage = intent.getExtras().getString("message");
                try {
                    JSONObject testMessage = new JSONObject(newMessage);

                    // plain text message
                    if (testMessage.has("body")) {
                        String message = testMessage.getString("body");
                        mojTaxi.showAlertDialog(Home.this, message);

                        // fare related message
                    } else if (testMessage.has("fare_id")) {
                        // A fare_id message is a vehicle arrival when its type is vehicle_arrived.
                        // Any other type is taken as a payment request carrying fare_id and
                        // amount.
                        String messageType = testMessage.getString("type");

                        // vehicle arrived
                        if (messageType.equals("vehicle_arrived")) {
                            // play notification sound
                            r.play();

                            Log.i("VMK", "onReceive - vehicle arrived");
                            taxi_id = testMessage.getString("taxi_id");
                            String taxiLabel = "<b>" + taxi_id + "</b>";
                            mojTaxi.showAlertDialog(Home.this, getResources().getString(R.string.vehicleNumber)
                                    + " "
                                    + taxiLabel
                                    + " "
                                    + getResources().getString(R.string.hasArrived));
                            // payment request
                        } else {
                            String transactionId = testMessage.getString("fare_id");
                            String amount = testMessage.getString("amount");
                            Log.i("VMK", "onReceive - got transaction request for transaction id: " + transactionId + " and amount: " + amount);
                            // The transaction ID is checked first. Only when that check returns
                            // true are the merchant data read and the payment dialog shown;
                            // otherwise a toast says the gateway is unavailable.
                            boolean paymentGatewayAvailable = ApiCaller.checkTransactionStatus(transactionId);
                            if (paymentGatewayAvailable) {
                                final Merchant merchant = Transaction.getInstance().merchantInfo();
                                selectPaymentMethod(amount, merchant);
                            } else {
                                Toast.makeText(Home.this, getText(R.string.payment_gateway_unavailable), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // error
                } catch (Exception e) {
                    // Any parse or lookup failure in these messages is only logged, so a malformed
                    // message shows nothing.
                    Log.e("VMK", "Home.onReceive: " + e.toString());
                }
            }
            // Clearing active_booking and the pending pin timeout after every message ends the
            // waiting state, even for refusals and non-booking messages.
            sharedPreferences.edit().putBoolean("active_booking", false).apply();
            waitingHandler.removeCallbacksAndMessages(null);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup Firebase
        FirebaseApp.initializeApp(this);
        // Load shared preferences
        sharedPreferences = getSharedPreferences("moj.taxi.touchngo", Context.MODE_PRIVATE);
        Log.i("VMK","API url: " + BOOKING_URL);
        setContentView(R.layout.home);
        // Avoids NetworkOnMainThreadException
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // With every check permitted, the synchronous HTTP calls in onCreate, feelLucky, tryLucky
        // and sendTaxiCall can run on the main thread.
        StrictMode.setThreadPolicy(policy);

        gps = new GPSTracker(this);
        // The tracker reports each fix back through locationUpdatedWithCoordinates.
        gps.setDelegate(this);

        firstLoad();
        // menu must run before setUpButtonListeners, which attaches listeners to the btnlucky,
        // btnSettings and locate views that menu looks up.
        menu();

        ContextCompat.registerReceiver(this, mHandleMessageReceiver, new IntentFilter(
                "moj.taxi.touchngo.DISPLAY_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later. Until then mGoogleMap is null, so drawPinsOnTheMap returns
        // early, and mapReady keeps centerMap from running.
        mapFragment.getMapAsync(this);

        // Log in with saved data and load payment methods
        try {
            String email = sharedPreferences.getString("email", "");
            String password = sharedPreferences.getString("password", "");
            String deviceID = sharedPreferences.getString("deviceID", "");
            Log.i("VMK", "Saved device id: " + deviceID);

            // A successful login with the saved email, password and device ID loads the payment
            // methods and applies the client data. Each step catches its own errors, so a failure
            // in one does not stop the other.
            if (ApiCaller.loginUser(email, password, deviceID)) {
                try {

                    paymentMethods = ApiCaller.getClientPaymentMethods();
                } catch (Exception e) {
                    Log.i("VMK", "onCreate: getClientPaymentMethods");
                }
                try {
                    parseClientData();
                } catch (JSONException e) {
                    Log.i("VMK", "checkSession: " + e.getLocalizedMessage());

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Handler h = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                // The check on isDestroyed stops this three-second poll once the activity is gone;
                // otherwise the runnable would keep reposting itself.
                if (isDestroyed()) return;
                loadLocations();
                h.postDelayed(this, 3000);
            }
        };
        h.postDelayed(r, 3000);
        // The initialization callback is empty, and the banner request below is sent without
        // waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Setup ads
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Setup logout notification catcher
        IntentFilter filter = new IntentFilter();

        filter.addAction("moj.taxi.touchngo.LOGOUT");
        // Listen for logout throw-down
        ContextCompat.registerReceiver(this, logoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Setup all onclick listeners
        setUpButtonListeners();
    }

    /**
     * Connects the lucky-view cancel button, the main button, settings and the locate icon. The
     * cancel button lives inside the lucky view, which feelLucky assigns to lucky and shows, so it
     * can only be tapped after that.
     */
    private void setUpButtonListeners() {
        btnCancel = findViewById(R.id.btnCancelLucky);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lucky.setVisibility(View.GONE);
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(lucky.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // Before login the main button opens the login screen. parseClientData later replaces this
        // listener once client data is present.
        btnlucky.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Client.getInstance().clientID() == null) {
                    Intent login = new Intent(getApplicationContext(), Login.class);
                    startActivity(login);
                } else {
                    feelLucky();
                }

            }
        });
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(getApplicationContext(), Settings.class);
                startActivity(settings);
            }
        });
        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerMap();
            }
        });
    }

    /**
     * Called by GPSTracker for each fix. The coordinates become the booking and map position, the
     * camera follows, and a background geocode refreshes address, city and zip.
     */
    @Override
    public void locationUpdatedWithCoordinates(double newLatitude, double newLongitude) {
        // Save current coordinates
        Log.d("VMK", "Home.locationUpdatedWithCoordinates: " + newLatitude + ", " + newLongitude);
        latitude = newLatitude;
        longitude = newLongitude;
        centerMap();
        // Load address
        new loadAddress().execute();
    }

    /**
     * Refreshes view references and texts from the login state. Logged out, settings is hidden and
     * the login text is shown; logged in without a fare, the feel-lucky text is shown; with a
     * fare, whatever text was set stays. It never changes click listeners or background colours.
     */
    public void menu() {
        Log.i("VMK", "menu: ");
        btnlucky = findViewById(R.id.btnlucky);
        btnSettings = findViewById(R.id.btnsettings);
        locate = findViewById(R.id.locate);

        // Set default button on click listeners/ texts
        btnSettings.setVisibility(View.VISIBLE);

        // Override everything if not logged in
        if (Client.getInstance().clientID() == null) {
            btnSettings.setVisibility(View.GONE);
            btnlucky.setText(R.string.btn_login2);
        } else {
            // Set layout to fit other cases
            if (Client.getInstance().fare() == null) {
                btnlucky.setText(R.string.btn_feel_lucky);
            }
        }
    }


    // Show progress bar while loading the page
    protected void firstLoad() {
        mojTaxi.showProgressDialog(Home.this, getResources().getString(R.string.loadingapp));

        final Handler h = new Handler();
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                h.removeCallbacksAndMessages(null);
                mojTaxi.hideProgressDialog(Home.this);
            }
        };

        // The loading dialog is hidden after a fixed five seconds, whatever has finished by then.
        h.postDelayed(r, 5000);

    }

    /**
     * On each return to the screen, pins are reloaded, payment methods are fetched again and
     * button texts are refreshed. A failed fetch keeps the previous payment methods.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadLocations();
        try {
            paymentMethods = ApiCaller.getClientPaymentMethods();
            Log.i("VMK", "onResume: getClientPaymentMethods");
        } catch (Exception e) {
            Log.i("VMK", "onResume: getClientPaymentMethods" + e);
        }

        menu();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // check for all required permissions
        mGoogleMap = googleMap;

        // Both fine and coarse location must be granted before the my-location layer and the GPS
        // tracker start. Otherwise both are requested and onRequestPermissionsResult continues
        // from there.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
// permission has been granted, continue as usual
            mGoogleMap.setMyLocationEnabled(true);
            // The location dot stays but the built-in button is hidden; the locate icon calls
            // centerMap instead.
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            gps.getLocation();

        } else {
// permission is missing and must be requested
            ActivityCompat.requestPermissions(Home.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    TAG_CODE_PERMISSION_LOCATION);
        }
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(true);
        mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
        mGoogleMap.setOnMarkerClickListener(this);

        // Setting mapReady lets centerMap move the camera; before this it returns immediately.
        mapReady = true;
        centerMap();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode != TAG_CODE_PERMISSION_LOCATION) {
            return;
        }
        // Only the first result, for fine location, is checked. A denial leaves the map without
        // the location layer and the tracker idle.
        if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i("VMK", "onRequestPermissionsResult: location permissions granted");
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            gps.getLocation();
        }
    }

    public void centerMap() {
        if (!mapReady) return;
        // Zoom level 17 at the last GPS fix; before any fix this is the point at 0,0.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17);
        mGoogleMap.animateCamera(cameraUpdate);
    }


    /**
     * For a logged-in client, tapping a free vehicle opens the pin booking view. A free vehicle
     * has snippet "0" from drawPinsOnTheMap, and its title holds its vehicle ID. Busy or reserved
     * pins, and taps while logged out, do nothing. Returning true consumes the click, so the map
     * shows no info window and does not move the camera.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (Client.getInstance().clientID() != null) {
            if (marker.getSnippet().equals("0")) {
                callVehicleByPin(marker.getTitle());
            }
        }
        return true;
    }

    /**
     * Validates the current session off the main thread. A valid session applies the client data
     * on the main looper; an invalid one falls back to logging in with saved data on the executor
     * thread. With no session ID, the fallback login runs on the calling thread.
     */
    public void checkSession() {
        if (Client.getInstance() == null) return;
        Log.d("VMK", "checkSession");
        menu();

        // A new single-thread executor is created for each call.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        if (Client.getInstance().sessionID() != null) {

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (ApiCaller.checkSession()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    parseClientData();
                                } catch (JSONException e) {
                                    Log.i("VMK", "checkSession: " + e.getLocalizedMessage());

                                }
                            }
                        });
                    } else {
                        logInClientWithSavedData();
                    }
                }
            });
        } else logInClientWithSavedData();
    }

    /**
     * Logs in with the email, password and device ID saved in preferences, each defaulting to an
     * empty string when nothing was saved. Only a successful login leads to parseClientData, which
     * is posted to the UI thread.
     */
    private void logInClientWithSavedData() {
        String email = sharedPreferences.getString("email", "");
        String password = sharedPreferences.getString("password", "");
        String deviceID = sharedPreferences.getString("deviceID", "");

        if (ApiCaller.loginUser(email, password, deviceID)) {
            // checkSession calls this from its executor; the views change on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        parseClientData();
                    } catch (JSONException e) {
                        Log.i("VMK", "checkSession: " + e.getLocalizedMessage());

                    }
                }
            });
        }
    }

    /**
     * Applies the client data to the screen. It draws pins when the vehicle list is not JSON null,
     * then sets up the main button for one of two states. With an active fare, the button becomes
     * a yellow cancel-ride button behind a yes/no confirmation. Without one, the reserved vehicle
     * is forgotten and the button starts feelLucky.
     */
    private void parseClientData() throws Resources.NotFoundException, JSONException {
        vehicles = Client.getInstance().vehicles();
        Log.d("VMK", "Home.parseClientData");
        if (vehicles != JSONObject.NULL) drawPinsOnTheMap();
        if (Client.getInstance().fare() != null) {
            btnlucky = findViewById(R.id.btnlucky);
            String yellow = "#ffea28";
            btnlucky.setBackgroundColor(Color.parseColor(yellow));
            btnlucky.setText(R.string.cancelRide);

            btnlucky.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView logo = new ImageView(Home.this);
                    logo.setImageDrawable(getResources().getDrawable(R.drawable.injazat));
                    logo.setAdjustViewBounds(true);
                    logo.setBackgroundColor(Color.parseColor("#000000"));
                    logo.setPadding(0,0,0,0);
                    AlertDialog alertDialog = new AlertDialog.Builder(Home.this, AlertDialog.THEME_HOLO_LIGHT).create();
                    alertDialog.setMessage(getResources().getString(R.string.cancelRideText));
                    alertDialog.setCustomTitle(logo);
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE,
                            getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes starts the cancel request; cancelRide resets the
                                    // preferences before the request and the screen after it.
                                    new cancelRide().execute();
                                }
                            }
                    );
                    alertDialog.setButton(Dialog.BUTTON_NEGATIVE,
                            getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );

                    alertDialog.show();
                }
            });
        } else {
            // No fare means no reservation, so the stored vehicle key is cleared, which also lets
            // sendTaxiCall send new calls again.
            sharedPreferences.edit().putString("vehicle", null).apply();
            btnlucky.setBackground(getResources().getDrawable(R.drawable.button));
            btnlucky.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feelLucky();
                }
            });
        }
    }

    /**
     * Clears all markers, then redraws every vehicle in the vehicles array. The snippet carries
     * the state onMarkerClick reads: "1" for busy, "0" for free. A busy vehicle uses the reserved
     * icon only when its ID matches the stored vehicle key. A free one gets one of four icons by
     * card payments and accessibility. A missing key in any entry throws and stops the loop,
     * leaving only the pins added before it.
     */
    private void drawPinsOnTheMap() throws JSONException {
        if (mGoogleMap == null) return;
        Log.d("VMK", "drawPinsOnTheMap: " + vehicles.length());
        mGoogleMap.clear();
        for (int i = 0; i < vehicles.length(); i++) {
            // Read vehicle data
            JSONObject current = vehicles.getJSONObject(i);
            String vehicleID = current.getString("vehicle_id");
            int inUse = current.getInt("in_use");
            double latitude = current.getDouble("latitude");
            double longitude = current.getDouble("longitude");
            boolean cardPayment = current.getBoolean("card_payments_enabled");
            int accessible = current.getInt("accessibility_enabled");
            // Create pin
            LatLng vehiclePosition = new LatLng(latitude, longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(vehicleID);
            markerOptions.position(vehiclePosition);
            if (inUse == 1) { // Vehicle busy, check if reserved
                String reservedVehicleID = sharedPreferences.getString("vehicle", null);
                markerOptions.snippet("1");
                if (TextUtils.isEmpty(reservedVehicleID) || !vehicleID.equals(reservedVehicleID)) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_busy));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_reserved));
                }
            } else { // Normal vehicle
                markerOptions.snippet("0");
                if (cardPayment) {
                    if (accessible == 1) {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_available_accessible_with_card));
                    } else {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_card));
                    }
                } else {
                    if (accessible == 1) {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_available_accessible));
                    } else {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_available));
                    }
                }
            }
            // Add pin on the map
            mGoogleMap.addMarker(markerOptions);

        }
    }

    /**
     * Linear search by vehicle ID. Entries that fail to parse are skipped, and an unknown ID
     * yields 13 seconds.
     */
    private int getVehicleResponseTimeoutForVehicleWithID(String ID) {
        //This will parse currently loaded vehicle data, and return its response timeout
        for (int i = 0; i < vehicles.length(); i++) {
            try {
                JSONObject current = vehicles.getJSONObject(i);
                if (current.getString("vehicle_id").equals(ID))
                    return current.getInt("response_timeout");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 13; // Default value if the vehicle isn't found
    }

    /**
     * Shows the pin booking view for the tapped vehicle. The position is copied at tap time into
     * latitudecall and longitudecall, so the call uses where the client was when the pin was
     * tapped. The address stays editable in pinAddress.
     */
    protected void callVehicleByPin(final String vehicleID) {

        final Double latitudecall = latitude;
        final Double longitudecall = longitude;

        pinAddress = findViewById(R.id.pinadresa);
        pinAddress.setText(address);
        // Places the cursor after the prefilled address, so typing appends to it.
        int pos = pinAddress.length();
        Editable etext = pinAddress.getText();
        Selection.setSelection(etext, pos);
        pin = findViewById(R.id.pinview);
        pin.setVisibility(View.VISIBLE);

        btnCancelPin = findViewById(R.id.btnCancelPin);
        btnCancelPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pin.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        btnCallPin = findViewById(R.id.btnCallPin);
        btnCallPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Client.getInstance().clientID() == null) {
                    Intent login = new Intent(getApplicationContext(), Login.class);
                    startActivity(login);
                } else {
                    pin.setVisibility(View.GONE);

                    // show a popup if the vehicle doesn't respond in time
                    int vehicleResponseTimeout = (getVehicleResponseTimeoutForVehicleWithID(vehicleID) + Client.getInstance().bookingDelay())*1000;
                    if (waitingHandler != null) {
                        waitingHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mojTaxi.hideProgressDialog(Home.this);

                                ImageView logo = new ImageView(Home.this);
                                logo.setImageDrawable(getResources().getDrawable(R.drawable.injazat));
                                logo.setAdjustViewBounds(true);
                                logo.setBackgroundColor(Color.parseColor("white"));
                                logo.setPadding(0,0,0,0);

                                cd.dismiss();

                                // A reply from the vehicle removes this runnable through
                                // waitingHandler. The flag also keeps the dialog away if the
                                // runnable runs after an acceptance.
                                if (!bookingCallAnswered) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(Home.this, AlertDialog.THEME_HOLO_LIGHT).create();
                                    alertDialog.setCustomTitle(logo);
                                    alertDialog.setMessage(getResources().getString(R.string.notResponding));
                                    alertDialog.setButton(Dialog.BUTTON_POSITIVE,
                                            getResources().getString(R.string.btn_feel_lucky), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    feelLucky();
                                                }
                                            }
                                    );
                                    alertDialog.setButton(Dialog.BUTTON_NEGATIVE,
                                            getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );

                                    alertDialog.show();
                                }
                            }
                        }, vehicleResponseTimeout);
                    }

                    // The flags are reset after the timeout is posted but before the call is sent.
                    // showBookingDialog then sets active_booking, so the receiver treats the next
                    // message as the reply.
                    bookingCallAnswered = false;
                    sharedPreferences.edit().putBoolean("booking_canceled", false).apply();
                    showBookingDialog(getResources().getString(R.string.bookingRide));
                    sendTaxiCall(latitudecall, longitudecall, vehicleID, Client.getInstance().sessionID(), pinAddress.getText().toString());
                }
            }
        });
    }

    /**
     * Checks synchronously, on the calling thread, whether any vehicles are near the current
     * position. A null body after a network failure, or a body containing "error", shows the
     * no-vehicles alert. Anything else opens the lucky view with the current address and a call
     * button that starts tryLucky.
     */
    protected void feelLucky() {
        String url = BOOKING_URL + "/vehicles/locations?latitude=" + latitude + "&longitude=" + longitude;

        HttpClient httpClient = new DefaultHttpClient();
        String jsonString = null;

        HttpGet request = new HttpGet(url);
        HttpResponse response;

        try {
            response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            jsonString = EntityUtils.toString(entity);

        } catch (ClientProtocolException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (jsonString == null || jsonString.contains("error")) {
            // No vehicles

            sharedPreferences.edit().putString("feellucky", null).apply();
            mojTaxi.showAlertDialog(Home.this, getResources().getString(R.string.noVehiclesAround));
            menu();
        } else {
            // There's vehicles, show the call dialog
            addressTextView = findViewById(R.id.address);
            addressTextView.setText(address);
            int pos = addressTextView.length();
            Editable etext = addressTextView.getText();
            Selection.setSelection(etext, pos);
            lucky = findViewById(R.id.luckyview);
            lucky.setVisibility(View.VISIBLE);

            btnCall = findViewById(R.id.btnCallLucky);
            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lucky.setVisibility(View.GONE);
                    sharedPreferences.edit().putString("feellucky", "yes").apply();
                    showBookingDialog(getResources().getString(R.string.bookingRide));
                    // The position is read when the call button is tapped, so a fix received after
                    // the view opened is used.
                    tryLucky(latitude, longitude, addressTextView.getText().toString(), Client.getInstance().sessionID());
                }
            });
        }
    }

    /**
     * Sums each vehicle's response timeout plus the booking delay, in seconds. Timeouts 10 and 15
     * with a delay of 2 give 12 + 17 = 29. An empty array gives 0; a parse error stops the sum at
     * what was added so far.
     */
    private int getTotalVehicleResponseTime(JSONArray vehicles) {
        int totalResponseTimeout = 0;
        int bookingDelay = Client.getInstance().bookingDelay();
        try {
            for (int i = 0; i < vehicles.length(); i++) {

                totalResponseTimeout += vehicles.getJSONObject(i).getInt("response_timeout") + bookingDelay;
            }
        } catch (JSONException e) {
            Log.e("VMK", e.toString());
        }
        Log.i("VMK", "getTotalVehicleResponseTime: " + totalResponseTimeout + "s, for " + vehicles.length() + " vehicles");
        return totalResponseTimeout;
    }

    /**
     * Keeps vehicles in the server's order while the total wait stays strictly below the client's
     * booking timeout. With timeout 40, delay 2 and response timeouts 10, 20, 15, 3: 12 is kept,
     * 12 + 22 = 34 is kept, 34 + 17 = 51 is dropped, and 34 + 5 = 39 is kept. A later, shorter
     * vehicle can still fit after a longer one is dropped.
     */
    private JSONArray getFilteredVehicleArray(JSONArray allVehiclesJSONArray) {
        Log.i("VMK", "getFilteredVehicleArray: input " + allVehiclesJSONArray.length() + "vehicles");
        JSONArray vehiclesJSONArray = new JSONArray();
        int bookingDelay = Client.getInstance().bookingDelay();
        int clientTimeout = Client.getInstance().bookingTimeout();

        try {
            for (int i = 0; i < allVehiclesJSONArray.length(); i++) {
                JSONObject current = allVehiclesJSONArray.getJSONObject(i);
                // The running total is recomputed from the kept array on every step.
                int newTotalResponseTime = getTotalVehicleResponseTime(vehiclesJSONArray) + current.getInt("response_timeout") + bookingDelay;
                if (newTotalResponseTime < clientTimeout) vehiclesJSONArray.put(current);
            }
        } catch (JSONException e) {
            Log.e("VMK", e.toString());
        }
        Log.i("VMK", "getFilteredVehicleArray: input " + vehiclesJSONArray.length() + "vehicles");
        return vehiclesJSONArray;
    }


    /**
     * Runs the feel-lucky booking. It reloads nearby vehicles, keeps those that fit the booking
     * timeout, and arms one final timer for the whole group. It then calls the first vehicle right
     * away and hands the rest to scheduleTimedCall. Network and JSON failures are only printed.
     */
    protected void tryLucky(Double currentLatitude, Double currentLongitude, String clientAddress, String session_id) {

        sharedPreferences.edit().putString("feellucky", "yes").apply();
        sharedPreferences.edit().putBoolean("booking_canceled", false).apply();
        try {
            currentVehicleID = 0;
            String vehiclesString = null;
            HttpClient vehiclesClient = new DefaultHttpClient();
            String url = BOOKING_URL + "/vehicles/locations?latitude=" + currentLatitude + "&longitude=" + currentLongitude;
            HttpGet request = new HttpGet(url);
            vehiclesString = EntityUtils.toString(vehiclesClient.execute(request).getEntity());
            // Keep only the vehicles that fit into the client's booking timeout
            vehicles = getFilteredVehicleArray(new JSONArray(vehiclesString));

            Handler handler = new Handler(getMainLooper());
            int groupResponseTimeout;
            // The group timer lasts as long as the summed waits of all kept vehicles. An empty
            // list sums to 0, so the client's booking timeout is used instead.
            if (getTotalVehicleResponseTime(vehicles) > 0) {
                groupResponseTimeout = getTotalVehicleResponseTime(vehicles);
            } else{
                groupResponseTimeout=Client.getInstance().bookingTimeout();
            }

            // Show error if no vehicle responds before the timeout
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the timer fires, the cycle has failed only if feellucky is still "yes"
                    // and no vehicle was stored. An acceptance or cancelRide clears feellucky
                    // first, so the timer then does nothing.
                    String feellucky = sharedPreferences.getString("feellucky", "no");
                    String reservedVehicle = sharedPreferences.getString("vehicle", null);

                    if (!TextUtils.isEmpty(feellucky) && feellucky.equals("yes")) {
                        // all vehicles are busy, cancel the reservation
                        // if you have reserved a vehicle, do NOT show error dialog
                        if (reservedVehicle != null) {
                            return;
                        }
                        sharedPreferences.edit().putString("feellucky", null).apply();
                        // Setting booking_canceled makes any timed call still scheduled return in
                        // sendTaxiCall without sending.
                        sharedPreferences.edit().putBoolean("booking_canceled", true).apply();
                        cd.dismiss();

                        mojTaxi.showAlertDialog(Home.this, getResources().getString(R.string.noVehiclesAround));
                        menu();
                        }
                }
            }, groupResponseTimeout*1000);
            Log.i("VMK", "tryLucky button pressed, client timeout: " + Client.getInstance().bookingTimeout() + ", vehicles total timeout: " + getTotalVehicleResponseTime(vehicles));
            // Call the first vehicle and then continue after some time with others if needed
            sendTaxiCall(currentLatitude, currentLongitude, vehicles.getJSONObject(currentVehicleID).getString("vehicle_id"), session_id, clientAddress);
            currentVehicleID++;
            scheduleTimedCall(currentLatitude, currentLongitude, session_id, clientAddress);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the call to the vehicle at currentVehicleID while the cycle is active and vehicles
     * remain. The wait before calling a vehicle is its own response timeout plus the booking
     * delay. With timeouts 10, 20, 15 and delay 2, vehicle 0 is called at 0 s, vehicle 1 at 22 s
     * and vehicle 2 at 22 + 17 = 39 s. The task runs on the worker thread, advances the index and
     * reschedules itself.
     */
    private void scheduleTimedCall(final Double latitude, final Double longitude, final String sessionID, final String address) {
        Log.i("VMK", "timedCall");
        String feellucky = sharedPreferences.getString("feellucky", null);
        String reservedVehicle = sharedPreferences.getString("vehicle", null);

        // The inner parentheses group as (feellucky contains "yes", or a vehicle is stored), and
        // that must hold together with an index still in range.
        if ((!TextUtils.isEmpty(feellucky) && feellucky.toLowerCase().contains("yes") || reservedVehicle != null)
                && currentVehicleID < vehicles.length()) { // There's still some vehicles to call
            // Default response timeout
            int timeout = 13;
            int bookingDelay = Client.getInstance().bookingDelay();
            // This local shadows the index field, hence this.currentVehicleID and
            // Home.this.currentVehicleID below.
            String currentVehicleID = "";
            try {
                JSONObject current = vehicles.getJSONObject(this.currentVehicleID);
                currentVehicleID = current.getString("vehicle_id");
                timeout = current.getInt("response_timeout");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String finalVehicleID = currentVehicleID;
            // Call the next vehicle after [timeout] seconds while there are vehicles left
            Runnable task = new Runnable() {
                @Override
                public void run() {

                    Home.this.currentVehicleID++;
                    sendTaxiCall(latitude, longitude, finalVehicleID, sessionID, address);
                    // Schedule next call if required
                    if (Home.this.currentVehicleID < vehicles.length()) scheduleTimedCall(latitude, longitude, sessionID, address);
                }
            };
            // Scheduled tasks are never cancelled. Once the cycle ends, sendTaxiCall's checks on
            // booking_canceled and the stored vehicle make them send nothing.
            worker.schedule(task, timeout + bookingDelay, TimeUnit.SECONDS);
        }
    }

    /**
     * Posts one booking call for a vehicle unless the booking was cancelled or a vehicle is
     * already stored. The form carries session, vehicle, position, address, city, zip and a
     * source: "pin" when feellucky is empty, "button" otherwise. A successful call is not acted on
     * here, since acceptance arrives later through the message receiver. A response containing
     * "error" is shown on the main thread, and an IOException is ignored.
     */
    private void sendTaxiCall(Double latitude, Double longitude, String vehicleID, String sessionID, String address) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(BOOKING_URL + "/clients/book");
        String reservedVehicle = sharedPreferences.getString("vehicle", null);
        boolean canceled = sharedPreferences.getBoolean("booking_canceled", false);
        if (canceled) return; // Reservation has been canceled, stop and don't call other vehicles
        if (reservedVehicle != null) return; // We have found a vehicle, stop the feel lucky cycle

        HttpResponse response;
        try {
            Log.i("VMK", "sendTaxiCall for vehicle: " + vehicleID);
            String feellucky = sharedPreferences.getString("feellucky", null);
            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
            nameValuePairs.add(new BasicNameValuePair("session_id", sessionID));
            nameValuePairs.add(new BasicNameValuePair("vehicle_id", vehicleID));
            nameValuePairs.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
            nameValuePairs.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
            // The address is percent-encoded as UTF-8 before it goes into the form.
            address = URLEncoder.encode(address, "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("address", address));
            nameValuePairs.add(new BasicNameValuePair("city", city));
            // Spaces are removed from the postal code, so a geocoded "10 000" is sent as "10000".
            nameValuePairs.add(new BasicNameValuePair("zip", zip.replace(" ", "")));
            if (TextUtils.isEmpty(feellucky)) {
                nameValuePairs.add(new BasicNameValuePair("source", "pin"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("source", "button"));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String phpResponse = EntityUtils.toString(entity);

            // Error responses, shown on the main thread also when a timed call gets them
            if (phpResponse.toLowerCase().contains("error")) runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cd.dismiss();
                    Log.e("VMK", "sendTaxiCall: " + phpResponse);
                    if (phpResponse.toLowerCase().contains("completed"))
                        mojTaxi.showAlertDialog(Home.this, getResources().getString(R.string.notFinishedRide));
                        // Not activated
                    else if (phpResponse.toLowerCase().contains("activate"))
                        mojTaxi.showAlertDialog(Home.this, getResources().getString(R.string.notActivated));
                    else if (phpResponse.toLowerCase().contains("vehicle too far"))
                        mojTaxi.showAlertDialog(Home.this, getResources().getString(R.string.vehicleTooFar));
                    else
                        mojTaxi.showAlertDialog(Home.this, getResources().getString(R.string.unknownError));
                    if (TextUtils.isEmpty(feellucky) || feellucky.equals("no")) mojTaxi.hideProgressDialog(Home.this);
                    // stop the thread waiting for vehicle's response on error
                    waitingHandler.removeCallbacksAndMessages(null);
                }
            });

        } catch (IOException e) {
        }
    }


    /**
     * With a session ID, the pins come from checkSession, which redraws them through
     * parseClientData. Without one, vehicles are loaded on a new background executor and drawn on
     * the main looper.
     */
    private void loadLocations() {
        if (Client.getInstance().sessionID() != null) {
            try {
                checkSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i("VMK", "loadLocations");

            final ExecutorService executor = Executors.newSingleThreadExecutor();
            final Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    vehicles = ApiCaller.loadVehicles();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (vehicles != null) drawPinsOnTheMap();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the non-cancelable booking spinner and sets active_booking, so the message receiver
     * treats its next message as the booking reply. Its cancel button runs cancelRide, dismisses
     * the dialog and clears feellucky and active_booking, which stops both the pin and the
     * feel-lucky flows.
     */
    public void showBookingDialog(String message) {
        ImageView logo = new ImageView(Home.this);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.injazat));
        logo.setAdjustViewBounds(true);
        logo.setBackgroundColor(Color.parseColor("#000000"));
        logo.setPadding(0,0,0,0);

        sharedPreferences.edit().putBoolean("active_booking", true).apply();
        cd = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        cd.setMessage(message);
        cd.setCancelable(false);
        cd.setIndeterminate(true);
        cd.setCustomTitle(logo);
        cd.setButton(Dialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new cancelRide().execute();
                        cd.dismiss();
                        sharedPreferences.edit().putString("feellucky", null).apply();
                        sharedPreferences.edit().putBoolean("active_booking", false).apply();
                    }
                });
        cd.show();
    }

    /**
     * Asks the client to confirm a card payment and opens a payment screen. The amount is divided
     * by 100 for display, so "1250" shows as 12.5. Yes opens the payment-method picker when
     * payment_methods has entries, and otherwise the web payment screen with the bnld_pay flag of
     * the intent that started this activity. No marks the transaction CANCELED.
     */
    private void selectPaymentMethod(String amount, final Merchant merchant) {
        if (merchant == null) {
            Log.e("VMK", "Invalid merchant data");
            return;
        }
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.injazat));
        logo.setAdjustViewBounds(true);
        logo.setBackgroundColor(Color.parseColor("#000000"));
        logo.setPadding(0,0,0,0);

        // A non-numeric amount throws here, and the receiver's catch only logs it.
        float thisAmount = Float.parseFloat(amount) / 100;
        // Payment confirmation message
        String msg = getString(R.string.payment_with_card_part_1) + " " + thisAmount + " KM " + getString(R.string.payment_with_card_part_2);
        AlertDialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        alertDialog.setMessage(msg);
        alertDialog.setCustomTitle(logo);
        alertDialog.setCancelable(false);

        alertDialog.setButton(Dialog.BUTTON_POSITIVE,
                getResources().getString(R.string.btn_text_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int paymentMethodsCount = 0;

                        // A null or malformed list counts as zero methods, which leads to the web
                        // payment screen.
                        if (paymentMethods != null) {
                            try {
                                JSONArray paymentMethodsArray = paymentMethods.getJSONArray("payment_methods");
                                if (paymentMethodsArray.length() > 0)
                                    paymentMethodsCount = paymentMethodsArray.length();
                            } catch (JSONException e) {
                                Log.i("VMK", "JSON Exception on select payment method");

                            }
                        }
                        Intent callIntent = null;
                        if (paymentMethodsCount > 0) {
                            // Handle pick payment method
                            callIntent = PickPaymentMethodActivity.createIntent(Home.this, false, merchant);
                        } else {
                            // No saved payment methods
                            callIntent = WebtehWebViewActivity.createIntent(Home.this, getIntent().getBooleanExtra("bnld_pay", false), false, merchant);
                        }
                        startActivity(callIntent);
                    }
                }
        );
        alertDialog.setButton(Dialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.btn_text_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApiCaller.updateTransactionStatus("CANCELED", -1, null);
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * Reverse-geocodes the last fix into address, city and zip on a background thread. At 0,0, or
     * with no result, the previous address is kept. Missing parts default to empty, "0" or no
     * number, and the street and number are joined with one space. No result handler is attached;
     * the booking views and sendTaxiCall read the fields later.
     */
    private class loadAddress extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            Geocoder gcd = new Geocoder(getBaseContext());
            if (latitude != 0 || longitude != 0) {
                try {
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                    if (addresses == null || addresses.isEmpty()) return address;

                    String street = addresses.get(0).getThoroughfare();
                    String streetnumber = addresses.get(0).getSubThoroughfare();
                    String city = addresses.get(0).getLocality();
                    String zip = addresses.get(0).getPostalCode();
                    if (city == null) city = "";
                    if (zip == null) zip = "0";
                    if (street == null) street = "";
                    if (streetnumber != null) streetnumber = " " + streetnumber;
                    else streetnumber = "";
                    Home.this.city = city;
                    Home.this.zip = zip;
                    address = street + streetnumber;
                    Log.i("VMK", "address: " + address);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return address;
        }

    }

    /**
     * Cancels the booking on the server. onPreExecute runs on the main thread before the request
     * and stops everything still waiting: booking_canceled silences scheduled calls, a cleared
     * feellucky silences tryLucky's timer, and the pin timeout is removed.
     */
    private class cancelRide extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            // The client ID is part of the path and the session ID goes in the form. Network
            // errors are printed, and the result is always null.
            String url = BOOKING_URL + "/clients/" + Client.getInstance().clientID() + "/cancel_booking";
            HttpPost httppost = new HttpPost(url);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("session_id", Client.getInstance().sessionID()));
                nameValuePairs.add(new BasicNameValuePair("cancel_reason", "user canceled"));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpclient.execute(httppost);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            sharedPreferences.edit().putBoolean("booking_canceled", true).apply();
            sharedPreferences.edit().putString("feellucky", null).apply();
            // stop the thread waiting for vehicle's response on cancel
            waitingHandler.removeCallbacksAndMessages(null);
        }

        @Override
        protected void onPostExecute(String result) {
            // After the request, whatever its outcome, the stored vehicle is forgotten and the
            // screen is restored. loadLocations then reaches parseClientData, which resets the
            // main button listener once no fare remains.
            sharedPreferences.edit().putString("vehicle", null).apply();
            btnlucky = findViewById(R.id.btnlucky);
            btnlucky.setBackground(getResources().getDrawable(R.drawable.button));
            menu();
            loadLocations();
            centerMap();
        }
    }

    @Override
    protected void onDestroy() {

        if (mRegisterTask != null) mRegisterTask.cancel(true);

        // Both receivers were registered in onCreate. An unregister failure is logged and does not
        // block super.onDestroy.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            unregisterReceiver(logoutReceiver);
        } catch (Exception e) {
            Log.e("Error ", "> " + e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the whole process is killed, which also ends the static
        // worker and any timed calls still scheduled.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


}
