/*
 * Launches the Capacitor bridge activity and adds no behaviour of its own.
 */
package com.alvebex.backoffice;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
