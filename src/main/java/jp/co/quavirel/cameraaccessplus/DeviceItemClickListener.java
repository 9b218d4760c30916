package jp.co.quavirel.cameraaccessplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.quavirel.libupnp.DeviceStreamInfo;

/**
 * Device item listener: returns the selected device's URL as the activity result.
 */
final class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    final BrowserPreviewDeviceListActivity activity;

    DeviceItemClickListener(BrowserPreviewDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // position indexes cameraList, so the list order must match the adapter's.
        DeviceStreamInfo info = (DeviceStreamInfo) activity.cameraList.get(position);
        Intent data = new Intent();
        // The device's URL is what is returned under this key.
        data.putExtra("CA_NFCSCAN_BROWSERPREVIEW_URL", info.deviceUrl);
        // RESULT_OK with the extra, then finish, hands the value back to the caller.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
