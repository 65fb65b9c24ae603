/*
 * Turns each payment method into a list row. A method whose card type is "add_new_card" becomes a
 * row with a single add-card button. Any other method becomes a card row showing the masked
 * number, month-year validity and a brand icon. Both the button and the card background pass the
 * row's method to the inherited onClick, which runs the action supplied when the adapter was
 * built.
 */
package moj.taxi.touchngo.Monri;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hr.alralor.pay2.data.PaymentMethod;

import java.util.List;

import moj.taxi.touchngo.R;

import rx.functions.Action1;

public class PaymentMethodAdapter extends StableArrayAdapter<PaymentMethod> {
  PaymentMethodAdapter(Context context, List<PaymentMethod> values, Action1<PaymentMethod> onClickAction) {
    super(context, values, onClickAction);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A new row view is inflated on every call; convertView is not reused.
    final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final PaymentMethod paymentMethod = values.get(position);
    View result = null;

            if (paymentMethod.getCardType().equals("add_new_card")) {
               result = inflater.inflate(R.layout.add_card_listview_item, parent, false);

      Button addCardButton = result.findViewById(R.id.addCardButton);
      addCardButton.setText(R.string.btn_add_new_card);
      addCardButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PaymentMethodAdapter.this.onClick(paymentMethod);
        }
      });
    } else {
      result = inflater.inflate(R.layout.payment_method_item, parent, false);

      TextView masked_pan = result.findViewById(R.id.cardNumberTextView);
      TextView validity = result.findViewById(R.id.validityTextView);
      ImageView cardBackground = result.findViewById(R.id.cardBackground);
      ImageView cardType=result.findViewById(R.id.cardTypeImageView);
      // Only "master" and "visa" get an icon. Any other card type sets the image view to GONE, so
      // it takes no space in the row.
      if (paymentMethod.getCardType().equals("master")) {
         cardType.setImageDrawable(getContext().getResources().getDrawable(R.drawable.card_type_mastercard));
      } else if (paymentMethod.getCardType().equals("visa")) {
         cardType.setImageDrawable(getContext().getResources().getDrawable(R.drawable.card_type_visa));
       } else {
           cardType.setVisibility(View.GONE);

       }


      masked_pan.setText(paymentMethod.getMaskedPan());
      // Shows month, then year, joined by a hyphen; for example, month "12" and year "30" give
      // "12-30".
      validity.setText(paymentMethod.getMonth()+"-"+paymentMethod.getYear());


      cardBackground.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PaymentMethodAdapter.this.onClick(paymentMethod);
        }
      });
    }
    Log.i("VMK", "getView: "+paymentMethod.toString());


    return result;
  }
}
