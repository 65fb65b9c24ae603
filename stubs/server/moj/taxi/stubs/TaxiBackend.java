// Stand-in for the taxi backend, which can't be had here: a small working server on this machine
// that keeps clients, sessions, vehicles, bookings and fares, loaded from a data file
// (stubs/taxi-backend.json), and answers the app's calls from that state.
package moj.taxi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps its state in the JSON object loaded from the data file, changing it in place, plus an
 * in-memory map from session id to client id that login fills with random UUIDs. handle routes on
 * the path; most calls check that the session_id parameter maps to the client concerned. Vehicle
 * search keeps free vehicles within max_distance_km by great-circle distance, nearest first.
 * Booking is refused while an accepted, uncompleted and uncanceled booking exists. Booking lists
 * come ten at a time from the offset, newest created_at first. The data file is never written
 * back.
 */
public class TaxiBackend extends StubServer {

    private final JsonObject data;
    private final Map<String, String> sessions = new HashMap<>();

    public TaxiBackend(Path dataFile) throws IOException {
        data = readJson(dataFile);
    }

    /** The stored state, for a test to look at or prepare. */
    public JsonObject data() {
        return data;
    }

    @Override
    protected Response handle(Request request) {
        String[] parts = request.path.split("/");
        if (request.path.equals("clients/login")) return login(request);
        if (request.path.equals("vehicles/locations")) return vehicles(request);
        if (request.path.equals("clients/book")) return book(request);
        if (request.path.equals("transaction")) return transaction(request);
        if (parts.length == 4 && parts[0].equals("clients") && parts[2].equals("session")) {
            return parts[1].equals(sessions.get(parts[3])) ? Response.json(200, sessionAnswer(parts[3]))
                    : Response.error(401, "Sesija nije važeća.");
        }
        if (parts.length == 3 && parts[0].equals("clients") && parts[2].equals("cancel_booking")) return cancel(parts[1], request);
        if (parts.length == 3 && parts[0].equals("clients") && parts[2].equals("booking")) return bookings(parts[1], request);
        if (parts.length == 2 && parts[0].equals("clients") && request.method.equals("DELETE")) return logout(parts[1]);
        return Response.error(404, "Nepoznat zahtjev.");
    }

