package com.belvolia.android_services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Stand-in for the daemon's transfer-progress callback binder; the app uses no method of it. */
public interface IRFTransferCallback extends IInterface {

    public static abstract class Stub extends Binder implements IRFTransferCallback {
        private static final String DESCRIPTOR = "com.belvolia.android_services.IRFTransferCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
