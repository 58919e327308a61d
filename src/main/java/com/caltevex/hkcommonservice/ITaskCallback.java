/*
 * Defines the binder contract for task-result callbacks. Stub is the receiving side: onTransact
 * unpacks each parcel and calls the matching method. Proxy is the sending side: it packs the
 * arguments and transacts to the remote binder. asInterface decides which of the two a caller
 * gets. Proxy writes the interface token and the arguments in the same order that Stub reads them,
 * so changing a method's parameters means changing both sides together.
 */
package com.caltevex.hkcommonservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the common service reports the results of the tasks it ran.
 * Both sides must use the same descriptor and transaction codes.
 */
public interface ITaskCallback extends IInterface {
    /**
     * Key under which attachInterface registers the Stub and queryLocalInterface looks it up. It
     * is also the token that enforceInterface checks on every incoming call.
     */
    String DESCRIPTOR = "com.caltevex.hkcommonservice.ITaskCallback";

    /**
     * Result of an RVM task.
     */
    void OnRvmResult(int i, int i1, String s) throws RemoteException;

    /**
     * Result of another task.
     */
    void OnReult(int i, String s) throws RemoteException;

    abstract class Stub extends Binder implements ITaskCallback {

        /**
         * Each code follows the order in which the methods are declared: FIRST_CALL_TRANSACTION +
         * 0 is OnRvmResult and + 1 is OnReult. Both ends must give each method the same number.
         */
        static final int TRANSACTION_OnRvmResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_OnReult = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registering the Stub under DESCRIPTOR lets asInterface in the same process find it
            // and call it directly, without parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITaskCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process returns the Stub itself. A binder from another process
            // returns null here and is wrapped in a Proxy instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITaskCallback) {
                return (ITaskCallback) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for user-defined codes. A caller that wrote a different
            // descriptor gets a SecurityException from enforceInterface.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // This answers a peer that asks which interface the binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_OnRvmResult: {
                    // The reads must follow the Proxy's write order: int i, int i1, then the
                    // String.
                    int i = data.readInt();
                    int i1 = data.readInt();
                    String s = data.readString();
                    this.OnRvmResult(i, i1, s);
                    // Marks the reply as successful, so the Proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_OnReult: {
                    int i = data.readInt();
                    String s = data.readString();
                    this.OnReult(i, s);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITaskCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void OnRvmResult(int i, int i1, String s) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    data.writeInt(i1);
                    data.writeString(s);
                    // Flag 0 makes this a two-way call, so the thread blocks until the Stub has
                    // run the method and written its reply.
                    mRemote.transact(TRANSACTION_OnRvmResult, data, reply, 0);
                    // Rethrows any exception that the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // The parcels go back to the pool even when transact or readException throws.
                    // They must not be used after this point.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void OnReult(int i, String s) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(i);
                    data.writeString(s);
                    mRemote.transact(TRANSACTION_OnReult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
