package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the PAX US payment app bridge (not served): the Q-chip detection service of the
 * payment app, in AIDL's generated shape.
 */
public interface QChipBridge extends IInterface {
    String doQChip(QChipListener listener, String param) throws RemoteException;

    void stopQChip(String param) throws RemoteException;

    abstract class Stub extends Binder implements QChipBridge {
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.QChipBridge";
        static final int DO_QCHIP = FIRST_CALL_TRANSACTION;
        static final int STOP_QCHIP = FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static QChipBridge asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof QChipBridge ? (QChipBridge) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == DO_QCHIP) {
                data.enforceInterface(DESCRIPTOR);
                QChipListener listener = QChipListener.Stub.asInterface(data.readStrongBinder());
                String result = doQChip(listener, data.readString());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            } else if (code == STOP_QCHIP) {
                data.enforceInterface(DESCRIPTOR);
                stopQChip(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements QChipBridge {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String doQChip(QChipListener listener, String param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeString(param);
                    remote.transact(DO_QCHIP, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopQChip(String param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(param);
                    remote.transact(STOP_QCHIP, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
