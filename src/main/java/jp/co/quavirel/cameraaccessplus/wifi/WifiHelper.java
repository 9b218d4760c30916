/*
 * Selects a Wi-Fi network by SSID, adding a saved configuration for it when needed, and re-enables
 * saved networks. connectNetwork is the entry point: it reuses the current connection or a saved
 * entry where allowed, otherwise builds a new entry through addNetwork, then selects the result
 * with enableNetwork. SSIDs are matched against the platform's quoted form, and a returned -1
 * means nothing was selected. The addedOut array tells the caller whether the id belongs to an
 * entry created here, so it can remove that entry on failure.
 */
package jp.co.quavirel.cameraaccessplus.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public final class WifiHelper {

    /**
     * Security modes for the network, as inferred by the caller from scan capabilities.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_WPA_WPA2 = 2;
    /**
     * Used as the preferred mode in connectNetwork; when given, addNetwork first removes saved
     * entries with the same SSID.
     */
    public static final int SECURITY_REPLACE_EXISTING = 2;

    /**
     * Returns the network id now selected for ssid, or -1; addedOut needs at least one element and
     * is written when an id is found or an add is attempted.
     */
    public static int connectNetwork(final WifiManager wifiManager, final String ssid, final String password, final int securityMode, final int securityModePreferred, final boolean[] addedOut) {
        int netId = -1;
        if( wifiManager != null ) {
            final WifiInfo currInfo = wifiManager.getConnectionInfo();
            if( currInfo != null ) {
                final String currSSID = currInfo.getSSID();
                // Already on this SSID: the id is returned as is, without re-enabling or saving
                // anything.
                if( currSSID != null && (currSSID.equals(ssid) || currSSID.equals("\"" + ssid + "\"")) ) {
                    netId = currInfo.getNetworkId();
                    addedOut[0] = false;
                    return netId;
                }
            }
            // Saved entries are reused only when no replacement is preferred; otherwise the lookup
            // is skipped and any configuring goes through addNetwork.
            if( securityModePreferred == SECURITY_NONE ) {
                final List<WifiConfiguration> configuredNets = wifiManager.getConfiguredNetworks();
                if( configuredNets != null ) {
                    final int numNets = configuredNets.size();
                    for( int i = 0; i < numNets; i++ ) {
                        final WifiConfiguration net = configuredNets.get(i);
                        if( net.SSID != null && net.SSID.equals("\"" + ssid + "\"") ) {
                            netId = net.networkId;
                            addedOut[0] = false;
                            break;
                        }
                    }
                }
            }
            // A secured network with no password and no reused saved entry cannot be configured,
            // so -1 is returned without changes.
            if( netId != -1 || securityMode == SECURITY_NONE || password != null ) {
                // With a preference other than SECURITY_NONE, netId is still -1 here, so this
                // branch adds a new entry.
                if( netId == -1 || securityModePreferred != SECURITY_NONE ) {
                    if( netId == -1 ) {
                        netId = addNetwork(wifiManager, ssid, password, securityMode, securityModePreferred == SECURITY_REPLACE_EXISTING);
                        addedOut[0] = true;
                    }
                } else {
                    if( netId != -1 ) {
                        addedOut[0] = false;
                    }
                }
                // An id the platform refuses to enable is reported as -1.
                if( netId != -1 && !enableNetwork(wifiManager, netId, false) ) {
                    netId = -1;
                }
            }
        }
        return netId;
    }

    /**
     * Builds and saves a configuration for ssid and returns its id, or -1 if adding or saving
     * fails.
     */
    private static int addNetwork(final WifiManager wifiManager, final String ssid, final String password, final int securityMode, final boolean replaceExisting) {
        int netId = -1;
        // Every saved entry with the quoted SSID is removed, and the list is saved after each
        // removal.
        if( replaceExisting ) {
            final List<WifiConfiguration> configuredNets = wifiManager.getConfiguredNetworks();
            if( configuredNets != null ) {
                final int numNets = configuredNets.size();
                for( int i = 0; i < numNets; i++ ) {
                    final WifiConfiguration net = configuredNets.get(i);
                    if( net.SSID != null && net.SSID.equals("\"" + ssid + "\"") ) {
                        wifiManager.removeNetwork(net.networkId);
                        wifiManager.saveConfiguration();
                    }
                }
            }
        }
        final WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        // A WPA network without a password falls into the open branch; WEP gets its key only when
        // a password is given.
        if( securityMode != SECURITY_WPA_WPA2 || password == null ) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if( securityMode == SECURITY_WEP && password != null ) {
                // The quoted form makes the platform read the key as an ASCII string rather than
                // hex digits.
                wifiConfig.wepKeys[0] = "\"" + password + "\"";
                wifiConfig.wepTxKeyIndex = 0;
            }
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        } else {
            // Quoted as an ASCII passphrase, like the SSID and WEP key.
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }
        wifiConfig.hiddenSSID = false;
        // Restarts Wi-Fi before adding the network on API 21-22
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && wifiManager.isWifiEnabled() ) {
            wifiManager.setWifiEnabled(false);
            // Each wait polls every 10 ms with no time limit, returning only once isWifiEnabled
            // reports the new state.
            while( wifiManager.isWifiEnabled() ) {
                try {
                    Thread.sleep(10);
                } catch( final InterruptedException ex ) {
                    ex.printStackTrace();
                }
            }
            wifiManager.setWifiEnabled(true);
            while( !wifiManager.isWifiEnabled() ) {
                try {
                    Thread.sleep(10);
                } catch( final InterruptedException ex ) {
                    ex.printStackTrace();
                }
            }
        }
        netId = wifiManager.addNetwork(wifiConfig);
        if( netId != -1 ) {
            // A failed save makes the whole add count as failed, reported as -1.
            if( !wifiManager.saveConfiguration() ) {
                netId = -1;
            } else {
                // The assigned id is copied into the config and pushed back with updateNetwork.
                wifiConfig.networkId = netId;
                wifiManager.updateNetwork(wifiConfig);
            }
        }
        return netId;
    }

    public static void reconnectWifi(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if( wifiManager != null ) {
            // reconnect acts only when disconnected, so the link is dropped first to force a new
            // association.
            wifiManager.disconnect();
            wifiManager.reconnect();
        }
    }

    public static void enableConfiguredNetworks(final WifiManager wifiManager) {
        final List<WifiConfiguration> configuredNets = wifiManager.getConfiguredNetworks();
        if( configuredNets != null ) {
            final int numNets = configuredNets.size();
            for( int i = 0; i < numNets; i++ ) {
                final WifiConfiguration net = configuredNets.get(i);
                // false enables each entry without making it the network to connect to.
                wifiManager.enableNetwork(net.networkId, false);
            }
        }
        wifiManager.saveConfiguration();
    }

    /**
     * Returns true only if the platform accepted netId; -1 is rejected without a call.
     * enableOthers picks between a pass over all saved networks and a plain save.
     */
    public static boolean enableNetwork(final WifiManager wifiManager, final int netId, final boolean enableOthers) {
        boolean result = false;
        if( netId != -1 ) {
            // true selects netId as the network to connect to; with enableOthers the following
            // pass re-enables every saved network without selecting any.
            if( wifiManager.enableNetwork(netId, true) ) {
                if( enableOthers ) {
                    enableConfiguredNetworks(wifiManager);
                } else {
                    wifiManager.saveConfiguration();
                }
                result = true;
            }
        }
        return result;
    }

    public static void enableWifiNetworks(final Context context) {
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if( wifi != null ) {
            enableConfiguredNetworks(wifi);
        }
    }
}
