/*
 * Lists sound operation entries as rows with an icon, a label and a radio button, and reports the
 * tapped row to a SoundOperationPreference. Each entry string is a numeric code. getView turns it
 * into an icon via SoundOperationPreference.getIconResource and a label via
 * MainActivity.soundOperationLabel. The row's id holds its position, so onClick can recover it.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public final class SoundOperationAdapter extends ArrayAdapter implements android.view.View.OnClickListener
{

    public SoundOperationAdapter(Context context, CharSequence entries[], int selectedIndex, SoundOperationPreference preference)
    {
        super(context, R.layout.sound_operation_list_item, entries);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedIndex = selectedIndex;
        this.preference = preference;
    }

    public final View getView(int position, View view, ViewGroup parent)
    {
    	int value;
        CharSequence item = (CharSequence)getItem(position);
        ItemViewHolder itemviewholder;
        int iconRes;
        int labelId;
        // Recycled rows keep their holder in the view tag, which saves the findViewById lookups.
        if (view == null)
        {
        	view = inflater.inflate(R.layout.sound_operation_list_item, null);
            itemviewholder = new ItemViewHolder(this);
            itemviewholder.icon = (ImageView)view.findViewById(R.id.item_icon);
            itemviewholder.text = (TextView)view.findViewById(R.id.item_text);
            itemviewholder.radio = (RadioButton)view.findViewById(R.id.item_radio);
            view.setTag(itemviewholder);
        } else
        {
            itemviewholder = (ItemViewHolder)view.getTag();
        }
        // Entries must parse as integers; a non-numeric entry throws NumberFormatException.
        iconRes = SoundOperationPreference.getIconResource((value = Integer.valueOf((new StringBuilder(item)).toString()).intValue()));
        labelId = MainActivity.soundOperationLabel(value);
        view.setId(position);
        view.setOnClickListener(this);
        itemviewholder.text.setText(labelId);
        if (iconRes != -1)
        {
            itemviewholder.icon.setImageResource(iconRes);
        } else
        {
            // Clearing the image matters for recycled rows, which would otherwise keep the
            // previous row's icon.
            itemviewholder.icon.setImageBitmap(null);
        }
        if (selectedIndex == position)
        {
        	itemviewholder.radio.setChecked(true);
        } else
        {
        	itemviewholder.radio.setChecked(false);
        }
        return view;
    }

    public final void onClick(View view)
    {
        // The tapped row's id is its position, set in getView, so it becomes the new selected
        // index.
        selectedIndex = view.getId();
        preference.selectItem(selectedIndex);
    }
    
    private LayoutInflater inflater;
    int selectedIndex;
    SoundOperationPreference preference;
}
