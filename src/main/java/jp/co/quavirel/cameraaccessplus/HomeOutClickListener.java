/*
 * One button drives pairing: in STATE_IDLE a click starts it, in STATE_END a click closes it, and
 * in any other state a click does nothing.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

final class HomeOutClickListener implements View.OnClickListener {
	final HomeOutConfig config;
	
	HomeOutClickListener(HomeOutConfig config) {
		this.config = config;
	}

	@Override
	public final void onClick(View view) {
		if (config.state == HomeOutConfig.STATE_IDLE) {
			config.startPairing();
		} else if (config.state == HomeOutConfig.STATE_END) {
			config.closePairing();
		}
	}
}
