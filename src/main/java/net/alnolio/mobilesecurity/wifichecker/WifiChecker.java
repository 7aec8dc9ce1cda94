/*
 * Classifies the device's current Wi-Fi connection into a WifiStatus and maps each status to a
 * localized description from app resources. checkWifi finds the configured network whose id
 * matches the live connection and tests it in turn for a missing pre-shared key, a missing RSN
 * (WPA2) protocol, and missing WPA key management. The two lookup methods return the raw
 * connection info and the matching configuration. Each call fetches the WifiManager system service
 * afresh, and the class keeps no state.
 */
package net.alnolio.mobilesecurity.wifichecker;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import net.alnolio.mobilesecurity.R;

public class WifiChecker {
    public static enum WifiStatus {
        Secured, NotConnected, NoWPA2, NoPSK, OpenedNetwork
    };

    /**
     * The first failing test decides the result, so an open network reports OpenedNetwork even
     * though it also lacks RSN. Secured is also returned when the manager is unavailable or when
     * no configured network matches the current id.
     */
    public static WifiStatus checkWifi(Context appContext) {
        WifiManager manager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(manager != null) {
            List<WifiConfiguration> configurations = manager.getConfiguredNetworks();
            WifiInfo info = manager.getConnectionInfo();
            if(info == null)
                return WifiStatus.NotConnected;

            // Any supplicant state short of COMPLETED, such as scanning, associating or still
            // authenticating, counts as not connected.
            if(info.getSupplicantState() != SupplicantState.COMPLETED)
                return WifiStatus.NotConnected;

            for(WifiConfiguration configuration : configurations) {
                if(configuration.networkId == info.getNetworkId()) {
                    if(configuration.preSharedKey == null)
                        return WifiStatus.OpenedNetwork;
                    if(configuration.allowedProtocols.get(WifiConfiguration.Protocol.RSN) == false)
                        return WifiStatus.NoWPA2;
                    // NoPSK needs both EAP and PSK key management to be absent, so either one
                    // alone passes.
                    if(configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                            == false &&
                            configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                                    == false)
                        return WifiStatus.NoPSK;
                }
            }
        }

        return WifiStatus.Secured;
    }

    public static WifiInfo getCurrentWifiInfo(Context appContext) {
        WifiInfo ret = null;

        WifiManager manager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(manager != null) {
            ret = manager.getConnectionInfo();
        }

        return ret;
    }

    /**
     * Returns null when the manager, the connection info or the configuration list is missing, or
     * when no entry's networkId equals the current one.
     */
    public static WifiConfiguration getCurrentWifiConfiguration(Context appContext) {
        WifiManager manager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(manager != null) {
            List<WifiConfiguration> configurations = manager.getConfiguredNetworks();
            WifiInfo info = manager.getConnectionInfo();
            // With Wi-Fi off the configured networks are null.
            if(info != null && configurations != null) {
                for(WifiConfiguration configuration : configurations) {
                    if(configuration.networkId == info.getNetworkId())
                        return configuration;
                }
            }
        }

        return null;
    }

    /**
     * Secured has no case here, so it falls through to the empty string.
     */
    public static String getThreatMessage(Context appContext, WifiStatus wifiStatus) {
        switch(wifiStatus) {
            case NotConnected:
                return appContext.getResources()
                        .getString(R.string.service_wifi_status_desc_not_connected);
            case NoWPA2:
                return appContext.getResources()
                        .getString(R.string.service_wifi_status_desc_no_wpa2);
            case NoPSK:
                return appContext.getResources()
                        .getString(R.string.service_wifi_status_desc_no_psk);
            case OpenedNetwork:
                return appContext.getResources()
                        .getString(R.string.service_wifi_status_desc_opened_network);
        }

        return "";
    }
}
