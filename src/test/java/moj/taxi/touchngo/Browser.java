package moj.taxi.touchngo;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the browser's part for a WebView under Robolectric, which loads nothing: it fetches the
 * page the WebView was given, submits its form and reports each URL it goes to to the WebView's
 * client, as a browser would.
 */
public final class Browser {

    private Browser() {
    }

    /**
     * Submits the form of the WebView's page with the given fields and returns the answer's status;
     * the answer's redirect reaches the WebView only when answered is true.
     */
    public static int submit(WebView webView, Map<String, String> fields, boolean answered) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        Matcher model = Pattern.compile("name=\"model\" value=\"([^\"]+)\"").matcher(html);
        if (!action.find() || !model.find()) throw new IOException("no card form: " + html);
        StringBuilder form = new StringBuilder("model=" + model.group(1));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.append('&').append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        go(webView, action.group(1));
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = post.getResponseCode();
        if (answered && post.getHeaderField("Location") != null) go(webView, post.getHeaderField("Location"));
        return status;
    }

    /** The fields a card holder fills in on a card page; a saved card's page asks for the CVV alone. */
    public static Map<String, String> card(String pan, String expiry, String cvv) {
        Map<String, String> card = new LinkedHashMap<>();
        if (pan != null) {
            card.put("card_holder", "Amra Hodzic");
            card.put("pan", pan);
            card.put("expiry", expiry);
        }
        card.put("cvv", cvv);
        return card;
    }

    /** Reports a navigation to the WebView's client. */
    public static void go(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
