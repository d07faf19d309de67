/*
 * Drives the app end to end from the command line, with Robolectric as the Android runtime and
 * this class as the telephony stack, the SIM and the user. Each hex PDU from the pdu property goes
 * to whatever service the manifest resolves for the display action, and what lands in notification
 * slot 0 is printed. The last new notification is then tapped, its activity's dialog printed and
 * the button named by the button property pressed. If no PDU posted anything, the run stops after
 * the loop.
 */
package com.motorola.appdirectedsms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.internal.util.HexDump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric plays Android, this class the telephony stack, the SIM and the user.
 * mvn -q test -Dtest=AppDirectedSmsExample -Dpdu=HEX[,HEX...] -Dformat=0|1 -Dimsi=DIGITS -Dbutton=ok|cancel
 */
@RunWith(RobolectricTestRunner.class)
public class AppDirectedSmsExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(System.getProperty("imsi", ""));
        NotificationManager nm =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent start = new Intent("com.motorola.appdirectedsms.DISPLAY_NOTIFICATION");
        ResolveInfo serviceInfo = app.getPackageManager().resolveService(start, 0);
        // The class is loaded by the name the manifest gives, so the run follows the manifest
        // rather than a hard-coded service class.
        Service service = Robolectric.buildService(
                Class.forName(serviceInfo.serviceInfo.name).asSubclass(Service.class)).create().get();

        Notification last = null;
        int startId = 0;
        // An unset pdu property still gives one pass, because splitting an empty string yields a
        // single empty element.
        for (String hex : System.getProperty("pdu", "").split(",")) {
            start.putExtra("pdu", HexDump.hexStringToByteArray(hex.trim()));
            start.putExtra("format", Integer.parseInt(System.getProperty("format", "1")));
            // startId is incremented before use, so the first PDU is reported as PDU 1.
            service.onStartCommand(start, 0, ++startId);
            Notification posted = shadowOf(nm).getNotification(0);
            // Getting the same object back from slot 0 means this PDU posted nothing new.
            if (posted == null || posted == last) {
                System.out.println("PDU " + startId + ": no notification");
            } else {
                last = posted;
                System.out.println("PDU " + startId + ": notification \""
                        + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
                        + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        }
        if (last == null) {
            return;
        }

        // Under Robolectric, sending the PendingIntent records the activity start instead of
        // launching it, and the next line takes that intent back.
        last.contentIntent.send();
        Intent alert = shadowOf(app).getNextStartedActivity();
        ResolveInfo activityInfo = app.getPackageManager().resolveActivity(alert, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(activityInfo.activityInfo.name).asSubclass(Activity.class), alert)
                .setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog \"" + shadowOf(dialog).getTitle() + "\": \""
                + shadowOf(dialog).getMessage() + "\"");

        // Only the exact string ok picks the positive button; any other value, OK included,
        // presses cancel.
        boolean ok = "ok".equals(System.getProperty("button", "ok"));
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work the click queued, so a browser start and the finish are
        // visible below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(app).getNextStartedActivity();
        System.out.println((ok ? "OK" : "Cancel") + ": "
                + (browser != null ? "opens " + browser.getAction() + " " + browser.getData() : "nothing started")
                + (activity.isFinishing() ? ", activity finished" : ""));
    }
}
