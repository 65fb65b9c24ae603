/*
 * Shows branded modal dialogs: an indeterminate progress dialog and a one-button alert. Both use
 * the same image title on a white background. The progress dialog is kept in a field so that
 * hideProgressDialog, or the next show call, can dismiss it. Callers should pair each show with a
 * hide on the same instance.
 */
package moj.taxi.touchngo.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import moj.taxi.touchngo.R;

public class MojTaxi {
	
	/**
	 * Only the most recent dialog is kept; showing a new one dismisses the one before.
	 */
	private ProgressDialog progressDialog;
	
	public void showProgressDialog(Context context,String msg) {
		// Dismissing first keeps at most one progress dialog on screen when show is called twice
		// without a hide in between.
		if (progressDialog != null) progressDialog.dismiss();
		ImageView imageView = new ImageView(context);
		Resources imageResources = context.getResources();
		Drawable image = imageResources.getDrawable(R.drawable.injazat);
		imageView.setImageDrawable(image);
		imageView.setAdjustViewBounds(true);
		imageView.setBackgroundColor(Color.parseColor("white"));
		imageView.setPadding(0, 0, 0, 0);
		
		progressDialog = new ProgressDialog(context,  AlertDialog.THEME_HOLO_LIGHT);
		// Setting Dialog Message
		progressDialog.setMessage(msg);
		// With cancel disabled, the dialog stays until code dismisses it, here by
		// hideProgressDialog or the next showProgressDialog call.
		progressDialog.setCancelable(false);
		progressDialog.setCustomTitle(imageView);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		
	}
	
	public void hideProgressDialog(Context context) {
			// Works on the stored dialog rather than the context argument, so it closes whichever
			// progress dialog was shown last.
			progressDialog.dismiss();
		
	}
	
	public void showAlertDialog(Context context, String msg) {
		Log.i("VMK", "showAlertDialog: "+msg);
		ImageView imageView = new ImageView(context);
		Resources imageResources = context.getResources();
		Drawable image = imageResources.getDrawable(R.drawable.injazat);
		imageView.setImageDrawable(image);
		imageView.setAdjustViewBounds(true);
		imageView.setBackgroundColor(Color.parseColor("white"));
		imageView.setPadding(0, 0, 0, 0);
		
		AlertDialog alertDialog = new AlertDialog.Builder(context,  AlertDialog.THEME_HOLO_LIGHT).create();
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setCustomTitle(imageView);
		// Setting Dialog Message
		alertDialog.setMessage(Html.fromHtml(msg));
		
		// Setting OK Button
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
		    // Tapping OK only closes the alert; no other action follows.
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		
		alertDialog.show();
	}
	

}
