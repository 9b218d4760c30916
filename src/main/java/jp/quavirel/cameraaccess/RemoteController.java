/*
 * Singleton front end for controlling a networked camera through its web API via native code from
 * the curl and streaming libraries. Requests are built as URLs from baseUrl and sent through
 * RemotecontrollerCommandJNI with nativeHandle, which initNative sets. Each send method is
 * synchronized on the instance and returns the reply bytes, and callers run them on worker threads
 * or Timers for the crop and drive-lens queues, countdown and playlist polling, each guarded by
 * its own lock. Outcomes reach clients as Messages through eventNotifier, and streaming errors
 * through streamErrorNotifier. getInstance must come first; stopAll and destroyInstance undo its
 * state.
 */
package jp.quavirel.cameraaccess;

import android.graphics.Point;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observer;
import java.util.Timer;

public class RemoteController {

	static {
		// Both libraries load during class initialisation, before any native method of this class
		// can run.
		System.loadLibrary("curl");
		System.loadLibrary("streaming");
	}
	
	/**
	 * Target point for auto-exposure requests, -1,-1 until updatePosition runs. Its monitor also
	 * guards brightness.
	 */
	public Point position = new Point(-1, -1);
	/**
	 * 0 means no native session (see isInitialized). initNative sets it and releaseNative resets
	 * it.
	 */
	int nativeHandle = 0;
	/**
	 * Sequence appended to the getcurprop polling URL; setPropSequence keeps propCommand in step
	 * with it.
	 */
	int propSequence = 0;
	String recordingDirectory;
	int currentZoomIndex = -1;
	Timer countdownTimer;
	CountdownTask countdownTask;
	Object countdownLock;
	Timer cropTimer;
	CropQueueTask cropTask;
	/**
	 * Set true by startCrop and cleared by clearCropInProgress or stopAll.
	 */
	boolean cropInProgress;
	Timer driveLensTimer;
	CommandQueueTask driveLensTask;
	Timer playlistTimer;
	ResponseTask playlistTask;

	static RemoteController instance = null;
	/** base URL */
	String baseUrl;
	/** command URLs */
	String driveLensCommand;
	String triggerCommand;
	String propCommand;
	String currentCommand;
	/** zoom names */
	private static final String[] ZOOM_NAMES = {
		"wide3", "wide2", "wide1",
		"tele1", "tele2", "tele3",
	};
	/**
	 * Indexed by sendRecordCommand's mode: stopCountdown and stopAll pass 0 and sendRecordMode2
	 * passes 2. Any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] PRESET_NAMES = {
		"ps0", "ps1", "ps2"
	};
	/**
	 * sendDriveCommand accepts indexes 0 to 8 and sends the chosen name as the pan value.
	 */
	private static final String[] DRIVE_NAMES = {
		"left2", "left1", "right1", "right2",
		"l2run", "l1run", "r1run", "r2run", "stop"
	};
	/** event constants */
	static final int[] EVENT_CODES =  { 
		10,
		11,
		12,
		13,
		14,
	};
	/**
	 * Package-private so worker tasks can publish their Messages directly. Types seen here are 15
	 * trigger, 16 recorded seconds, 17 finalize, 18 playlist download, 20 record result and 30
	 * countdown stopped.
	 */
	EventNotifier eventNotifier = new EventNotifier();
	/**
	 * Carries only the streaming-error Messages built by notifyStreamingError.
	 */
	private EventNotifier streamErrorNotifier = new EventNotifier();
	static final String[] RECORD_TIME_KEYS = {
		"cfa_rtime",
		"cfb_rtime",
		"sda_rtime",
		"sdb_rtime",
		"builtin_rtime",
	};
	/** other variables */
	int brightness = 0;	
	Object cropLock;
	ArrayList cropQueue;
	ArrayList driveQueue;
	Object driveLock;
	Object playlistLock;
	boolean countdownActive = false;

	/**
	 * Private, so getInstance is the only way to get an instance. The crop, drive-lens and
	 * playlist timers start null and are created on demand.
	 */
	private RemoteController() {
		cropLock = new Object();
		cropInProgress = false;
		driveQueue = new ArrayList();
		driveLock = new Object();
		countdownTimer = null;
		countdownTask = null;
		countdownLock = new Object();
		cropQueue = new ArrayList();
		playlistLock = new Object();
	}
	
