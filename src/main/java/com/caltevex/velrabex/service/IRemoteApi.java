/*
 * Defines the binder contract between the app and the guard service, together with the marshalling
 * for both ends. The service extends Stub, whose onTransact decodes each request and calls the
 * matching method. A client gets either the stub itself or a Proxy from asInterface, and each
 * Proxy method packs its arguments into a Parcel. Every call is a blocking two-way transaction
 * whose request begins with the interface token and whose reply carries only the exception status.
 * Each Proxy method must write its arguments in the order the matching onTransact case reads them.
 */
package com.caltevex.velrabex.service;

/**
 * Interface of the guard service, in the form the AIDL compiler generates for IRemoteApi.aidl:
 * <pre>
 * interface IRemoteApi {
 *     void join(IBinder token);
 *     void leave(IBinder token);
 *     void sendHeartbeat();
 *     void setOssEntity(String json);
 *     void startUploadDeliveryInfo(String deviceToken, boolean isToday);
 * }
 * </pre>
 */
public interface IRemoteApi extends android.os.IInterface {

    void join(android.os.IBinder token) throws android.os.RemoteException;

    void leave(android.os.IBinder token) throws android.os.RemoteException;

    void sendHeartbeat() throws android.os.RemoteException;

    void setOssEntity(java.lang.String json) throws android.os.RemoteException;

    void startUploadDeliveryInfo(java.lang.String deviceToken, boolean isToday) throws android.os.RemoteException;

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends android.os.Binder implements IRemoteApi {
        /**
         * Proxy.start writes this first into every request, and onTransact checks it with
         * enforceInterface, so both processes must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.caltevex.velrabex.service.IRemoteApi";
        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION in declaration order. Caller and
         * service must agree on them, so reordering or inserting a method changes the meaning of
         * every later code.
         */
        static final int TRANSACTION_join = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_leave = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendHeartbeat = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setOssEntity = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_startUploadDeliveryInfo = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it when client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IRemoteApi interface, generating a proxy if needed.
         */
        public static IRemoteApi asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the stub itself comes back and is called directly with no
            // parceling; otherwise a Proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteApi) {
                return (IRemoteApi) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_join:
                    // Rejects a parcel whose leading token is not DESCRIPTOR by throwing
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    this.join(data.readStrongBinder());
                    // The reply holds only the no-exception marker, which Proxy.call checks with
                    // readException.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_leave:
                    data.enforceInterface(DESCRIPTOR);
                    this.leave(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendHeartbeat:
                    data.enforceInterface(DESCRIPTOR);
                    this.sendHeartbeat();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setOssEntity:
                    data.enforceInterface(DESCRIPTOR);
                    this.setOssEntity(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startUploadDeliveryInfo:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int: Proxy sends 1 or 0, and any non-zero value
                    // reads as true.
                    this.startUploadDeliveryInfo(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    // Codes not listed here go to Binder.onTransact, which handles the framework's
                    // own codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side of the contract: each method builds a request parcel, writes its arguments
         * and blocks in transact until the service replies.
         */
        private static class Proxy implements IRemoteApi {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Takes ownership of data. Both parcels are recycled here even when transact throws,
             * so a caller must not touch data afterwards.
             */
            private void call(int code, android.os.Parcel data) throws android.os.RemoteException {
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private android.os.Parcel start() {
                android.os.Parcel data = android.os.Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void join(android.os.IBinder token) throws android.os.RemoteException {
                android.os.Parcel data = start();
                // Written as a binder reference, so repeated sends of one token reach the service
                // as the same IBinder, and the set lookups in join and leave match.
                data.writeStrongBinder(token);
                call(TRANSACTION_join, data);
            }

            @Override
            public void leave(android.os.IBinder token) throws android.os.RemoteException {
                android.os.Parcel data = start();
                data.writeStrongBinder(token);
                call(TRANSACTION_leave, data);
            }

            @Override
            public void sendHeartbeat() throws android.os.RemoteException {
                call(TRANSACTION_sendHeartbeat, start());
            }

            @Override
            public void setOssEntity(java.lang.String json) throws android.os.RemoteException {
                android.os.Parcel data = start();
                data.writeString(json);
                call(TRANSACTION_setOssEntity, data);
            }

            @Override
            public void startUploadDeliveryInfo(java.lang.String deviceToken, boolean isToday)
                    throws android.os.RemoteException {
                android.os.Parcel data = start();
                data.writeString(deviceToken);
                // Encoded as 1 or 0 to match the readInt() != 0 test in onTransact.
                data.writeInt(isToday ? 1 : 0);
                call(TRANSACTION_startUploadDeliveryInfo, data);
            }
        }
    }
}
