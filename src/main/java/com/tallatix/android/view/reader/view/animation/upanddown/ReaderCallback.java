package com.tallatix.android.view.reader.view.animation.upanddown;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener registered with ReaderService; onStatus receives its load results.
 */
public interface ReaderCallback extends IInterface {
    void onStatus(int status) throws RemoteException;
}
