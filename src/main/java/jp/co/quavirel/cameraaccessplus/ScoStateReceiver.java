package jp.co.quavirel.cameraaccessplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * On state 1 it sets scoConnected and, if SCO was requested, posts message 3 to the monitor. State
 * 0 clears it; other values are ignored.
 */
final class ScoStateReceiver extends BroadcastReceiver
{

	final BluetoothScoAudioMonitor monitor;

	ScoStateReceiver(BluetoothScoAudioMonitor bluetoothscoaudiomonitor1)
	{
		monitor = bluetoothscoaudiomonitor1;
	}

	public final void onReceive(Context context1, Intent intent)
	{
		String s = intent.getAction();
		if (BluetoothScoAudioMonitor.scoStateAction.equals(s))
		{
			int i = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
			if (i == 1)
			{
				monitor.scoConnected = true;
				if (monitor.scoRequested)
				{
					android.os.Message message = new Message();
					message.what = 3;
					monitor.handler.sendMessage(message);
				}
			} else
			if (i == 0)
			{
				monitor.scoConnected = false;
			}
		}
	}
}
