/*
 * Hosts the payment gateway pages in a JavaScript-enabled WebView. Every add-card, pay-CVV or
 * add-payment-method call encodes its model with Base64Resolver into a PgwModule URL and loads it.
 * Each URL the page then navigates to goes through shouldOverrideUrlLoading to a RedirectResolver,
 * which notifies the lifecycle adapter's delegate. initialize must run first, because it builds
 * the input resolver and configures the view once. Each adapter passed in adds a destroy hook, and
 * onDestroy() runs these hooks so pending API subscriptions are cancelled.
 */
package hr.alralor.pay2.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import hr.alralor.pay2.api.PgwModule;
import hr.alralor.pay2.data.AddCardModel;
import hr.alralor.pay2.data.AddPaymentMethodModel;
import hr.alralor.pay2.data.PayCvvModel;
import hr.alralor.pay2.util.Base64Resolver;
import hr.alralor.pay2.util.InputResolver;
import hr.alralor.pay2.util.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebtehWebView extends WebView {

    private static final String TAG = "WebtehWebView";

    /**
     * Stored by initialize(boolean, long) and handed to every RedirectResolver built later in
     * setupRedirectResolver.
     */
    private long timeout;
    /**
     * Set only at the end of setupWebView, so the settings and clients are installed at most once
     * per view.
     */
    private boolean initialized;
    private boolean debug;

    private InputResolver inputResolver;
    private SharedLifecycleDelegate delegate;
    private RedirectResolver redirectResolver;

    /**
     * One entry is added per adapter set up, including repeated calls with the same adapter;
     * onDestroy() runs them in insertion order and then empties the list.
     */
    private List<Runnable> destroyHooks = new ArrayList<>();

    public WebtehWebView(Context context) {
        super(context);
    }

    public WebtehWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Changes the JVM-wide default locale as well as this context's resource configuration, so
     * other code relying on Locale.getDefault() sees the new locale too.
     */
    public final void setLocale(Locale locale) {
        Log.d(TAG, String.format("setting locale %s", locale));
        Context context = getContext();
        Configuration configuration = context.getResources().getConfiguration();
        Locale.setDefault(locale);
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * Legacy path: it wires one adapter for the whole view, passing the timeout argument straight
     * to the resolver.
     */
    @Deprecated
    public final void initialize(final TransactionLifecycleAdapter adapter, boolean debug, long timeout) {
        this.debug = debug;
        this.delegate = adapter.getDelegate();
        Gson gson = new Gson();
        inputResolver = new Base64Resolver(gson);
        redirectResolver = new RedirectResolver(adapter, inputResolver, gson, timeout);
        setupWebView();

        destroyHooks.add(new Runnable() {
            @Override
            public void run() {
                adapter.onDestroy();
            }
        });
    }

    /**
     * The current entry point; the adapter is supplied later per operation, so this only prepares
     * encoding and view settings and returns the view for chaining.
     */
    public final WebtehWebView initialize(boolean debug, long timeout) {
        this.debug = debug;
        this.timeout = timeout;
        inputResolver = new Base64Resolver(new Gson());
        setupWebView();
        return this;
    }

    final void setupWebView() {
        // A repeated setup is ignored; in debug mode, a throwaway exception is logged so the
        // second caller's stack trace is visible.
        if (initialized) {
            if (debug) {
                Log.e(TAG, "Already initialized", new RuntimeException());
            }
            return;
        }
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);

        if (debug) {
            setWebContentsDebuggingEnabled(true);
        }

        // Clearing the cache, including disk files, and the history means no earlier payment page
        // or navigation is reused.
        clearCache(true);
        clearHistory();

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (debug) {
                    Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                }
                // Every navigation is classified and reported to the delegate before the page
                // loads; returning false lets the WebView load the URL itself.
                redirectResolver.notifyDelegate(redirectResolver.resolve(url), url);
                return false;
            }
        });
        setWebChromeClient(new WebChromeClient());
        initialized = true;
    }

    @Override
    public final void loadUrl(String url) {
        if (debug) {
            Log.d(TAG, "loadUrl: " + url);
        }
        super.loadUrl(url);
    }

    /**
     * Precondition for every load: setupWebView has run, and a resolver and delegate are present,
     * either from the deprecated initialize or from setupRedirectResolver.
     */
    private void requireInitialized() {
        if (!initialized) {
            throw new IllegalStateException("WebTehWebView not initialized, initialize method not called!");
        }
        if (redirectResolver == null) {
            throw new IllegalStateException("RedirectResolver == null, initialize method not called!");
        }
        if (delegate == null) {
            throw new IllegalStateException("delegate == null, initialize method not called!");
        }
    }

    /**
     * Replaces the previous resolver and delegate, so each operation reports to the adapter passed
     * with it.
     */
    private void setupRedirectResolver(final TransactionLifecycleAdapter adapter) {
        Objects.requireNonNull(adapter);
        redirectResolver = new RedirectResolver(adapter, inputResolver, new Gson(), timeout);
        delegate = adapter.getDelegate();
        destroyHooks.add(new Runnable() {
            @Override
            public void run() {
                adapter.onDestroy();
            }
        });
    }

    private void setupRedirectResolver(final AddPaymentMethodLifecycleAdapter adapter) {
        Objects.requireNonNull(adapter);
        redirectResolver = new RedirectResolver(adapter, inputResolver, new Gson(), timeout);
        delegate = adapter.getDelegate();
        destroyHooks.add(new Runnable() {
            @Override
            public void run() {
                adapter.onDestroy();
            }
        });
    }

    @Deprecated
    public final void addCard(AddCardModel addCardModel) {
        requireInitialized();
        Objects.requireNonNull(addCardModel, "addCardModel == null");
        delegate.logTransactionInfo(String.format("Add card loaded with order number: %s", addCardModel.getOrderNumber()));
        loadUrl(String.format(PgwModule.API_URL_ADD_CARD, inputResolver.encode(addCardModel)));
    }

    /**
     * The resolver is set up before the check, so only the initialize call remains mandatory
     * beforehand; without initialize, inputResolver is null and requireInitialized throws
     * IllegalStateException.
     */
    public final void addCard(TransactionLifecycleAdapter adapter, AddCardModel addCardModel) {
        setupRedirectResolver(adapter);
        requireInitialized();
        Objects.requireNonNull(addCardModel, "addCardModel == null");
        delegate.logTransactionInfo(String.format("Add card loaded with order number: %s", addCardModel.getOrderNumber()));
        loadUrl(String.format(PgwModule.API_URL_ADD_CARD, inputResolver.encode(addCardModel)));
    }

    public final void payCvv(PayCvvModel model) {
        Objects.requireNonNull(model, "model == null");
        requireInitialized();
        delegate.logTransactionInfo(String.format("Pay cvv loaded with order number: %s", model.getOrderNumber()));
        loadUrl(String.format(PgwModule.API_URL_PAY_CVV, inputResolver.encode(model)));
    }

    /**
     * Same order as the other adapter overloads: the adapter is wired first, then the model and
     * initialisation are checked before the URL is built.
     */
    public final void payCvv(TransactionLifecycleAdapter adapter, PayCvvModel model) {
        setupRedirectResolver(adapter);
        Objects.requireNonNull(model, "model == null");
        requireInitialized();
        delegate.logTransactionInfo(String.format("Pay cvv loaded with order number: %s", model.getOrderNumber()));
        loadUrl(String.format(PgwModule.API_URL_PAY_CVV, inputResolver.encode(model)));
    }


    /**
     * The payment-method adapter yields its own delegate, so URL results flow to that lifecycle
     * rather than a transaction one.
     */
    public final void addPaymentMethod(AddPaymentMethodLifecycleAdapter adapter, AddPaymentMethodModel addPaymentMethodModel) {
        setupRedirectResolver(adapter);
        requireInitialized();
        delegate.logTransactionInfo(String.format("AddPaymentMethod loaded with order number: %s", addPaymentMethodModel.getOrderNumber()));
        loadUrl(String.format(PgwModule.API_URL_ADD_PAYMENT_METHOD, inputResolver.encode(addPaymentMethodModel)));
    }

    /**
     * Most outcomes come in pairs, a transaction variant and an ADD_PAYMENT_METHOD_ variant, so
     * the two flows can be told apart for the same redirect stage.
     */
    enum ResolvedUrlResult {
        UNKNOWN,

        STARTED_TRANSACTION,
        ADD_PAYMENT_METHOD_STARTED_TRANSACTION,

        TRANSACTION_SUCCESS,

        TIMEOUT,

        THREE_DS,
        ADD_PAYMENT_METHOD_THREE_DS,

        STARTED_TRANSACTION_3DS,
        ADD_PAYMENT_METHOD_STARTED_TRANSACTION_3DS,

        TRANSACTION_FAILURE,
        ADD_PAYMENT_METHOD_SUCCESS,
        ADD_PAYMENT_METHOD_FAILURE
    }

    /**
     * Back navigation is allowed only while the resolver reports no transaction in progress; a
     * refused back is reported to the delegate.
     */
    public boolean isBackAllowed() {
        // Needs a resolver already set by one of the load methods or by the deprecated initialize.
        if (redirectResolver.isTransactionInProgress()) {
            delegate.backPressedTransactionInProgress();
        }
        return !redirectResolver.isTransactionInProgress();
    }

    /**
     * Hooks are cleared after running, so a second call does nothing unless new adapters have been
     * set up since.
     */
    public void onDestroy() {
        for (Runnable r: destroyHooks) {
            r.run();
        }
        destroyHooks.clear();
    }

}
