/*
 * Turns any object into Gson JSON and then into URL-safe Base64 with no line breaks, and turns
 * such Base64 back into the JSON text; a null input gives null.
 */
package hr.alralor.pay2.util;

import android.util.Base64;

import com.google.gson.Gson;

public final class Base64Resolver implements InputResolver {

    private final Gson gson;

    public Base64Resolver(Gson gson) {
        this.gson = gson;
    }

    public <T> String encode(T data) {
        if (data == null) {
            return null;
        }
        String json = gson.toJson(data);
        // URL_SAFE uses '-' and '_' in place of '+' and '/', so the output has no '/' and can be
        // the last path segment that RedirectResolver.notifyDelegate splits off.
        return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public String decode(String data) {
        if (data == null) {
            return null;
        }
        // Returns the decoded JSON text only; callers parse it with Gson themselves.
        return new String(Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP));
    }
}
