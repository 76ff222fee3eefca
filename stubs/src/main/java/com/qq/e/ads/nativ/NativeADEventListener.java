// Stand-in for the GDT ad SDK's NativeADEventListener: the bound native ad's event callbacks the project implements.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    void onADExposed();

    void onADStatusChanged();

    void onADClicked();

    void onADError(AdError error);
}
