/*
 * Runs a payment web view that either saves a new card or charges the current fare, chosen by
 * intent extras. The static createIntent builders pack a pay flag, an add-card flag and Parcelable
 * merchant and payment method. onCreate unpacks them, builds a PgwModule from the merchant's token
 * and gives the web view a lifecycle adapter plus a request model. Two inner delegates receive the
 * web view's callbacks, toggle the progress bar and send success or failure to the dialog methods.
 * Those dialogs read the static addNewCard flag, which onCreate sets, to pick their message and
 * whether to open Home.
 */
package moj.taxi.touchngo.Monri;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import hr.alralor.pay2.api.PgwModule;
import hr.alralor.pay2.data.AddCardModel;
import hr.alralor.pay2.data.AddPaymentMethodModel;
import hr.alralor.pay2.data.ApiError;
import hr.alralor.pay2.data.Customer;
import hr.alralor.pay2.data.Merchant;
import hr.alralor.pay2.data.OrderDetails;
import hr.alralor.pay2.data.PayCvvModel;
import hr.alralor.pay2.data.PayCvvOrderDetails;
import hr.alralor.pay2.data.PaymentMethod;
import hr.alralor.pay2.data.ShowOrderResponse;
import hr.alralor.pay2.data.TransactionSuccess;
import hr.alralor.pay2.view.AddPaymentMethodLifecycleAdapter;
import hr.alralor.pay2.view.AddPaymentMethodLifecycleDelegate;
import hr.alralor.pay2.view.TransactionLifecycleAdapter;
import hr.alralor.pay2.view.TransactionLifecycleDelegate;
import hr.alralor.pay2.view.WebtehWebView;

import ly.count.android.sdk.Countly;

import moj.taxi.touchngo.API.Client;
import moj.taxi.touchngo.API.Transaction;
import moj.taxi.touchngo.Home;
import moj.taxi.touchngo.R;

public class WebtehWebViewActivity extends Activity {
    /**
     * Extra keys shared by the createIntent builders and onCreate; a key renamed on one side
     * leaves onCreate with the default false or null.
     */
    public static final String BNLD_PAY = "bnld_pay";
    public static final String BNLD_MERCHANT = "bnld_merchant";
    public static final String BNLD_PAYMENT_METHOD = "bnld_payment_method";
    public static final String BNLD_ADD_PAYMENT_METHOD = "BNLD_ADD_PAYMENT_METHOD";

    private static final String TAG = WebtehWebViewActivity.class.getSimpleName();

    private WebtehWebView webtehWebView;
    private View progressBar;

    private Merchant merchant;
    private PaymentMethod paymentMethod;
    /**
     * Static, so it belongs to the class rather than one activity; each onCreate overwrites it,
     * and both dialogs read it long after, when the web view reports back.
     */
    private static boolean addNewCard =false;

    public static Intent createIntent(Context context, boolean pay) {
        // Delegates with a null merchant and the add-card flag false.
        return createIntent(context, pay, false, null);
    }

    /**
     * Builds the intent for the add-card flow or plain card entry; no payment method is packed, so
     * the activity's paymentMethod ends up null.
     */
    public static Intent createIntent(Context context, boolean pay, boolean addPaymentMethod,
            Merchant merchant) {
        Intent intent = new Intent(context, WebtehWebViewActivity.class);
        intent.putExtra(BNLD_PAY, pay);
        intent.putExtra(BNLD_MERCHANT, merchant);
        intent.putExtra(BNLD_ADD_PAYMENT_METHOD, addPaymentMethod);
        return intent;
    }

    /**
     * Builds the intent for charging a saved payment method; the add-card extra is absent and
     * reads as false in onCreate.
     */
    public static Intent createIntent(Context context, boolean pay, Merchant merchant,
            PaymentMethod paymentMethod) {
        Intent intent = new Intent(context, WebtehWebViewActivity.class);
        intent.putExtra(BNLD_PAY, pay);
        intent.putExtra(BNLD_MERCHANT, merchant);
        intent.putExtra(BNLD_PAYMENT_METHOD, paymentMethod);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webteh_webview);

        Intent intent = getIntent();
        merchant = intent.getParcelableExtra(BNLD_MERCHANT);
        paymentMethod = intent.getParcelableExtra(BNLD_PAYMENT_METHOD);
        webtehWebView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        boolean isPay = intent.getBooleanExtra(BNLD_PAY, false);
        addNewCard = intent.getBooleanExtra(BNLD_ADD_PAYMENT_METHOD, false);

