// Stand-in for the Umeng push SDK's UTrack: holds the alias callback the project implements.
package com.umeng.message;

public final class UTrack {

    public interface ICallBack {
        void onMessage(boolean success, String message);
    }

    private UTrack() {
    }
}
