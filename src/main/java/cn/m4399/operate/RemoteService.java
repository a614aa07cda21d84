package cn.m4399.operate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the bound service, in the shape the AIDL tool gives.
 */
public interface RemoteService extends IInterface {

    abstract class Stub extends Binder implements RemoteService {
        /**
         * Must equal the descriptor used on the service side; asInterface finds the local object
         * by it.
         */
        private static final String DESCRIPTOR = "cn.m4399.operate.RemoteService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the service runs in this process, else a proxy for the binder.
         */
        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the stub itself is returned and calls go without marshalling.
            if (local instanceof RemoteService) {
                return (RemoteService) local;
            }
            // The proxy only holds the binder and declares no calls of its own.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own Binder.
            return this;
        }

        private static class Proxy implements RemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
