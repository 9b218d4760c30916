/*
 * Drains decoded video frames, rendering each to the surface or discarding it according to the
 * playback clock. After waitForVideoInput, it pulls output buffers until dequeue returns an
 * unhandled negative index or the surface or decoder is gone, then clears videoInputReady and
 * waits again. Dequeuing runs inside surfaceLock, clock syncing outside it, and the release
 * retakes the lock. Any exception sets videoOutputReset so the input thread rebuilds the decoder.
 */
package jp.co.quavirel.cameraaccessplus.MediaCodecPlayer;

import android.media.MediaCodec;

final class VideoOutputDrainer implements Runnable {

    final MediaCodecPlayer owner;

    VideoOutputDrainer(final MediaCodecPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // One-element out-parameter that syncClock fills with the render decision for the current
        // frame.
        final boolean[] proceed = new boolean[1];
        while( owner.running ) {
            MediaCodecPlayer.waitForVideoInput(owner);
            while( owner.running ) {
                try {
                    final MediaCodec videoDecoder;
                    final int index;
                    synchronized( owner.surfaceLock ) {
                        if( owner.surface != null && owner.videoDecoder != null ) {
                            // Kept so the release below can check that the decoder was not
                            // replaced while the lock was free.
                            videoDecoder = owner.videoDecoder;
                            // Waits at most 10 ms, filling the shared videoBufferInfo with the
                            // frame's presentation time.
                            index = owner.videoDecoder.dequeueOutputBuffer(owner.videoBufferInfo, 10000L);
                            if( index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                                try {
                                    owner.surfaceLock.wait(1);
                                } catch( final InterruptedException ie ) {
                                }
                                continue;
                            } else if( index < 0 ) {
                                // A timeout or other negative index ends this burst, and the
                                // thread goes back to waitForVideoInput.
                                break;
                            } else {
                                if( !owner.videoDecoderReset ) {
                                    owner.videoDecoderReset = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    // Decides whether this frame is rendered, based on the playback clock
                    MediaCodecPlayer.syncClock(owner.playbackLock, owner.audioOutputClock, owner.videoBufferInfo.presentationTimeUs, owner.bufferDurationUs, true, proceed);
                    synchronized( owner.surfaceLock ) {
                        // An index belongs to the decoder that issued it, so the release is
                        // skipped if the input thread swapped or dropped the decoder meanwhile.
                        if( owner.surface != null && owner.videoDecoder != null && videoDecoder.equals(owner.videoDecoder) ) {
                            owner.videoDecoder.releaseOutputBuffer(index, proceed[0]);
                        }
                    }
                } catch( final Exception ex ) {
                    owner.videoOutputReset = true;
                    break;
                }
            }
            // Cleared after each burst; only the feeder sets it again, after queuing a sample.
            synchronized( owner.videoInputLock ) {
                owner.videoInputReady = false;
            }
        }
    }
}
