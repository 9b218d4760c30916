/*
 * Wraps the live streaming and thumbnail players behind one singleton. Each call goes either to
 * native methods or to a MediaCodecPlayer according to playerMode, which the static initializer
 * fixes from the SDK level and from whether the player libraries load. Callers get the singleton,
 * call initialize, then start, stop, attach or detach streams and set a video surface, and finally
 * call terminate. The static notify methods forward player events to the singleton, which passes
 * them to observers through five EventNotifier lists. setVideoSurface and releaseVideoSurface
 * block on a lock until notifyEnableVideoCompletion reports the video state.
 */
package jp.quavirel.cameraaccess;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.Surface;

import java.io.File;
import java.util.Observer;

import jp.co.quavirel.cameraaccessplus.MediaCodecPlayer.MediaCodecPlayer;

public class LiveStreamingRemoteControl {

    // Player Mode
    private static final int PLAYERMODE_NATIVE = 0;
    private static final int PLAYERMODE_MEDIACODEC = 1;
    /**
     * Selected for SDK levels below 14 or when a player library fails to load. In this mode
     * initialize needs no backend and isSupported returns false.
     */
    private static final int PLAYERMODE_DISABLE = 2;

    // Audio Mode
    private static final int AUDIO_DISABLE = 0;
    private static final int AUDIO_ENABLE = 1;

    /**
     * Created by getInstance. The static notify methods dereference it directly, so getInstance
     * must have run before any of them is called.
     */
    static LiveStreamingRemoteControl instance = null;
    /**
     * Fixed by the static initializer before any instance exists. The constructor reads it to
     * decide whether to create a MediaCodecPlayer.
     */
    private static int playerMode = PLAYERMODE_NATIVE;

    /**
     * Read only by isStreaming, which counts as streaming only when audio is enabled.
     */
    private static int audioMode = AUDIO_DISABLE;

    /**
     * refreshStreamTimeout changes this to 600000 ms (10 minutes) on mobile and WiMAX networks.
     */
    public static int streamTimeoutMs = 10800000; // 3 Hour

    /**
     * 0 means a backend is initialized and -1 means none is. Because it is static, the state is
     * shared by the class rather than held per object.
     */
    private static int initState = -1;
    private boolean started = false;
    private Surface mVideoViewSurface = null;
    /**
     * Guards surface changes and the enableDone handshake with notifyEnableVideoCompletion.
     */
    private Object lock = new Object();
    /**
     * Set to true when the native side reports video enabled and to false when it reports video
     * disabled. The surface methods wait on lock for the value they need.
     */
    private boolean enableDone = false;
    /**
     * Last non-zero resolution reported. The non-OMX surface setup reads it, so it is 0x0 until a
     * resolution arrives.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * -1 until a player info update of type 10 supplies a position.
     */
    private long lastPosition = -1;
    private int playerState = 0;

    public static int sdkVersion = -1;
    public static String thumbRotationKey = "UPDATE_TUMB_PLAYER_ROTATION";

    // MediaCodecPlayer
    MediaCodecPlayer mediaCodecPlayer;

    String tmpDirectory = null;

    private EventNotifier videoResolutionObservers;
    private EventNotifier exceptionObservers;
    private EventNotifier playerStateObservers;
    private EventNotifier playerInfoObservers;
    private EventNotifier thumbnailObservers;

    public static void notifyChangedVideoResolution(int width, int height) {
        instance.onVideoResolutionChanged(width, height);
    }

    public static void notifyEnableVideoCompletion(int result) {
        LiveStreamingRemoteControl remoteControl = instance;
        synchronized (remoteControl.lock) {
            // A non-zero result, e.g. 1, sets true and releases a waiting setVideoSurface. A
            // result of 0 sets false and releases a waiting releaseVideoSurface. notifyAll wakes
            // whichever thread is blocked in lock.wait.
            remoteControl.enableDone = (result != 0);
            remoteControl.lock.notifyAll();
        }
    }

