/*
 * Binding comes after the base class's onStart and unbinding before its onStop, so the bindings
 * exist only between them.
 */
package dv.isvsoft.coderph;

/**
 * The app's screen: holds both service bindings while it is visible.
 */
public class MainActivity extends VpnActivity {
    @Override
    protected void onStart() {
        super.onStart();
        bindServices();
    }

    @Override
    protected void onStop() {
        unbindServices();
        super.onStop();
    }
}
