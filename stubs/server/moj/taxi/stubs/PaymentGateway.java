// Stand-in for the card-payment gateway, which can't be had here: a small working server on this
// machine with the gateway's API (under api/) and its card pages (under default/). It keeps the
// merchants, saved cards, orders, transactions and errors, loaded from a data file
// (stubs/payment-gateway.json), decides each payment from the card data and answers from that state.
package moj.taxi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.YearMonth;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Answers the payment gateway's HTTP API from the JSON data file plus maps of the orders,
 * transactions and errors made at run time. handle sends default/ paths to the card pages and the
 * three form posts to pay. Every other api/ path first needs a merchant found by auth_token. A
 * card page carries the Base64 model it was given, and posting the form sends that model back.
 * verifiedMerchant then checks the model's digest, and pay stores a card, approves a payment or
 * records a failure before redirecting with the result Base64-encoded in the URL.
 */
public class PaymentGateway extends StubServer {

    /**
     * This holds the parsed data file. Its merchants array is read, and its payment_methods array
     * is changed in place by delete, update and added cards.
     */
    private final JsonObject data;
    /**
     * Orders are keyed by order number, so a later payment with the same number replaces the
     * earlier order. Each order holds either a transaction or an error reason.
     */
    private final Map<String, JsonObject> orders = new HashMap<>();
    /**
     * These are the approved and declined transactions by id, which check-transaction-id reads.
     */
    private final Map<Integer, JsonObject> transactions = new HashMap<>();
    private final Map<Integer, JsonObject> errors = new HashMap<>();
    /**
     * One counter supplies card ids (pm-1000 and up), transaction ids and error ids, so none of
     * them repeat; a failure uses two ids in a row.
     */
    private int nextId = 1000;

    public PaymentGateway(Path dataFile) throws IOException {
        data = readJson(dataFile);
    }

    /** The saved cards, for a test to look at or prepare. */
    public JsonArray paymentMethods() {
        return data.getAsJsonArray("payment_methods");
    }

    @Override
    protected Response handle(Request request) {
        String path = request.path;
        // The three form posts are matched before the auth_token check because they are verified
        // by the digest inside their model instead.
        if (path.startsWith("default/")) return page(path.substring("default/".length()));
        if (path.equals("api/add-card")) return pay(request, "add-card");
        if (path.equals("api/pay-cvv")) return pay(request, "pay-cvv");
        if (path.equals("api/process-add-payment-method")) return pay(request, "add-payment-method");
        if (!path.startsWith("api/")) return Response.error(404, "Not found");
        // The merchant found here limits what the call may touch: cards and orders of any other
        // merchant are treated as not found.
        JsonObject merchant = find(data.getAsJsonArray("merchants"), "auth_token", request.param("auth_token"));
        if (merchant == null) return Response.error(401, "Not authorized");
        path = path.substring("api/".length());
        String merchantId = merchant.get("merchant_id").getAsString();
        switch (path) {
            case "payment-methods/list": return list(merchantId, request.param("id"));
            case "payment-method/delete": return delete(merchantId, request.param("id"));
            case "payment-method/update": return update(merchantId, request.param("id"), request.param("expiry_date"));
            case "check-order": return checkOrder(merchant, request, false);
            case "check-order-id": return checkOrder(merchant, request, true);
            case "charge": return charge(merchant, new JsonParser().parse(request.body).getAsJsonObject());
            default:
        }
        if (path.startsWith("check-transaction-id/")) {
            JsonObject transaction = transactions.get(Integer.valueOf(path.substring("check-transaction-id/".length())));
            if (transaction == null) return Response.error(404, "Transaction not found");
            JsonObject answer = new JsonObject();
            // Only these four fields are copied, so the card and amount details of the transaction
            // are left out of this answer.
            for (String field : new String[]{"id", "response_code", "approval_code", "status"}) answer.add(field, transaction.get(field));
            return Response.json(200, answer);
        }
        if (path.startsWith("get-error/")) {
            JsonObject error = errors.get(Integer.valueOf(path.substring("get-error/".length())));
            return error == null ? Response.error(404, "Error not found") : Response.json(200, error);
        }
        return Response.error(404, "Not found");
    }

