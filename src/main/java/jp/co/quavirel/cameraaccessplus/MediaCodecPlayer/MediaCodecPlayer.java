/*
 * Plays a stream opened by native code through Android MediaCodec decoders. The native side
 * supplies an MP4 byte buffer and the latest video and audio units; start launches the
 * VideoInputFeeder, VideoOutputDrainer, AudioInputTask and AudioOutputTask runnables plus a
 * counter thread, all sharing this object's fields and coordinating through lock objects paired
 * with ready flags and through syncClock. notifyState reacts to numeric codes: code 2 builds track
 * formats from the MP4 via a temporary file and moves to Running, while codes 3, 4 and 6 pause,
 * resume or restart the workers. stop joins the threads and releases codecs, extractor and audio
 * track.
 */
package jp.co.quavirel.cameraaccessplus.MediaCodecPlayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import jp.co.quavirel.cameraaccessplus.StorageUtils;

public class MediaCodecPlayer {
    /**
     * Set only if both libraries load; startStreaming, createPlayer and startPlayback return -2000
     * when it is false.
     */
    static boolean libraryLoaded = false;
    static {
        try {
	        System.loadLibrary("px_MP4Seeker_l");
	        System.loadLibrary("pxmediacodecplayer");
	        libraryLoaded = true;
        } catch( UnsatisfiedLinkError e ) {
            libraryLoaded = false;
        }
    }
    public static int getAudioStreamType() { return AudioManager.STREAM_MUSIC; }
    
    /**
     * Lateness limit for syncClock's seek mode: a unit more than 66,000 µs past its slot is
     * reported as failed instead of waited for.
     */
    private static final long SYNC_TOLERANCE_US = 66000;
	/**
	 * Applied as KEY_ROTATION to the AVC track format in notifyState.
	 */
	final private Integer rotationDegrees = 0;
	/**
	 * Kept here and forwarded to native by setBufferingSize.
	 */
	int bufferingSizeMs = 0;

    enum PlayerState{
    	Idle,
    	Running,
    	Invalid,
    }

    // ネイティブ側で生成されるため、クラス名・フィールド名を変更しないこと
    class VideoES {
    	boolean isIFrame;
    	long sampleTimeUS;
    	byte[] es;

        public VideoES() {
    		this.isIFrame = false;
    		this.sampleTimeUS = 0;
        }
    }

    // ネイティブ側で生成されるため、クラス名・フィールド名を変更しないこと
    class AudioES {
    	long sampleTimeUS;
    	byte[] es;

        public AudioES() {
    		this.sampleTimeUS = 0;
        }
    }

	final native VideoES getLastVideoESJNI();
	final native AudioES getLastAudioESJNI();
	
    private native int createPlayerJNI();
    private native void destroyPlayerJNI();
    
    private native int startStreamingJNI(String streamingUri, String streamingID, String streamingPass, String bodyMessage);
    private native int attachStreamingJNI();
    private native int detachStreamingJNI();
    private native void stopStreamingJNI();
    private native void setIntervalJNI(long intervalUS);
    private native void setBufferingSizeTimeMs(int bufferingSizeTimeMs);
    private native int startPlayerJNI();
    private native void stopPlayerJNI();
    private native void setPlayetStateJNI(Object playerState);
    private native byte[] getLastMP4JNI();
    
    Surface surface;
    String sourcePath;
    PlayerCallback listener;

    long startMillis;
    long audioStartNanos;
    /**
     * Clock bases in µs from System.nanoTime; 0 means unset, so the next syncClock call stores the
     * current time. startPlayback resets both to 0.
     */
    volatile long audioOutputClock;
    long audioInputClock;
    
    int channelCount;
    int sampleRate;
    int bitsPerSample;
    int minBufferSize;
    int bufferFrames;
    /**
     * Set by createAudioTrack from the track's minimum buffer and reset to 0 by startPlayback.
     */
    volatile long bufferDurationUs;
    MediaExtractor extractor;
    MediaCodec videoDecoder;
    MediaCodec audioDecoder;
    MediaFormat videoFormat;
    MediaFormat audioFormat;
    MediaCodec.BufferInfo videoBufferInfo;
    MediaCodec.BufferInfo audioBufferInfo;
    Thread videoInputThread;
    Thread videoOutputThread;
    Thread audioInputThread;
    Thread audioOutputThread;
    Thread counterThread;
    AudioTrack audioTrack;
    Object playbackLock = new Object();
    Object audioOutputClockLock = new Object();
    Object audioInputClockLock = new Object();
    
