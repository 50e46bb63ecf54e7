/*
 * Starts the Capacitor bridge activity with the updater plugin registered before super.onCreate
 * builds the bridge.
 */
package asia.qiwu.narutorpg;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NarutoUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