	/**
	 * obtains RemoteController instance
	 * @return RemoteController instance
	 */
	public static RemoteController getInstance() {
		// The first call also registers the playlist notification and initialises libcurl; later
		// calls return the same object.
		if (instance == null) {
			instance = new RemoteController();
			instance.SetFirstPlaylistNotifyJNI();
			instance.InitLibCurlJNI();
		}
		return instance;
	}

	/**
	 * destroys RemoteController instance
	 */
	public static void destroyInstance() {
		// Teardown runs in reverse of setup. libcurl is uninitialised last, after stopAll has
		// cancelled the timers and released the native handle.
		if (instance != null) {
			instance.UnsetFirstPlaylistNotifyJNI();
			instance.stopAll();
			instance.UninitLibCurlJNI();
			instance = null;
		}
	}
	
	/**
	 * obtains JSON data using C libcurl
	 * @param url - target URL using WEB API
	 * @return JSON data
	 */	
	public static byte[] sendWebApiCommand(String url) {
		// Static and handle-free, unlike the instance send methods that pass nativeHandle.
		return SendWebApiCommandJNI(url);
	}
	static native byte[] SendWebApiCommandJNI(String url);
	
	public final void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	/**
	 * @param status whether to limit the segment download queue size
	 */	
	public final void setLimitSegmentDlQueue(boolean status) {
		SetLimitSegmentDLQueueSizeJNI(status);
	}
	native void SetLimitSegmentDLQueueSizeJNI(boolean status);	
	
	public final void setRecordingDirectory(String dir) {
		// The directory is kept on the Java side for getRecordingDirectory and also handed to
		// native code.
		recordingDirectory = dir;
		SetRecordingDirectoryJNI(dir);
	}
	native void SetRecordingDirectoryJNI(String dir);
	
	public final String getRecordingDirectory() {
		return recordingDirectory;
	}
	
	public final void setBufferingSize(int size) {
		SetBufferingSizeJNI(size);
	}
	native void SetBufferingSizeJNI(int size);
	
	public final void startRecording() {
		StartRecordingJNI();
	}
	native void StartRecordingJNI();
	
	public final void stopRecording() {
		StopRecordingJNI();
	}
	native void StopRecordingJNI();
	
	public final boolean isRecording() {
		return IsRecordingJNI();
	}
	native boolean IsRecordingJNI();
	
	public final void stopStreaming() {
		StopStreamingJNI();
	}
	native void StopStreamingJNI();
	
	public final void addObserver(Observer observer) {
		eventNotifier.addObserver(observer);
	}
	
	public final void removeObserver(Observer observer) {
		eventNotifier.deleteObserver(observer);
	}
	
	public final void addStreamErrorObserver(Observer observer) {
		streamErrorNotifier.addObserver(observer);
	}
	
	public final void removeStreamErrorObserver(Observer observer) {
		streamErrorNotifier.deleteObserver(observer);
	}
	
	public final boolean isInitialized() {
		return nativeHandle != 0;
	}
	
	/**
	 * Shares the instance monitor with every send method, so the handle never changes in the
	 * middle of a request.
	 */
	private synchronized void initNative() {
		nativeHandle = RemotecontrollerInitJNI();
	}
	native int RemotecontrollerInitJNI();
	
	/**
	 * sets the start of count-down for reflecting remaining time to remote controller after start shooting. 
	 * @param countDownTime 
	 */	
	public final void startRecordingCountdown(int countDownTime) {
		// countdownActive is read without countdownLock, and a call made while a countdown runs is
		// ignored. A time of 0 sends rec mode 2 at once; otherwise a CountdownTask runs
		// immediately and then every 1000 ms.
		if (!countdownActive) {
			if (countDownTime == 0) {
				sendRecordMode2();
			} else {
				countdownActive = true;
				countdownTimer = new Timer();
				// mode 0: recording countdown
				countdownTask = new CountdownTask(this, 0, countDownTime);
				countdownTimer.schedule(countdownTask, 0, 1000);
			}
		}
	}
	
