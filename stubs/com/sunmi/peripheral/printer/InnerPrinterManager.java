// Stand-in for Sunmi's printer SDK and the device's print service: binds a callback to the
// SunmiPrinterService stand-in when the system property sunmi.printer names the paper file.
package com.sunmi.peripheral.printer;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InnerPrinterManager {
  private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

  private final Set<InnerPrinterCallback> bound = ConcurrentHashMap.newKeySet();

  public static InnerPrinterManager getInstance() {
    return INSTANCE;
  }

  /** False when this device has no Sunmi print service; else connects the callback at once. */
  public boolean bindService(Context context, InnerPrinterCallback callback)
      throws InnerPrinterException {
    if (System.getProperty("sunmi.printer") == null) {
      return false;
    }
    bound.add(callback);
    // The callback connects synchronously inside bindService, and the context is ignored, unlike a
    // real Android service bind, which reports its connection later on the main thread.
    callback.onConnected(new SunmiPrinterService());
    return true;
  }

  public void unBindService(Context context, InnerPrinterCallback callback)
      throws InnerPrinterException {
    if (!bound.remove(callback)) {
      throw new IllegalArgumentException("Service not registered: " + callback);
    }
    callback.onDisconnected();
  }
}
