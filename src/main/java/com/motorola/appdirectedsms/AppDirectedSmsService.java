/*
 * Receives app-directed SMS PDUs as start commands, drops repeats, decodes the payload and posts a
 * notification that opens the alert activity. onStartCommand accepts only the display-notification
 * action and passes the "pdu" bytes through isDuplicateSms. It then routes them by the "format"
 * extra to a 3GPP2 or 3GPP decoder in Utils. showNotification keeps the text only if it begins
 * with the configured ADS prefix, strips the prefix and attaches the rest to a pending intent for
 * the activity. The duplicate cache is an instance field, so it lasts only while the service is
 * alive.
 */
package com.motorola.appdirectedsms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.internal.util.HexDump;

import java.util.ArrayList;
import java.util.List;

public class AppDirectedSmsService extends Service
{
	private final static String TAG = "AppDirectedSmsService";
	private final static String ACTION_DISPLAY_NOTIFICATION =
		"com.motorola.appdirectedsms.DISPLAY_NOTIFICATION";

	
	/* number of the sms received last time, used to check duplication */
	private static final int NUM_SMS_FOR_DUPLICATE_CHECK = 2;
	private PackageManager mPackageManager = null;
	private String mActionDirectedSmsReceived = null;
	private String mAdsPermissionPackage = null;
	private String mKeyAppPrefix = null;
	private String mSmsParameters = null;

	/**
	 * Oldest entry first: isDuplicateSms appends at the end and removes index 0 when the list is
	 * full.
	 */
	private ArrayList<SmsCache> mList = new ArrayList<SmsCache>();

	/**
	 * One cache entry: the hash of a PDU's hex text and the wall-clock time it was accepted.
	 */
	class SmsCache {
		int mHashCode;
		long mTimestamp;

		public SmsCache(int hashCode, long timestamp) {
			mHashCode = hashCode;
			mTimestamp = timestamp;
		}

		/**
		 * Totally valid in 60 hours.
		 */
		private static final long VALID_TIME = 1000L * 60 * 60 * 60; // 60h

		/**
		 * True only when the hashes are equal and the entry is less than 60 hours old
		 * (1000*60*60*60 = 216,000,000 ms). So the same PDU 59 hours later is a duplicate, but 61
		 * hours later it is processed again. Equal hashes are taken as equal PDUs without
		 * comparing the bytes.
		 */
		public boolean matches(int hashCode, long timestamp) {
			if ((timestamp - mTimestamp) < VALID_TIME) {
				if (hashCode == mHashCode) {
					return true;
				}
			}

			return false;
		}
	}


	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate()");
		
		super.onCreate();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand()");
		
		super.onStartCommand(intent, flags, startId);

		// A null intent or any other action is ignored; START_NOT_STICKY means the service is not
		// restarted with a null intent after being killed.
		if (intent != null) {
			if (ACTION_DISPLAY_NOTIFICATION.equals(intent.getAction())) {
				byte[] sms = intent.getByteArrayExtra("pdu");
				// The PDU is recorded before its format is checked, so even a PDU with an
				// unsupported format is remembered as seen.
				if (isDuplicateSms(sms) == false) {
					// A missing format extra yields -1, which dispatchAppDirectedSms logs as
					// unsupported.
					int format = intent.getIntExtra("format", -1);
					dispatchAppDirectedSms(format, sms);
				}
			}
		}

		return START_NOT_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind()");
		
