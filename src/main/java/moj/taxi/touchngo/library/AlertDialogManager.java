package moj.taxi.touchngo.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {

    /**
     * Function to display simple Alert Dialog
     *
     * @param context - application context
     * @param title   - alert dialog title
     * @param message - alert message
     * @param status  - pass null if you don't want an OK button
     */
    public void showAlertDialog(Context context, String title, String message,
                                Boolean status) {
        // The dialog is created first and then configured, so the title, message and button must
        // all be set before show().
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting OK Button
        if (status != null) {
            // status is only checked for null, so both TRUE and FALSE add the OK button.
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                // Left empty because a button click already dismisses an AlertDialog.
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        // Showing Alert Message
        alertDialog.show();
    }

}
