package jp.co.quavirel.cameraaccessplus;

import android.view.View;

final class HomeOutClickListener implements View.OnClickListener {
	final HomeOutConfig config;
	
	HomeOutClickListener(HomeOutConfig config) {
		this.config = config;
	}

	@Override
	public final void onClick(View view) {
		if (config.state == 0) {
			config.startPairing();
		} else if (config.state == 2) {
			config.closePairing();
		}
	}
}