    /**
     * Every later change goes through setState, which also passes the value to native code.
     */
    PlayerState state = PlayerState.Idle;
    
    /*
     * 表示時刻まで待機して時刻を同期する
     */
    protected static long syncClock(final Object outputLock, long startTimeUs, final long presentationTimeUs, long bufferDurationUs, boolean isSeek, boolean[] outSuccess) {
    	// Returns the clock base to keep. A base of 0 or less is replaced by the current time and
    	// nothing waits; otherwise it waits until presentationTimeUs plus bufferDurationUs has
    	// elapsed since the base. E.g. base 1,000,000, now 1,500,000, pts 600,000, buffer 0: delay
    	// is 600,000 − 500,000 = 100,000 µs, so it waits 100 ms and 0 ns.
    	outSuccess[0] = true;
        if (startTimeUs > 0) {
        	// In seek mode, a unit that is already more than SYNC_TOLERANCE_US late sets
        	// outSuccess false and returns without waiting.
        	if (isSeek && (System.nanoTime() / 1000) - startTimeUs - bufferDurationUs - presentationTimeUs > SYNC_TOLERANCE_US) {
        		outSuccess[0] = false;
        	} else {
	            // The delay is recomputed after every wait, so an early wakeup or interrupt just
	            // waits again for the remainder.
	            for (long delayUs = presentationTimeUs - ((System.nanoTime() / 1000) - startTimeUs) + bufferDurationUs; delayUs > 0; delayUs = presentationTimeUs - ((System.nanoTime() / 1000) - startTimeUs) + bufferDurationUs) {
		            synchronized (outputLock) {
		            	try {
							// Splits the µs delay into milliseconds and a nanosecond remainder of
							// 0 to 999,000, the range wait accepts.
							outputLock.wait(delayUs / 1000, (int)((delayUs % 1000) * 1000));
						} catch (InterruptedException e) {
						}
					}
				}
        	}
        }
        else
        	startTimeUs = System.nanoTime() / 1000;
        return startTimeUs;
    }
    
    /**
     * Accepts null, so callers can pass a decoder that was never built.
     */
    protected static void stopCodec(MediaCodec codec) {
    	if (codec != null) {
    		codec.stop();
    		codec.release();
    	}
    }
    
    /*
     * Input Task
     */
    VideoInputFeeder videoInputTask = new VideoInputFeeder(this);
    
    /*
     * Output Task
     */
    VideoOutputDrainer videoOutputTask = new VideoOutputDrainer(this);

    /*
     * AudioInput Task
     */
    AudioInputTask audioInputTask = new AudioInputTask(this);
    
    /*
     * AudioPlay Task
     */
	AudioOutputTask audioOutputTask = new AudioOutputTask(this);

    /*
     * Counter Task
     */

	ProgressTicker counterTask = new ProgressTicker(this);
	/**
	 * Set by start on success and cleared by stop.
	 */
	volatile boolean playing = false;
	
	/**
	 * Reused by AudioOutputTask across buffers and dropped in stopThreads.
	 */
	byte[] pcmBuffer = null;
	
	/**
	 * Each lock pairs with state: videoInputLock with videoInputReady, audioOutputLock with
	 * audioOutputReady, videoOutputLock with videoOutputPending, surfaceLock with surface,
	 * configLock with audioOutputEnabled, audioFlushPending and outputSampleRate, and
	 * audioDecoderLock with replacing or draining audioDecoder.
	 */
	Object videoInputLock		= new Object();
	Object audioOutputLock		= new Object();
	Object videoOutputLock		= new Object();
	Object surfaceLock			= new Object();
	Object configLock			= new Object();
	Object audioDecoderLock		= new Object();
	
	volatile boolean videoInputReady	= false;
	volatile boolean audioOutputReady	= false;
	volatile boolean videoDecoderReset	= false;
	volatile boolean videoOutputReset	= false;
	volatile boolean audioDecoderReset	= false;
	
