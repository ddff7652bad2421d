package com.galsanex.devices.android.mirza_appcapture.aidl;

public final class R {
    private R() {
    }
}
