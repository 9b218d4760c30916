/*
 * Copies the toggle button's checked state into the preference's checked field on each click.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

final class ToggleCheckListener
implements android.view.View.OnClickListener
{
	
	final ToggleButtonPreference preference;
	
	ToggleCheckListener(ToggleButtonPreference preference)
	{
		this.preference = preference;
	}
	
	public final void onClick(View view)
	{
		preference.checked = preference.toggleButton.isChecked();
	}
}