	/**
	 * Set by setAudioOutputEnabled(false) and consumed by AudioOutputTask at its next buffer.
	 */
	boolean audioFlushPending	= false;
	
	/**
	 * Cleared first in stopThreads so the worker loops end once they are woken.
	 */
	volatile boolean running			= false;
	/**
	 * While true, callers of waitForInputResume such as AudioInputTask block; startPlayback sets
	 * it, so input stays held until code 4 in notifyState clears it.
	 */
	volatile boolean videoOutputPending	= false;
	
	boolean audioOutputEnabled		= false;
	
	/**
	 * Only 44,100 changes behaviour, adding a converter and a 44,100 Hz track; any other value
	 * plays at the decoder's own rate.
	 */
	int outputSampleRate	= 48000;
	
    /**
     * Returns -2000 without the native libraries, -2 if already running, otherwise the result of
     * startPlayerJNI after the four workers start.
     */
    private int startPlayback() {
    	if (!libraryLoaded) { //JNIがロードされていない
    		return -2000;
		}
		if (running) {
			return -2;
		}
		setState(PlayerState.Idle);
		videoInputReady		= false;
		audioOutputReady	= false;
		videoDecoderReset	= false;
		audioInputClock		= 0;
		audioOutputClock	= 0;
		bufferDurationUs	= 0;
		videoOutputReset	= false;
		audioDecoderReset	= false;
		audioFlushPending	= false;
		videoOutputPending	= true;
		
		// Set before the threads start, since their loops test it and would exit at once if it
		// were still false.
		running				= true;
		// Recreated here because stopThreads sets both BufferInfo fields to null.
		videoBufferInfo		= new MediaCodec.BufferInfo();
		audioBufferInfo		= new MediaCodec.BufferInfo();
		
		videoInputThread	= new Thread(videoInputTask, "VideoInputTask");
		videoInputThread.start();
    	
    	videoOutputThread	= new Thread(videoOutputTask, "VideoOutputTask");
    	videoOutputThread.start();
    	
    	audioInputThread	= new Thread(audioInputTask, "AudioInputTask");
    	audioInputThread.start();
    	
    	audioOutputThread	= new Thread(audioOutputTask, "AudioOutputTask");
    	audioOutputThread.start();
    	
    	/* ネイティブに開始通知を送る */
    	return startPlayerJNI();
    }
    
    
    /**
     * Does nothing unless running. The order matters: clear running, wake every waiter, join each
     * worker, and only then release codecs, extractor and track, because the workers use them
     * until they exit.
     */
    private void stopThreads() {
    	if (running) {
    		running			= false;
    		
    		synchronized (videoInputLock) {
    			videoInputLock.notifyAll();
			}
			synchronized (audioOutputLock) {
				audioOutputLock.notifyAll();
			}
			try {
				// Joins in 10 ms slices and re-notifies each time, since a worker may enter a wait
				// again after the first notify; clearing videoOutputPending stops
				// waitForInputResume from blocking again.
				while (videoInputThread.isAlive()) {
				    synchronized (videoOutputLock) {
						videoOutputPending	= false;
						videoOutputLock.notifyAll();
					}
					videoInputThread.join(10);
				}
			
				while (videoOutputThread.isAlive()) {
					synchronized (videoInputLock) {
						videoInputLock.notifyAll();
					}
					videoOutputThread.join(10);
				}
				
				// AudioInputTask waits in waitForInputResume on videoOutputLock, so that lock is
				// the one notified here.
				while (audioInputThread.isAlive()) {
					synchronized (videoOutputLock) {
						videoOutputPending	= false;
						videoOutputLock.notifyAll();
					}
					audioInputThread.join(10);
				}
				
				while (audioOutputThread.isAlive()) {
					synchronized (audioOutputLock) {
						audioOutputLock.notifyAll();
					}
					audioOutputThread.join(10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			pcmBuffer = null;
			
			videoFormat			= null;
			audioFormat			= null;
			if (extractor != null) 
				extractor.release();
			extractor			= null;

			stopCodec(videoDecoder);
			videoDecoder		= null;
			stopCodec(audioDecoder);
			audioDecoder		= null;
			
			videoBufferInfo		= null;
			audioBufferInfo		= null;
			
			if (audioTrack != null)
				audioTrack.release();
			audioTrack = null;
			
			// The native player is stopped after the Java side is released, and the Idle state
			// lets code 2 load formats again.
			stopPlayerJNI();
			setState(PlayerState.Idle);
    	}
    }

    /**
     * Stops and relaunches the workers; playing and the counter thread are left as they are.
     */
    private int restart() {
    	stopThreads();
    	return startPlayback();
    }

    private void notifyState(int state) throws IOException {
    	// Codes 2, 3, 4 and 6 act; 5 and any other value do nothing.
    	switch (state) {
    	case 2:
    		// Runs only from Idle with a sourcePath set, so formats load once per start or
    		// restart.
    		if (this.state == PlayerState.Idle && sourcePath != null) {
        		// Holding the player's monitor serialises this with start, stop, attachStreaming
        		// and detachStreaming, which are synchronized.
        		synchronized (MediaCodecPlayer.this)
        		{
    				/* 
    				 * DataSource設定
    				 */
					byte[] mp4 = getLastMP4JNI();

					/*
					 * 保存先の空き容量を検査
					 */
    				boolean isSmoothEnable = (sourcePath == null ? false : StorageUtils.getAvailableBytes(sourcePath) < 10 * 1024 * 1024 ? false : true);
    			
    				// Requires at least 10 × 1024 × 1024 = 10,485,760 bytes free under sourcePath;
    				// with less it reports output status -1, sets Invalid and leaves the switch
    				// with no formats.
    				if (isSmoothEnable) {
		    			String tmpPath = sourcePath + "/tmp.mp4";
		    			File tmpFile = new File(tmpPath);
		    			if (tmpFile.exists()) {
		    				tmpFile.delete();
		    			}
						// A create or write failure reports output status -2, sets Invalid and
						// breaks out of the switch.
						try {
							tmpFile.createNewFile();
			    			try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
			    				fos.write(mp4);
			    			}
						} catch (IOException e) {
			    			notifyListenerOutput(-2);
			    			setState(PlayerState.Invalid);
							break;
						}
						// An IOException from setDataSource leaves notifyState with the state
						// still Idle.
						extractor = new MediaExtractor();
						extractor.setDataSource(tmpPath);
    				} else {
    					notifyListenerOutput(-1);
    					setState(PlayerState.Invalid);
    					break;
    				}
    				
					int trackCount = extractor.getTrackCount();
					long trackDuration = 0;
					
					// The longest duration over all tracks goes to setIntervalJNI; e.g. tracks of
					// 10,000,000 and 9,960,000 µs give 10,000,000.
					for (int i = 0; i < trackCount; ++i) {
						MediaFormat trackFormat = extractor.getTrackFormat(i);
						long duration = trackFormat.getLong(MediaFormat.KEY_DURATION);
						trackDuration = (trackDuration >= duration ? trackDuration : duration) ; 
					}
					setIntervalJNI(trackDuration);
					
					// Only AVC and AAC tracks are kept; if several share a type, the last one
					// found wins.
					for (int i = 0; i < trackCount; ++i) {
						MediaFormat trackFormat = extractor.getTrackFormat(i);
						
						String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
						
						if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
							trackFormat.setInteger(MediaFormat.KEY_ROTATION, rotationDegrees);
							videoFormat = trackFormat;
						}
						else if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
							audioFormat = trackFormat;
						}
					}

					new File(sourcePath + "/tmp.mp4").delete();
					
					// Width and height reach the listener as onInfo(20, width, height) only when a
					// video track was found; Running is set either way.
					if (videoFormat != null) {
						int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
						int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        				if (listener != null)
        					listener.onInfo(20, width, height);
					}
        			setState(PlayerState.Running);
        		}
            }
    		break;
    	case 3:
    		synchronized (MediaCodecPlayer.this) {
                // A Running player that was not already paused is restarted first;
                // videoOutputPending is then set so input waits until code 4.
                if (this.state == PlayerState.Running && !videoOutputPending) {
                	restart();
                }
			}
			
    		synchronized(videoOutputLock) {
				videoOutputPending = true;
			} 
    		notifyListenerInput(3);
            break;
    	case 4:
        	// Clearing the flag and notifying all wakes every input worker blocked in
        	// waitForInputResume.
        	synchronized(videoOutputLock) {
				videoOutputPending = false;
				videoOutputLock.notifyAll();
			}
    		notifyListenerInput(4);
            break;
    	case 5:
    		break;
    	case 6:
    		// Restarts only from Running, leaving Idle and Invalid players untouched.
    		synchronized (MediaCodecPlayer.this) {
	            if (this.state == PlayerState.Running) {
	            	restart();
	            }
    		}
    		break;
    	}
    }
    
