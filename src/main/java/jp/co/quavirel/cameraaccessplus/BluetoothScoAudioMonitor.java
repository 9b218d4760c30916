/*
 * Measures the live microphone level and reports it in dB to a LevelListener, capturing over a
 * Bluetooth SCO link when a bonded headset-type device is present. start picks the sample rate
 * (8000 Hz over SCO, 44100 Hz otherwise), opens an AudioRecord and launches a thread whose run
 * loop reads blocks and calls onLevel. stop ends that thread before it releases the recorder and
 * the SCO link. ScoStateReceiver feeds SCO state back through handler, and a connected event makes
 * handleMessage reopen the recorder. setLevelListener must be called before start, because run
 * calls the listener without a null check.
 */
package jp.co.quavirel.cameraaccessplus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.Set;

// ブルートゥースが接続される場合とされない場合
public final class BluetoothScoAudioMonitor implements android.os.Handler.Callback, Runnable
{

	public BluetoothScoAudioMonitor(Context context)
	{
		running = true;
		pollIntervalMs = 50;
		recordLock = new Object();
		scoConnected = false;
		scoRequested = false;
		scoReceiver = new ScoStateReceiver(this);
		recorder = null;
		buffer = null;
		bufferSize = 0;
		recording = false;
		usingSco = false;
		
		this.context = context;
		// Handler(this) binds to the looper of the thread that constructs the monitor, so SCO
		// restart messages are handled on that thread.
		handler = new Handler(this);
	}

	/**
	 * True only when Bluetooth is on and a bonded device offers capture or is a headset or
	 * hands-free device. Devices without a class are skipped. An adapter lookup error counts as no
	 * headset.
	 */
	private static boolean hasBluetoothHeadset()
	{
		BluetoothAdapter bluetoothadapter = null;
		boolean flag;

		try
		{
			bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
		} catch (RuntimeException runtimeexception1)
		{
		}
		if (bluetoothadapter == null)
		{
			flag = false;
		} else
		if (!bluetoothadapter.isEnabled())
		{
			flag = false;
		} else
		{
			Set set = bluetoothadapter.getBondedDevices();
			boolean flag1 = false;
			Iterator iterator = set.iterator();
			do
			{
				BluetoothDevice bluetoothdevice;
				BluetoothClass bluetoothclass;
				int deviceClass;
				do
				{
					do
					{
						// The nested loops skip devices that don't match. Once a match sets flag1,
						// the outer loop keeps iterating, and the result is returned only when the
						// iterator runs out.
						if (!iterator.hasNext())
						{
							return flag1;
						}
						bluetoothdevice = (BluetoothDevice)iterator.next();
						bluetoothclass = bluetoothdevice.getBluetoothClass();
					} while (bluetoothclass == null);
					deviceClass = bluetoothclass.getDeviceClass();
				} while (!bluetoothclass.hasService(BluetoothClass.Service.CAPTURE) && deviceClass != BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET && deviceClass != BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
				flag1 = true;
			} while (true);
		}
		return flag;
	}

	private void startRecording()
	{
		synchronized (recordLock)
		{
			// buffer is allocated as bufferSize shorts, and run reads up to bufferSize shorts per
			// call.
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			buffer = new short[bufferSize];
			recorder.startRecording();
		}
		return;
	}

	private void stopRecording()
	{
		if (recorder != null)
		{
			synchronized (this)
			{
				// running is cleared under the same monitor that run reads it under, so the loop
				// exits after its current read. The polling below waits in 1 ms steps for the
				// thread to end, so the recorder is not released while run may still use it.
				running = false;
			}
			if (recordingThread != null)
			{
				boolean flag;
				for (flag = recordingThread.isAlive(); flag;)
				{
					try
					{
						java.lang.Thread.sleep(1L);
					} catch (InterruptedException interruptedexception)
					{
						interruptedexception.printStackTrace();
					}
					flag = recordingThread.isAlive();
				}

			}
			recordingThread = null;
			synchronized (recordLock)
			{
				recorder.stop();
				recorder.release();
				recorder = null;
				buffer = null;
			}
		}
	}

	/**
	 * Blocks the caller for one second, then plays and releases a buffer of silence on a static
	 * music track. start and stop call it right after they change the SCO state.
	 */
	private static void primeAudioTrack()
	{
		try
		{
			java.lang.Thread.sleep(1000L);
		} catch (InterruptedException interruptedexception)
		{
			interruptedexception.printStackTrace();
		}
		int size = AudioTrack.getMinBufferSize(44100, 16, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack audiotrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 16, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STATIC);
		short silence[] = new short[size];
		audiotrack.write(silence, 0, silence.length);
		audiotrack.play();
		audiotrack.stop();
		audiotrack.release();
	}

	public final void start()
	{
		// Raises the priority of the thread that calls start, not of the recording thread created
		// below.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		sampleRate = 44100;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		context.registerReceiver(scoReceiver, new IntentFilter(scoStateAction));
		scoRequested = false;
		usingSco = false;
		audioManager.isBluetoothScoOn();
		// With a headset present, sampleRate drops to 8000 Hz for SCO. If startBluetoothSco throws
		// SecurityException, every SCO flag is rolled back and capture proceeds at 44100 Hz
		// without SCO.
		if (audioManager != null && hasBluetoothHeadset()) {
			scoRequested = true;
			usingSco = true;
			sampleRate = 8000;
			audioManager.setBluetoothScoOn(true);
			try {
				audioManager.startBluetoothSco();
			} catch (SecurityException _ex) {
				audioManager.setBluetoothScoOn(false);
				usingSco = false;
				sampleRate = 44100;
				scoRequested = false;
			}
			primeAudioTrack();
		}
		startRecording();
		running = true;
		recordingThread = new Thread(this);
		recordingThread.start();
	}

	public final void setLevelListener(LevelListener levelListener)
	{
		this.levelListener = levelListener;
	}

	public final void stop()
	{
		stopRecording();
		recordingThread = null;
		audioManager.getMode();
		// usingSco is still true only if startBluetoothSco did not throw, so the link is torn down
		// only when it was opened.
		if (usingSco) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			primeAudioTrack();
		}
		try {
			context.unregisterReceiver(scoReceiver);
		} catch (Exception _ex) {
		}
		audioManager = null;
	}

