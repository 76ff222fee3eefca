// Stand-in for the GDT ad SDK's ADSize: the requested express ad size, which the stand-in SDK does not use.
package com.qq.e.ads.nativ;

public class ADSize {

    public ADSize(int width, int height) {
    }
}
