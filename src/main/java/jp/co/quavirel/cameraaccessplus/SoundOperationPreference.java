/*
 * ListPreference that stores the chosen sound operation as an int under the key given to
 * setValueKey. The default is 2 when times is 3 and 0 otherwise. onPrepareDialogBuilder builds a
 * SoundOperationAdapter over the entry values with the stored value preselected. selectItem
 * records the picked index and dismisses the dialog, and onDialogClosed then parses that entry and
 * writes it back. The key starts null, so setValueKey must be called before the view or the dialog
 * is used.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class SoundOperationPreference extends ListPreference {

	SharedPreferences preferences;
	SoundOperationAdapter adapter;
	/**
	 * Index picked in the dialog, or -1 before any pick; onDialogClosed writes nothing while it is
	 * out of range.
	 */
	int selectedIndex = -1;
	private String key = null;
	public int times = 0;

	public SoundOperationPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	/**
	 * Maps stored values 0 to 3 to their icon drawables; any other value gives -1.
	 */
	public static int getIconResource(int id) {
		int iconRes = -1;
		switch (id) {
		case 0:
			iconRes = R.drawable.sound_record_cam_icon_set;
			break;
		case 1:
			iconRes = R.drawable.sound_photo_cam_icon_set;
			break;
		case 2:
			iconRes = R.drawable.sound_record_device_icon_set;
			break;
		case 3:
			iconRes = R.drawable.sound_crop_icon_set;
			break;
		default:
			break;
		}
		return iconRes;
	}
	
	/**
	 * Sets the key under which the selected value is stored.
	 * @param key
	 */
	public final void setValueKey(String key) {
		this.key = key;
	}
	
	public final void setTimes(int times) {
		this.times = times;
	}
	
	public final void selectItem(int index) {
		selectedIndex = index;
		getDialog().dismiss();
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		int value;
		int res;
		// The default value and title text depend on times: 3 gives default 2 with the three-times
		// string, and any other value gives default 0 with the two-times string.
		if ( times == 3 ) {
			value =  2;
			res = R.string.STR_3_TIMES2;
		} else {
			value =  0;
			res = R.string.STR_2_TIMES2;
		}
		value = preferences.getInt(key, value);
		convertView = super.getView(convertView, parent);
		final int iconResource = SoundOperationPreference.getIconResource(value);
		final int soundOperationLabelId = MainActivity.soundOperationLabel(value);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
		if (imageView != null) {
			imageView.setImageResource(iconResource);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.textView2);
		if (textView != null) {
			textView.setText(soundOperationLabelId);
		}
		String str = getContext().getResources().getString(res);
		// A null Locale formats without localization, and times fills the format argument, for
		// example 3 in the three-times string.
		str = String.format((Locale) null, str, times);
		textView = (TextView) convertView.findViewById(R.id.textView1);
		if (textView != null) {
			textView.setText(str);
		}
		return convertView;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	    // Runs for cancel as well as for a choice; a negative or too-large index saves nothing.
	    if (selectedIndex < 0 || selectedIndex >= adapter.getCount()) {
	    	return;
	    }
	    CharSequence item = (CharSequence)adapter.getItem(selectedIndex);
	    // Entry values must be decimal integer strings, or Integer.parseInt throws
	    // NumberFormatException.
	    String value = new StringBuilder(item).toString();
	    int intValue = Integer.parseInt(value);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putInt(key, intValue);
		editor.commit();
		setSummary(MainActivity.soundOperationLabel(intValue));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Uses the same default as getView, so the row and the dialog agree when nothing is stored
		// yet.
		int current =  times == 3 ? 2 : 0;
		int value = preferences.getInt(key, current);
		CharSequence[] entryValues = getEntryValues();
		// This local variable shadows the field; it falls back to row 0 when the stored value
		// matches no entry.
		int selectedIndex = 0;
		for (int i = 0; i < entryValues.length; i++) {
			final CharSequence item = entryValues[i];
			final String str = new StringBuilder(item).toString();
			final int intValue = Integer.parseInt(str);
			if (intValue == value) {
				selectedIndex = i;
				break;
			}
		}
		adapter = new SoundOperationAdapter(getContext(), entryValues, selectedIndex, this);
		int stringResourceId = R.string.STR_2_TIMES2;
		if ( times == 3 ) {
			stringResourceId = R.string.STR_3_TIMES2;
		} else  {
			stringResourceId = R.string.STR_2_TIMES2;
		}
		Resources resources = getContext().getResources();
		String title = resources.getString(stringResourceId);
		title = String.format((Locale) null, title, times);
		builder.setTitle(title);
		String cancelText = resources.getString(R.string.STR_CANCEL);
		builder.setNegativeButton(cancelText, null);
		// The adapter feeds the dialog list and uses this preference as its click listener.
		builder.setAdapter(adapter, this);	
		super.onPrepareDialogBuilder(builder);
	}

}
