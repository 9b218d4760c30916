/*
 * Preference with a toggle button widget whose state comes from the in-memory checked flag, not
 * from stored preferences. Each bind sets the button from checked and attaches a
 * ToggleCheckListener. setChecked changes only the flag, so the button shows the new value on the
 * next bind.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class ToggleButtonPreference extends Preference {
	
	ToggleButton toggleButton;
	/**
	 * Starts true, so a new preference shows as on until setChecked is called.
	 */
	boolean checked = true;
	
	public ToggleButtonPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.toggle_button_preference_view);
	}
	
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public final boolean isChecked() {
		return checked;
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onBindView(android.view.View)
	 */
	@Override
	protected void onBindView(View view) {
		// The widget is looked up again on each bind, so the field always holds the button from
		// the latest bound view, or null if that view has none.
		toggleButton = (ToggleButton)view.findViewById(R.id.toggleButton);
		if (toggleButton != null) {
			toggleButton.setChecked(checked);
	        toggleButton.setOnClickListener(new ToggleCheckListener(this));
		}
		super.onBindView(view);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onGetDefaultValue(android.content.res.TypedArray, int)
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// These overrides only defer to the superclass, so no default or stored value reaches
		// checked.
		return super.onGetDefaultValue(a, index);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onSetInitialValue(boolean, java.lang.Object)
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	super.onSetInitialValue(restoreValue, defaultValue);
	}
}
