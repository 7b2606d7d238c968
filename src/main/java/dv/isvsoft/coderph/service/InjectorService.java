/*
 * A service that can be both bound and started: its binder hands a caller the running instance,
 * and stop() ends it through stopSelf. onStartCommand asks the system to restart it only when it
 * was started with the decoded start action.
 */
package dv.isvsoft.coderph.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import dv.isvsoft.coderph.util.StringDecoder;

/**
 * The injector service: started with its start action, it stays until stop().
 */
public class InjectorService extends Service {
    private final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which Android delivers when it restarts a sticky service, and any other
        // action both give START_NOT_STICKY.
        return intent != null && StringDecoder.decode(-237898565737694L).equals(intent.getAction())
                ? START_STICKY : START_NOT_STICKY;
    }

    public void stop() {
        stopSelf();
    }
}
