package com.norrizo.client.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.vallerix.logger.OrLogger;

import java.net.InetAddress;

/**
 * Wi-Fi state of the phone. Android gives IPv4 addresses as an int with the first byte in the
 * low bits.
 */
public class NetworkHelper
{
    private static WifiManager getWifiManager(Context context)
    {
        if (context == null)
            return null;
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID without the double quotes Android wraps it in, or "" when there is no Wi-Fi
     * information.
     */
    public static String getWifiName(Context context)
    {
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (wifiInfo == null || wifiInfo.getSSID() == null)
            return "";

        String name = wifiInfo.getSSID();
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
            name = name.substring(1, name.length() - 1);
        return name;
    }

    public static boolean isWiFiEnabled(Context context)
    {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public static boolean isWiFiConnected(Context context)
    {
        if (context == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The phone's address on the Wi-Fi network, as text, or null when it has none.
     */
    public static String getWifiIpAddress(Context context)
    {
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0)
            return null;

        InetAddress address = intToInetAddress(wifiInfo.getIpAddress());
        return address != null ? address.getHostAddress() : null;
    }

    /**
     * The broadcast address of the Wi-Fi network the phone is on, from its DHCP lease, or null
     * when it has no Wi-Fi address. A netmask of 0, as some phones report, gives the limited
     * broadcast address.
     */
    public static InetAddress getWifiBroadcastAddress(Context context)
    {
        WifiManager wifiManager = getWifiManager(context);
        DhcpInfo dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        if (dhcpInfo == null || dhcpInfo.ipAddress == 0)
            return null;

        int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
        return intToInetAddress(broadcast);
    }

    private static InetAddress intToInetAddress(int address)
    {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++)
            bytes[i] = (byte) (address >> (i * 8));

        try
        {
            return InetAddress.getByAddress(bytes);
        }
        catch (Exception e)
        {
            OrLogger.exception(e);
            return null;
        }
    }
}
