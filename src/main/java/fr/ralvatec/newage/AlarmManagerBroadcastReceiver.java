/*
 * Schedules, shows and cancels local notifications. setSingleAlarm registers a one-shot alarm
 * whose broadcast carries the message and uses the numeric id as the intent action; onReceive,
 * under a partial wake lock, toasts the message and posts a notification that reopens
 * MainActivity; cancelAlarm rebuilds the same intent to cancel the alarm and clear the
 * notification. Both sides use id plus NOTIF_OFFSET as the notification id, so they match.
 */
package fr.ralvatec.newage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import fr.ralvatec.basegame.R;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver
{
	final public static String NOTIFICATION_MSG = "NotificationMessage";
	/**
	 * Example: alarm id 5 uses notification id 1342; id -1 uses 1336.
	 */
	private static final int NOTIF_OFFSET = 1337;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Keeps the CPU running while the toast and notification are built.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DS12_WAKELOCK_TAG");
		if(wl != null)
			wl.acquire();
		Bundle extras = intent.getExtras();
		String sId = intent.getAction();
		int id = -1;
		// Only a numeric action becomes the id; a null action, as set for id -1, leaves -1.
		if(sId != null && sId.matches("[-+]?[0-9]*"))
			id = Integer.parseInt(sId);
		String msg = extras.getString(NOTIFICATION_MSG);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		NotificationCompat.Builder builder;
		try
		{
			builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msg);
		}
		catch(Exception e) { Log.e("NewAge", e.getMessage()); return; }
		Intent resultIntent = new Intent(context,MainActivity.class);
		// Brings an existing MainActivity to the top instead of stacking a new one.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pending = PendingIntent.getActivity(context, 0, resultIntent, 0);
		builder.setContentIntent(pending);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id + NOTIF_OFFSET, builder.build());
		if(wl != null)
			wl.release();
	}

	public static void cancelAlarm(Context context, int id)
	{
		// No extras are needed to match: PendingIntent lookup ignores extras, so the same action
		// and request code find the pending intent setSingleAlarm created.
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		if(id != -1)
			intent.setAction(Integer.toString(id));
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id + NOTIF_OFFSET);
	}

	public static void setSingleAlarm(Context context, int id, String msg, long msDelay)
	{
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(AlarmManagerBroadcastReceiver.NOTIFICATION_MSG, msg);
		if(id != -1)
			intent.setAction(Integer.toString(id));
		// Request code 0 with the same action reuses the existing PendingIntent, so a new alarm
		// with the same id replaces the old one; FLAG_UPDATE_CURRENT hands it the new message.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so a sleeping device gets the broadcast when it next
		// wakes.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + msDelay, pending);
	}
}
