package com.galsanex.devices.android.mirza_appcapture.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface a capture client implements to receive frames and stop events. Stub
 * unmarshals incoming calls and Proxy marshals outgoing ones, so both must agree on codes and
 * parcel layout.
 */
public interface IOnAppImageAvailableListener extends IInterface {
    void onApplicationStopped(String packageName) throws RemoteException;

    void onImageAvailable(Bitmap bitmap, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IOnAppImageAvailableListener {
        private static final String DESCRIPTOR = "com.galsanex.devices.android.mirza_appcapture.aidl.IOnAppImageAvailableListener";
        /**
         * Transaction codes are part of the wire format and must match on both sides. Renumbering
         * either one sends calls to the wrong method.
         */
        static final int TRANSACTION_onApplicationStopped = 2;
        static final int TRANSACTION_onImageAvailable = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOnAppImageAvailableListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from this process returns the object itself, so calls skip parceling. Any
            // other binder is wrapped in a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IOnAppImageAvailableListener)) {
                return new Proxy(binder);
            }
            return (IOnAppImageAvailableListener) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onImageAvailable) {
                if (code == TRANSACTION_onApplicationStopped) {
                    data.enforceInterface(DESCRIPTOR);
                    onApplicationStopped(data.readString());
                    reply.writeNoException();
                    return true;
                } else if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            } else {
                data.enforceInterface(DESCRIPTOR);
                // Reads must mirror Proxy's writes: an int flag, the bitmap only if the flag is
                // nonzero, then the package name. Java evaluates arguments left to right, so the
                // string is read after the bitmap.
                onImageAvailable(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null, data.readString());
                reply.writeNoException();
                return true;
            }
        }

        public static class Proxy implements IOnAppImageAvailableListener {
            public static IOnAppImageAvailableListener sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onImageAvailable(Bitmap bitmap, String str) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                        // Writing 1 or 0 lets a null bitmap pass, and Stub turns 0 back into null.
                        if (bitmap != null) {
                            obtain.writeInt(1);
                            bitmap.writeToParcel(obtain, 0);
                        } else {
                            obtain.writeInt(0);
                        }
                        obtain.writeString(str);
                        // If the remote does not handle the code and a default implementation is
                        // set, the call goes there and no reply exception is read.
                        if (!this.mRemote.transact(Stub.TRANSACTION_onImageAvailable, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onImageAvailable(bitmap, str);
                            return;
                        }
                        obtain2.readException();
                    } finally {
                        // Both parcels are recycled on every path, including the early return.
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable thrown) {
                    // Passed on as thrown, RemoteException included, which the interface method declares
                    throw rethrow(thrown);
                }
            }

            public void onApplicationStopped(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    if (!this.mRemote.transact(Stub.TRANSACTION_onApplicationStopped, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onApplicationStopped(str);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        public static boolean setDefaultImpl(IOnAppImageAvailableListener iOnAppImageAvailableListener) {
            // Only one default can be set. A second call throws even when its argument is null,
            // and a null first argument sets nothing and returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iOnAppImageAvailableListener == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iOnAppImageAvailableListener;
                return true;
            }
        }

        public static IOnAppImageAvailableListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op listener whose asBinder returns null.
     */
    class Default implements IOnAppImageAvailableListener {
        public IBinder asBinder() {
            return null;
        }

        public void onApplicationStopped(String str) {
        }

        public void onImageAvailable(Bitmap bitmap, String str) {
        }
    }
}
