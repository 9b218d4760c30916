/*
 * Connects the device to one Wi-Fi network by SSID on a worker thread and reports the outcome
 * through a listener. Each attempt enables Wi-Fi, scans, takes the first result whose SSID matches
 * exactly, infers its security from the capability string, asks WifiHelper to select the network,
 * then polls the connection state. Failed attempts are undone and retried with a doubled wait
 * until one connects, the connector is cancelled or the overall timeout passes. On failure the
 * prior Wi-Fi power state and network are restored. Outcomes are stored so a listener attached
 * later still receives them.
 */
package jp.co.quavirel.cameraaccessplus.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public final class WifiConnector implements Runnable {

    String ssid = null;
    String password = null;
    /**
     * Overall limit for the whole retry loop.
     */
    long timeoutMillis = 60 * 1000;
    /**
     * Pause between scan attempts.
     */
    long retryIntervalMillis = 1 * 1000;
    /**
     * Per-attempt connection wait, reset to 3 s at the start of each run.
     */
    long retryDelayMillis = 3 * 1000;
    WifiManager wifiManager = null;
    boolean cancelled = false;
    /**
     * Passed to WifiHelper as the preferred mode; setReplaceExisting switches it so saved entries
     * for the SSID are replaced.
     */
    int securityType = WifiHelper.SECURITY_NONE;
    Thread worker = null;
    WifiConnectListener listener = null;
    /**
     * Kept so setListener can replay an outcome reached before a listener was attached.
     */
    boolean failed = false;
    boolean succeeded = false;

    public WifiConnector(final Context context, final String ssid, final String password) {
        this.ssid = ssid;
        this.password = password;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private boolean waitForConnection(final long timeoutMillis) {
        final long startTime = System.currentTimeMillis();
        boolean connected = false;
        while( true ) {
            final WifiInfo currInfo = wifiManager.getConnectionInfo();
            final SupplicantState supState = currInfo.getSupplicantState();
            final String ssid = currInfo.getSSID();
            // Success needs a completed association with an IP address; a completed link to
            // another SSID returns false at once instead of waiting.
            if( supState == SupplicantState.COMPLETED && ssid != null && currInfo.getIpAddress() != 0 ) {
                if( ssid.equals(this.ssid) || ssid.equals("\"" + this.ssid + "\"") ) {
                    connected = true;
                }
                return connected;
            }
            // A dormant supplicant is asked to reconnect while polling continues every 50 ms.
            if( supState == SupplicantState.DORMANT ) {
                wifiManager.reconnect();
            }
            // The timeout applies in every state, COMPLETED without an IP address included.
            if( isCancelled() || (System.currentTimeMillis() - startTime) > timeoutMillis ) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch( final InterruptedException ignored ) {
                ignored.printStackTrace();
            }
        }
        return connected;
    }

    /**
     * Runs under the same lock as setListener, so an outcome either reaches the current listener
     * or is replayed to the next one.
     */
    private synchronized void notifyFailed() {
        if( listener != null ) {
            listener.onFailure();
        }
        failed = true;
    }

    private synchronized void notifySucceeded() {
        if( listener != null ) {
            listener.onSuccess();
        }
        succeeded = true;
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    public final synchronized void cancel() {
        cancelled = true;
    }

    public final void setTimeout(final long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public final synchronized void setListener(final WifiConnectListener listener) {
        this.listener = listener;
        if( this.listener != null ) {
            if( failed ) {
                this.listener.onFailure();
            }
            if( succeeded ) {
                this.listener.onSuccess();
            }
        }
    }

    public final synchronized void setReplaceExisting() {
        securityType = WifiHelper.SECURITY_REPLACE_EXISTING;
    }

    /**
     * Returns false while a worker is still alive; once it has finished, a new call runs the whole
     * attempt again, and a connector that was cancelled then fails at once.
     */
    public final boolean start() {
        boolean result = false;
        if( worker == null || !worker.isAlive() ) {
            worker = new Thread(this);
            worker.start();
            result = true;
        }
        return result;
    }

    @Override
    public final void run() {
        if( !isCancelled() ) {
            final boolean wasWifiEnabled = wifiManager.isWifiEnabled();
            retryDelayMillis = 3 * 1000;
            final WifiInfo currentInfo = wifiManager.getConnectionInfo();
            // Network the device was on before, restored if no attempt connects; -1 when there was
            // none.
            final int currentNetId = currentInfo != null ? currentInfo.getNetworkId() : -1;
            final long startTime = System.currentTimeMillis();
            int netId = -1;
            while( netId == -1 && !isCancelled() ) {
                if( wifiManager != null && ssid != null ) {
                    // Worked example: the first matched attempt waits 3 s, and each failed one
                    // doubles the next, giving 6 s, then 12 s.
                    final long retryTimeout = retryDelayMillis;
                    final boolean[] added = new boolean[1];
                    netId = -1;
                    if( !wifiManager.isWifiEnabled() ) {
                        wifiManager.setWifiEnabled(true);
                    }
                    wifiManager.startScan();
                    final List<ScanResult> scanResults = wifiManager.getScanResults();
                    if( scanResults != null ) {
                        final int scanCount = scanResults.size();
                        for( int i = 0; i < scanCount; i++ ) {
                            if( isCancelled() ) {
                                break;
                            }
                            final ScanResult scanned = scanResults.get(i);
                            if( scanned.SSID != null && scanned.SSID.equals(ssid) ) {
                                int securityMode;
                                // Checked in this order, so any capability string containing WPA,
                                // such as WPA2 entries, counts as WPA even if it also lists WEP.
                                if( scanned.capabilities.contains("WPA") || scanned.capabilities.contains("wpa") ) {
                                    securityMode = WifiHelper.SECURITY_WPA_WPA2;
                                } else if( scanned.capabilities.contains("WEP") || scanned.capabilities.contains("wep") ) {
                                    securityMode = WifiHelper.SECURITY_WEP;
                                } else {
                                    securityMode = WifiHelper.SECURITY_NONE;
                                }
                                netId = WifiHelper.connectNetwork(wifiManager, scanned.SSID, password, securityMode, securityType, added);
                                // On API 23 and later, if the replacing path fails, the attempt
                                // falls back to the non-replacing path, which reuses a saved entry
                                // or adds a new one.
                                if( netId == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && securityType == WifiHelper.SECURITY_REPLACE_EXISTING ) {
                                    netId = WifiHelper.connectNetwork(wifiManager, scanned.SSID, password, securityMode, WifiHelper.SECURITY_NONE, added);
                                }
                                // An id from WifiHelper only means the network was selected; the
                                // link must also come up within this attempt's wait.
                                if( netId != -1 && !waitForConnection(retryTimeout) ) {
                                    wifiManager.disconnect();
                                    // Only an entry this attempt created is removed, leaving
                                    // networks saved earlier in place.
                                    if( added[0] ) {
                                        wifiManager.removeNetwork(netId);
                                    }
                                    wifiManager.saveConfiguration();
                                    // The next attempt waits twice as long for the connection
                                    retryDelayMillis *= 2;
                                    netId = -1;
                                }
                                break;
                            }
                        }
                    }
                }
                // The overall timeout is checked only here, so one long connection wait can run
                // past it.
                if( netId != -1 || isCancelled() || (System.currentTimeMillis() - startTime) > timeoutMillis ) {
                    break;
                }
                try {
                    Thread.sleep(retryIntervalMillis);
                } catch( final InterruptedException ex ) {
                }
            }
            if( netId != -1 ) {
                notifySucceeded();
            } else {
                if( !wasWifiEnabled ) {
                    wifiManager.setWifiEnabled(false);
                }
                // Passing true selects the old network and then re-enables every saved network.
                if( currentNetId != -1 ) {
                    WifiHelper.enableNetwork(wifiManager, currentNetId, true);
                }
                notifyFailed();
            }
        } else {
            // A connector cancelled before its worker starts fails without touching Wi-Fi.
            notifyFailed();
        }
    }
}
