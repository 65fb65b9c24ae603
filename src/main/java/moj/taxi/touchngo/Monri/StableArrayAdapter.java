/*
 * Array adapter over a list it shares with its base class. It forwards row clicks to a supplied
 * action and uses item hash codes as stable ids.
 */
package moj.taxi.touchngo.Monri;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import rx.functions.Action1;

public class StableArrayAdapter<T> extends ArrayAdapter<T> {
  List<T> values;
    private final Action1<T> onClickAction;

    StableArrayAdapter(Context context, List<T> values,Action1<T> onClickAction) {
    super(context, -1, values);
        this.values = values;
        this.onClickAction = onClickAction;
    }


  /**
   * Mutates the list given to the base ArrayAdapter in place, so the base adapter sees the new
   * items once it is notified.
   */
  void setValues(List<T> values) {
    this.values.clear();
    this.values.addAll(values);
    notifyDataSetChanged();
  }


  void onClick(T paymentMethod) {
        this.onClickAction.call(paymentMethod);
    }

  @Override
  public boolean hasStableIds() {
    return true;
  }


  @Override
  public long getItemId(int position) {
    return getItem(position).hashCode();
  }
}
