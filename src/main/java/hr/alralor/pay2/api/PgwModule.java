/*
 * Builds the object graph for the gateway client: one Gson, an OkHttp client that appends the auth
 * token to every request, and a Retrofit instance whose generated PgwRestApi is wrapped in
 * PgwApiProxy and exposed through getApi. It also exposes web page URL templates derived from the
 * same base URL.
 */
package hr.alralor.pay2.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hr.alralor.pay2.util.Objects;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class PgwModule {
    /**
     * Can be overridden with the pgw.url system property, read once at class load.
     */
    public static final String API_URL = System.getProperty("pgw.url", "https://mobile.pgw-host.example/pgw");
    /**
     * Null, so buildUrl skips it and the URLs carry no version segment.
     */
    private static final String API_VERSION = null;
    private static final String API_AUTH_KEY_QUERY = "auth_token";
    /**
     * Joins to API_URL/default/pay-cvv/%s, leaving a %s placeholder for String.format.
     */
    public static final String API_URL_PAY_CVV = buildUrl(new String[]{API_URL, API_VERSION, "default/pay-cvv/%s"});
    public static final String API_URL_ADD_CARD = buildUrl(new String[]{API_URL, API_VERSION, "default/add-card/%s"});
    public static final String API_URL_ADD_PAYMENT_METHOD = buildUrl(new String[]{API_URL, API_VERSION, "default/add-payment-method/%s"});
    private final String authToken;
    private final Gson gson;
    private final PgwApi api;
    private boolean isDebug;

    /**
     * Joins the non-null parts with single slashes, so parts a, null, b give a/b; slashes already
     * inside parts are kept as they are.
     */
    private static String buildUrl(String... args) {
        StringBuilder url = new StringBuilder();
        boolean first = true;

        for(String arg: args) {
            if (arg != null) {
                if (first) {
                    first = false;
                } else {
                    url.append("/");
                }

                url.append(arg);
            }
        }

        return url.toString();
    }

    /**
     * The token and flag are stored before the client is built because the interceptor and debug
     * check read them; gson is created first since Retrofit and the proxy share it.
     */
    public PgwModule(String authToken, boolean isDebug) {
        Objects.requireNonNull(authToken, "authToken == null");
        this.isDebug = isDebug;
        this.authToken = authToken;
        this.gson = new GsonBuilder().create();
        OkHttpClient okHttpClient = this.provideOkHttpClient();
        RxErrorHandlingCallAdapterFactory provideRxErrorHandlingCallAdapterFactory = this.provideRxErrorHandlingCallAdapterFactory();
        Retrofit retrofit = this.provideRetrofit(this.gson, okHttpClient, provideRxErrorHandlingCallAdapterFactory);
        this.api = this.provideApi(retrofit);
    }

    private OkHttpClient provideOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Rebuilds the URL with auth_token added, so no PgwRestApi method needs to pass
                // the token itself.
                return chain.proceed(request.newBuilder().url(request.url().newBuilder().addQueryParameter(API_AUTH_KEY_QUERY, PgwModule.this.authToken).build()).build());
            }
        });
        if(this.isDebug) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(interceptor);
        }

        return builder.build();
    }

    private Retrofit provideRetrofit(Gson gson, OkHttpClient client, RxErrorHandlingCallAdapterFactory factory) {
        // Retrofit requires a base URL ending in a slash; relative endpoint paths resolve under
        // /api/.
        return new Retrofit.Builder().baseUrl(API_URL + "/api/").addConverterFactory(GsonConverterFactory.create(gson)).addCallAdapterFactory(factory).client(client).build();
    }

    private RxErrorHandlingCallAdapterFactory provideRxErrorHandlingCallAdapterFactory() {
         return RxErrorHandlingCallAdapterFactory.create();
    }

    private PgwApi provideApi(Retrofit retrofit) {
        return new PgwApiProxy(retrofit.create(PgwRestApi.class), this.gson);
    }

    public PgwApi getApi() {
        return this.api;
    }
}
