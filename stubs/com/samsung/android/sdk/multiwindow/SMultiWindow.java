package com.samsung.android.sdk.multiwindow;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung multi-window SDK, a device feature: this device is not one that has
 * it, so initialize always reports it unsupported.
 */
public class SMultiWindow {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Multi-window is not supported on this device");
    }
}
