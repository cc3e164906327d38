/*
 * Defines a Binder callback contract through which a service tells a client about cloud file,
 * drive, device, sync, session, SDK, app upgrade, sign-in failure, endpoint message and route
 * events. The receiving side extends the nested Stub, whose onTransact checks the interface token,
 * reads each call's arguments in a fixed order and invokes the matching method. asInterface
 * returns the local object when the binder lives in the same process, and otherwise wraps it in
 * Proxy. Proxy writes the token and arguments in that same order and sends every call one-way, so
 * the sender never waits for or reads a reply. Transaction codes, the descriptor and argument
 * order are shared by both sides and must change together.
 */
package com.belvolia.android_services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdador.aop.service.callback.UserSession;

public interface ICcdiServiceCallback extends IInterface {

    void onCloudFilesContentChange() throws RemoteException;

    /**
     * guid travels as a 64-bit long; the stub reads it back with readLong before any other
     * argument.
     */
    void onDriveContentChange(long guid)throws RemoteException;

    void onSyncStatusChange(int feature, int status) throws RemoteException;

    void onDriveStatusChange(long guid, int connectionstatus) throws RemoteException;

    void onDriveConnectionChange(long guid, int optslowconnect, int optdisconnect) throws RemoteException;

    void onDeviceStatusChange(long guid, int connectionstatus) throws RemoteException;

    void onDeviceConnectionChange(long guid, int optslowconnect, int optdisconnect) throws RemoteException;


    /**
     * session may be null; it crosses the process boundary behind an int presence flag rather than
     * as a bare parcelable.
     */
    void onUserSessionChange(UserSession session) throws RemoteException;

    void onFindSdkUpdate(int status) throws RemoteException;

    /**
     * A null titleid survives the trip, since Parcel's string writing and reading keep null
     * distinct from an empty string.
     */
    void onAppUpgradeStatusChange(String titleid) throws RemoteException;

    void onSsoFailed(int failedCode) throws RemoteException;

    void onReceiveEndpointMessage(String sender) throws RemoteException;

    void onRouteTypeChange(long guid, int route) throws RemoteException;

    public static abstract class Stub extends Binder implements ICcdiServiceCallback {
        /**
         * Token written at the head of every proxy call and checked by enforceInterface in
         * onTransact; it is also the key that attachInterface and queryLocalInterface use to find
         * a same-process object, so both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.belvolia.android_services.ICcdiServiceCallback";

        /**
         * These codes are the wire identity of each method and start at 1, the first user
         * transaction code; a peer built with different numbers would run the wrong method with
         * misread arguments.
         */
        static final int TRANSACTION_onCloudFilesContentChange   = 1;
        static final int TRANSACTION_onDriveContentChange        = 2;
        static final int TRANSACTION_onSyncStatusChange          = 3;
        static final int TRANSACTION_onDriveStatusChange         = 4;
        static final int TRANSACTION_onDriveConnectionChange     = 5;
        static final int TRANSACTION_onDeviceStatusChange        = 6;
        static final int TRANSACTION_onDeviceConnectionChange    = 7;
        static final int TRANSACTION_onUserSessionChange         = 8;
        static final int TRANSACTION_onFindSdkUpdate             = 9;
        static final int TRANSACTION_onAppUpgradeStatusChange    = 10;
        static final int TRANSACTION_onSsoFailed                 = 11;
        static final int TRANSACTION_onReceiveEndpointMessage    = 12;
        static final int TRANSACTION_onRouteTypeChange           = 13;