	/**
	 * sets the start of count-down for reflecting remaining time to remote controller after shooting release button is pushed. 
	 * @param countDownTime 
	 */		
	public final void startShutterCountdown(int countDownTime) {
		if (!countdownActive) {
			// A time of 0 fires the shutter trigger at once instead of starting a countdown.
			if (countDownTime == 0) {
				triggerRecord();
			} else {
				countdownActive = true;
				countdownTimer = new Timer();
				// mode 1: shutter countdown
				countdownTask = new CountdownTask(this, 1, countDownTime);
				countdownTimer.schedule(countdownTask, 0, 1000);
			}			
		}
	}
	
	public final boolean isCountdownActive() {
		return countdownActive;
	}
	
	/**
	 * forces count-down to stop.
	 */	
	public final void stopCountdown() {
		synchronized(countdownLock) {
			// Only a live countdown is stopped. A recording countdown (mode 0) also sends rec mode
			// 0 on a new thread. Observers then get what 30 with arg1 -1 and arg2 1 for shutter or
			// 0 for recording.
			if (countdownActive && countdownTimer != null && countdownTask != null) {
				countdownTask.cancel();
				countdownTimer.cancel();
				int mode = countdownTask.getMode();
				if (mode == 0) {
					new RecordCommandThread(this, 0).start();
				}
				countdownTask = null;
				countdownTimer = null;
				countdownActive = false;
				Message msg = Message.obtain();
				msg.what = 30;
				msg.arg1 = -1;
				if (mode == 1) {
					msg.arg2 = 1;
				} else {
					msg.arg2 = 0;
				}
				eventNotifier.notifyObservers(msg);
			}
		}
	}
	
	/**
	 * clears a count-down that has fired. CountdownTask calls this after cancelling itself.
	 */
	final void clearCountdownTimerTask() {
		synchronized(countdownLock) {
			// The timer may already be null if stopCountdown won the lock first; the fields are
			// cleared either way.
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			countdownTask = null;
			countdownTimer = null;
			countdownActive = false;
		}
	}
	
	private void notifyPlaylistDownload() {
		Message msg = new Message();
		msg.what = 18;
		eventNotifier.notifyObservers(msg);
	}
	
	private void notifyStreamingError(int err) {
		Message msg = Message.obtain();
		// Native error codes map to message types as 1 to 1, 4 to 2, 5 to 3, 6 to 4, 7 to 5 and 8
		// to 6. Other codes leave what at 0 but still notify; for example, reportStreamingError's
		// 4 gives what 2.
		switch (err) {
		case 1:
			msg.what = 1;
			break;
		case 4:
			msg.what = 2;
			break;
		case 5:
			msg.what = 3;
			break;
		case 6:
			msg.what = 4;
			break;
		case 7:
			msg.what = 5;
			break;
		case 8:
			msg.what = 6;
			break;
		default:
			break;
		}
		streamErrorNotifier.notifyObservers(msg);
	}
	
	private void notifyFirstPlaylist() {
		// Acquires a fresh native handle, then starts ResponseTask polling every 500 ms unless a
		// polling timer already exists. A repeated call re-inits the handle without starting a
		// second timer.
		initNative();
		synchronized(playlistLock) {
			if (playlistTimer == null) {
				// With propSequence 3, the URL ends in /getcurprop?seq=3.
				propCommand = baseUrl + "/getcurprop?seq=" + propSequence;
				playlistTimer = new Timer();
				playlistTask = new ResponseTask(this);
				playlistTimer.schedule(playlistTask, 0, 500);
			}
		}
	}
	
	public final void stopPlaylistPolling() {
		synchronized(playlistLock) {
			if (playlistTimer != null) {
				playlistTask.cancel();
				playlistTimer.cancel();
				playlistTask = null;
				playlistTimer = null;
			}
		}
	}
	
	final void setPropSequence(int seq) {
		propSequence = seq;
		// Rebuilding here means the next sendPropRequest polls from the new sequence.
		propCommand = baseUrl + "/getcurprop?seq=" + propSequence;
	}
	
	public final synchronized void resetPropSequence() {
		setPropSequence(0);
	}
	