    private Response login(Request request) {
        JsonObject client = find("clients", "email", request.param("email"));
        if (client == null || !client.get("password").getAsString().equals(request.param("password"))) {
            return Response.error(401, "Pogrešan email ili lozinka.");
        }
        client.addProperty("device_id", request.param("device_id"));
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, client.get("client_id").getAsString());
        return Response.json(200, sessionAnswer(sessionId));
    }

    private JsonObject sessionAnswer(String sessionId) {
        String clientId = sessions.get(sessionId);
        JsonObject client = find("clients", "client_id", clientId);
        JsonObject answer = new JsonObject();
        answer.addProperty("session_id", sessionId);
        JsonObject shown = new JsonObject();
        for (String field : new String[]{"client_id", "first_name", "last_name", "email", "phone", "city", "birth_date",
                "gender", "booking_timeout", "booking_delay"}) {
            shown.add(field, client.get(field));
        }
        answer.add("client", shown);
        answer.add("vehicles", data.get("vehicles"));
        for (JsonElement fare : data.getAsJsonArray("fares")) {
            JsonObject f = fare.getAsJsonObject();
            if (f.get("client_id").getAsString().equals(clientId) && f.get("status").getAsString().equals("active")) {
                answer.add("fare", fareAnswer(f));
            }
        }
        answer.add("pgw_settings", data.get("pgw_settings"));
        return answer;
    }

    private Response vehicles(Request request) {
        if (request.param("latitude") == null || request.param("longitude") == null) {
            return Response.json(200, data.get("vehicles"));
        }
        final double latitude = Double.parseDouble(request.param("latitude"));
        final double longitude = Double.parseDouble(request.param("longitude"));
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement vehicle : data.getAsJsonArray("vehicles")) {
            JsonObject v = vehicle.getAsJsonObject();
            if (v.get("in_use").getAsInt() == 0 && distanceKm(v, latitude, longitude) <= maxDistanceKm()) near.add(v);
        }
        if (near.isEmpty()) return Response.error(404, "no free vehicles near you");
        near.sort(Comparator.comparingDouble(v -> distanceKm(v, latitude, longitude)));
        JsonArray answer = new JsonArray();
        for (JsonObject v : near) answer.add(v);
        return Response.json(200, answer);
    }

    private Response book(Request request) {
        String clientId = sessions.get(request.param("session_id"));
        if (clientId == null) return Response.error(401, "Sesija nije važeća.");
        JsonObject client = find("clients", "client_id", clientId);
        if (!client.get("activated").getAsBoolean()) return Response.error(403, "Please activate your account first.");
        for (JsonElement booking : data.getAsJsonArray("bookings")) {
            JsonObject b = booking.getAsJsonObject();
            if (b.get("client_id").getAsString().equals(clientId) && !b.has("canceled")
                    && b.get("accepted").getAsString().equals("1") && b.get("completed").getAsString().equals("0")) {
                return Response.error(409, "Your last ride is not completed yet.");
            }
        }
        JsonObject vehicle = find("vehicles", "vehicle_id", request.param("vehicle_id"));
        if (vehicle == null || vehicle.get("in_use").getAsInt() != 0) return Response.error(409, "vehicle not available");
        double latitude = Double.parseDouble(request.param("latitude"));
        double longitude = Double.parseDouble(request.param("longitude"));
        if (distanceKm(vehicle, latitude, longitude) > maxDistanceKm()) return Response.error(409, "vehicle too far");

        JsonObject booking = new JsonObject();
        booking.addProperty("booking_id", String.valueOf(data.getAsJsonArray("bookings").size() + 1));
        booking.addProperty("client_id", clientId);
        booking.addProperty("vehicle_id", vehicle.get("vehicle_id").getAsString());
        booking.addProperty("created_at", now());
        booking.addProperty("address", request.param("address"));
        booking.addProperty("city", request.param("city"));
        booking.addProperty("zip", request.param("zip"));
        booking.addProperty("source", request.param("source"));
        booking.addProperty("accepted", "0");
        booking.addProperty("completed", "0");
        booking.addProperty("taxi_nr", vehicle.get("taxi_nr").getAsString());
        data.getAsJsonArray("bookings").add(booking);
        return Response.json(200, booking);
    }

    private Response cancel(String clientId, Request request) {
        if (!clientId.equals(sessions.get(request.param("session_id")))) return Response.error(401, "Sesija nije važeća.");
        int canceled = 0;
        for (JsonElement booking : data.getAsJsonArray("bookings")) {
            JsonObject b = booking.getAsJsonObject();
            if (b.get("client_id").getAsString().equals(clientId) && b.get("completed").getAsString().equals("0") && !b.has("canceled")) {
                b.addProperty("canceled", request.param("cancel_reason"));
                canceled++;
            }
        }
        for (JsonElement fare : data.getAsJsonArray("fares")) {
            JsonObject f = fare.getAsJsonObject();
            if (f.get("client_id").getAsString().equals(clientId) && f.get("status").getAsString().equals("active")) {
                f.addProperty("status", "canceled");
                canceled++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("canceled", canceled);
        return Response.json(200, answer);
    }

    private Response bookings(String clientId, Request request) {
        if (!clientId.equals(sessions.get(request.param("session_id")))) return Response.error(401, "Sesija nije važeća.");
        int offset = request.param("offset") == null ? 0 : Integer.parseInt(request.param("offset"));
        List<JsonObject> own = new ArrayList<>();
        for (JsonElement booking : data.getAsJsonArray("bookings")) {
            if (booking.getAsJsonObject().get("client_id").getAsString().equals(clientId)) own.add(booking.getAsJsonObject());
        }
        own.sort(Comparator.comparing((JsonObject b) -> b.get("created_at").getAsString()).reversed());
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(offset + 10, own.size()); i++) page.add(own.get(i));
        return Response.json(200, page);
    }

    private Response logout(String clientId) {
        if (find("clients", "client_id", clientId) == null) return Response.error(404, "Nepoznat klijent.");
        sessions.values().removeIf(clientId::equals);
        return Response.json(204, new JsonObject());
    }

    private Response transaction(Request request) {
        String clientId = sessions.get(request.param("session_id"));
        if (clientId == null) return Response.error(401, "Sesija nije važeća.");
        JsonObject fare = find("fares", "fare_id", request.param("fare_id"));
        if (fare == null || !fare.get("client_id").getAsString().equals(clientId)) return Response.error(404, "Nepoznata vožnja.");
        if (request.method.equals("POST")) {
            fare.addProperty("status", request.param("status"));
            fare.addProperty("transaction_id", request.param("transaction_id"));
            fare.addProperty("card_type", request.param("card_type"));
            fare.addProperty("updated", now());
        }
        return Response.json(200, fareAnswer(fare));
    }

    private JsonObject fareAnswer(JsonObject fare) {
        JsonObject answer = fare.deepCopy();
        answer.remove("client_id");
        answer.add("pgw_settings", data.get("pgw_settings"));
        return answer;
    }

    private JsonObject find(String list, String field, String value) {
        return find(data.getAsJsonArray(list), field, value);
    }

    private double maxDistanceKm() {
        return data.get("max_distance_km").getAsDouble();
    }

    private static double distanceKm(JsonObject vehicle, double latitude, double longitude) {
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(vehicle.get("latitude").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(vehicle.get("longitude").getAsDouble() - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