	public final boolean handleMessage(Message message)
	{
		boolean flag;
		// What 3 comes from ScoStateReceiver once SCO audio connects. If the loop is active, the
		// recorder is closed and reopened so capture uses the new route. Returning true marks the
		// message handled.
		if (message.what == 3) {
			flag = true;
			if (recording) {
				stopRecording();
				startRecording();
				running = true;
				recordingThread = new Thread(this);
				recordingThread.start();
			}
		} else
		{
			flag = false;
		}
		return flag;
	}

	public final void run()
	{
		recording = true;
		float level;
		do
		{
			boolean flag;
			synchronized (this)
			{
				flag = running;
			}
			if (!flag)
				break;
			long peak = 0L;
			synchronized (recordLock)
			{
				if (recorder == null) {
					try {
						java.lang.Thread.sleep(10L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				int count = recorder.read(buffer, 0, bufferSize);
				// Each block spans a tenth of a second of samples: 4410 at 44100 Hz, 800 at 8000
				// Hz. When a read returns that many samples or fewer, step is capped at count - 1.
				int step = recorder.getSampleRate() / 10;
				if (step < 0)
				{
					step = sampleRate / 10;
				}
				if (step >= count)
				{
					step = count - 1;
				}
				for (int pos = 0; pos < count; pos += step)
				{
					long blockPeak = 0L;
					for (int idx = 0; idx < step && pos + idx < count; idx++)
					{
						blockPeak = Math.max(blockPeak, Math.abs(buffer[pos + idx]));
					}
					peak = Math.max(peak, blockPeak);
				}
			}
			// The peak becomes dB relative to full scale. A peak of 3277 gives 20 * log10(0.1) =
			// -20 dB and 32767 gives 0 dB. Silence, or anything below -120 dB, is floored to -120.
			if (peak > 0L) {
				level = (float)(20F * Math.log10(peak / 32767F));
			} else {
				level = -120F;
			}
			if (level < -120F) {
				level = -120F;
			}
			levelListener.onLevel(level);
		} while (true);
		recording = false;
		return;
	}

	private static int sampleRate;
	private Thread recordingThread;
	private boolean running;
	private int pollIntervalMs;
	private Object recordLock;
	private LevelListener levelListener;
	private BroadcastReceiver scoReceiver;
	boolean scoConnected;
	boolean scoRequested;
	static String scoStateAction;

	static
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			scoStateAction = AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
		} else
		{
			scoStateAction = AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
		}
		sampleRate = 44100;
		scoStateAction = AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
	}

	AudioRecord recorder;
	short buffer[];
	int bufferSize;
	boolean recording;
	boolean usingSco;
	AudioManager audioManager;

	Context context;

	Handler handler;
}
