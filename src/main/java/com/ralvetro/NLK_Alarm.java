package com.ralvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that System_SetAlarm schedules (action com.ralvetro.alarm, extras alarm_id
 * and alarm_message).
 */
public class NLK_Alarm extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent){
		String _id = intent.getStringExtra("alarm_id");
		String _message = intent.getStringExtra("alarm_message");
		RalveTroActivity.DebugLog("NLK_Alarm :: ID:" + _id + " MSG:" + _message);
		// There are three outcomes: deliver the alarm to the running game, relaunch the game with
		// the alarm extras, or post a notification.
		if (RalveTroActivity.activity != null){
			// The game is running: the engine gets the same event as a launch by alarm
			RalveTroActivity.activity.DoEvent("system", "ALARM_WAKEUP", "@I" + _id + "|@@" + _message);
		}
		else if (RalveTroActivity.ALARM_WAKEUP_ALWAYS_STARTS_APPLICATION){
			Intent _start = new Intent(context, RalveTroActivity.class);
			// Required when an activity is started from a receiver's context.
			_start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_start.putExtra("alarm_id", _id);
			_start.putExtra("alarm_message", _message);
			context.startActivity(_start);
		}
		else {
			String _title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			// _id must hold a decimal integer, because it becomes the notification id. The message
			// serves as both the text and the ticker.
			RalveTroActivity.System_CreateNotification(context, Integer.parseInt(_id), _title, _message, _message, System.currentTimeMillis());
		}
	}
}