    /**
     * Returns the cards that belong to both this merchant and the given user id. An unknown user
     * gets an empty payment_methods array with status 200.
     */
    private Response list(String merchantId, String userId) {
        JsonArray cards = new JsonArray();
        for (JsonElement card : paymentMethods()) {
            JsonObject c = card.getAsJsonObject();
            if (c.get("merchant_id").getAsString().equals(merchantId) && c.get("user_id").getAsString().equals(userId)) cards.add(c);
        }
        JsonObject answer = new JsonObject();
        answer.add("payment_methods", cards);
        return Response.json(200, answer);
    }

    /**
     * Removes through the iterator, so the data array itself shrinks. A card with the right alias
     * that belongs to another merchant counts as not found.
     */
    private Response delete(String merchantId, String alias) {
        for (Iterator<JsonElement> it = paymentMethods().iterator(); it.hasNext(); ) {
            JsonObject card = it.next().getAsJsonObject();
            if (card.get("id").getAsString().equals(alias) && card.get("merchant_id").getAsString().equals(merchantId)) {
                it.remove();
                return status("deleted");
            }
        }
        return refusal(404, "not_deleted", "Payment method not found");
    }

    private Response update(String merchantId, String alias, String expiryDate) {
        JsonObject card = find(paymentMethods(), "id", alias);
        if (card == null || !card.get("merchant_id").getAsString().equals(merchantId)) {
            return refusal(404, "not_updated", "Payment method not found");
        }
        // The expiry date must be in YearMonth form. For example, "2027-03" is stored as year "27"
        // and month "3", the form savedCardExpiry reads back.
        YearMonth expiry;
        try {
            expiry = YearMonth.parse(expiryDate);
        } catch (RuntimeException e) {
            return refusal(422, "not_updated", "Invalid expiry date");
        }
        // isBefore is strict, so the current month is still accepted.
        if (expiry.isBefore(YearMonth.now())) return refusal(422, "not_updated", "Expiry date in the past");
        card.addProperty("year", String.format("%02d", expiry.getYear() % 100));
        card.addProperty("month", String.valueOf(expiry.getMonthValue()));
        return status("updated");
    }

    /**
     * The digest is the SHA-1 hex of merchant_key followed by the order number. An order that
     * failed answers 402 with its stored reason. With showOrder the call returns a summary of the
     * order instead of the whole transaction.
     */
    private Response checkOrder(JsonObject merchant, Request request, boolean showOrder) {
        String orderNumber = request.param("order_number");
        if (!sha1(merchant.get("merchant_key").getAsString() + orderNumber).equals(request.param("digest"))) {
            return Response.error(401, "Invalid digest");
        }
        JsonObject order = orders.get(orderNumber);
        if (order == null || !order.get("merchant_id").getAsString().equals(merchant.get("merchant_id").getAsString())) {
            return Response.error(404, "Order not found");
        }
        if (!order.has("transaction")) return Response.error(402, order.get("error").getAsString());
        JsonObject transaction = order.getAsJsonObject("transaction");
        if (!showOrder) return Response.json(200, transaction);
        JsonObject answer = new JsonObject();
        answer.add("masked_pan", transaction.get("masked_pan"));
        answer.add("cc_type", transaction.get("card_type"));
        answer.addProperty("amount", transaction.get("amount").getAsLong());
        answer.add("currency", order.get("currency"));
        answer.add("approval_code", transaction.get("approval_code"));
        answer.add("response_code", transaction.get("response_code"));
        answer.add("status", transaction.get("status"));
        answer.add("created_at", order.get("created_at"));
        return Response.json(200, answer);
    }

    /**
     * This charges a saved card without a card page. The source alias must name a card of this
     * merchant that has not expired, and the model built from the request and the card goes
     * through the same approve as a card-form payment.
     */
    private Response charge(JsonObject merchant, JsonObject charge) {
        JsonObject card = find(paymentMethods(), "id", string(charge, "source"));
        if (card == null || !card.get("merchant_id").getAsString().equals(merchant.get("merchant_id").getAsString())) {
            return Response.error(404, "Payment method not found");
        }
        if (savedCardExpiry(card).isBefore(YearMonth.now())) return Response.error(402, "Card expired");
        JsonObject model = new JsonObject();
        model.add("order_number", charge.get("order_number"));
        model.add("amount", charge.get("amount"));
        model.add("currency", charge.get("currency"));
        model.add("card_holder", card.get("name"));
        model.add("user_id", card.get("user_id"));
        model.add("pm_alias", card.get("id"));
        return Response.json(200, approve(merchant, model, card.get("masked_pan").getAsString(), card.get("card_type").getAsString(),
                expiryDigits(savedCardExpiry(card))));
    }

