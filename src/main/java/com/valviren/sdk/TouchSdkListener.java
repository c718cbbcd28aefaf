package com.valviren.sdk;

/**
 * Implemented by the game and handed to TouchSdk.init; the SDK reports its events through it.
 */
public interface TouchSdkListener {
    void onReady();

    void onBatteryLevelChange(int level);

    void onNetworkSignalChange(NetworkSignal networkSignal);

    void onAddCurrency(int amount);
}
