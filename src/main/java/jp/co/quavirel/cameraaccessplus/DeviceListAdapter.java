/*
 * Shows each DeviceStreamInfo as one inflated row whose TextView holds the device name. Recycled
 * rows are reused through a holder kept in the view's tag.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.quavirel.libupnp.DeviceStreamInfo;

public final class DeviceListAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	/**
	 * This field is public and static, so changing it changes the rows that every adapter
	 * inflates. getView uses it in place of the resource passed to the superclass.
	 */
	public static int layoutId = R.layout.devicelist_item;
	Resources resources;

	public DeviceListAdapter(Context context, List objects) {
		super(context, R.layout.devicelist_item, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resources = context.getResources();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		DeviceStreamInfo item = (DeviceStreamInfo) getItem(position);
		TextHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
			holder = new TextHolder();

			holder.label = (TextView) convertView.findViewById(R.id.devicename);

			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder, so findViewById runs only once per
			// inflated row.
			holder = (TextHolder) convertView.getTag();
		}

		// Both lists keep the camera's name in deviceName.
		holder.label.setText(item.deviceName);
		return convertView;
	}
}
