// Stand-in for Sunmi's printer SDK and the device's print service: what a bind reports back.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
  protected abstract void onConnected(SunmiPrinterService service);

  protected abstract void onDisconnected();
}