        /**
         * Construct the stub and attach it to the interface
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface in the same
            // process get the object back directly and skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * cast an IBinder object into an ICcdiServiceCallback interface, generating a proxy if needed
         */
        public static ICcdiServiceCallback asInterface(IBinder obj) {
            // A null binder yields a null callback, so callers must check the result before use.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only for a binder object in this process that
            // attached the same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICcdiServiceCallback))) {
                return ((ICcdiServiceCallback) iin);
            }
            // Any other binder is treated as remote; a new Proxy is built on every call, with no
            // caching.
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a Binder thread when a call arrives, so implementations of the callback methods
         * may run concurrently with the app's other threads. Handled codes return true without
         * writing a reply, matching the one-way calls the proxy makes.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Descriptor queries are answered before any token check, because such a
                    // request carries no interface token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onCloudFilesContentChange: {
                    // enforceInterface throws a SecurityException if the parcel's token differs
                    // from DESCRIPTOR, so a call meant for another interface is never dispatched
                    // here.
                    data.enforceInterface(DESCRIPTOR);
                    onCloudFilesContentChange();
                    return true;
                }

                case TRANSACTION_onDriveContentChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must mirror the proxy's writes in count, type and order; here a single
                    // long.
                    long guid = data.readLong();
                    onDriveContentChange(guid);
                    return true;
                }

                case TRANSACTION_onSyncStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    int feature = data.readInt();
                    // Both values are ints, so swapping the order on either side would not fail
                    // but would hand feature and status to the wrong parameters.
                    int status = data.readInt();
                    onSyncStatusChange(feature, status);
                    return true;
                }

                case TRANSACTION_onDriveStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    long guid = data.readLong();
                    // Example layout: token, then an 8-byte guid, then a 4-byte connectionstatus;
                    // reading the int first would misread the guid bytes.
                    int connectionstatus = data.readInt();
                    onDriveStatusChange(guid, connectionstatus);
                    return true;
                }

                case TRANSACTION_onDriveConnectionChange: {
                    data.enforceInterface(DESCRIPTOR);
                    long guid = data.readLong();
                    int optslowconnect = data.readInt();
                    // optslowconnect precedes optdisconnect, the same order in which the proxy
                    // writes them.
                    int optdisconnect  = data.readInt();
                    onDriveConnectionChange(guid, optslowconnect, optdisconnect);
                    return true;
                }

                case TRANSACTION_onDeviceStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    long guid = data.readLong();
                    int connectionstatus = data.readInt();
                    // The same long-then-int layout as the drive status case, told apart only by
                    // the transaction code.
                    onDeviceStatusChange(guid, connectionstatus);
                    return true;
                }
                case TRANSACTION_onDeviceConnectionChange: {
                    data.enforceInterface(DESCRIPTOR);
                    long guid = data.readLong();
                    int optslowconnect = data.readInt();
                    int optdisconnect  = data.readInt();
                    // The same layout as the drive connection case; only the code decides which
                    // method runs.
                    onDeviceConnectionChange(guid, optslowconnect, optdisconnect);
                    return true;
                }

                case TRANSACTION_onUserSessionChange: {
                    data.enforceInterface(DESCRIPTOR);
                    UserSession session;
                    // The proxy writes 1 before a session and 0 for null; any nonzero flag is
                    // taken as a session that follows and is rebuilt through its CREATOR.
                    if (0 != data.readInt())
                        session = UserSession.CREATOR.createFromParcel(data);
                    else
                        session = null;
                    onUserSessionChange(session);
                    return true;
                }
                case TRANSACTION_onFindSdkUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    // The single int arrives here under the name value and is passed through as
                    // the status argument.
                    int value = data.readInt();
                    onFindSdkUpdate(value);
                    return true;
                }
                case TRANSACTION_onAppUpgradeStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString gives back null when the sender wrote null.
                    String titleid = data.readString();
                    onAppUpgradeStatusChange(titleid);
                    return true;
                }
                case TRANSACTION_onSsoFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    int failedCode = data.readInt();
                    onSsoFailed(failedCode);
                    return true;
                }
                case TRANSACTION_onReceiveEndpointMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // The sender string is passed through as read, including null.
                    String sender = data.readString();
                    onReceiveEndpointMessage(sender);
                    return true;
                }
                case TRANSACTION_onRouteTypeChange: {
                    data.enforceInterface(DESCRIPTOR);
                    long guid = data.readLong();
                    // guid first, then route, as the proxy writes them.
                    int route = data.readInt();
                    onRouteTypeChange(guid, route);
                    return true;
                }
            }
            // Codes not listed above fall to Binder's default handling, which covers system codes
            // such as ping and dump and otherwise reports the call as not handled.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * a proxy class to remote call the other process
         */
        private static class Proxy implements ICcdiServiceCallback {
            /**
             * Binder of the receiving process; every proxy call is sent through it.
             */
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so two proxies for the same
                // callback report the same binder and can be matched by it.
                return mRemote;
            }

            /**
             * Not part of the callback interface; reports the same token the calls carry.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onCloudFilesContentChange() throws RemoteException {
                // The parcel comes from a shared pool, and recycling it in finally returns it even
                // when transact throws.
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // With FLAG_ONEWAY and a null reply, transact returns once the call is queued;
                    // exceptions thrown by the receiver's code do not come back, though a dead
                    // remote binder still surfaces as a RemoteException.
                    mRemote.transact(Stub.TRANSACTION_onCloudFilesContentChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onDriveContentChange(long guid) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token so the stub's readLong lines up with it.
                    data.writeLong(guid);
                    mRemote.transact(Stub.TRANSACTION_onDriveContentChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onSyncStatusChange(int feature, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(feature);
                    // feature before status, matching the stub's two readInt calls.
                    data.writeInt(status);
                    mRemote.transact(Stub.TRANSACTION_onSyncStatusChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onDriveStatusChange(long guid, int connectionstatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(guid);
                    // guid then connectionstatus, the layout the drive status case in onTransact
                    // expects.
                    data.writeInt(connectionstatus);
                    mRemote.transact(Stub.TRANSACTION_onDriveStatusChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onDriveConnectionChange(long guid, int optslowconnect, int optdisconnect) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(guid);
                    data.writeInt(optslowconnect);
                    // optslowconnect then optdisconnect; the stub reads them in this order.
                    data.writeInt(optdisconnect);
                    mRemote.transact(Stub.TRANSACTION_onDriveConnectionChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onDeviceStatusChange(long guid, int connectionstatus) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(guid);
                    // The same layout as the drive status call; only the transaction code differs.
                    data.writeInt(connectionstatus);
                    mRemote.transact(Stub.TRANSACTION_onDeviceStatusChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onDeviceConnectionChange(long guid, int optslowconnect, int optdisconnect) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(guid);
                    data.writeInt(optslowconnect);
                    // The same layout as the drive connection call; only the transaction code
                    // differs.
                    data.writeInt(optdisconnect);
                    mRemote.transact(Stub.TRANSACTION_onDeviceConnectionChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onUserSessionChange(UserSession session) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag: for a null session only the token and 0 are sent, and the
                    // stub then passes null to onUserSessionChange.
                    if (session != null) {
                        data.writeInt(1);
                        // Flags of 0 mark this as a plain argument write, not a return value.
                        session.writeToParcel(data, 0);
                    }
                    else
                        data.writeInt(0);

                    mRemote.transact(Stub.TRANSACTION_onUserSessionChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onFindSdkUpdate(int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The status travels as a single int under the name value.
                    data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_onFindSdkUpdate, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onAppUpgradeStatusChange(String titleid) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, so a null titleid arrives as null.
                    data.writeString(titleid);
                    mRemote.transact(Stub.TRANSACTION_onAppUpgradeStatusChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onSsoFailed(int failedCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(failedCode);
                    mRemote.transact(Stub.TRANSACTION_onSsoFailed, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

            @Override
            public void onReceiveEndpointMessage(String sender) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null sender is carried through unchanged, as with titleid.
                    data.writeString(sender);
                    mRemote.transact(Stub.TRANSACTION_onReceiveEndpointMessage, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }
            @Override
            public void onRouteTypeChange(long guid, int route) throws RemoteException {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // guid then route, mirroring the stub's readLong and readInt for this code.
                    data.writeLong(guid);
                    data.writeInt(route);
                    mRemote.transact(Stub.TRANSACTION_onRouteTypeChange, data, null, FLAG_ONEWAY);
                }
                finally
                {
                    data.recycle();
                }
            }

        }
    }

}
