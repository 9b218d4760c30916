/*
 * Drains decoded PCM from the player's audio decoder and writes it to an AudioTrack on a worker
 * thread. It sleeps in waitForAudioOutput until AudioInputTask queues a unit, then drains every
 * ready output buffer, creating or releasing the track and an AudioFreqChange converter according
 * to the settings guarded by configLock. Writes are paced by audioOutputClock through syncClock.
 * After each drain audioOutputReady is cleared so the next pass waits for more input.
 */
package jp.co.quavirel.cameraaccessplus.MediaCodecPlayer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class AudioOutputTask implements Runnable {
	final MediaCodecPlayer player;
	AudioOutputTask(MediaCodecPlayer player) {
		this.player = player;
	}
    
    @Override
    public final void run() {
        boolean[] syncResult = new boolean[1];
 		// The converter belongs to this thread only and is terminated when the thread exits.
 		AudioFreqChange converter = null;
        while (player.running) {
			MediaCodecPlayer.waitForAudioOutput(player);

			while (player.running) {
				try {
					// Drains decoded buffers with a 10 ms timeout. Any index below 0 or any
					// exception ends the drain and clears audioOutputReady. The decoder is used
					// under audioDecoderLock, which AudioInputTask holds while it replaces it.
					synchronized (player.audioDecoderLock) {
					int outIndex = player.audioDecoder.dequeueOutputBuffer(player.audioBufferInfo, 10000);
			    	if (outIndex >= 0) {
			    		synchronized (player.configLock) {
							// A pending flush from setAudioOutputEnabled(false) drops the
							// track and converter before this buffer is handled.
							if (player.audioFlushPending) {
								if (player.audioTrack != null)
									player.audioTrack.release();
								player.audioTrack = null;
								if (converter != null) {
									converter.terminate();
									converter = null;
								}
								player.audioFlushPending = false;
							}
							// With output enabled the track is created on demand; when the output
							// rate is 44,100 Hz a new converter replaces the previous one for each
							// buffer.
							if (player.audioOutputEnabled) {
								if (player.audioTrack == null) {
									MediaCodecPlayer.createAudioTrack(player);
								}	
								if (player.outputSampleRate == 44100) {
									if (converter != null) {
										converter.terminate();
									}
			    					converter = new AudioFreqChange();
			    					converter.Init(player.sampleRate, player.outputSampleRate, player.channelCount, player.bitsPerSample);
								}
							} else {
								// With output disabled, the track and converter are released on
								// every buffer, so decoding continues but nothing is played.
								if(player.audioTrack != null) {
									player.audioTrack.release();
								}
								player.audioTrack = null;
								if (converter != null) {
									converter.terminate();
									converter = null;
								}
							}
					    	ByteBuffer audioBuffer = MediaCodecPlayer.getOutputBuffer(player.audioDecoder, outIndex);
	        				// pcmBuffer is remade whenever the size changes, so it holds only this buffer's bytes.
	        				if (player.pcmBuffer == null || player.pcmBuffer.length != player.audioBufferInfo.size) {
	            				player.pcmBuffer = new byte[player.audioBufferInfo.size];
							}
		        		    ((Buffer) audioBuffer).position(player.audioBufferInfo.offset);
		        		    audioBuffer.get(player.pcmBuffer, 0, player.audioBufferInfo.size);
		        		    ((Buffer) audioBuffer).clear();

	        		       	// PCM is written only while audioOutputReady is still set; otherwise
	        		       	// the buffer is released unplayed.
	        		       	if (player.audioTrack != null && player.audioOutputReady) {
	        		       		byte[] writeBuffer;
	        		    		if (converter != null)
	        		    			writeBuffer = converter.Convert(player.pcmBuffer);
	        		    		else
	        		    			writeBuffer = player.pcmBuffer;
				    //----------------時刻調整-------------------------------------------
		        		   	player.audioOutputClock = MediaCodecPlayer.syncClock(player.audioOutputClockLock, player.audioOutputClock, player.audioBufferInfo.presentationTimeUs, 0, false, syncResult);
								// bufferDurationUs is passed as 0 here, so each write waits until
								// presentationTimeUs has passed since the first buffer set the
								// clock base.
								player.audioTrack.write(writeBuffer, 0, writeBuffer.length);
					       	}
			    		}
				    	player.audioDecoder.releaseOutputBuffer(outIndex, false);
				    	// An index of 0 or more keeps draining; only a negative index or an
				    	// exception reaches the break below.
				    	continue;
			    	}
					}
				} catch (Exception e) {
					// The exception makes AudioInputTask stop and rebuild the decoder before its
					// next unit.
					player.audioDecoderReset = true;
				}
				break;
			}
			synchronized (player.audioOutputLock) {
				// Clearing the flag makes the next waitForAudioOutput block until AudioInputTask
				// queues another unit.
				player.audioOutputReady = false;
			}
		}
        // Runs once running is false, releasing the converter's native handle.
        if (converter != null) {
        	converter.terminate();
        }
    }
}