		return null;
	}


	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy()");
		
		super.onDestroy();
	}

	private boolean isDuplicateSms(byte[] pdu){
		// Null or empty PDUs are reported as duplicates, so they never reach decoding.
		if (pdu == null || pdu.length <= 0) {
			Log.d(TAG, "we think it is a duplicate sms for null or invalid pdu");
			return true;
		}

		String strPdu = HexDump.toHexString(pdu);
		// Hashing the hex string rather than the array gives a content-based hash; byte[].hashCode
		// is identity-based and would differ for every new array.
		int smsHashCode = strPdu.hashCode();
		long timestamp = System.currentTimeMillis();
		Log.d(TAG, "strPdu = " + strPdu + ", hashCode = " + smsHashCode + ", time = " + timestamp);

		//compare current sms hashcode with list member
		for (SmsCache sc : mList) {
			// Each entry is compared against the current time, so expired entries stay in the list
			// but no longer match.
			if (sc.matches(smsHashCode, timestamp)) {
				return true;
			}
		}

		//reserve the recently received sms hashcode
		if(mList.size() >= NUM_SMS_FOR_DUPLICATE_CHECK) {
			mList.remove(0);
		}

		mList.add(new SmsCache(smsHashCode,timestamp));

		return false;
	}

	private void dispatchAppDirectedSms(int format, byte[] sms)
	{
		if (sms == null) {
			Log.d(TAG, "dispatchAppDirectedSms, sms is null");
			return;
		}
		Log.d(TAG, "dispatchAppDirectedSms, format = " + format + ", sms = " + HexDump.toHexString(sms));

		// Format 0 is decoded as a 3GPP2 SIP PDU and format 1 as a 3GPP one; both give the payload
		// text that showNotification then filters by prefix.
		if (format == 0) {
			String payloadStr = Utils.decodePayloadStrFrom3gpp2SipPdu(sms);
			showNotification(payloadStr);
		} else if (format == 1){
			String payloadStr = Utils.decodePayloadStrFrom3gppSipPdu(sms);
			showNotification(payloadStr);
		} else {
			Log.d(TAG, "dispatchAppDirectedSms, unsupported sms format");
		}
	}

	/**
	 * Takes the message as an array of PDUs, decodes the body with Utils.decodeSmsBody and sends
	 * it through the same notification step.
	 */
	private void dispatchAppDirectedSms(byte[][] sms) {
		if (sms == null) {
			Log.d(TAG, "dispatchAppDirectedSms, sms is null");
			return;
		}
		String body = Utils.decodeSmsBody(sms);
		showNotification(body);
	}

	private void showNotification(String sms) {
		Log.d(TAG, "dispatchAppDirectedSms, sms = " + sms);
		if(sms == null || sms.isEmpty()) {
			return;
		}

		// Text that does not start with the configured ADS prefix gives null here, and no
		// notification is posted.
		String msgStr = getSmsData(sms);

		if (msgStr != null) {
			Intent myintent = new Intent(AppDirectedSmsActivity.ACTION_DISPLAY_ALERT);
			myintent.putExtra(AppDirectedSmsActivity.KEY_MESSAGE, msgStr);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one pending
			// intent, with its extras replaced by the newest text. FLAG_ONE_SHOT lets it fire only
			// once.
			PendingIntent contentIntent =
			PendingIntent.getActivity(this, 0, myintent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

			Notification n  = new Notification.Builder(this)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(getResources().getString(R.string.message_title))
			.setContentText(msgStr)
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis())
			.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
			.setContentIntent(contentIntent).getNotification();

			NotificationManager notificationManager =
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed notification ID 0 means a new message replaces any notification still
			// showing.
			notificationManager.notify(0, n);
			Log.d(TAG, "showNotification, display notification");
		}
	}

	/**
	 * Returns the text after the ADS prefix, or null if the prefix is absent. With a 4-character
	 * prefix, a 10-character message yields its last 6 characters. A message equal to the prefix
	 * yields an empty string, which is still posted.
	 */
	private String getSmsData(String sms) {
		String adsPrefix = getResources().getString(R.string.config_adsPrefix);
		String result  = null;

		if (sms.startsWith(adsPrefix)) {
			result = sms.substring(adsPrefix.length());
		}

		return result;
	}

	/**
	 * Splits a prefixed message at its first colon and returns the part between the prefix and the
	 * colon. As a side effect, everything after the colon is stored in mSmsParameters. Without the
	 * prefix or a colon it returns null and leaves mSmsParameters unchanged.
	 */
	private String getAppPrefix(String sms) {
		String result = null;

		String adsPrefix = getResources().getString(R.string.config_adsPrefix);
		if (sms.startsWith(adsPrefix)) {
			int idx = sms.indexOf(':');
			if (idx != -1) {
				result = sms.substring(adsPrefix.length(), idx);
				mSmsParameters = sms.substring(idx+1);
			}
		}

		return result;
	}

	/**
	 * return the valid Application package name.
	 * it is valid only if:
	 * 1. Application is found by action of Sms received;
	 * 2. Application class name or its meta-data prefix matches.
	 * 3. Application is signed with one of the directed sms signatures.
	 */
	private String getValidatedPackage(String appPrefix) {
		String pkName = null;
		List<ResolveInfo> infos = mPackageManager.queryBroadcastReceivers(
				new Intent(mActionDirectedSmsReceived), 0);
		int cnt = (infos == null) ? 0 : infos.size();

		// Receivers are tried in query order, and the first package that passes both the target
		// and signature checks is returned.
		for (int i = 0; i < cnt; i++) {
			pkName = infos.get(i).activityInfo.packageName;
			if (isTargetApplication(pkName, appPrefix) && checkSignature(pkName)) {
				return pkName;
			}
		}

		Log.d(TAG, "NOT Found valid Application: " + appPrefix);
		return null;
	}

	/** Simple check if application class name or meta-data prefix match appPrefix */
	private boolean isTargetApplication(String pkName, String appPrefix) {
		boolean result = false;

		if (pkName != null && appPrefix != null) {
			try {
				ApplicationInfo aInfo = mPackageManager.getApplicationInfo(
						pkName, PackageManager.GET_META_DATA);
				if (aInfo != null) {
					// A match on either the application class name or the meta-data value stored
					// under mKeyAppPrefix is enough.
					if (appPrefix.equals(aInfo.className)) {
						return true;
					}
					Bundle meta = aInfo.metaData;
					if (meta != null && appPrefix.equals(meta.getString(mKeyAppPrefix))) {
						return true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "Application NOT FOUND: " + pkName);
			}
		}
		return result;
	}

	private Signature[] getPackageSignatures(String pkName) {
		Signature []  result = null;
		try {
			PackageInfo info =
				mPackageManager.getPackageInfo(pkName, PackageManager.GET_SIGNATURES);
			if (info != null) {
				result =  info.signatures;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Cannot get the permission package: " + pkName);
		}

		return result;

	}

	private static Signature[] mDirectedSmsSignatures = null;
	private boolean checkSignature(String pkName) {
		boolean result = false;

		if (mDirectedSmsSignatures == null || mAdsPermissionPackage.equals(pkName)) {
			return false;
		}

		Signature [] signatures = getPackageSignatures(pkName);
		if (signatures != null) {
			// A match between any one of the package's signatures and any stored directed-SMS
			// signature is enough.
			for ( int i = 0; i < mDirectedSmsSignatures.length ; i++){
				for (int k = 0; k < signatures.length; k++) {
					if (signatures[k].equals(mDirectedSmsSignatures[i])) {
						return true;
					}
				}
			}
		}

		return result;
	}
}
