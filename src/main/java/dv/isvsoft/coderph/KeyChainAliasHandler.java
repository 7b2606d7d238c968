/*
 * Receives the key alias picked in the system certificate chooser and reposts it, wrapped in an
 * AliasPostRunnable, to the stored handler, so the activity's AliasCallback runs on that handler's
 * thread. A null alias is dropped and never reaches the callback.
 */
package dv.isvsoft.coderph;

import android.os.Handler;
import android.security.KeyChainAliasCallback;

class KeyChainAliasHandler implements KeyChainAliasCallback {
    final Handler handler;
    final VpnActivity.AliasCallback callback;

    KeyChainAliasHandler(VpnActivity activity, Handler handler, VpnActivity.AliasCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void alias(String alias) {
        // Hand the chosen alias back on the handler's thread.
        if (alias != null) {
            handler.post(new AliasPostRunnable(this, alias));
        }
    }
}
