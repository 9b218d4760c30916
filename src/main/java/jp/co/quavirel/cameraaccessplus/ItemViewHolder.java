/*
 * Caches the icon, text and radio views of one sound operation row, so a recycled row skips
 * findViewById.
 */
package jp.co.quavirel.cameraaccessplus;

import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

final class ItemViewHolder
{

	final SoundOperationAdapter adapter;
	
    ItemViewHolder(SoundOperationAdapter adapter)
    {
        this.adapter = adapter;
    }

    ImageView icon;
    TextView text;
    RadioButton radio;
}