    /** A card page: the model is checked against the merchant's secrets and a plain card form is shown. */
    private Response page(String path) {
        // The path is made of the kind, a slash and the encoded model, such as pay-cvv followed by
        // the Base64 text; a path without a slash has no model.
        int slash = path.indexOf('/');
        if (slash < 0) return Response.error(404, "Not found");
        String kind = path.substring(0, slash), encoded = path.substring(slash + 1);
        JsonObject model = decode(encoded);
        // The model is verified against this kind because each kind hashes different fields in a
        // different order.
        JsonObject merchant = verifiedMerchant(kind, model);
        if (merchant == null) {
            return new Response(403, "text/html; charset=utf-8", "<html><body><p>Invalid order</p></body></html>", null);
        }
        // The add-payment-method form posts to process-add-payment-method, and the other kinds
        // post to their own path; handle sends all three to pay.
        String action = kind.equals("add-payment-method") ? "process-add-payment-method" : kind;
        // The encoded model goes back unchanged in a hidden field, so pay can decode it and verify
        // it again.
        StringBuilder form = new StringBuilder("<html><body><form method=\"post\" action=\"" + baseUrl + "/api/" + action + "\">"
                + "<input type=\"hidden\" name=\"model\" value=\"" + encoded + "\">");
        if (kind.equals("pay-cvv")) {
            JsonObject card = find(paymentMethods(), "id", string(model, "pm_alias"));
            form.append("<p>").append(card == null ? "" : card.get("masked_pan").getAsString()).append("</p>");
        } else {
            form.append("<input name=\"card_holder\" value=\"").append(model.has("card_holder") ? string(model, "card_holder") : "")
                    .append("\"><input name=\"pan\"><input name=\"expiry\" placeholder=\"MM/YY\">");
        }
        form.append("<input name=\"cvv\"><button type=\"submit\">OK</button></form></body></html>");
        return Response.html(form.toString());
    }

    /** A submitted card form: the payment is decided from the card data and the page redirects to its result. */
    private Response pay(Request request, String kind) {
        // A model that does not decode becomes null, and verifiedMerchant then returns null, which
        // gives 403.
        JsonObject model = decode(request.param("model"));
        JsonObject merchant = verifiedMerchant(kind, model);
        if (merchant == null) {
            return Response.error(403, "Invalid order");
        }
        // A missing CVV becomes empty text, so it later fails the three-digit check.
        String cvv = request.param("cvv") == null ? "" : request.param("cvv");
        String pan, cardType, expiry;
        int code = 0;
        String reason = null;
        if (kind.equals("pay-cvv")) {
            JsonObject card = find(paymentMethods(), "id", string(model, "pm_alias"));
            // The saved card must belong to the merchant the model names. Otherwise a failure with
            // code 1011 and empty card fields is recorded.
            if (card == null || !card.get("merchant_id").getAsString().equals(string(model, "merchant_id"))) {
                return failure(kind, model, merchant, 1011, "Card not found", "", "", "");
            }
            pan = card.get("masked_pan").getAsString();
            cardType = card.get("card_type").getAsString();
            expiry = expiryDigits(savedCardExpiry(card));
            model.add("card_holder", card.get("name"));
            model.add("user_id", card.get("user_id"));
            if (savedCardExpiry(card).isBefore(YearMonth.now())) {
                code = 1001;
                reason = "Card expired";
            }
        } else {
            model.addProperty("card_holder", request.param("card_holder"));
            String digits = request.param("pan") == null ? "" : request.param("pan").replace(" ", "");
            // The expiry must be written MM/YY. For example, "3/27" gives March 2027, while
            // "13/27", "03/2027" or text without a slash give null, which is refused as expired.
            String[] monthYear = request.param("expiry") == null ? new String[0] : request.param("expiry").split("/");
            YearMonth cardExpiry = monthYear.length == 2 && monthYear[0].matches("\\d{1,2}") && monthYear[1].matches("\\d{2}")
                    && Integer.parseInt(monthYear[0]) >= 1 && Integer.parseInt(monthYear[0]) <= 12
                    ? YearMonth.of(2000 + Integer.parseInt(monthYear[1]), Integer.parseInt(monthYear[0])) : null;
            // Masking keeps the first six and the last four digits, so a 16-digit number shows six
            // digits, six stars and four digits. A number with fewer than ten digits is kept as
            // typed.
            pan = digits.length() >= 10 ? digits.substring(0, 6) + "*".repeat(digits.length() - 10) + digits.substring(digits.length() - 4) : digits;
            cardType = digits.startsWith("4") ? "visa" : digits.startsWith("5") ? "master" : "card";
            expiry = cardExpiry == null ? "" : expiryDigits(cardExpiry);
            // The checks run in order: number, then expiry, then CVV. Only the first failure is
            // reported, so a bad number together with a bad CVV gives 1804.
            if (!luhn(digits)) {
                code = 1804;
                reason = "Invalid card number";
            } else if (cardExpiry == null || cardExpiry.isBefore(YearMonth.now())) {
                code = 1001;
                reason = "Card expired";
            }
        }
        if (reason == null && !cvv.matches("\\d{3}")) {
            code = 1050;
            reason = "Transaction declined: invalid CVV";
        }
        if (reason != null) return failure(kind, model, merchant, code, reason, pan, cardType, expiry);

        // A card form that passes every check stores a new saved card instead of approving a
        // payment. Its expiry digits are split so that, for example, "2703" becomes year "27" and
        // month "3".
        if (kind.equals("add-payment-method")) {
            JsonObject card = new JsonObject();
            card.addProperty("id", "pm-" + nextId++);
            card.add("name", model.get("card_holder"));
            card.add("user_id", model.get("user_id"));
            card.addProperty("card_type", cardType);
            card.addProperty("masked_pan", pan);
            card.addProperty("year", expiry.substring(0, 2));
            card.addProperty("month", String.valueOf(Integer.parseInt(expiry.substring(2))));
            card.add("merchant_id", merchant.get("merchant_id"));
            card.addProperty("expires_soon", false);
            paymentMethods().add(card);
            return Response.redirect(baseUrl + "/api/add-payment-method-success/" + encode(card));
        }
        return Response.redirect(baseUrl + "/api/success/" + encode(approve(merchant, model, pan, cardType, expiry)));
    }

