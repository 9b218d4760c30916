/*
 * Variant of ToggleButtonPreference that lets the title wrap over several lines without an
 * ellipsis and lets the summary run to ten lines, then lets the parent bind the toggle.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ToggleButtonPreferenceCustomTitle extends ToggleButtonPreference {
	
	public ToggleButtonPreferenceCustomTitle(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onBindView(android.view.View)
	 */
	@Override
	protected void onBindView(View view) {
		// Both views are found by platform ids; a layout without them is left as it is.
		final TextView titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setSingleLine(false);
			titleView.setEllipsize(null);
		}
		final TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
		if (summaryView != null) {
			summaryView.setMaxLines(10);
		}
		super.onBindView(view);
	}
}
