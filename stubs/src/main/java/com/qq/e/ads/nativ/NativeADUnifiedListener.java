// Stand-in for the GDT ad SDK's NativeADUnifiedListener: the native ad load callbacks the project implements.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

import java.util.List;

public interface NativeADUnifiedListener {
    void onADLoaded(List<NativeUnifiedADData> adList);

    void onNoAD(AdError error);
}
