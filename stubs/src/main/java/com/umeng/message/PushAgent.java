// Stand-in for the Umeng push SDK's PushAgent: never registers, so there is no registration id and alias and enable calls do nothing.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    private PushAgent() {
    }

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void onAppStart() {
    }

    public void enable(IUmengCallback callback) {
    }

    /**
     * Null: this device never registered for push.
     */
    public String getRegistrationId() {
        return null;
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
    }
}