	/**
	 * Every send method holds the instance monitor, so requests through the handle run one at a
	 * time and releaseNative cannot zero the handle mid-request.
	 */
	final synchronized byte[] sendDriveLensCommand() {
		return RemotecontrollerCommandJNI(nativeHandle, driveLensCommand);
	}
	
	final synchronized byte[] sendPropRequest() {
		return RemotecontrollerCommandJNI(nativeHandle, propCommand);
	}
	
	final synchronized byte[] sendTriggerCommand() {
		return RemotecontrollerCommandJNI(nativeHandle, triggerCommand);
	}
	
	final synchronized byte[] sendRecordCommand(int mode) {
		// Mode 0 builds /rec?cmd=ps0 and mode 2 builds /rec?cmd=ps2.
		String cmd = baseUrl + "/rec?cmd=" + PRESET_NAMES[mode];
		return RemotecontrollerCommandJNI(nativeHandle, cmd);
	}


	final synchronized byte[] sendPanCommand(String command) {
		// The value is appended as-is; for example, DRIVE_NAMES[2] gives
		// /api/cam/ctrlop?pan=right1.
		String cmd = baseUrl + "/api/cam/ctrlop?pan=" + command;
		return RemotecontrollerCommandJNI(nativeHandle, cmd);
	}

	final synchronized byte[] sendCurrentCommand() {
		// Sends whatever currentCommand holds; CropQueueTask sets it just before calling.
		return RemotecontrollerCommandJNI(nativeHandle, currentCommand);
	}

	native byte[] RemotecontrollerCommandJNI(int uHandle, String url);
		
	public final synchronized void releaseNative() {
		RemotecontrollerUnInitJNI(nativeHandle);
		nativeHandle = 0;
		propSequence = 0;
	}
	native void RemotecontrollerUnInitJNI(int uHandle);
	
	private void notifyFinalizeRecording(String sdcardPath) {
		Message msg = new Message();
		msg.what = 17;
		msg.obj = sdcardPath;
		eventNotifier.notifyObservers(msg);
	}

	/**
	 * Publishes the seconds as what 16 and returns 1 from one hour on, otherwise 0. For example,
	 * 3599 gives 0 and 3600 gives 1.
	 */
	private int notifyRecorded(int seconds) {
		Message msg = new Message();
		msg.what = 16;
		msg.arg1 = seconds;
		eventNotifier.notifyObservers(msg);
		if (seconds >= 3600) {
			return 1;
		}
		return 0;
	}

	final synchronized byte[] sendAeCommand(int posx, int posy, int brightness) {
		// A null Locale applies no localisation, so each %d formats as plain digits.
		String cmd = String.format((Locale) null, baseUrl + "/ae?xtgt=%d&ytgt=%d&s025=%d", 
				posx, posy, brightness);
		return RemotecontrollerCommandJNI(nativeHandle, cmd);
	}
	
	/**
	 * @param dir index into DRIVE_NAMES (0 to 8)
	 */
	public final void sendDriveCommand(int dir) {
		// Out-of-range directions are dropped silently; each valid call starts its own thread.
		if (dir < 0 || dir > 8) {
			return;
		}
		new ApiCommandThread(this, DRIVE_NAMES[dir]).start();
	}
	
	public final void sendRecordMode2() {
		new RecordCommandThread(this, 2).start();
	}
	
	public final void triggerRecord() {
		// The URL is stored before the thread starts, so TriggerResultTask reads it via
		// sendTriggerCommand.
		triggerCommand = baseUrl + "/rec?cmd=trig";
		(new Thread(new TriggerResultTask(this))).start();
	}

	public final int startDriveLens(int curr) {

		// Returns -2 for a zoom index outside 0 to 5 and 0 once the drivelens request is queued.
		if (curr < 0 || curr > 5) {
			return -2;
		}
		final String cmd = baseUrl + "/drivelens?zoom=" + ZOOM_NAMES[curr];
		synchronized(driveLock) {
			driveQueue.add(cmd);
			// With no timer running, any leftover backlog is replaced by just this command. For
			// example, leftover [a] plus new b becomes [b]. While a timer runs, new commands only
			// append to driveQueue.
			if (driveLensTimer == null) {
				if (driveQueue.size() > 1) {
					driveQueue.clear();
					driveQueue.add(cmd);
				}
				driveLensTimer = new Timer();
				driveLensTask = new CommandQueueTask(this);
				driveLensTimer.schedule(driveLensTask, 0, 500);
			}
		}
		return 0;
	}
	
