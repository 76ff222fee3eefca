/*
 * Binder interface that carries download status codes and progress values between processes. The
 * sending side holds a Proxy from asInterface, and each call writes one int into a parcel. The
 * Stub on the receiving side reads the int back in onTransact and dispatches it to onAction or
 * onProgress.
 */
package com.tallatix.android.common.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 下载服务回传给界面的回调：onAction 传下载状态码，onProgress 传百分比进度
 */
public interface DownloadCallback extends IInterface {

    void onAction(int action) throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    abstract class Stub extends Binder implements DownloadCallback {
        private static final String DESCRIPTOR = "com.tallatix.android.common.aidl.DownloadCallback";
        /**
         * Stub and Proxy must use the same codes: onAction is FIRST_CALL_TRANSACTION and
         * onProgress is the next one.
         */
        static final int TRANSACTION_onAction = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DownloadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within the same process the binder is the Stub itself, so calls go straight to it
            // without parcels.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof DownloadCallback) {
                return (DownloadCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onAction:
                    // enforceInterface checks the token that the proxy writes first, before the
                    // int is read.
                    data.enforceInterface(DESCRIPTOR);
                    onAction(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    onProgress(data.readInt());
                    reply.writeNoException();
                    return true;
            }
            // Codes not listed here fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements DownloadCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onAction(int action) throws RemoteException {
                call(TRANSACTION_onAction, action);
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                call(TRANSACTION_onProgress, progress);
            }

            private void call(int code, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    // Flag 0 makes the call synchronous, so it blocks until the receiver's
                    // onTransact returns.
                    remote.transact(code, data, reply, 0);
                    // readException rethrows here any exception that the receiving side reported
                    // in the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
