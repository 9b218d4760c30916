/*
 * Tracks Bluetooth SCO audio state for a BluetoothScoAudioMonitor. It records the connection in
 * scoConnected and asks the monitor to restart capture when a requested link connects.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;

final class ScoStateReceiver extends BroadcastReceiver
{

	final BluetoothScoAudioMonitor monitor;

	ScoStateReceiver(BluetoothScoAudioMonitor monitor)
	{
		this.monitor = monitor;
	}

	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (BluetoothScoAudioMonitor.scoStateAction.equals(action))
		{
			// A missing extra reads as -1 and changes nothing.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
			{
				monitor.scoConnected = true;
				if (monitor.scoRequested)
				{
					// What 3 is the restart code that BluetoothScoAudioMonitor.handleMessage acts
					// on.
					android.os.Message message = new Message();
					message.what = 3;
					monitor.handler.sendMessage(message);
				}
			} else
			if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
			{
				monitor.scoConnected = false;
			}
		}
	}
}
