package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the PAX US payment app bridge (not served): the binder interface that the payment
 * app on a terminal serves, written the way AIDL generates it (Stub for the serving side, Proxy
 * for the caller).
 */
public interface POSLinkBridge extends IInterface {
    String doTrans(String request) throws RemoteException;

    void abortTrans() throws RemoteException;

    String init() throws RemoteException;

    abstract class Stub extends Binder implements POSLinkBridge {
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.POSLinkBridge";
        static final int DO_TRANS = FIRST_CALL_TRANSACTION;
        static final int ABORT_TRANS = FIRST_CALL_TRANSACTION + 1;
        static final int INIT = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static POSLinkBridge asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof POSLinkBridge ? (POSLinkBridge) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == DO_TRANS || code == ABORT_TRANS || code == INIT) {
                data.enforceInterface(DESCRIPTOR);
                String result = null;
                if (code == DO_TRANS) {
                    result = doTrans(data.readString());
                } else if (code == ABORT_TRANS) {
                    abortTrans();
                } else {
                    result = init();
                }
                reply.writeNoException();
                if (code != ABORT_TRANS) {
                    reply.writeString(result);
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements POSLinkBridge {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private String call(int code, String arg, boolean hasResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == DO_TRANS) {
                        data.writeString(arg);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return hasResult ? reply.readString() : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String doTrans(String request) throws RemoteException {
                return call(DO_TRANS, request, true);
            }

            @Override
            public void abortTrans() throws RemoteException {
                call(ABORT_TRANS, null, false);
            }

            @Override
            public String init() throws RemoteException {
                return call(INIT, null, true);
            }
        }
    }
}