        if (addNewCard) {
            setTitle(R.string.add_new_card_title);
        }

        // The merchant extra is read here with no check, so every launch must carry one.
        String authToken = merchant.getAuthenticationToken();
        PgwModule module = new PgwModule(authToken, false);

        String orderId;

        Log.d(TAG, "onCreate: " + getApplicationContext().getResources().getConfiguration().locale);
        if (addNewCard) {
            // A saved card has no fare, so the current time in milliseconds becomes the order id,
            // for example 123456 becomes "123456".
            orderId = String.valueOf(System.currentTimeMillis());
            AddPaymentMethodLifecycleAdapter lifecycleAdapter =
                    new AddPaymentMethodLifecycleAdapter(orderId, module.getApi(), merchant.getMerchantKey(),
                            new AddPaymentMethodLifecycleDelegateImpl(progressBar, getApplicationContext()));
            // initialize returns the view, which lets addPaymentMethod be chained on it; the
            // adapter and model share orderId so the callbacks match the request.
            webtehWebView.initialize(false, 60000L)
                         .addPaymentMethod(lifecycleAdapter, createAddPaymentMethod(orderId));
        } else {

            TransactionLifecycleDelegateImpl delegate = new TransactionLifecycleDelegateImpl(getApplicationContext());
            TransactionLifecycleAdapter.ResponseType responseType =
                    TransactionLifecycleAdapter.ResponseType.TransactionSuccess;
            // Payments reuse the current fare's id as the order id, which ties the charge to that
            // ride.
            orderId = Transaction.getInstance().fareID();

            TransactionLifecycleAdapter lifecycleAdapter =
                    new TransactionLifecycleAdapter(orderId, module.getApi(), merchant.getMerchantKey(),
                            responseType, delegate);
            // Initialised without chaining here, because which request follows depends on isPay.
            webtehWebView.initialize(false, 60000L);

            // The flag reads inverted: false leads to full card entry, true to a CVV-only charge
            // of the saved paymentMethod, which needs an intent from the overload that supplies a
            // payment method.
            if (!isPay) {
                cardPayment(lifecycleAdapter, orderId);
            } else {
                cvvPayment(lifecycleAdapter, orderId);
            }
        }
    }

    /**
     * Create order being used for saving payment method.
     *
     * @param orderId Order ID used for saving payment method.
     * @return Instance of the AddPaymentMethodModel.
     */
    private AddPaymentMethodModel createAddPaymentMethod(final String orderId) {
        final String orderInfo = "order info";
        final String sign = "009";
        final String orderType = "add_payment_method";
        Client client =Client.getInstance();
        // Each missing client field is replaced with a string resource. With firstName null and
        // lastName "B", the name is the firstName resource plus " B". Email has no fallback, and
        // the address always comes from a resource.
        Customer customer = new Customer(
                (client.firstName() == null?getString(R.string.firstName):client.firstName()) + " " + (client.lastName() == null?getString(R.string.lastName):client.lastName()),
                client.email(),
                getString(R.string.your_address),
                (client.phone() == null?getString(R.string.phone_number):client.phone()),
                client.city() == null?getString(R.string.city):client.city(),
                client.clientID()
        );

        // The "add_payment_method" order type is what separates this request from the "android"
        // and "cvv_android" orders of the payment paths.
        return new AddPaymentMethodModel(orderId, orderInfo, sign, orderType,
                                         merchant, customer);
    }

    /**
     * Create order and use CVV for payment.
     */
    private void cvvPayment(TransactionLifecycleAdapter lifecycleAdapter, String orderId) {
        final String orderInfo = "mojTaxi";
        final String sign = "009";
        final String orderType = "cvv_android";
        // Amount and order id both come from the Transaction singleton, so it must hold the
        // current fare before this screen opens; currency is fixed to BAM.
        OrderDetails orderDetailsCvv =
                new OrderDetails(Transaction.getInstance().amount(), orderId,
                        AddCardModel.Currency.BAM.toString(),orderInfo, sign, orderType);

        Client client =Client.getInstance();
        // Same fallback rules as in createAddPaymentMethod.
        Customer customer =  new Customer(
                (client.firstName() == null?getString(R.string.firstName):client.firstName()) + " " + (client.lastName() == null?getString(R.string.lastName):client.lastName()),
                client.email(),
                getString(R.string.your_address),
                (client.phone() == null?getString(R.string.phone_number):client.phone()),
                client.city() == null?getString(R.string.city):client.city(),
                client.clientID()
        );

        PayCvvOrderDetails payCvvOrderDetails =
                new PayCvvOrderDetails(orderDetailsCvv, paymentMethod.getId());
        PayCvvModel payCvvModel = new PayCvvModel(merchant, payCvvOrderDetails, customer);
        // Logs the raw client fields, so a null shows as "null" here even though the request
        // carries the resource fallback; the address is logged as a fixed literal.
        Log.i(TAG,"cvvPayment - customer details: name: "+client.firstName()+" "+client.lastName()
        +", email: "+client.email()+", address: Your address"
                +", phone: "+client.phone() +", city: "+client.city()+", userID: "+client.clientID());
        webtehWebView.payCvv(lifecycleAdapter, payCvvModel);
    }

    /**
     * Card payment.
     */
    private void cardPayment(TransactionLifecycleAdapter lifecycleAdapter, String orderId) {
        final String sign = "009";
        final String orderType = "android";
        final String orderInfo = "mojTaxi";
        Client client =Client.getInstance();
        // Same fallback rules as the other builders; the trailing notes name the Customer
        // parameters in order.
        Customer customer = new Customer(
                (client.firstName() == null?getString(R.string.firstName):client.firstName()) + " " + (client.lastName() == null?getString(R.string.lastName):client.lastName()),              // full name
                client.email(),                                       // email
                getString(R.string.your_address),          // address
                (client.phone() == null?getString(R.string.phone_number):client.phone()),                                            // phone number
                client.city() == null?getString(R.string.city):client.city(),                                                 // city
                client.clientID()
        );
        Log.i(TAG,"cardPayment - customer details: name: "+client.firstName()+" "+client.lastName()
                +", email: "+client.email()+", address: Your address"
                +", phone: "+client.phone() +", city: "+client.city()+", userID: "+client.clientID());
        OrderDetails orderDetailsCard =
                new OrderDetails(Transaction.getInstance().amount(), orderId, AddCardModel.Currency.BAM.toString(),
                        orderInfo, sign, orderType);

        // addCard sends the entered card and the fare amount under the "android" order type, with
        // responses going through the shared lifecycle adapter.
        webtehWebView.addCard(lifecycleAdapter, new AddCardModel(merchant, orderDetailsCard, customer));
    }

    @Override
    public void onBackPressed() {
        // Back is passed on only when the web view allows it; otherwise the press is dropped and
        // the user stays on the payment page.
        if (webtehWebView.isBackAllowed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the web view after the activity's own teardown.
        webtehWebView.onDestroy();
    }

    /**
     * Callbacks for the add-card flow. It holds its own progress bar reference from onCreate, and
     * it reaches the outer dialogs through the enclosing activity.
     */
    final class AddPaymentMethodLifecycleDelegateImpl implements AddPaymentMethodLifecycleDelegate {
        private final View progressBar;
        private final Context context;

        AddPaymentMethodLifecycleDelegateImpl(final View progressBar, final Context context) {
            this.progressBar = progressBar;
            this.context = context;
        }

        @Override
        public void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideProgress() {
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so the web view does
            // not shift.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void addPaymentMethodSuccess(final PaymentMethod paymentMethod) {
            // Records an analytics event before showing the success dialog; the returned
            // PaymentMethod is not used here.
            Countly.sharedInstance().recordEvent("Payment method added");
            displayTransactionSuccess();
        }

        @Override
        public void backPressedTransactionInProgress() {
            Log.d(TAG, "backPressedTransactionInProgress");
        }

        @Override
        public void threeDsSubmitted() {
            Log.d(TAG, "threeDsSubmitted");
        }

        @Override
        public void threeDsLoaded() {
            Log.d(TAG, "threeDsLoaded");
        }

        @Override
        public void handleTransactionError(final ApiError apiError) {
            // Passing apiError as the throwable logs its stack trace along with the message.
            Log.e(TAG, "handleTransactionError: " + apiError, apiError);
            displayTransactionError();
        }

        @Override
        public void stopWebViewLoad() {
            Log.d(TAG, "stopWebViewLoad");
        }

        @Override
        public void logTransactionInfo(final String log) {
            Log.d(TAG, "logTransactionInfo: " + log);
        }
    }

    /**
     * Callbacks for both payment paths. It toggles the outer activity's progressBar field directly
     * and counts success and failure as analytics events.
     */
    final class TransactionLifecycleDelegateImpl implements TransactionLifecycleDelegate {
        private final Context context;

        TransactionLifecycleDelegateImpl(final Context context) {
            this.context = context;
        }

        @Override
        public void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideProgress() {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void transactionSuccess(final TransactionSuccess transactionSuccess) {
            Log.d(TAG, "transactionSuccess: " + transactionSuccess);
            Countly.sharedInstance().recordEvent("Payment transaction successfull");
            displayTransactionSuccess();
        }

        @Override
        public void backPressedTransactionInProgress() {
            Log.d(TAG, "backPressedTransactionInProgress");
        }

        @Override
        public void threeDsSubmitted() {
            Log.d(TAG, "threeDsSubmitted");
        }

        @Override
        public void threeDsLoaded() {
            Log.d(TAG, "threeDsLoaded");
        }

        @Override
        public void handleTransactionError(final ApiError apiError) {
            Log.e(TAG, "handleTransactionError: " + apiError, apiError);
            Countly.sharedInstance().recordEvent("Payment transaction failed");
            displayTransactionError();
        }

        @Override
        public void checkOrderIdSuccess(final ShowOrderResponse showOrderResponse) {
            // Only logged; the outcome still comes through transactionSuccess or
            // handleTransactionError.
            Log.d(TAG, "checkOrderIdSuccess: " + showOrderResponse);
        }

        @Override
        public void stopWebViewLoad() {
            Log.d(TAG, "stopWebViewLoad");
        }

        @Override
        public void logTransactionInfo(final String log) {
            Log.d(TAG, "logTransactionInfo: " + log);
        }
    }

    /**
     * Shows a modal success dialog with an image title on a black background; the dialog's OK
     * button is the only way shown to close the screen after success.
     */
    private void displayTransactionSuccess(){

        // Building pop-up
        ImageView imageView = new ImageView(this);
        Drawable image = getResources().getDrawable(R.drawable.touch_petrol);
        imageView.setImageDrawable(image);


        imageView.setAdjustViewBounds(true);
        imageView.setBackgroundColor(Color.parseColor("#000000"));
        imageView.setPadding(0, 0, 0, 0);

        AlertDialog dialog = new AlertDialog.Builder(WebtehWebViewActivity.this,
                AlertDialog.THEME_HOLO_LIGHT).create();

        // addNewCard picks between the card-added and payment-success messages.
        if(addNewCard)
            dialog.setMessage(getString(R.string.new_card_added));
        else
            dialog.setMessage(getString(R.string.payment_success));
        dialog.setCustomTitle(imageView);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After a payment, Home is started before finishing; after adding a card,
                        // finish alone returns to whichever screen opened this one.
                        if(!addNewCard) {
                            Intent in = new Intent(getApplicationContext(), Home.class);
                            startActivity(in);
                        }
                        // Clears the stored API response only on success, so the fare's response
                        // is not reused once it is paid.
                        Transaction.getInstance().setApiResponse(null);
                        finish();
                    }
                });

        dialog.show();
    }

    /**
     * Mirrors displayTransactionSuccess with failure messages; the Transaction response is left as
     * it is, so the fare data stays for another try.
     */
    private void displayTransactionError(){
        // Building pop-up
        ImageView imageView = new ImageView(this);
        Drawable image = getResources().getDrawable(R.drawable.touch_petrol);
        imageView.setImageDrawable(image);


        imageView.setAdjustViewBounds(true);
        imageView.setBackgroundColor(Color.parseColor("#000000"));
        imageView.setPadding(0, 0, 0, 0);

        AlertDialog dialog = new AlertDialog.Builder(WebtehWebViewActivity.this,
                AlertDialog.THEME_HOLO_LIGHT).create();

        if(addNewCard)
            dialog.setMessage(getString(R.string.new_card_adding_failed));
        else
            dialog.setMessage(getString(R.string.payment_failed));

        dialog.setCustomTitle(imageView);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Same navigation as on success: payments go to Home, a failed card
                        // addition just closes this screen.
                        if(!addNewCard) {
                            Intent in = new Intent(getApplicationContext(), Home.class);
                            startActivity(in);
                        }
                        finish();
                    }
                });

        dialog.show();
    }
}
