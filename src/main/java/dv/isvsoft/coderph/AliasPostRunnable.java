/*
 * Carries one chosen key alias onto a handler's thread and, when run, hands it to the handler's
 * stored alias callback.
 */
package dv.isvsoft.coderph;

class AliasPostRunnable implements Runnable {
    final KeyChainAliasHandler aliasHandler;
    final String alias;

    AliasPostRunnable(KeyChainAliasHandler aliasHandler, String alias) {
        this.aliasHandler = aliasHandler;
        this.alias = alias;
    }

    @Override
    public void run() {
        aliasHandler.callback.onAliasSelected(alias);
    }
}
