/*
 * Keeps the current transaction response from the API and reads its fields on demand. A caller
 * stores the JSON through setApiResponse, and PickPaymentMethodActivity tests apiResponse() for
 * null to tell whether a transaction is in progress. Each string accessor reads one key. If the
 * key is missing or unreadable, it prints the stack trace and returns a fallback: null for fareID,
 * "invalidTransaction" for the id, "failed" for status and "0" for amount. merchantInfo builds the
 * gateway merchant from the nested "pgw_settings" object.
 */
package moj.taxi.touchngo.API;

import hr.alralor.pay2.data.Merchant;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Serializable {

  /**
   * Transient, so serialization skips it. Because readResolve returns the existing singleton,
   * whatever response that instance already holds in this process is kept.
   */
  private transient JSONObject apiResponse;

  private static volatile Transaction sSoleInstance;
  //private constructor.
  private Transaction() {
    //Prevent form the reflection api.
    if (sSoleInstance != null) {
      throw new RuntimeException("Use getInstance() method to get the "
              + "single instance of this class.");
    }
  }

  /**
   * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
   * built instance. The second check inside the lock stops two threads from each creating one.
   */
  public static Transaction getInstance() {
    if (sSoleInstance == null) { //if there is no instance available... create new one
      synchronized (Transaction.class) {
        if (sSoleInstance == null) sSoleInstance = new Transaction();
      }
    }

    return sSoleInstance;
  }



  //Make singleton from serialize and deserialize operation.
  protected Object readResolve() {
    return getInstance();
  }

  public void setApiResponse(JSONObject response) {
    apiResponse = response;
  }

  public JSONObject apiResponse() {
    return apiResponse;
  }

  public String fareID() {
    String fareID = null;

    try {
      fareID = apiResponse.getString("fare_id");
    } catch (JSONException e) {
      e.printStackTrace();
      fareID = null;
    }

    return fareID;
  }

  public String transactionID() {
    String transactionID = null;

    try {
      transactionID = apiResponse.getString("transaction_id");
    } catch (JSONException e) {
      e.printStackTrace();
      transactionID = "invalidTransaction";
    }

    return transactionID;
  }

  public String transactionStatus() {
    String status = null;

    try {
      status = apiResponse.getString("status");
    } catch (JSONException e) {
      e.printStackTrace();
      status = "failed";
    }

    return status;
  }

  public String amount() {
    String amount = null;

    try {
      amount = apiResponse.getString("amount");
    } catch (JSONException e) {
      e.printStackTrace();
      amount = "0";
    }

    return amount;
  }

  public String created() {
    String created = null;

    try {
      created = apiResponse.getString("created");
    } catch (JSONException e) {
      e.printStackTrace();
      created = "1900-01-01 00:00:00";
    }

    return created;
  }

  public String updated() {
    String updated = null;

    try {
      updated = apiResponse.getString("updated");
    } catch (JSONException e) {
      e.printStackTrace();
      updated = "1900-01-01 00:00:00";
    }

    return updated;
  }

  /**
   * Returns null when "pgw_settings" is absent. It also returns null when any of the five nested
   * string keys is missing, because the JSONException is caught and logged before merchant is
   * assigned.
   */
  public Merchant merchantInfo() {
    Merchant merchant = null;

    try {
      if (apiResponse.has("pgw_settings")) {
        merchant = new Merchant(apiResponse.getJSONObject("pgw_settings").getString("merchant_id"),
                apiResponse.getJSONObject("pgw_settings").getString("auth_token"),
                apiResponse.getJSONObject("pgw_settings").getString("authenticity_token"),
                apiResponse.getJSONObject("pgw_settings").getString("merchant_key"),
                apiResponse.getJSONObject("pgw_settings").getString("client_secret"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return merchant;
  }

}
