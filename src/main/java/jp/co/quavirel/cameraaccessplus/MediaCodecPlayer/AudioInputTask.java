/*
 * Feeds compressed AAC units from the native side into the player's audio decoder on a worker
 * thread. Each pass waits while video output is pending, polls the newest AudioES, queues it into
 * a free input buffer, wakes AudioOutputTask through audioOutputLock and paces itself against
 * audioInputClock. It shares audioDecoder, audioDecoderReset and both locks with AudioOutputTask,
 * and any exception marks the decoder to be rebuilt on the next unit.
 */
package jp.co.quavirel.cameraaccessplus.MediaCodecPlayer;

import android.media.MediaCodec;
import android.media.MediaFormat;

final class AudioInputTask implements Runnable {
	final MediaCodecPlayer player;
	AudioInputTask(MediaCodecPlayer player) {
		this.player = player;
	}
    
    @Override
    public final void run() {
        // Out-parameter required by syncClock; its value is not read here.
        boolean[] syncResult = new boolean[1];
        while (player.running) {
			MediaCodecPlayer.waitForInputResume(player);
			MediaCodecPlayer.AudioES audioES = player.getLastAudioESJNI();
			// A unit that arrives while the player is not in the Running state is dropped.
			if (audioES != null && audioES.es != null && player.isRunning()) {
				while (player.running) {
	        	    try {
		        		// The decoder is rebuilt after any exception and built lazily on first
		        		// use; a failed build is released and drops this unit, and the next unit
		        		// tries again.
		        		// Replaced under audioDecoderLock, which AudioOutputTask holds while it drains.
		        		if (player.audioDecoderReset || player.audioDecoder == null) {
		        		synchronized (player.audioDecoderLock) {
		        		if (player.audioDecoderReset) {
		        			MediaCodecPlayer.stopCodec(player.audioDecoder);
		        			player.audioDecoder = null;
		        			player.audioDecoderReset = false;
		        		}
		        		if (player.audioDecoder == null) {
		                    try {
		        	    		player.audioDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
							    player.audioDecoder.configure(player.audioFormat, null, null, 0);
		        				player.audioDecoder.start();
		    				} catch (Exception e) {
		    					if (player.audioDecoder != null)
		    						player.audioDecoder.release();
		                        player.audioDecoder = null;
		                        break;
		    				}
		        		}
		        		}
		        		}
		    	
	    				// Waits up to 10,000 µs for a free input buffer; the try-again codes sleep
	    				// 1 ms and loop while running, so one unit is retried until it is queued.
	    				int inIndex = player.audioDecoder.dequeueInputBuffer(10000);
	    				if(inIndex == MediaCodec.INFO_TRY_AGAIN_LATER || inIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || inIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
	    				{
	    					try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
							}
	    				}
	    				else {
	    					if(inIndex >= 0) {
		    					MediaCodecPlayer.getInputBuffer(player.audioDecoder, inIndex).put(audioES.es);
				    			player.audioDecoder.queueInputBuffer(inIndex, 0, audioES.es.length, audioES.sampleTimeUS, 0);
			    				synchronized (player.audioOutputLock) {
			    					player.audioOutputReady = true;
			    					player.audioOutputLock.notify();//出力スレッドの起床処理
								}
					    		// The first call stores the current time as the clock base; later
					    		// calls block until sampleTimeUS has passed since that base,
					    		// pacing input to real time.
					    		player.audioInputClock = MediaCodecPlayer.syncClock(player.audioInputClockLock, player.audioInputClock, audioES.sampleTimeUS, 0, false, syncResult);
	    					}
				  			// Any other negative index also leaves the loop, dropping this unit.
				  			break;
			    		}
	        	    } catch (Exception e) {
	        	    	player.audioDecoderReset = true;
	        	    	break;
	    			}
				}
            }
			// Sleeps 5 ms only when nothing was available, so polling does not spin.
			if (audioES == null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		}
    }
}
