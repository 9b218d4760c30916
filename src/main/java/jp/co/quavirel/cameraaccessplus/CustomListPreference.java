/*
 * Lets a list preference's summary wrap up to ten lines, while default-value handling is left to
 * the base class.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomListPreference extends ListPreference 
{
	public CustomListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	
	
	/**
	 * Make sure the summary "view" displays 10 lines.
	 */
	@Override
	protected void onBindView(View view) 
	{
		super.onBindView(view);

		// findViewById returns null when the bound layout has no android.R.id.summary view, and
		// the limit is then skipped.
		TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
		if (summaryView != null) 
		{
			summaryView.setMaxLines(10);
		}
	}
	
	
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return super.onGetDefaultValue(a, index);
	}
	
}
