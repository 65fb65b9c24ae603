/*
 * Wraps the backend's REST calls with Apache HttpClient. Each method builds its own
 * DefaultHttpClient, sends one blocking request, and turns the answer into a Boolean, a parsed
 * JSON value or null. A successful login or session check stores its JSON body in the Client
 * singleton, and later calls read the session and client ids from there, so one of those two must
 * succeed first. The transaction calls keep their body in the Transaction singleton instead.
 * Protocol, I/O and JSON errors are printed and reported as false or null rather than thrown.
 */
package moj.taxi.touchngo.API;

import android.util.Log;

import hr.alralor.pay2.api.PgwModule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ly.count.android.sdk.Countly;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCaller {

    /** The backend's base URL; the setting touchngo.api.url points it elsewhere. */
    public static final String API_URL = System.getProperty("touchngo.api.url", "https://ssl.ridebackend.example/mojTaxi/API/V5");

    /**
     * Posts the credentials as a URL-encoded form. On 200 the whole JSON body becomes the Client's
     * stored response; on any other status the body is kept as the Client's last error and false
     * is returned.
     */
    public static Boolean loginUser(String username, String password, String regid) {
        Log.i("VMK", "ApiCaller.loginUser");
        String server_url = API_URL + "/clients/login";

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(server_url);


        try {
            List nameValuePair = new ArrayList(2);
            nameValuePair.add(new BasicNameValuePair("email", username));
            nameValuePair.add(new BasicNameValuePair("password", password));
            nameValuePair.add(new BasicNameValuePair("device_id", regid));
            // The same fixed build number is sent as a query parameter in checkSession, so the two
            // must change together.
            nameValuePair.add(new BasicNameValuePair("build_number",String.valueOf(208)));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

            // A connection failure throws here and ends in the IOException branch, which returns
            // false.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // The body is read before the status is checked because both branches need it.
            String postResponse = EntityUtils.toString(httpResponse.getEntity());
            int httpResponseStatusCode = httpResponse.getStatusLine().getStatusCode();

            if (httpResponseStatusCode == 200) {
                // Replaces any earlier response; Client.setApiResponse also refreshes its
                // timestamp and logs the client fields.
                Client.getInstance().setApiResponse(new JSONObject(postResponse));
                Countly.sharedInstance().recordEvent("User login successfull");
                return true;
            } else {
                Log.e("VMK", "ApiCaller.loginUser error: " + postResponse);
                Countly.sharedInstance().recordEvent("User login failed");
                // If the error body is not JSON, the constructor throws, the previous last error
                // is kept and false is returned.
                Client.getInstance().setLastError(new JSONObject(postResponse));
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Needs a stored response, because the path is built from its client id and session id; with
     * none, both ids are null and go into the path as the text null.
     */
    public static Boolean checkSession (){
        String server_url = null;
        HttpClient httpClient = new DefaultHttpClient();
        String session_id = Client.getInstance().sessionID();
        String client_id = Client.getInstance().clientID();

        server_url = API_URL + "/clients/" + client_id + "/session/" + session_id+"?build_number=208";
        HttpGet myGet =  new HttpGet(server_url);
        try {
            HttpResponse response = httpClient.execute(myGet);
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            String getResponse = EntityUtils.toString(response.getEntity());
            if(httpResponseStatusCode == 200) {
                // On 200 the new body replaces the Client's response, so sessionID and clientID
                // now come from this answer.
                Client.getInstance().setApiResponse(new JSONObject(getResponse));
                return true;
            } else {
                Log.e("VMK", "ApiCaller.checkSession error: " + getResponse);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Boolean checkTransactionStatus (String fareID){
        Log.i("VMK","checkTransactionStatus: "+fareID);
        HttpClient httpClient = new DefaultHttpClient();
        String session_id = Client.getInstance().sessionID();
        String encodedFareID = null;
        try {
            // Only the fare id is encoded; a fare id of "a b" is sent as "a+b". The session id is
            // added unencoded.
            encodedFareID = URLEncoder.encode(fareID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            throw new RuntimeException(e);
        }

        String server_url = API_URL + "/transaction?fare_id=" + encodedFareID + "&session_id=" + session_id;
        HttpGet myGet =  new HttpGet(server_url);
        try {
            HttpResponse response = httpClient.execute(myGet);
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            String getResponse = EntityUtils.toString(response.getEntity());
            if(httpResponseStatusCode == 200) {

                // The body goes to the Transaction singleton, and the log line then reads its
                // fields back from there.
                Transaction.getInstance().setApiResponse(new JSONObject(getResponse));
                Log.d("VMK", "ApiCaller.checkTransactionStatus: transaction ID: " + Transaction.getInstance().fareID() + " Status: " + Transaction.getInstance().transactionStatus() + " Amount: " + Transaction.getInstance().amount() + " Created: " + Transaction.getInstance().created());
                return true;
            } else {
                Log.e("VMK", "ApiCaller.checkTransactionStatus error: " + getResponse);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts five form fields. The fare id comes from the Transaction's stored response, so
     * checkTransactionStatus or an earlier update must have stored one.
     */
    public static Boolean updateTransactionStatus (String status, int transaction_id, String card_type) {
        Log.i("VMK","updateTransactionStatus: "+status+" transactionId: "+transaction_id);
        String server_url = API_URL + "/transaction";

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(server_url);
        try {
            List nameValuePair = new ArrayList(3);
            nameValuePair.add(new BasicNameValuePair("fare_id", Transaction.getInstance().fareID()));
            nameValuePair.add(new BasicNameValuePair("session_id", Client.getInstance().sessionID()));
            nameValuePair.add(new BasicNameValuePair("status", status));
            nameValuePair.add(new BasicNameValuePair("transaction_id", Integer.toString(transaction_id)));
            nameValuePair.add(new BasicNameValuePair("card_type", card_type));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));

            HttpResponse response = httpClient.execute(httpPost);
            String postResponse = EntityUtils.toString(response.getEntity());
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            // The stored transaction is cleared before the status is checked. After a non-200
            // answer or an unparseable 200 body it stays null rather than keeping the earlier
            // data; a failed request before this point leaves it unchanged.
            Transaction.getInstance().setApiResponse(null);

            if (httpResponseStatusCode == 200) {
                Transaction.getInstance().setApiResponse(new JSONObject(postResponse));
                Log.i("VMK", "ApiCaller.updateTransactionStatus: Fare ID: " + Transaction.getInstance().fareID()+ " Status: " + Transaction.getInstance().transactionStatus() + " Amount: " + Transaction.getInstance().amount() + " Created: " + Transaction.getInstance().created() + " Transaction id: " + Transaction.getInstance().transactionID() + " Card type: " + card_type);
                return true;
            } else {
                Log.e("VMK", "ApiCaller.updateTransactionStatus error: " + postResponse);

            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches vehicle locations without any session data and returns the parsed array on 200. On
     * any other answer or on an error it returns null, and Client state is never touched.
     */
    public static JSONArray loadVehicles(){
        String server_url = API_URL + "/vehicles/locations";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet myGet =  new HttpGet(server_url);
        try {
            HttpResponse response = httpClient.execute(myGet);
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            String getResponse = EntityUtils.toString(response.getEntity());
            if(httpResponseStatusCode == 200) {
                return new JSONArray(getResponse);
            } else {
                Log.e("VMK", "ApiCaller.checkSession error: " + getResponse);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends DELETE on the client's resource and counts only 204 as success. No JSON is parsed, so
     * there is no JSONException branch.
     */
    public static Boolean logout (){
        HttpClient httpClient = new DefaultHttpClient();
        String client_id = Client.getInstance().clientID();
        String server_url = API_URL + "/clients/" + client_id;
        HttpDelete myDelete = new HttpDelete(server_url);
        try {

            HttpResponse response = httpClient.execute(myDelete);
            // A 204 answer has no body.
            String getResponse = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            if(httpResponseStatusCode == 204) {
                return true;
            } else {
                Log.e("VMK", "ApiCaller.checkSession error: " + getResponse);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the session id and a fixed cancel reason to the client's cancel_booking path and
     * succeeds only on 200. The response body is never read.
     */
    public static Boolean cancelRide(){
        Log.i("VMK","ApiCaller.cancelRide");
        HttpClient httpClient = new DefaultHttpClient();
        String client_id = Client.getInstance().clientID();
        String server_url_cancel = API_URL + "/clients/" + client_id + "/cancel_booking";
        HttpPost httpPost = new HttpPost(server_url_cancel);
        try {
            List nameValuePair = new ArrayList(2);
            nameValuePair.add(new BasicNameValuePair("session_id",Client.getInstance().sessionID()));
            nameValuePair.add(new BasicNameValuePair("cancel_reason","user canceled"));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
            HttpResponse response = httpClient.execute(httpPost);
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            if (httpResponseStatusCode == 200) {
                return true;
            } else {
                Log.e("VMK", "ApiCaller.cancelRide error");

            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static JSONObject getClientPaymentMethods() {
        Log.i("VMK", "getClientPaymentMethods");
        HttpClient httpClient = new DefaultHttpClient();

        // This request goes to the payment gateway's base URL from PgwModule rather than API_URL.
        // It needs a stored Client response with pgw_settings, because defaultMerchant supplies
        // the auth token from them. Both query values are added unencoded.
        String server_url = PgwModule.API_URL + "/api/payment-methods/list?id=" + Client.getInstance().clientID()+ "&auth_token=" + Client.getInstance().defaultMerchant().getAuthenticationToken();

        HttpGet myGet = new HttpGet(server_url);
        try {
            HttpResponse response = httpClient.execute(myGet);
            int httpResponseStatusCode = response.getStatusLine().getStatusCode();
            String getResponse = EntityUtils.toString(response.getEntity());
            if (httpResponseStatusCode == 200) {
                Log.i("VMK", "getClientPaymentMethods: " + getResponse);
                // The caller gets the parsed object, or null for a non-200 answer, a failed
                // request or a body that is not a JSON object.
                return new JSONObject(getResponse);

            } else {
                Log.e("VMK", "ApiCaller.getClientPaymentMethods error: " + getResponse);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
