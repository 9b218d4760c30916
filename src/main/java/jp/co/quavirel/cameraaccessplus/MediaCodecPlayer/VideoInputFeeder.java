/*
 * Feeds the player's last video sample into an AVC decoder that renders to the player's surface.
 * Each pass fetches one sample, loops until a decoder input buffer frees up, queues the sample,
 * then sets videoInputReady and notifies videoInputLock for the output side. The decoder, surface
 * and videoOutputReset flag are shared with other threads and are touched here only inside
 * surfaceLock. A sample is dropped, not retried, when the surface is gone, the codec returns an
 * unexpected negative index, or an exception is thrown.
 */
package jp.co.quavirel.cameraaccessplus.MediaCodecPlayer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

final class VideoInputFeeder implements Runnable {

    final MediaCodecPlayer owner;

    VideoInputFeeder(final MediaCodecPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        while( owner.running ) {
            MediaCodecPlayer.waitForInputResume(owner);
            final MediaCodecPlayer.VideoES videoES = owner.getLastVideoESJNI();
            // Samples without data, and any sample fetched after the player stopped running, are
            // skipped.
            if( videoES != null && videoES.es != null && owner.isRunning() ) {
                while( owner.running ) {
                    synchronized( owner.surfaceLock ) {
                        if( owner.surface != null ) {
                            try {
                                // Set after an exception on either side; the decoder is stopped
                                // and rebuilt before the next sample is queued.
                                if( owner.videoOutputReset ) {
                                    MediaCodecPlayer.stopCodec(owner.videoDecoder);
                                    owner.videoDecoder = null;
                                    owner.videoOutputReset = false;
                                }
                                // Created lazily after a reset or surface loss, configured with
                                // videoFormat to render straight to the surface.
                                if( owner.videoDecoder == null ) {
                                    owner.videoDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                                    owner.videoDecoder.configure(owner.videoFormat, owner.surface, null, 0);
                                    owner.videoDecoder.start();
                                }
                                // Times out after 10 ms, since MediaCodec timeouts are in
                                // microseconds.
                                final int index = owner.videoDecoder.dequeueInputBuffer(10000L);
                                if( index == MediaCodec.INFO_TRY_AGAIN_LATER || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                                    try {
                                        // wait releases surfaceLock for up to 1 ms, letting other
                                        // threads use the decoder before the retry.
                                        owner.surfaceLock.wait(1);
                                    } catch( final InterruptedException ie ) {
                                    }
                                } else if( index < 0 ) {
                                    // The decoder and this sample are dropped; the next sample
                                    // creates a fresh decoder.
                                    MediaCodecPlayer.stopCodec(owner.videoDecoder);
                                    owner.videoDecoder = null;
                                    break;
                                } else {
                                    final ByteBuffer inputBuffer = MediaCodecPlayer.getInputBuffer(owner.videoDecoder, index);
                                    // A sample larger than the buffer throws
                                    // BufferOverflowException, which the catch below turns into a
                                    // decoder reset.
                                    inputBuffer.put(videoES.es);
                                    owner.videoDecoder.queueInputBuffer(index, 0, videoES.es.length,videoES. sampleTimeUS, 0);
                                    synchronized( owner.videoInputLock ) {
                                        owner.videoInputReady = true;
                                        owner.videoInputLock.notify();
                                    }
                                    break;
                                }
                            } catch( final Exception ex ) {
                                // The current sample is lost; the next one stops and recreates the
                                // decoder.
                                owner.videoOutputReset = true;
                                break;
                            }
                        } else {
                            MediaCodecPlayer.stopCodec(owner.videoDecoder);
                            owner.videoDecoder = null;
                            break;
                        }
                    }
                }
            }
            // Only a null sample sleeps; a sample with null data loops straight back to
            // waitForInputResume.
            if( videoES == null ) {
                try {
                    Thread.sleep(5);
                } catch( final InterruptedException ex ) {
                }
            }

        }
    }
}