    private void setState(PlayerState newState) {
    	this.state = newState;
    	// Passes the enum object itself to native code.
    	setPlayetStateJNI(newState);
    }

    //--------------------Wait Methods------------------------------------
    static void waitForInputResume(MediaCodecPlayer player) {
    	// Checks the flag once and waits for at most one notify, swallowing interrupts, so callers
    	// recheck running and their data in their own loops.
    	synchronized (player.videoOutputLock) {
    		try {
    			if (player.videoOutputPending) {
    				player.videoOutputLock.wait();
    			}
    		} catch (InterruptedException e) {
    		}
    	}
    }

    static void waitForVideoInput(MediaCodecPlayer player) {
    	// Same single check as waitForInputResume, but blocks until videoInputReady is true.
    	synchronized (player.videoInputLock) {
    		try {
    			if (!player.videoInputReady) {
    				player.videoInputLock.wait();
    			}
    		} catch (InterruptedException e) {
    		}
    	}
    }

    static void waitForAudioOutput(MediaCodecPlayer player) {
    	// Blocks until AudioInputTask sets audioOutputReady or stopThreads notifies.
    	synchronized (player.audioOutputLock) {
    		try {
    			if (!player.audioOutputReady) {
    				player.audioOutputLock.wait();
    			}
    		} catch (InterruptedException e) {
    		}
    	}
    }