	public final void updatePosition(int posx, int posy) {
		// Each call updates the point under its lock, then starts a new thread that sends an
		// auto-exposure request with the current snapshot.
		synchronized(position) {
			position.x = posx;
			position.y = posy;
		}
		new Thread(new PositionCommandTask(this)).start();
	}
	
	/**
	 * @param setting 1: middle crop, 0: wide crop
	 * @return 0 on success, -2 on an illegal setting
	 */
	public final int startCrop(int setting) {
		
		if (setting != 1 && setting != 0) {
			return -2;
		}
		String cmd;
		if (setting == 1) {
			cmd = baseUrl + "/crop?set=middle";
		} else {
			cmd = baseUrl + "/crop?set=wide";
		}
		synchronized(cropLock) {
			// cropInProgress is set before queuing, so isCropInProgress reports true as soon as
			// this returns.
			cropInProgress = true;
			cropQueue.add(cmd);
			// The same pattern as startDriveLens: a new timer starts only when none exists, with
			// the queue reduced to this command, and it runs every 500 ms.
			if (cropTimer == null) {
				if (cropQueue.size() > 1) {
					cropQueue.clear();
					cropQueue.add(cmd);
				}
				cropTimer = new Timer();
				cropTask = new CropQueueTask(this);
				cropTimer.schedule(cropTask, 0, 500);
			}
		}
		return 0;
	}
	
	public final boolean isCropInProgress() {
		return cropInProgress;
	}
	
	/**
	 * called by ResponseTask when the polled crop mode changes: the crop asked for by startCrop has
	 * taken effect, so isCropInProgress reports false before observers hear the new mode.
	 */
	final void clearCropInProgress() {
		synchronized(cropLock) {
			cropInProgress = false;
		}
	}
	
	public final int getCurrentZoomIndex() {
		return currentZoomIndex;
	}
	
	public final void reportStreamingError() {
		notifyStreamingError(4);
	}
	
	native int SetFirstPlaylistNotifyJNI();
	native void UnsetFirstPlaylistNotifyJNI();
	native int InitLibCurlJNI();
	native void UninitLibCurlJNI();
	
	public final void setBrightness(int lightness) {
		// brightness shares position's monitor so PositionCommandTask reads it together with x and
		// y.
		synchronized(position) {
			brightness = lightness;
		}
	}
	
	public final int getBrightness() {
		int retVal;
		synchronized(position) {
			retVal = brightness;
		}
		return retVal;
	}
	
	/**
	 * stops operations of live streaming terminal instruction object. 
	 */		
	public final void stopAll() {
		synchronized(countdownLock) {
			// Unlike stopCountdown, a pending recording countdown sends rec mode 0 synchronously
			// on this thread, and no what-30 Message is published.
			if (countdownActive && countdownTimer != null && countdownTask != null) {
				countdownTask.cancel();
				countdownTimer.cancel();
				int mode = countdownTask.getMode();
				if (mode == 0) {
					sendRecordCommand(0);
				}
				countdownTask = null;
				countdownTimer = null;
				countdownActive = false;
			}
		}
		synchronized(driveLock) {
			if (driveLensTimer != null) {
				driveLensTask.cancel();
				driveLensTimer.cancel();
				driveLensTask = null;
				driveLensTimer = null;
				driveQueue.clear();
			}
		}
		synchronized(cropLock) {
			cropInProgress = false;
			if (cropTimer != null) {
				cropTask.cancel();
				cropTimer.cancel();
				cropTask = null;
				cropTimer = null;
				cropQueue.clear();
			}
		}
		// Polling is cancelled before releaseNative, so no further poll is scheduled against the
		// released handle.
		stopPlaylistPolling();
		releaseNative();
		currentZoomIndex = -1;
	}
	
}
