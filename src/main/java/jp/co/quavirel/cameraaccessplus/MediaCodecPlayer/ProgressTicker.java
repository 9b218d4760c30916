/*
 * While the player's playing flag stays set, wakes every half second and hands the milliseconds
 * elapsed since startMillis to the player's listener.
 */
package jp.co.quavirel.cameraaccessplus.MediaCodecPlayer;

final class ProgressTicker implements Runnable {

    final MediaCodecPlayer owner;

    ProgressTicker(final MediaCodecPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The flag is checked only after each report, so one more report can follow a stop.
        while( owner.playing ) {
            try {
                Thread.sleep(500);
            } catch( final InterruptedException ex ) {
                ex.printStackTrace();
            }
            if( owner.listener != null ) {
                // Reports the elapsed playback time every half second
                owner.listener.onInfo(10, System.currentTimeMillis() - owner.startMillis, null);
            }
        }
    }
}
