/*
 * A task run for one controller; it may fail with a RemoteException.
 */
package app.dispatch;

import android.os.RemoteException;

public interface v0_2 {
    void b(Request controller) throws RemoteException;
}
