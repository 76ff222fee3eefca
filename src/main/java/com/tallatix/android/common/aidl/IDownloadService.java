/*
 * Binder interface of a download service: a client registers a DownloadCallback under an int
 * cookie, removes it, and submits a Bundle describing a download. The Proxy writes the interface
 * token and the arguments into a parcel in a fixed order. The Stub's onTransact reads them back in
 * that same order before calling the service's implementation.
 */
package com.tallatix.android.common.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 文件下载服务 DownloadFileServer 的绑定接口：登记回调（cookie 为下载地址的哈希），并提交下载
 */
public interface IDownloadService extends IInterface {

    /**
     * The callback travels as a binder, so the service can later call it back across processes.
     */
    void registerCallback(DownloadCallback cb, int cookie) throws RemoteException;

    void unregisterCallback(DownloadCallback cb) throws RemoteException;

    void download(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "com.tallatix.android.common.aidl.IDownloadService";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        /**
         * The three codes count up from FIRST_CALL_TRANSACTION in declaration order, and Stub and
         * Proxy both rely on this numbering.
         */
        static final int TRANSACTION_download = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from the same process returns the Stub directly; otherwise calls go through
            // a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDownloadService) {
                return (IDownloadService) local;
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
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder is turned back into a DownloadCallback, so a null binder
                    // reaches registerCallback as null.
                    DownloadCallback cb = DownloadCallback.Stub.asInterface(data.readStrongBinder());
                    // The cookie is read after the binder because the proxy writes it after the
                    // binder.
                    registerCallback(cb, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(DownloadCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_download: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int flags whether a Bundle follows. For example, 1 is followed by
                    // the bundle's data, while 0 stands alone and passes null to download.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    download(bundle);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDownloadService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(DownloadCallback cb, int cookie) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing here.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    data.writeInt(cookie);
                    // Flag 0 waits for the service to finish registerCallback before returning.
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(DownloadCallback cb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Only the binder is sent, with no cookie.
                    remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void download(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This flag write mirrors the read in onTransact, and changing one side alone
                    // shifts every following field.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_download, data, reply, 0);
                    // readException rethrows an exception reported by the service.
                    reply.readException();
                } finally {
                    reply.recycle();
                    // Parcels are recycled even when the transaction throws.
                    data.recycle();
                }
            }
        }
    }
}
