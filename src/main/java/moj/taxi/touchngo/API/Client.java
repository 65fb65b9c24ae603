/*
 * Holds the process-wide state of the logged-in client as a lazily created singleton. It keeps the
 * JSON body from the last successful login or session check and the body from the last failed
 * login. The accessors read single fields from that body. A missing field is printed and replaced
 * by a default (null, the empty string or a fixed number), so callers get a value and not an
 * exception. Setting the response to null, as logout does, makes sessionID and clientID return
 * null.
 */
package moj.taxi.touchngo.API;

import android.util.Log;

import hr.alralor.pay2.data.Merchant;

import java.io.Serializable;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client implements Serializable {

    /**
     * Updated on every setApiResponse call, including calls that clear the response.
     */
    private Timestamp timestamp;
    /**
     * Transient, so neither JSON object is serialized; readResolve hands back the live instance
     * anyway.
     */
    private transient JSONObject apiResponse, lastError;
    /**
     * Volatile so that a thread reading it outside the lock sees a fully constructed instance.
     */
    private static volatile Client sSoleInstance;

    //private constructor.
    private Client() {

        // Refuses a second construction, for example through reflection, once the singleton
        // exists.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static Client getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating one.
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (Client.class) {
                if (sSoleInstance == null) sSoleInstance = new Client();
            }
        }

        return sSoleInstance;
    }



    //Make singleton from serialize and deserialize operation.
    protected Object readResolve() {
        // Deserialization gives back the existing singleton, and the deserialized copy is
        // discarded.
        return getInstance();
    }

    public void setApiResponse(JSONObject apiResponse){
        this.apiResponse = apiResponse;
        // Logging is skipped on null because the name and booking accessors read apiResponse
        // without a null check.
        if (apiResponse != null) {
            Log.d("VMK", "ApiCaller.setApiResponse: Client id: " + clientID() + " Client: " + firstName() + " " + lastName() + " Booking timeout: " + bookingTimeout() + " Booking delay: " + bookingDelay());
        }
        this.timestamp = new Timestamp(System.currentTimeMillis());
    }

    public void setLastError(JSONObject lastError){
        this.lastError = lastError;
    }

    public JSONObject getLastError(){
        return this.lastError;
    }

    /**
     * Returns null when no response is stored or when session_id is missing.
     */
    public String sessionID(){
        if (this.apiResponse == null) return null;
        String s = null;

        try {
            s = apiResponse.getString("session_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;

    }

    public String clientID(){
        if (this.apiResponse == null) return null;
        String s = null;

        try {
            s = apiResponse.getJSONObject("client").getString("client_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    public String firstName(){
        String s = "";

        try {
            s = apiResponse.getJSONObject("client").getString("first_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // org.json returns a JSON null as the text "null", and this maps it to a real null. A
        // missing field leaves the empty string.
        if ("null".equals(s)) return null;
        else return s;
    }

    public String lastName(){
        String s = "";

        try {
            s = apiResponse.getJSONObject("client").getString("last_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("null".equals(s)) return null;
        else return s;
    }

    public String email(){
        String s = "";

        try {
            s = apiResponse.getJSONObject("client").getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike firstName, a JSON null is returned here as the text "null".
        return s;
    }

    public String birthDate(){
        String s = "";

        try {
            s = apiResponse.getJSONObject("client").getString("birth_date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    public String gender(){
        String s = "";

        try {
            s = apiResponse.getJSONObject("client").getString("gender");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    public String phone(){
        String s = "";

        try {
            s = apiResponse.getJSONObject("client").getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("null".equals(s)) return null;
        return s;
    }

    public String city(){
        String s = "";

        try {
            s = apiResponse.getJSONObject("client").getString("city");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("null".equals(s)) return null;
        return s;
    }

    public JSONArray vehicles(){
        JSONArray s = null;

        try {
            s = apiResponse.getJSONArray("vehicles");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return s;

    }

    public JSONObject fare(){
        JSONObject s = null;

        try {
            // The has check makes an absent fare return null without printing. A fare that is
            // present but not an object still throws and gives null.
            if (apiResponse.has("fare")) {
                s = apiResponse.getJSONObject("fare");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return s;

    }
    public Merchant defaultMerchant() {
        Merchant merchant = null;
        try {
            // The Merchant is built from five pgw_settings fields. If any of them is missing, the
            // exception skips construction and null is returned.
            if (this.apiResponse.has("pgw_settings")) {

                merchant = new Merchant(this.apiResponse.getJSONObject("pgw_settings").getString("merchant_id"),
                        this.apiResponse.getJSONObject("pgw_settings").getString("auth_token"),
                        this.apiResponse.getJSONObject("pgw_settings").getString("authenticity_token"),
                        this.apiResponse.getJSONObject("pgw_settings").getString("merchant_key"),
                        this.apiResponse.getJSONObject("pgw_settings").getString("client_secret"));

            }
        }catch (JSONException e){e.printStackTrace();}
        return merchant;

    }

    public int bookingTimeout(){
        // Kept when the field is missing or not numeric. getInt also accepts a numeric string, so
        // "90" gives 90.
        int s = 60; //default value
        try {
            s = apiResponse.getJSONObject("client").getInt("booking_timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    public int bookingDelay(){
        // Default used when booking_delay is missing or not numeric.
        int s = 2;
        try {
            s = apiResponse.getJSONObject("client").getInt("booking_delay");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }
}