    //--------------------AudioTrack Methods------------------------------------
    static void createAudioTrack(MediaCodecPlayer player) {
    	// Without an audio format nothing is created and audioTrack stays null, so AudioOutputTask
    	// tries again on its next buffer.
    	if (player.audioFormat != null) {
    		player.channelCount = player.audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    		// Decoder output is treated as 16-bit PCM throughout.
    		player.bitsPerSample = 16;
    		int trackSampleRate = player.audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    		player.sampleRate = trackSampleRate;
    		// 44.1kHzに変換する場合は変換後のレートで再生する
    		if (player.outputSampleRate == 44100) {
    			trackSampleRate = player.outputSampleRate;
    		}
    		// One channel maps to mono and any other count to stereo.
    		player.minBufferSize = AudioTrack.getMinBufferSize(trackSampleRate, (player.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO), AudioFormat.ENCODING_PCM_16BIT);
    		
    		// Frames = bytes / channels / 2 bytes per sample. E.g. 7,680 bytes stereo gives 1,920
    		// frames, which is 40,000 µs at a track rate of 48,000 Hz.
    		player.bufferFrames = player.minBufferSize / player.channelCount / 2;
    		player.bufferDurationUs = (long)((double)player.bufferFrames / trackSampleRate * 1000000);
    		
    		player.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, trackSampleRate, (player.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO), AudioFormat.ENCODING_PCM_16BIT, player.minBufferSize, AudioTrack.MODE_STREAM);
    		try {
    			// audioStartNanos is taken just before play starts.
    			player.audioStartNanos = System.nanoTime();
    			player.audioTrack.play();
    		} catch (Exception e) {
    			// A failed play releases the track and sets it to null, so the next buffer retries
    			// creation.
    			player.audioTrack.release();
    			player.audioTrack = null;
    		}
    	}
    }

    //--------------------Input Status Listenes Methods------------------------------------
    private void notifyListenerInput(int state){
        if(this.listener != null)
            this.listener.onInputStatus(state);
    }
    //--------------------Queueing Methods------------------------------------
    static ByteBuffer getInputBuffer(MediaCodec decoder, int i){
        // Looks up MediaCodec.getInputBuffer(int) by reflection on each call and returns null on
        // any failure; AudioInputTask's put on that null then throws, and its catch marks the
        // decoder for reset.
        ByteBuffer byteBuffer = null;
        try{
            // リフレクションで取得する
            Method getInputBuffer = MediaCodec.class.getMethod("getInputBuffer", new Class[]{int.class});
            byteBuffer = (ByteBuffer)getInputBuffer.invoke(decoder, new Object[]{i});
        } catch (Exception e){
            return null;
        }
        return byteBuffer;
    }
    //--------------------Output Status Listenes Methods------------------------------------
    private void notifyListenerOutput(int state){
        if(this.listener != null)
            this.listener.onOutputStatus(state);
    }

    //--------------------Output Queueing Methods------------------------------------
    static ByteBuffer getOutputBuffer(MediaCodec decoder, int i){
        // Same reflective lookup for getOutputBuffer, returning null on any failure.
        ByteBuffer byteBuffer = null;
        try{
            // リフレクションで取得する
            Method getOutputBuffer = MediaCodec.class.getMethod("getOutputBuffer", new Class[]{int.class});
            byteBuffer = (ByteBuffer)getOutputBuffer.invoke(decoder, new Object[]{i});
        } catch (Exception e){
            return null;
        }
        return byteBuffer;
    }
    
    //--------------------Application Methods------------------------------------
	public final int startStreaming(String streamingURI, String streamingID, String streamingPass, String bodyMessage) {
    	// Returns -2000 without the native libraries, otherwise the native result.
    	if (!libraryLoaded) 
    		return -2000;
    	else
    		return startStreamingJNI(streamingURI, streamingID, streamingPass, bodyMessage);
    }

    public final void setBufferingSize(int bufferingSizeMs) {
    	this.bufferingSizeMs = bufferingSizeMs;
    	setBufferingSizeTimeMs(bufferingSizeMs);
    }
    
    /**
     * 表示するSurfaceの設定
     */
    public final void setSurface(Surface surface) {
    	synchronized (surfaceLock) {
    		this.surface = surface;
    	}
    }
    
    public final void setSourcePath(String storagePath) {
    	this.sourcePath = storagePath;
    }
    
    /**
     * リスナーの設定
     */
    public final void setListener(PlayerCallback listener){
        this.listener = listener;
    }
    
    /**
     * 音声出力を行うかのスイッチ
     * trueで出力、falseで出力を停止する。デフォルトで無効
     */
    public final void setAudioOutputEnabled(boolean audioOutputEnabled) {
    	// Disabling sets audioFlushPending so AudioOutputTask releases the track and converter at
    	// its next buffer; enabling also takes effect there, when the track is created.
    	synchronized (configLock) {
			this.audioOutputEnabled = audioOutputEnabled;
			if (!this.audioOutputEnabled) {
				audioFlushPending = true;
			}
		}
    }
    
    final boolean isRunning() { return state == PlayerState.Running; }
    
    //--------------------Application Methods------------------------------------
    public final int createPlayer() {
    	if (!libraryLoaded) {
    		return -2000;
    	} else {
    		return createPlayerJNI();
    	}
	}
    
    public final void setOutputSampleRate(int outputSampleRate) {
    	synchronized (configLock) {
        	// An existing AudioTrack keeps its rate; the new value applies to the next track
        	// created and to the converter choice on each buffer.
        	this.outputSampleRate = outputSampleRate;
		}
    }
    
    public final void destroyPlayer() {
    	destroyPlayerJNI();
    }
    
    /**
     * プレイバック開始
     */
    public final synchronized int start() {
    	int res = startPlayback();
    	// The counter thread starts only when startPlayback returned 0.
    	if (res == 0) {
	        playing = true;
	        startMillis = System.currentTimeMillis();
	        counterThread = new Thread(counterTask, "Counter");
	        counterThread.start();
    	}
    	return res;
	}

	public final void stopStreaming() {
		stopStreamingJNI();
	}
    
    public final synchronized int attachStreaming() {
    	return attachStreamingJNI();
    }

    public final synchronized int detachStreaming() {
    	return detachStreamingJNI();
    }

    /**
     * プレイバック停止
     */
    public final synchronized void stop() {
		// Workers stop before playing is cleared; the counter thread then gets one 10 ms join and
		// its reference is dropped whether or not it has ended.
		stopThreads();
		
    	this.playing = false;
    	
    	if (counterThread != null && counterThread.isAlive()) {
    		try {
				counterThread.join(10);
			} catch (InterruptedException e) {
			}
    	}
		counterThread = null;
    }
}
