/*
 * Checks the service and the activity as the manifest and Android join them. An action intent
 * starts the service, the service posts notification 0, and that notification's PendingIntent
 * opens the alert activity. deliver() plays the telephony stack and returns only a freshly posted
 * notification. tap() follows the PendingIntent into a set-up activity, and press() clicks a
 * dialog button and drains the main looper. The startId counter belongs to the test instance, so
 * it restarts at zero in every test.
 */
package com.motorola.appdirectedsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The service and the activity as Android joins them: intent, notification, PendingIntent. */
@RunWith(RobolectricTestRunner.class)
public class AppDirectedSmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private Service service;
    private int startId;

    @Before
    public void startService() {
        Intent start = new Intent("com.motorola.appdirectedsms.DISPLAY_NOTIFICATION");
        // Fails fast if the manifest stops routing the display action to AppDirectedSmsService,
        // which building the class directly below would not notice.
        assertEquals(AppDirectedSmsService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        service = Robolectric.buildService(AppDirectedSmsService.class).create().get();
    }

    /** Delivers the PDU as the telephony stack does and returns what it posted, or null. */
    private Notification deliver(byte[] pdu, int format) {
        // Clearing first makes a null result mean this PDU posted nothing; otherwise slot 0 would
        // still hold an earlier delivery's notification.
        notifications.cancelAll();
        Intent start = new Intent("com.motorola.appdirectedsms.DISPLAY_NOTIFICATION");
        start.putExtra("pdu", pdu);
        start.putExtra("format", format);
        service.onStartCommand(start, 0, ++startId);
        return shadowOf(notifications).getNotification(0);
    }

    private void assertNotification(String text, Notification posted) {
        assertEquals("Message", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is read without sending it, and must resolve to the alert activity and
        // carry the same text the notification shows.
        Intent alert = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AppDirectedSmsActivity.class.getName(),
                app.getPackageManager().resolveActivity(alert, 0).activityInfo.name);
        assertEquals(text, alert.getStringExtra("message"));
    }

    @Test
    public void gsmMessageBecomesNotification() throws Exception {
        assertNotification("Hello", deliver(Pdus.gsmSip("//ADSHello"), 1));
    }

    @Test
    public void cdmaMessageBecomesNotification() {
        assertNotification("Hello", deliver(Pdus.cdmaSip("//ADSHello"), 0));
    }

    @Test
    public void laterMessageReplacesTheEarlierOneAndItsTapCarriesIt() throws Exception {
        // The second notification's tap intent must carry second, not the first message's text.
        deliver(Pdus.gsmSip("//ADSfirst"), 1);
        Notification second = deliver(Pdus.gsmSip("//ADSsecond"), 1);
        assertNotification("second", second);
    }

    @Test
    public void leavesAloneWhatIsNoMessageForIt() throws Exception {
        byte[] first = Pdus.gsmSip("//ADSone");
        deliver(first, 1);
        // The same bytes delivered a second time must post nothing.
        assertNull("repeated PDU", deliver(first, 1));
        assertNull("no prefix", deliver(Pdus.gsmSip("Hello"), 1));
        assertNull("empty pdu", deliver(new byte[0], 1));
        // In the passing tests, format 0 carries the CDMA form and 1 the GSM form; 2 must post
        // nothing, even for a well-formed CDMA PDU.
        assertNull("format 2", deliver(Pdus.cdmaSip("//ADStwo"), 2));
        assertNull("undecodable", deliver(new byte[] {0x00, 0x00, 0x05}, 1));
    }

    @Test
    public void onlyTheLastTwoPdusAreRemembered() throws Exception {
        byte[] first = Pdus.gsmSip("//ADSone");
        deliver(first, 1);
        deliver(Pdus.gsmSip("//ADStwo"), 1);
        deliver(Pdus.gsmSip("//ADSthree"), 1);
        // After two other PDUs the first one is accepted again, so a repeat is refused only while
        // it is among the two most recent.
        assertNotification("one", deliver(first, 1));
    }

    /** Taps the notification and starts the activity with the intent that this starts. */
    private ActivityController<AppDirectedSmsActivity> tap(Notification posted) throws Exception {
        // Robolectric records the started activity instead of launching it, and setup() then takes
        // that intent through create, start and resume.
        posted.contentIntent.send();
        return Robolectric.buildActivity(AppDirectedSmsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click queued, such as finishing or starting the browser, before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okOpensThePageForThisSim() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The IMSI set here must appear as the imsi query parameter of the page opened on OK.
        shadowOf(tm).setSubscriberId("310150123456789");
        AppDirectedSmsActivity activity = tap(deliver(Pdus.gsmSip("//ADSHello"), 1)).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());

        press(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost/ads?imsi=310150123456789"), browser.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOrBackClosesTheAlertAndStartsNothing() throws Exception {
        AppDirectedSmsActivity activity = tap(deliver(Pdus.gsmSip("//ADSHello"), 1)).get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        activity = tap(deliver(Pdus.gsmSip("//ADSagain"), 1)).get();
        // cancel() stands in for the back key, and it must finish the activity without starting
        // anything, just as the negative button does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
