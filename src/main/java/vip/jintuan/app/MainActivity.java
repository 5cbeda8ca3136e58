/*
 * Hosts the app's web content, inheriting all behavior from Capacitor's BridgeActivity.
 */
package vip.jintuan.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

}
