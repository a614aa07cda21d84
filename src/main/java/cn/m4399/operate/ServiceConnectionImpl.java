/*
 * Stores the bound remote service interface in a shared holder and wakes one thread waiting on the
 * holder's lock when the connection comes up; a disconnect clears the stored service.
 */
package cn.m4399.operate;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionImpl implements ServiceConnection {
    final ServiceHolder holder;

    ServiceConnectionImpl(ServiceHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (holder.lock) {
            holder.service = RemoteService.Stub.asInterface(service);
            // notify wakes only one waiter, and only a thread that is already waiting on this
            // lock.
            holder.lock.notify();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        holder.service = null;
    }
}
