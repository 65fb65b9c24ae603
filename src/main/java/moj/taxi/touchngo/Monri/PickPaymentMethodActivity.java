/*
 * Lists the client's saved cards and lets the user pay with one, add a new one or delete one. Each
 * onResume calls loadData. loadData reads the merchant from the launching intent, builds the
 * gateway API from its token and fetches payment methods on the IO scheduler. The result replaces
 * the adapter's rows, and a synthetic "add_new_card" entry is appended. Every tap goes to
 * goToPayment, which branches on whether Transaction holds a response: with a transaction, a tap
 * starts a payment web view; without one, tapping a saved card offers to delete it.
 */
package moj.taxi.touchngo.Monri;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;

import hr.alralor.pay2.api.PgwApi;
import hr.alralor.pay2.api.PgwModule;
import hr.alralor.pay2.data.DeletePaymentResponse;
import hr.alralor.pay2.data.Merchant;
import hr.alralor.pay2.data.PaymentMethod;
import hr.alralor.pay2.data.PaymentMethodResponse;

import java.util.ArrayList;

import ly.count.android.sdk.Countly;

import moj.taxi.touchngo.API.ApiCaller;
import moj.taxi.touchngo.API.Client;
import moj.taxi.touchngo.API.Transaction;
import moj.taxi.touchngo.R;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PickPaymentMethodActivity extends Activity {
  private PgwApi api;
  private Merchant merchant;
  private CompositeSubscription compositeSubscription = new CompositeSubscription();
  private PaymentMethodAdapter adapter;
  private boolean addNewCard;

  /**
   * loadData reads the merchant back with getParcelableExtra under "bnld_merchant", so the two
   * keys here must match the ones read elsewhere in this class.
   */
  public static Intent createIntent(Context ctx, boolean addPaymentMethod, Merchant merchant) {
    Intent i = new Intent(ctx, PickPaymentMethodActivity.class);
    i.putExtra("bnld_merchant", merchant);
    i.putExtra("BNLD_ADD_PAYMENT_METHOD", addPaymentMethod);
    return i;
  }

  /**
   * Parses a JSON string into a PaymentMethod with Gson; it is used to build the add-card sentinel
   * row.
   */
  PaymentMethod fromJson(String s) {
    Gson gson = new Gson();
    return gson.fromJson(s, PaymentMethod.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pick_payment_method);
    // The list is loaded in onResume rather than here, so it is refetched each time the screen
    // returns to the foreground, for example after a card was added in the web view.
    addNewCard=getIntent().getBooleanExtra("BNLD_ADD_PAYMENT_METHOD", false);


  }

  private void loadData() {

    ListView listView=findViewById(R.id.listview);
    merchant = getIntent().getParcelableExtra("bnld_merchant");
    // A new API and a new adapter are built on every call, so the list view always shows the
    // adapter from the latest load.
    api = new PgwModule(merchant.getAuthenticationToken(),false).getApi();
    ArrayList<PaymentMethod> paymentMethodArrayList=new ArrayList<>();
    adapter=new PaymentMethodAdapter(this,paymentMethodArrayList, new Action1<PaymentMethod>() {
      @Override
      public void call(PaymentMethod paymentMethod) {
        goToPayment(paymentMethod);
      }
    });

listView.setAdapter(adapter);

    Subscription subscription = api.paymentMethods(Client.getInstance().clientID())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PaymentMethodResponse>() {
              @Override
              public void call(PaymentMethodResponse paymentMethodResponse) {
                // setValues clears and refills the shared list. The sentinel is then appended
                // after it, so the add-card button is the last row.
                adapter.setValues(paymentMethodResponse.getPaymentMethods());


             // card_type "add_new_card" is the value PaymentMethodAdapter and goToPayment test
             // for; the sentinel's other string fields are blank.
             adapter.add(fromJson("{\n" +
                     "            \"id\": \"add_new_card\",\n" +
                     "            \"name\": \"\",\n" +
                     "            \"user_id\": \"\",\n" +
                     "            \"card_type\": \"add_new_card\",\n" +
                     "            \"masked_pan\": \"\",\n" +
                     "            \"year\": \"\",\n" +
                     "            \"month\": \"\",\n" +
                     "            \"expires_soon\": false\n" +
                     "        }"));

              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                // A load failure is only logged. The list keeps no rows, not even the add-card
                // entry, because the sentinel is appended only in the success callback.
                Log.e("Irget", "paymentMethods: " + String.format("Payment methods load error %s", throwable.getMessage()));
              }
            });
    compositeSubscription.add(subscription);


  }

  private void goToPayment(final PaymentMethod paymentMethod) {



    // A non-null response means a transaction is in progress, so taps lead to payment; otherwise
    // the screen only adds or deletes cards.
    if (Transaction.getInstance().apiResponse() != null) {
        if (paymentMethod.getCardType().equals("add_new_card")) {

          // Adding a card during a transaction passes the launching intent's "bnld_pay" extra, or
          // false if it is absent. It also passes the client's default merchant rather than the
          // merchant from the intent.
          startActivity(WebtehWebViewActivity.createIntent(this, getIntent().getBooleanExtra("bnld_pay", false), false, Client.getInstance().defaultMerchant()));
        } else {
          // A saved card pays directly, using the merchant that loadData read from the intent.
          startActivity(WebtehWebViewActivity.createIntent(this, true, merchant, paymentMethod));
        }
    } else {
        if (paymentMethod.getCardType().equals("add_new_card")) {
           startActivity(WebtehWebViewActivity.createIntent(this, false, true, Client.getInstance().defaultMerchant()));
        } else {

          ImageView title = new ImageView(this);
          title.setImageDrawable(getResources().getDrawable(R.drawable.touch_petrol));
          title.setAdjustViewBounds(true);
          title.setBackgroundColor(Color.parseColor( "#000000"));

          title.setPadding( 0, 0, 0, 0);
          String text = getString(R.string.delete_card);
          AlertDialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
          alertDialog.setMessage(text);

          alertDialog.setCustomTitle(title);
          alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
              dialog.dismiss();
              // Deletion runs on the IO scheduler. On success the whole list is reloaded so the
              // removed card disappears; an unsuccessful response or an error is only logged.
              compositeSubscription.add(api.deletePaymentMethod(paymentMethod.getId(),"User delete").subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(new Action1<DeletePaymentResponse>() {

                        @Override
                        public void call(DeletePaymentResponse deletePaymentResponse) {
                          if (deletePaymentResponse.succeded()){
                            Log.i("Irget", "call: payment method deleted");
                            Countly.sharedInstance().recordEvent("Payment method deleted");
                            loadData();
                          }else {
                            Log.e("Irget", "deletePaymentMethod: "+String.format("Payment method delete error %s", deletePaymentResponse.getErrorResponse().getMessage()));

                          }


                        }
                      }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                          Log.e("Irget", "deletePaymentMethod: "+String.format("Payment method delete error %s", throwable.getMessage()));

                        }
                      }));

            }
          });
          alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();

            }
          });
          alertDialog.show();


        }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unsubscribes the list loads and deletes so their callbacks stop updating the adapter.
    compositeSubscription.clear();
  }

  @Override
  protected void onResume() {
    super.onResume();
    loadData();
  }

  @Override
  public void onBackPressed() {
    // With a transaction in progress, leaving asks for confirmation. "Yes" reports the status
    // "CANCELED" through ApiCaller before finishing, and "no" keeps the screen open.
    if (Transaction.getInstance().apiResponse() != null) {
      ImageView title = new ImageView(this);
      title.setImageDrawable(getResources().getDrawable(R.drawable.touch_petrol));
      title.setAdjustViewBounds(true);
      title.setBackgroundColor(Color.parseColor( "#000000"));

      title.setPadding( 0, 0, 0, 0);
      String text = getString(R.string.cancel_transaction);
      AlertDialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
      alertDialog.setMessage(text);

      alertDialog.setCustomTitle(title);
      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {

          dialog.dismiss();
          ApiCaller.updateTransactionStatus("CANCELED",-1, null);
          finish();
        }
      });
      alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();

        }
      });
      alertDialog.show();

    } else {
      finish();
    }
  }
}