    /**
     * The approval code is the id times 7919, modulo 1000000, padded to six digits; id 1000 gives
     * 7919000 and so "919000". An order is created under the model's order number, or replaces an
     * older one with that number, and points at this transaction so check-order can return it.
     */
    private JsonObject approve(JsonObject merchant, JsonObject model, String pan, String cardType, String expiry) {
        int id = nextId++;
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", id);
        transaction.addProperty("card_type", cardType);
        transaction.add("pm_alias", model.get("pm_alias"));
        transaction.add("ch_email", model.get("email"));
        transaction.add("ch_full_name", model.get("card_holder"));
        transaction.addProperty("response_code", "0000");
        transaction.addProperty("approval_code", String.format("%06d", (id * 7919L) % 1000000));
        transaction.addProperty("status", "approved");
        transaction.add("merchant_id", merchant.get("merchant_id"));
        transaction.addProperty("masked_pan", pan);
        transaction.addProperty("response_message", "approved");
        // The model must carry a numeric amount. A missing amount becomes "null" through string,
        // and parseFloat then throws.
        transaction.addProperty("amount", Float.parseFloat(string(model, "amount")));
        transaction.addProperty("expiry_date", expiry);
        transaction.add("user_id", model.get("user_id"));
        transactions.put(id, transaction);
        JsonObject order = order(model, merchant);
        order.add("transaction", transaction);
        return transaction;
    }

    /**
     * Records a decline in three places: an error for get-error, a declined transaction for
     * check-transaction-id, and an order holding the reason, which check-order returns with 402.
     * The redirect carries both ids, and a card form that was adding a card goes to
     * add-payment-method-error instead.
     */
    private Response failure(String kind, JsonObject model, JsonObject merchant, int code, String reason, String pan,
                             String cardType, String expiry) {
        // Two ids are taken one after the other: with nextId at 1000, the transaction gets 1000
        // and the error gets 1001.
        int transactionId = nextId++;
        int errorId = nextId++;
        JsonObject detailed = new JsonObject();
        detailed.addProperty("code", code);
        detailed.addProperty("error", reason);
        JsonArray list = new JsonArray();
        list.add(reason);
        detailed.add("errors", list);
        errors.put(errorId, detailed);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", transactionId);
        transaction.addProperty("response_code", String.valueOf(code));
        transaction.addProperty("status", "declined");
        transactions.put(transactionId, transaction);
        order(model, merchant).addProperty("error", reason);

        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("library_error", false);
        error.addProperty("error", reason);
        error.addProperty("definite_error", true);
        error.addProperty("error_id", errorId);
        error.addProperty("transaction_id", transactionId);
        error.addProperty("masked_pan", pan);
        error.add("full_name", model.get("card_holder"));
        error.addProperty("card_type", cardType);
        error.add("pm_alias", model.get("pm_alias"));
        String result = kind.equals("add-payment-method") ? "add-payment-method-error" : "error";
        return Response.redirect(baseUrl + "/api/" + result + "/" + encode(error));
    }

