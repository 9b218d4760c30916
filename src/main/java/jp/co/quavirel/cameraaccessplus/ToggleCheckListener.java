package jp.co.quavirel.cameraaccessplus;

import android.view.View;

final class ToggleCheckListener
implements android.view.View.OnClickListener
{
	
	final ToggleButtonPreference preference;
	
	ToggleCheckListener(ToggleButtonPreference togglebuttonpreference1)
	{
		preference = togglebuttonpreference1;
	}
	
	public final void onClick(View view)
	{
		// Copies the button's state after the click into the preference's checked field.
		preference.checked = preference.toggleButton.isChecked();
	}
}
