/*
 * Callbacks through which a connection attempt reports its final outcome.
 */
package jp.co.quavirel.cameraaccessplus.wifi;

public interface WifiConnectListener {

    void onSuccess();

    void onFailure();
}
