package com.galsanex.devices.android.mirza_appcapture.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;

public interface IAppCaptureBinder extends IInterface {
    boolean startAppCapture(String packageName, String displayName, int width, int height, IOnAppImageAvailableListener listener) throws RemoteException;

    void stopAppCapture(String packageName) throws RemoteException;

    boolean hasCaptureStarted(String packageName) throws RemoteException;

    boolean isAlreadyLaunchedInVirtualDisplay(String packageName) throws RemoteException;

    boolean injectInputEvent(String packageName, InputEvent event) throws RemoteException;

    void updateCaptureSize(String packageName, int width, int height) throws RemoteException;

    void toggleAppOrientation(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IAppCaptureBinder {
        private static final String DESCRIPTOR = "com.galsanex.devices.android.mirza_appcapture.aidl.IAppCaptureBinder";
        static final int TRANSACTION_startAppCapture = 1;
        static final int TRANSACTION_stopAppCapture = 2;
        static final int TRANSACTION_hasCaptureStarted = 3;
        static final int TRANSACTION_isAlreadyLaunchedInVirtualDisplay = 4;
        static final int TRANSACTION_injectInputEvent = 5;
        static final int TRANSACTION_updateCaptureSize = 6;
        static final int TRANSACTION_toggleAppOrientation = 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppCaptureBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IAppCaptureBinder) {
                return (IAppCaptureBinder) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_startAppCapture || code > TRANSACTION_toggleAppOrientation) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String packageName = data.readString();
            boolean result = false;
            switch (code) {
                case TRANSACTION_startAppCapture:
                    result = startAppCapture(packageName, data.readString(), data.readInt(), data.readInt(),
                            IOnAppImageAvailableListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_stopAppCapture:
                    stopAppCapture(packageName);
                    break;
                case TRANSACTION_hasCaptureStarted:
                    result = hasCaptureStarted(packageName);
                    break;
                case TRANSACTION_isAlreadyLaunchedInVirtualDisplay:
                    result = isAlreadyLaunchedInVirtualDisplay(packageName);
                    break;
                case TRANSACTION_injectInputEvent:
                    result = injectInputEvent(packageName, data.readInt() != 0 ? InputEvent.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_updateCaptureSize:
                    updateCaptureSize(packageName, data.readInt(), data.readInt());
                    break;
                default:
                    toggleAppOrientation(packageName);
                    break;
            }
            reply.writeNoException();
            // Every call answers a boolean; the void ones answer false, which the proxy does not read.
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        public static class Proxy implements IAppCaptureBinder {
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

            /** Sends one call and answers the boolean of its reply. */
            private boolean call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /** A call's parcel with the interface token and the package name, which every call sends first. */
            private static Parcel request(String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                data.writeString(packageName);
                return data;
            }

            public boolean startAppCapture(String packageName, String displayName, int width, int height, IOnAppImageAvailableListener listener) throws RemoteException {
                Parcel data = request(packageName);
                data.writeString(displayName);
                data.writeInt(width);
                data.writeInt(height);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return call(TRANSACTION_startAppCapture, data);
            }

            public void stopAppCapture(String packageName) throws RemoteException {
                call(TRANSACTION_stopAppCapture, request(packageName));
            }

            public boolean hasCaptureStarted(String packageName) throws RemoteException {
                return call(TRANSACTION_hasCaptureStarted, request(packageName));
            }

            public boolean isAlreadyLaunchedInVirtualDisplay(String packageName) throws RemoteException {
                return call(TRANSACTION_isAlreadyLaunchedInVirtualDisplay, request(packageName));
            }

            public boolean injectInputEvent(String packageName, InputEvent event) throws RemoteException {
                Parcel data = request(packageName);
                if (event != null) {
                    data.writeInt(1);
                    event.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return call(TRANSACTION_injectInputEvent, data);
            }

            public void updateCaptureSize(String packageName, int width, int height) throws RemoteException {
                Parcel data = request(packageName);
                data.writeInt(width);
                data.writeInt(height);
                call(TRANSACTION_updateCaptureSize, data);
            }

            public void toggleAppOrientation(String packageName) throws RemoteException {
                call(TRANSACTION_toggleAppOrientation, request(packageName));
            }
        }
    }
}
