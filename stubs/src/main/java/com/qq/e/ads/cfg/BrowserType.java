// Stand-in for the GDT ad SDK's BrowserType: where an ad's landing page would open.
package com.qq.e.ads.cfg;

public enum BrowserType {
    Inner
}
