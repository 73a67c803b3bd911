// Stand-in for the DroidNet library's listener (not served by any registry here).
package com.droidnet;

public interface DroidListener {
    void onInternetConnectivityChanged(boolean isConnected);
}