    /**
     * Builds a mini-kind thumbnail from the video file and sends it with the rotation to thumbnail
     * observers. The file is deleted only after the observers have been notified.
     */
    private void notifyThumbnailPlayerFilePath(String path, int rotation) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        Bundle data = new Bundle();
        data.putParcelable("UPDATE_TUMB_PLAYER",bitmap);
        data.putInt(thumbRotationKey, rotation);
        thumbnailObservers.notifyObservers(data);
        new File(path).delete();
    }

    public static void notifyTerminateRequestReply() {
    }

    /**
     * Only the first object is forwarded; object1 is not passed on.
     */
    public static void notifyPlayerInfoUpdate(int infoType, Object object, Object object1) {
        instance.updatePlayerInfo(infoType, object);
    }

    public static void notifyPlayerStateUpdate(int state) {
        instance.updatePlayerState(state);
    }

    public static void notifyException(int type, int reason) {
        instance.dispatchException(type, reason);
    }

    /**
     * Thumbnail error 3 becomes exception (1000, 2) and error 2 becomes exception (1000, 1). Other
     * codes are dropped.
     */
    private void notifyThumbnailPlayerError(int what) {
        if (what == 3) {
            notifyException(1000, 2);
        } else if (what == 2) {
            notifyException(1000, 1);
        }
    }

    private static boolean isMediaCodecMode() {
        return playerMode == PLAYERMODE_MEDIACODEC;
    }
    
    public static boolean isStreaming() {
        // True only when the singleton exists, a backend is initialized, initialize has completed
        // and audio mode is enabled.
        return (instance == null) ? false : isInitialized() && instance.started && (audioMode == AUDIO_ENABLE);
    }

    public static long refreshStreamTimeout(Context context, boolean force) {
        // Other network types, or no active network, get 3 hours. Without force, the current value
        // is returned unchanged.
        if (force) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            int type = -1;
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    type = info.getType();
                }
            }
            if ((type == ConnectivityManager.TYPE_MOBILE) || (type == ConnectivityManager.TYPE_WIMAX))
                streamTimeoutMs = 600000;
            else
                streamTimeoutMs = 10800000;
        }
        return streamTimeoutMs;
    }

    /**
     * Creates the singleton on first use. The inner check under the class lock keeps two threads
     * that both pass the outer check from building two instances.
     */
    public static LiveStreamingRemoteControl getInstance() {
        if (instance == null) {
            synchronized (LiveStreamingRemoteControl.class) {
                if (instance == null) {
                    instance = new LiveStreamingRemoteControl();
                }
            }
        }
        return instance;
    }

    /**
     * All five notifiers exist from construction on. mediaCodecPlayer is created only in
     * MediaCodec mode, so it stays null in the other modes, where the MediaCodec branches are not
     * taken.
     */
    private LiveStreamingRemoteControl() {
        videoResolutionObservers = new EventNotifier();
        exceptionObservers = new EventNotifier();
        playerStateObservers = new EventNotifier();
        playerInfoObservers = new EventNotifier();
        thumbnailObservers = new EventNotifier();
        if (playerMode == PLAYERMODE_MEDIACODEC) {
            mediaCodecPlayer = new MediaCodecPlayer();
            mediaCodecPlayer.setListener(new LiveStreamingListener(this));
        }
    }

    public static void setAudioMode(int mode) {
        audioMode = mode;
    }

    /**
     * Forwards to the native player only while the mode is native; otherwise the call has no
     * effect.
     */
    public final void setMode(int playerMode) {
        if (LiveStreamingRemoteControl.playerMode == PLAYERMODE_NATIVE) {
            SetPlayerMode(playerMode);
        }
    }

    public static void setCoreThreadPriority(int tid, int priority) {
        android.os.Process.setThreadPriority(tid, priority);
    }

    public static boolean isSupported() {
        return playerMode != PLAYERMODE_DISABLE;
    }

    /**
     * Releases the backend that initialize created, chosen by mode, and marks the class
     * uninitialized. It returns 0 in every case, so terminate reports success after it.
     */
    private int resetInitState() {
        if (isInitialized()) {
            if (playerMode != PLAYERMODE_DISABLE) {
                if (playerMode == PLAYERMODE_MEDIACODEC) {
                    mediaCodecPlayer.destroyPlayer();
                } else {
                    Fin();
                }
            }
            initState = -1;
        }
        return 0;
    }

    public static boolean isInitialized() {
        return initState == 0;
    }

    /**
     * The block count is widened to long before multiplying so that large volumes do not overflow.
     * For example, 3,000,000 blocks of 4096 bytes give 12,288,000,000 bytes, which is beyond the
     * int range. Any exception, such as a bad path, yields 0.
     */
    public static long getAvailableSpace(String path) {
        long avail;
        try {
            StatFs statFs = new StatFs(path);
            avail = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        } catch (Exception e) {
            avail = 0L;
        }
        return avail;
    }

    /**
     * Returns 0 at once if already started. If a backend is already initialized, that step is
     * skipped and result stays 0.
     */
    public final int initialize() {
        int result = 0;
        if (started) return 0;
        if (!isInitialized()) {
            int initResult = -1;
            // The disabled mode counts as initialized without a backend. initResult stays -1 when
            // no singleton exists.
            if (playerMode == PLAYERMODE_DISABLE) {
                initResult = 0;
            } else if (instance != null) {
                if (playerMode == PLAYERMODE_MEDIACODEC) {
                    initResult = mediaCodecPlayer.createPlayer();
                } else {
                    initResult = Init();
                }
            }
            if (initResult == 0) initState = 0;
            result = initResult;
        }
        if (result != 0) return result;

        // Streaming initialize
        if (playerMode == PLAYERMODE_NATIVE) {
            result = Start();
            if (result != 0) return result;
            // Set before the thumbnail step so that terminate, called if that step fails, goes
            // through its stop path instead of returning early.
            started = true;
        } else if (playerMode == PLAYERMODE_MEDIACODEC) {
            mediaCodecPlayer.start();
        }
        result = IniThumbnailPlayer();
        if (result == 0) {
            started = true;
        } else {
            // A thumbnail player failure undoes the streaming setup. The thumbnail error code is
            // still returned.
            terminate();
        }
        return result;
    }

    final void onVideoResolutionChanged(int width, int height) {
        // A zero dimension disables video, but only in native mode without the OMX codec.
        // Otherwise observers are notified only when the size differs from the stored one, e.g.
        // two reports of 1280x720 notify once.
        if ((width == 0) || (height == 0)) {
            if ((playerMode == PLAYERMODE_NATIVE) && !IsOMXCodecMode()) {
                EnableVideo(0);
            }
        } else if ((width != this.videoWidth) || (height != this.videoHeight)) {
            this.videoWidth = width;
            this.videoHeight = height;
            if (videoResolutionObservers != null) {
                videoResolutionObservers.notifyObservers();
            }
        }
    }

    void updatePlayerState(int state) {
        playerState = state;
        if (playerStateObservers != null) {
            playerStateObservers.notifyObservers();
        }
    }

    void updatePlayerInfo(int infoType, Object object) {
        switch (infoType) {
            case 10:
                // Info type 10 must carry a Long, which becomes the last position. Every type is
                // then forwarded in a bundle under UPDATE_PLAYER_INFO.
                lastPosition = (Long) object;
                break;
        }
        Bundle data = new Bundle();
        data.putInt("UPDATE_PLAYER_INFO", infoType);
        playerInfoObservers.notifyObservers(data);
    }

    private boolean isAvailableTempDirectoryForThumbnailPlayer(String tmpDir) {
        // The threshold is 10 × 1024 × 1024 bytes. Less free space dispatches exception (1000, 1)
        // and returns false.
        boolean available = LiveStreamingRemoteControl.getAvailableSpace(tmpDir) >= 10485760L;
        if (!available) {
            notifyException(1000, 1);
        }
        return available;
    }

    public final boolean isPlayerReady() {
        // States 3 and 0 both count as ready.
        return (playerState == 3) || (playerState == 0);
    }

    /**
     * The directory always goes to the native thumbnail player, and in MediaCodec mode also to the
     * player's source path. The native result is returned.
     */
    public final int setTmpDirectory(String tmpDir) {
        tmpDirectory = tmpDir;
        if (playerMode == PLAYERMODE_MEDIACODEC) {
            mediaCodecPlayer.setSourcePath(tmpDirectory);
        }
        return SetThumbnailPlayerTmpDirectory(tmpDir);
    }

    public final int startThumbnailStreaming(String streamingUri, String streamingId,
        String streamingPass, String bodyMessage) {
        return StartThumbnailPlayStreaming(streamingUri, streamingId, streamingPass, bodyMessage);
    }

    public final int startStreaming(String streamingUri, String streamingId, String streamingPass, String bodyMessage) {
        return (playerMode == PLAYERMODE_MEDIACODEC) ? mediaCodecPlayer.startStreaming(streamingUri, streamingId, streamingPass, bodyMessage) : StartPlayStreaming(streamingUri, streamingId, streamingPass, bodyMessage);
    }

    public final int getPlayerState() {
        return playerState;
    }

    public final int stopThumbnailStreaming() {
        return StopThumbnailPlayStreaming();
    }

    public final void detachThumbnailStreaming() {
        DetachThumbnailPlayStreaming();
    }

    public final void attachThumbnailStreaming() {
        AttachThumbnailPlayStreaming();
    }

    public final int stopStreaming() {
        // In MediaCodec mode the player is stopped before its stream, and 0 is returned whatever
        // happens.
        if (playerMode == PLAYERMODE_MEDIACODEC) {
            mediaCodecPlayer.stop();
            mediaCodecPlayer.stopStreaming();
            return 0;
        }

        return StopPlayStreaming();
    }

    public final void detachStreaming() {
        if (playerMode == PLAYERMODE_MEDIACODEC) {
            mediaCodecPlayer.detachStreaming();
            return;
        }
        DetachPlayStreaming();
    }

    public final void attachStreaming() {
        if (playerMode == PLAYERMODE_MEDIACODEC) {
            mediaCodecPlayer.attachStreaming();
            return;
        }
        AttachPlayStreaming();
    }

    public final void setAudioCapabilities(int sampleRate, int channels) {
        if (isMediaCodecMode()) {
            mediaCodecPlayer.setOutputSampleRate(sampleRate);
        } else {
            SetAudioDeviceCapabilities(sampleRate, channels);
        }
    }

    public final void setAudioEnabled(int enable) {
        if (isMediaCodecMode()) {
            mediaCodecPlayer.setAudioOutputEnabled(enable != 0);
        } else {
            EnableAudio(enable);
        }
    }

    public final void setBufferingNum(int num) {
        if (playerMode == PLAYERMODE_MEDIACODEC) {
            // Each buffering unit is 500 in MediaCodec mode, e.g. num 4 gives 2000.
            mediaCodecPlayer.setBufferingSize(500 * num);
        } else {
            SetLiveStreamingBufferingNum(num);
        }
    }

    public final void setThumbnailBufferingNum(int num) {
        SetThumbnailPlayerBufferingNum(num);
    }

    public final void resizeVideoSurface(int x, int y, int width, int height) {
        // Has an effect only with the native OMX codec; other modes ignore resizing.
        if ((playerMode == PLAYERMODE_NATIVE) && IsOMXCodecMode()) {
            getInstance().VideoViewSurfaceResize(x, y, width, height);
        }
    }

    public final int setVideoSurface(Surface videoViewSurface) {
        int ret = 0;
        // The lock is held for the whole update. lock.wait releases it, so
        // notifyEnableVideoCompletion can enter and set enableDone.
        synchronized (lock) {
            mVideoViewSurface = videoViewSurface;

            if (playerMode == PLAYERMODE_MEDIACODEC) {
                mediaCodecPlayer.setSurface(mVideoViewSurface);
            } else if (IsOMXCodecMode()) {
                ret = EnableVideoWithSurface(1);
                // Wait until the native side reports that video is enabled.
                while (!enableDone) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                // Uses the last reported resolution, which is 0x0 before any report.
                ret = VideoViewSurfaceInit(videoWidth, videoHeight, false);
            }
        }
        return ret;
    }

    public final int releaseVideoSurface() {
        int ret = 0;
        synchronized (lock) {
            if (playerMode == PLAYERMODE_MEDIACODEC) {
                mediaCodecPlayer.setSurface(null);
            } else if (IsOMXCodecMode()) {
                // In OMX mode the surface is cleared before video is disabled. The non-OMX path
                // below tears down first and clears the surface afterwards.
                mVideoViewSurface = null;
                ret = EnableVideoWithSurface(0);

                // Wait until the native side reports that video is disabled.
                while (enableDone) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                ret = VideoViewSurfaceTerm();
                mVideoViewSurface = null;
            }
        }
        return ret;
    }

    public final int getAudioOutputType() {
        // In MediaCodec mode the value comes from MediaCodecPlayer.getAudioStreamType().
        return isMediaCodecMode() ? MediaCodecPlayer.getAudioStreamType() : GetAudioOutputStreamType();
    }

    public final long getLastPosition() {
        return lastPosition;
    }

    public final void addPlayerInfoObserver(Observer observer) {
        // Adding synchronizes on the notifier, while the matching remove methods do not.
        synchronized (playerInfoObservers) {
            playerInfoObservers.addObserver(observer);
        }
    }

    public final void removePlayerInfoObserver(Observer observer) {
        playerInfoObservers.deleteObserver(observer);
    }

    public final void addPlayerStateObserver(Observer observer) {
        synchronized (playerStateObservers) {
            playerStateObservers.addObserver(observer);
        }
    }

    public final void removePlayerStateObserver(Observer observer) {
        playerStateObservers.deleteObserver(observer);
    }

    public final void addExceptionObserver(Observer observer) {
        synchronized (exceptionObservers) {
            exceptionObservers.addObserver(observer);
        }
    }

    public final void removeExceptionObserver(Observer observer) {
        exceptionObservers.deleteObserver(observer);
    }

    /**
     * Observers receive the type and value under the ExceptionType and ExceptionValue keys.
     */
    public final void dispatchException(int exceptionType, int value) {
        Bundle data = new Bundle();
        data.putInt("ExceptionType", exceptionType);
        data.putInt("ExceptionValue", value);
        exceptionObservers.notifyObservers(data);
    }

    public final void addThumbnailObserver(Observer observer) {
        synchronized (thumbnailObservers) {
            thumbnailObservers.addObserver(observer);
        }
    }

    public final void removeThumbnailObserver(Observer observer) {
        thumbnailObservers.deleteObserver(observer);
    }

    public final String getTmpDirectory() {
        return tmpDirectory;
    }

    public final int terminate() {
        // Returns 0 without stopping anything when initialize has not completed.
        if (false == started) return 0;

        int ret = -1;
        if (playerMode == PLAYERMODE_NATIVE) {
            // A native Stop failure returns at once, leaving started true and the thumbnail player
            // running.
            if ((ret = this.Stop()) != 0) {
                return ret;
            }
            started = false;
            ret = this.resetInitState();
        } else if (playerMode == PLAYERMODE_MEDIACODEC) {
            mediaCodecPlayer.stop();
            ret = this.resetInitState();
        }

        // Streaming thumbnail player terminate
        int hr = FinishThumbnailPlayer();
        // A non-zero thumbnail result overrides the earlier result. For example, Stop 0 and reset
        // 0 followed by a thumbnail result of 5 returns 5. In disabled mode the thumbnail result
        // is the only result.
        if ((hr != 0) || (playerMode == PLAYERMODE_DISABLE)) {
            ret = hr;
        }

        if (playerMode == PLAYERMODE_DISABLE) {
            initState = -1;
        }

        // started is cleared here only on overall success. In native mode it was already cleared
        // after Stop.
        if (ret == 0) started = false;
        return ret;
    }

    /**
     * Native methods are bound from the libraries loaded by the static initializer.
     */
    private native int VideoViewSurfaceInit(int width, int height, boolean display_off);
    private native int VideoViewSurfaceResize(int x, int y, int width, int height);
    private native int VideoViewSurfaceTerm();

    private native int Init();
    public native void SetPlayerMode(int playerMode);
    private native int Fin();
    private native int IniThumbnailPlayer();
    private native int FinishThumbnailPlayer();
    private native int SetThumbnailPlayerTmpDirectory(String tmpDir);
    private native int Start();
    private native int StartThumbnailPlayStreaming(String streamingUri, String streamingId,
                                                  String streamingPass, String bodyMessage);
    private native int StartPlayStreaming(String streamingUri, String streamingId, String streamingPass, String bodyMessage);
    private native void AttachThumbnailPlayStreaming();
    private native void AttachPlayStreaming();
    private native void DetachThumbnailPlayStreaming();
    private native void DetachPlayStreaming();
    private native int StopThumbnailPlayStreaming();
    private native int StopPlayStreaming();
    private native int Stop();
    public native int GetAudioOutputStreamType();
    public native int SetAudioDeviceCapabilities(int sampleRate, int channels);
    private native int EnableAudio(int enable);
    private native void SetLiveStreamingBufferingNum(int num);
    private native void SetThumbnailPlayerBufferingNum(int num);
    public native int EnableVideo(int enable);
    public native boolean IsOMXCodecMode();
    public native int EnableVideoWithSurface(int enable);

    static {
        playerMode = PLAYERMODE_NATIVE;

        sdkVersion = Build.VERSION.SDK_INT;

        // Any SDK level below 14 disables the player; all other levels start in native mode.
        if (((sdkVersion >= 9) && (sdkVersion < 14)) || (sdkVersion < 14))
            playerMode = PLAYERMODE_DISABLE;
        else
            playerMode = PLAYERMODE_NATIVE;

        // These libraries are loaded in every mode, before the player mode is refined.
        System.loadLibrary("mp4merge");
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            System.loadLibrary("px_MP4Seeker_l");
        else
            System.loadLibrary("px_MP4Seeker");

        System.loadLibrary("curl");
        System.loadLibrary("streaming");
        System.loadLibrary("thumbnailplayer");

        if (playerMode != PLAYERMODE_DISABLE) {
            try {
                // From Android N on, MediaCodec mode is used and no proxy library is loaded. Lower
                // levels load the proxy library that matches their level.
                if (sdkVersion >= Build.VERSION_CODES.N) {
                    playerMode = PLAYERMODE_MEDIACODEC;
                } else if (sdkVersion >= Build.VERSION_CODES.M) {
                    System.loadLibrary("pxproxy_60");
                } else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    System.loadLibrary("pxproxy_50");
                } else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                    System.loadLibrary("pxproxy_44");
                } else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    System.loadLibrary("pxproxy_43");
                } else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    System.loadLibrary("pxproxy_42");
                } else {
                    System.loadLibrary("pxproxy_40");
                }

                if (sdkVersion >= Build.VERSION_CODES.N) {
                    System.loadLibrary("pxmediacodecplayer");
                } else {
                    System.loadLibrary("pxplayer");
                }
            } catch (UnsatisfiedLinkError e) {
                // Any link failure in this block switches to disabled mode, so isSupported reports
                // false and initialize creates no backend.
                playerMode = PLAYERMODE_DISABLE;
            }
        }
    }
}
