/*
 * Defines a Binder IPC interface with two calls that take no arguments and return nothing:
 * connecting to and disconnecting from a server. On the service side, a subclass of Stub
 * implements both methods, and onTransact maps each incoming transaction code to one of them. On
 * the client side, asInterface returns the local Stub when the binder is in the same process;
 * otherwise it returns a Proxy. The Proxy writes the interface token, sends the matching code,
 * blocks for the reply and rethrows any exception the service reported. Default is a no-op
 * implementation with no binder.
 */
package com.caltevex.hkcommonservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectInterface extends IInterface {
    String DESCRIPTOR = "com.caltevex.hkcommonservice.IConnectInterface";

    /**
     * service to connect the server
     *
     * @throws RemoteException
     */
    void connectServer() throws RemoteException;

    /**
     * service to disconnect the server
     *
     * @throws RemoteException
     */
    void disConnectServer() throws RemoteException;

    abstract class Stub extends Binder implements IConnectInterface {

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in the same process return this
            // object, so asInterface can skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IConnectInterface interface,
         * generating a proxy if needed.
         */
        public static IConnectInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object of this interface is used directly, so calls become plain method
            // calls with no transaction.
            if (((iin != null) && (iin instanceof IConnectInterface))) {
                return ((IConnectInterface) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Proxy and onTransact must use the same codes; the order of these constants is the wire
         * protocol between client and service.
         */
        static final int TRANSACTION_connectServer = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_disConnectServer = (IBinder.FIRST_CALL_TRANSACTION + 1);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // This checks the token written by the proxy's writeInterfaceToken, and a mismatch
                // throws SecurityException before any method runs.
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Answers the system's descriptor query, which carries no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_connectServer: {
                    this.connectServer();
                    // Tells the proxy's readException that the call succeeded.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disConnectServer: {
                    this.disConnectServer();
                    reply.writeNoException();
                    return true;
                }
            }
            // Any unknown code is passed to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * IConnectInterface proxy
         */
        private static class Proxy implements IConnectInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void connectServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that blocks until the service replies.
                    mRemote.transact(TRANSACTION_connectServer, data, reply, 0);
                    reply.readException();
                } finally {
                    // The parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disConnectServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disConnectServer, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Default implementation for IConnectInterface.
     */
    class Default implements IConnectInterface {
        @Override
        public void connectServer() throws RemoteException {
        }

        @Override
        public void disConnectServer() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // With no binder behind it, this object cannot be sent through IPC.
            return null;
        }
    }
}
