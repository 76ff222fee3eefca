/*
 * Mutable snapshot of connectivity and proxy settings, filled through setters.
 */
package com.tallatix.android.model;

/**
 * 当前网络连接信息
 */
public class NetworkInfo {

    /**
     * False until setConnectToNetwork(true) is called.
     */
    private boolean connectToNetwork;

    /** ConnectivityManager 的网络类型，1 为 wifi */
    private int type = -1;

    /**
     * False until setProxy is called; proxyName and proxyHost stay null until their setters run.
     */
    private boolean proxy;

    private String proxyName;

    private String proxyHost;

    private int proxyPort;

    public boolean isConnectToNetwork() {
        return connectToNetwork;
    }

    public void setConnectToNetwork(boolean connectToNetwork) {
        this.connectToNetwork = connectToNetwork;
    }

    /**
     * Returns -1 until setType is called.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isProxy() {
        return proxy;
    }

    public void setProxy(boolean proxy) {
        this.proxy = proxy;
    }

    public String getProxyName() {
        return proxyName;
    }

    public void setProxyName(String proxyName) {
        this.proxyName = proxyName;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
}
