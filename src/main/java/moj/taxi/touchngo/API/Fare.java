/*
 * Holds one process-wide JSON fare response and exposes its fields as strings. Code in the same
 * package stores the response through setApiResponse, and each accessor then reads one key from it
 * with getString. A missing or unreadable key is caught, its stack trace printed, and a fallback
 * returned instead: "invalidID" for the two identifiers, "0" for amount and a fixed placeholder
 * timestamp for created and updated.
 */
package moj.taxi.touchngo.API;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Fare implements Serializable {

    /**
     * Transient, so serialization does not write it. It must be set before any accessor runs,
     * because the accessors dereference it without a null check.
     */
    private transient JSONObject transactionResponse;

    private static volatile Fare sSoleInstance;

    private Fare() {
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static Fare getInstance() {
        if (sSoleInstance == null) {
            synchronized (Fare.class) {
                if (sSoleInstance == null) sSoleInstance = new Fare();
            }
        }

        return sSoleInstance;
    }

    /**
     * Deserialization hands back the existing singleton instead of the newly read copy, so the
     * process keeps one instance.
     */
    protected Object readResolve() {
        return getInstance();
    }

    void setApiResponse(JSONObject response) {
        transactionResponse = response;
    }

    public String fareID() {
        String id = null;

        try {
            id = transactionResponse.getString("fare_id");
        } catch (JSONException e) {
            e.printStackTrace();
            id = "invalidID";
        }

        return id;
    }

    public String driverID() {
        String id = null;

        try {
            id = transactionResponse.getString("driver_id");
        } catch (JSONException e) {
            e.printStackTrace();
            id = "invalidID";
        }

        return id;
    }

    public String amount() {
        String amount = null;

        try {
            amount = transactionResponse.getString("amount");
        } catch (JSONException e) {
            e.printStackTrace();
            amount = "0";
        }

        return amount;
    }


    public String created() {
        String created = null;

        try {
            created = transactionResponse.getString("created");
        } catch (JSONException e) {
            e.printStackTrace();
            created = "1900-01-01 00:00:00";
        }

        return created;
    }

    public String updated() {
        String updated = null;

        try {
            updated = transactionResponse.getString("updated");
        } catch (JSONException e) {
            e.printStackTrace();
            updated = "1900-01-01 00:00:00";
        }

        return updated;
    }

}
