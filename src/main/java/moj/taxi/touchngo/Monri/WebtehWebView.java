/*
 * Subclasses the library web view; both constructors run one shared init method, whose body is
 * empty.
 */
package moj.taxi.touchngo.Monri;

import android.content.Context;
import android.util.AttributeSet;

public class WebtehWebView extends hr.alralor.pay2.view.WebtehWebView {
  public WebtehWebView(Context context) {
    super(context);
    commonInit();
  }

  public WebtehWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    commonInit();
  }

  private void commonInit() { }
}
