/*
 * Shows a message with a single OK button; the null listener means a tap just dismisses the
 * dialog.
 */
package grant.opus.file.player.utility;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import grant.opus.file.player.R;

public class DialogUtility {

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.okay, null)
                .show();
    }
}
