/*
 * Implements a service connection whose callbacks do nothing; it exists only so a bind call has a
 * connection to pass.
 */
package connections;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binding hands the ad's extras to InstallAppService.onBind, which does the work; the connection
 * itself needs nothing.
 */
public class InstallServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
