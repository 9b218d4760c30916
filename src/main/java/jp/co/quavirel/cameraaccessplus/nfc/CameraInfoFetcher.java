/*
 * Asks a camera at a given host for its device information over its web API on a background
 * thread. It turns the answer into a result Message for the NFC scan screen. setHost must be
 * called before start, because run reads host once. setListener may be called before or after,
 * because notifySuccess and notifyError cache the Message and setListener replays it. Failed
 * requests and busy replies are retried with one-second pauses. The reply's mode then selects the
 * outcome: a direct success, a camera ID search on another thread, a success carrying a URL built
 * from the camera's name, or an error code.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.quavirel.cameraaccessplus.CameraIdFetchThread;
import jp.co.quavirel.cameraaccessplus.LocalAddressFinder;
import jp.co.quavirel.cameraaccessplus.wifi.WifiHelper;
import jp.quavirel.cameraaccess.RemoteController;

import org.json.JSONException;
import org.json.JSONObject;

final class CameraInfoFetcher extends Thread {
    /**
     * Supplies the application context, preferences and status receiver that run uses.
     */
    final NfcScanActivity activity;
    String host = null;
    ScanCallback listener = null;
    /**
     * Last reported outcome, kept so that a listener set after run has finished still receives it.
     */
    Message errorMessage = null;
    Message successMessage = null;

    CameraInfoFetcher(NfcScanActivity nfcScanActivity) {
        activity=nfcScanActivity;
    }

    /**
     * Both notify methods are synchronized with setListener. A result therefore either reaches the
     * current listener or is cached before a new listener reads it.
     */
    private synchronized void notifySuccess(Message message) {
        if (listener != null) {
            listener.onSuccess(message);
        }
        successMessage = message;
    }

    private synchronized void notifyError(Message message) {
        if (listener != null) {
            listener.onError(message);
        }
        errorMessage = message;
    }

    public final synchronized void setHost(String host) {
        this.host = host;
    }

    // A result that arrived before the listener was set is delivered immediately.
    final synchronized void setListener(ScanCallback scanCallback) {
        listener = scanCallback;
        if (listener != null) {
            if (errorMessage != null) {
                listener.onError(errorMessage);
            } else if (successMessage != null) {
                listener.onSuccess(successMessage);
            }
        }
    }

    @Override
    public final void run() {
        // Clears any earlier outcome so that setListener can only replay this run's result.
        errorMessage = null;
        successMessage = null;
        // One pooled Message is both handed to the listener and cached. Each exit path sets its
        // what field and reports it once.
        Message result = Message.obtain();
        if (host != null) {
            String str;
            int retryCount;
            int busyCount;
            JSONObject json;
            synchronized (this) {
                // Built under the lock because setHost is synchronized. The same URL is used for
                // every retry.
                str = "http://" + host + "/api/sys/getdevinfo";
                retryCount = 0;
                busyCount = 0;
                json = null;
            }
            boolean isRetry;
            do {
                byte[] response = RemoteController.sendWebApiCommand(str);
                if (response == null) {
                    // A null response is retried until four retries are used, so at most five
                    // requests are sent before error -3 is reported.
                    if (retryCount >= 4) {
                        result.what = -3;
                        notifyError(result);
                        return;
                    }
                    retryCount++;
                    isRetry = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    try {
                        json = new JSONObject(new String(response, "UTF-8"));
                        String res = json.getString("res");
                        // Busy replies are retried up to four times. A fifth busy reply fails the
                        // ok check below and ends with error -3.
                        if (res.equals("busy") && busyCount < 4) {
                            busyCount++;
                            isRetry = true;
                        } else {
                            if (!res.equals("ok")) {
                                result.what = -3;
                                notifyError(result);
                                return;
                            }
                            isRetry = false;
                        }
                        if (!isRetry) {
                            break;
                        }
                    } catch (UnsupportedEncodingException e) {
                        // A UTF-8 decoding failure reports -100, while malformed JSON or a missing
                        // res field reports -3.
                        result.what = -100;
                        notifyError(result);
                        return;
                    } catch (JSONException e) {
                        result.what = -3;
                        notifyError(result);
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            } while (isRetry);
            if (json == null) {
                result.what = -3;
                notifyError(result);
                return;
            }
            try {
                // A missing mode field throws JSONException, which the outer catch reports as -3.
                int mode = ((Integer) json.get("mode")).intValue();
                if (mode == 3) {
                    result.what = 0;
                    notifySuccess(result);
                } else if (mode == 4) {
                    byte[] localAddress = LocalAddressFinder.findLocalAddress(activity.getApplicationContext());
                    // Fewer than four address bytes means no usable local address. Wi-Fi networks
                    // are then re-enabled and reconnected, and -2 is reported.
                    if (localAddress == null || localAddress.length < 4) {
                        WifiHelper.enableWifiNetworks(activity.getApplicationContext());
                        WifiHelper.reconnectWifi(activity.getApplicationContext());
                        result.what = -2;
                        notifyError(result);
                        return;
                    }
                    // The search result arrives later through activity.statusReceiver. This thread
                    // reports nothing for mode 4.
                    NfcScanActivity.cameraIdThread = new CameraIdFetchThread(localAddress);
                    NfcScanActivity.cameraIdThread.attachObserver(activity.statusReceiver);
                    NfcScanActivity.searchResult = null;
                    NfcScanActivity.cameraIdThread.start();
                    activity.waitCount = 40;
                } else if (mode == 2) {
                    try {
                        String friendlyName = json.getString("friendlyName");
                        try {
                            String modelName = json.getString("modelName");
                            String manufacturer = json.getString("manufacturer");
                            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                            if (defaultSharedPreferences != null) {
                                // Stored as manufacturer, a space, then model, e.g. Maker and Cam1
                                // give Maker Cam1. If either field is missing, the name is not
                                // stored but the result still succeeds.
                                defaultSharedPreferences.edit().putString("CA_NFCSCAN_CAMERA_NAME", String.valueOf(manufacturer) + " " + modelName).commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        result.what = 2;
                        try {
                            // URLEncoder turns spaces into plus signs and leaves asterisks
                            // unescaped, so both are replaced by percent escapes. For example, My
                            // Cam* becomes My%20Cam%2A. If encoding fails, the raw name is used.
                            str = URLEncoder.encode(friendlyName, "UTF-8").replace("+", "%20").replace("*", "%2A");
                        } catch (UnsupportedEncodingException e) {
                            str = friendlyName;
                        }
                        // The encoded name becomes the host part of the URL that result.obj
                        // carries with what 2.
                        result.obj = "http://" + str + ".example/";
                        notifySuccess(result);
                    } catch (JSONException e) {
                        result.what = -3;
                        notifyError(result);
                        return;
                    }
                } else {
                    // Any mode other than 2, 3 or 4 is reported as error -3.
                    result.what = -3;
                    notifyError(result);
                }
            } catch (JSONException e) {
                result.what = -3;
                notifyError(result);
            }
        } else {
            // With no host set, nothing is requested and -100 is reported.
            result.what = -100;
            notifyError(result);
        }
    }
}
