/*
 * Shows the message carried by the launching intent in a cancelable alert dialog and acts on the
 * user's choice. The service's notification starts this activity with the message extra. OK opens
 * a browser at a configured URL prefix followed by the subscriber ID. Cancel and back only close
 * the dialog. Every exit path finishes the activity, so it lasts only as long as its dialog.
 */
package com.motorola.appdirectedsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AppDirectedSmsActivity extends Activity {

    private static final String TAG = "AppDirectedSmsActivity";

    /**
     * Extra key under which the alert text is read; the service uses this same key when it builds
     * the launch intent.
     */
    public static final String KEY_MESSAGE = "message";

    /**
     * Action carried by the service's notification intent; that intent names no component, so the
     * activity is reached by this action alone.
     */
    public final static String ACTION_DISPLAY_ALERT =
            "com.motorola.appdirectedsms.DISPLAY_ALERT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // The intent the activity was started with supplies the message shown in the dialog.
        Intent intent = getIntent();
        displayAlert(intent);
    }

    private void displayAlert(Intent intent) {
        if (intent != null) {
            String message = intent.getStringExtra(KEY_MESSAGE);

            new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.message_title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The URL is built only when OK is pressed, using the subscriber ID at
                            // that moment: the configured prefix with the ID appended, handed to
                            // whatever handles ACTION_VIEW for it.
                            TelephonyManager tm = (TelephonyManager) getSystemService(
                                    Context.TELEPHONY_SERVICE);
                            String url = getResources().getString(R.string.config_urlPrefix)
                                         + tm.getSubscriberId();

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);

                            Log.d(TAG, "Launch browser with url = " + url);

                            // Finishing after the browser starts removes this dialog-only activity
                            // from the back stack.
                            finish();
                        }
            })
            .setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
            })
            .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        // Handles back-button dismissal, which setCancelable(true) allows; without
                        // finish() the activity would stay open with no dialog.
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
            }).show();
        }
    }
}