    private JsonObject order(JsonObject model, JsonObject merchant) {
        JsonObject order = new JsonObject();
        order.add("merchant_id", merchant.get("merchant_id"));
        order.add("currency", model.get("currency"));
        order.addProperty("created_at", now());
        orders.put(string(model, "order_number"), order);
        return order;
    }

    /**
     * Every kind hashes the merchant id, auth token and client secret together with some model
     * fields, each kind in its own order. A missing field enters the hash as the text "null".
     * add-payment-method, like any other kind not named here, uses the default.
     */
    private String digestOf(String kind, JsonObject m, JsonObject merchant) {
        String authToken = merchant.get("auth_token").getAsString(), secret = merchant.get("client_secret").getAsString();
        String merchantId = merchant.get("merchant_id").getAsString();
        switch (kind) {
            case "add-card":
                return sha1(merchantId + authToken + string(m, "order_number") + string(m, "sign") + string(m, "amount")
                        + string(m, "currency") + secret);
            case "pay-cvv":
                return sha1(merchantId + string(m, "pm_alias") + authToken + string(m, "order_number") + string(m, "sign")
                        + string(m, "amount") + string(m, "currency") + secret);
            default:
                return sha1(merchantId + string(m, "order_number") + authToken + secret);
        }
    }

    /** The merchant that the model names, when the model's digest matches that merchant's secrets; else null. */
    private JsonObject verifiedMerchant(String kind, JsonObject model) {
        // The model names its merchant through merchant_id, and a null model gives null at once.
        JsonObject merchant = model == null ? null : find(data.getAsJsonArray("merchants"), "merchant_id", string(model, "merchant_id"));
        return merchant != null && digestOf(kind, model, merchant).equals(string(model, "digest")) ? merchant : null;
    }

    private static YearMonth savedCardExpiry(JsonObject card) {
        // The year is two digits added to 2000, and the month runs from 1 to 12; year "27" with
        // month "3" is March 2027.
        return YearMonth.of(2000 + Integer.parseInt(card.get("year").getAsString()), Integer.parseInt(card.get("month").getAsString()));
    }

    /** An expiry date as the gateway writes it: two digits of the year, two of the month. */
    private static String expiryDigits(YearMonth expiry) {
        return String.format("%02d%02d", expiry.getYear() % 100, expiry.getMonthValue());
    }

    /**
     * Only strings of 12 to 19 digits can pass. Counting from the right, every second digit is
     * doubled, with 9 taken off when the result is over 9. For example, 4111111111111111 gives 7
     * doubled ones (14), 4 doubled (8) and 8 plain ones (8), for a total of 30, which ends in 0,
     * so the number passes.
     */
    private static boolean luhn(String digits) {
        if (!digits.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static Response status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return Response.json(200, answer);
    }

    /** A refused change of a saved card, in the body that the payment method errors read. */
    private static Response refusal(int code, String status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        JsonArray list = new JsonArray();
        list.add(message);
        answer.add("errors", list);
        return Response.json(code, answer);
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        // A field that is missing or JSON null becomes the text "null", and it enters digests,
        // order keys and form values in that form.
        return value == null || value.isJsonNull() ? "null" : value.getAsString();
    }

    private static JsonObject decode(String encoded) {
        try {
            // The input is URL-safe Base64 of JSON text. Bad Base64, bad JSON or JSON that is not
            // an object all give null.
            return new JsonParser().parse(new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String encode(JsonObject json) {
        // This uses the same URL-safe alphabet that decode reads, so the models and results put
        // into URLs decode back.
        return Base64.getUrlEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // The result is lowercase hex with two characters per byte, 40 characters for SHA-1's
            // 20 bytes.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
