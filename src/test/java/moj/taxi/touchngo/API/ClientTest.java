/*
 * Checks how the process-wide Client and Transaction singletons read a login response. Each test
 * loads a JSONObject through setApiResponse and reads fields back through the getters: fallbacks
 * for null or missing client fields, the five gateway settings a merchant needs, Java
 * serialization of the transaction and ids with no response.
 */
package moj.taxi.touchngo.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /**
     * Loads the JSON into the shared Client and returns that same instance, so a later call
     * replaces what an earlier test left.
     */
    private static Client session(String json) throws Exception {
        Client.getInstance().setApiResponse(new JSONObject(json));
        return Client.getInstance();
    }

    @Test
    public void nullAndMissingClientFieldsReadAsTheirFallbacks() throws Exception {
        Client client = session("{\"session_id\":\"s\",\"client\":{\"client_id\":\"7\",\"first_name\":null,\"email\":null,"
                + "\"phone\":null,\"city\":null,\"booking_timeout\":\"soon\"}}");
        assertNull(client.firstName());
        assertEquals("", client.lastName());
        // JSON null in email reads back as the text "null", while first_name, phone and city read
        // back as Java null.
        assertEquals("null", client.email());
        assertNull(client.phone());
        assertNull(client.city());
        assertEquals("", client.birthDate());
        // An unparsable booking_timeout of "soon" falls back to 60, and the missing booking_delay
        // falls back to 2.
        assertEquals(60, client.bookingTimeout());
        assertEquals(2, client.bookingDelay());
        assertNull(client.fare());
        assertNull(client.defaultMerchant());
    }

    @Test
    public void aMerchantNeedsAllFivePgwSettings() throws Exception {
        String settings = "\"merchant_id\":\"m\",\"auth_token\":\"t\",\"authenticity_token\":\"a\",\"merchant_key\":\"k\"";
        // The first response lacks only client_secret, which is enough for defaultMerchant to give
        // null.
        assertNull(session("{\"pgw_settings\":{" + settings + "}}").defaultMerchant());
        assertNotNull(session("{\"pgw_settings\":{" + settings + ",\"client_secret\":\"c\"}}").defaultMerchant());
    }

    @Test
    public void theTransactionSerializesWithAResponseSet() throws Exception {
        Transaction.getInstance().setApiResponse(new JSONObject("{\"fare_id\":\"F100\"}"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(Transaction.getInstance());
        // assertSame shows that reading the bytes back resolves to the existing singleton, not a
        // new copy.
        assertSame(Transaction.getInstance(), new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
        // Clears the shared response so later tests in the same process start with no transaction.
        Transaction.getInstance().setApiResponse(null);
    }

    @Test
    public void noSessionMeansNoIds() {
        // A null response stands for no login, and both id getters then return null.
        Client.getInstance().setApiResponse(null);
        assertNull(Client.getInstance().clientID());
        assertNull(Client.getInstance().sessionID());
    }
}
