/*
 * Gives the Capacitor web layer ticket printing over two routes: a built-in printer reached
 * through the Sunmi printer service, and paired classic Bluetooth devices reached over an RFCOMM
 * socket. Both print calls decode Base64 data from the call and send the raw bytes unchanged. The
 * service is bound in load, the callback publishes its connection under sunmiLock, and awaitSunmi
 * blocks for it on the io pool. Bluetooth calls check adapter, permission and enabled state on the
 * calling thread, then connect and write on the io pool. Rejections carry one of the codes
 * permission, disabled, paper or not-found.
 */
package com.alvebex.printers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "TicketPrinters")
public class TicketPrintersPlugin extends Plugin {
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final int SUNMI_PAPER_58 = 1;
  /**
   * Also serves as the state reported when no service could be obtained, so a missing service and
   * this printer state look the same to callers.
   */
  private static final int SUNMI_NO_PRINTER = 505;
  private static final int SUNMI_READY = 1;
  private static final int SUNMI_OUT_OF_PAPER = 4;
  private static final int SUNMI_COVER_OPEN = 6;
  /**
   * Bounds each awaitSunmi wait; with the rebind in sunmiService, one call can block for up to
   * about 16 seconds.
   */
  private static final long SUNMI_CONNECT_TIMEOUT_MS = 8000;
  // Short pause after the final byte is flushed, before the socket closes.
  // Connect-only reachability checks skip it (no bytes are sent).
  private static final long SPP_DRAIN_MS = 400;
  // Delay before the single retry when opening the RFCOMM socket fails.
  private static final long SPP_RETRY_DELAY_MS = 1000;

  // Blocking service waits and socket I/O run here, off the bridge thread.
  private final ExecutorService io = Executors.newCachedThreadPool();
  /**
   * Guards sunmi and is the monitor that onConnected notifies and awaitSunmi waits on.
   */
  private final Object sunmiLock = new Object();

  private SunmiPrinterService sunmi;
  /**
   * Volatile because load writes it on the bridge thread and sunmiService rewrites it from io
   * threads.
   */
  private volatile boolean sunmiBound;

  private final InnerPrinterCallback sunmiCallback = new InnerPrinterCallback() {
    @Override
    protected void onConnected(SunmiPrinterService service) {
      synchronized (sunmiLock) {
        sunmi = service;
        sunmiLock.notifyAll();
      }
    }

    @Override
    protected void onDisconnected() {
      synchronized (sunmiLock) {
        // Clearing the service makes the next sunmiService call wait for a reconnect, and rebind
        // if none arrives in time.
        sunmi = null;
      }
    }
  };

  @Override
  public void load() {
    sunmiBound = bindSunmi();
  }

  private boolean bindSunmi() {
    try {
      // Unbinding first means each bind, including the retry from sunmiService, starts from an
      // unbound callback.
      InnerPrinterManager.getInstance().unBindService(getContext(), sunmiCallback);
    } catch (InnerPrinterException | IllegalArgumentException ignored) {
      // not bound
    }
    try {
      return InnerPrinterManager.getInstance().bindService(getContext(), sunmiCallback);
    } catch (InnerPrinterException | SecurityException exception) {
      // A bind failure leaves sunmiBound false, so later calls try to bind again.
      return false;
    }
  }

  @Override
  protected void handleOnDestroy() {
    if (sunmiBound) {
      try {
        InnerPrinterManager.getInstance().unBindService(getContext(), sunmiCallback);
      } catch (InnerPrinterException | IllegalArgumentException ignored) {
        // not bound
      }
    }
    // shutdownNow interrupts running tasks, so a pending awaitSunmi or drain sleep throws
    // InterruptedException and that call is rejected.
    io.shutdownNow();
  }

  private SunmiPrinterService sunmiService() throws InterruptedException {
    if (sunmiBound) {
      SunmiPrinterService service = awaitSunmi();
      if (service != null) {
        return service;
      }
    }

    // Reached when the service was never bound or the wait timed out, so it gets one fresh bind
    // before giving up with null.
    sunmiBound = bindSunmi();
    return sunmiBound ? awaitSunmi() : null;
  }

  private SunmiPrinterService awaitSunmi() throws InterruptedException {
    synchronized (sunmiLock) {
      long deadline = SystemClock.elapsedRealtime() + SUNMI_CONNECT_TIMEOUT_MS;
      // Looping on the deadline absorbs early wakeups; wait releases sunmiLock, which lets
      // onConnected take it and notify.
      while (sunmi == null) {
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0) {
          break;
        }
        sunmiLock.wait(remaining);
      }
      return sunmi;
    }
  }

  @PluginMethod
  public void sunmiStatus(PluginCall call) {
    io.execute(() -> {
      try {
        SunmiPrinterService service = sunmiService();
        int state = service == null ? SUNMI_NO_PRINTER : service.updatePrinterState();
        boolean available = state != SUNMI_NO_PRINTER;
        JSObject result = new JSObject();
        result.put("available", available);
        result.put("state", state);
        if (available) {
          // Paper code 1 reports 58; any other value reports 80.
          result.put("paperWidth", service.getPrinterPaper() == SUNMI_PAPER_58 ? 58 : 80);
        }
        call.resolve(result);
      } catch (Exception exception) {
        call.reject("Sunmi printer service error", "not-found", exception);
      }
    });
  }

  @PluginMethod
  public void sunmiPrint(PluginCall call) {
    // Decoding runs before the task is queued; a null result means the call is already rejected.
    byte[] data = decode(call);
    if (data == null) {
      return;
    }

    io.execute(() -> {
      try {
        SunmiPrinterService service = sunmiService();
        if (service == null) {
          call.reject("Sunmi printer service unavailable", "not-found");
          return;
        }

        int state = service.updatePrinterState();
        if (state != SUNMI_READY) {
          // For example, state 4 rejects with "paper", while 505 or any other unknown state
          // rejects with "not-found".
          boolean paper = state == SUNMI_OUT_OF_PAPER || state == SUNMI_COVER_OPEN;
          call.reject("Sunmi printer state " + state, paper ? "paper" : "not-found");
          return;
        }

        service.sendRAWData(data, null);
        call.resolve();
      } catch (Exception exception) {
        call.reject("Sunmi print failed", "not-found", exception);
      }
    });
  }

  @PluginMethod
  public void listPaired(PluginCall call) {
    BluetoothAdapter adapter = adapter();
    JSArray devices = new JSArray();
    // Unlike isClassicReady, a missing adapter here resolves with an empty list instead of
    // rejecting.
    if (adapter == null) {
      call.resolve(new JSObject().put("devices", devices));
      return;
    }
    if (!hasConnectPermission()) {
      call.reject("Bluetooth permission denied", "permission");
      return;
    }

    if (!adapter.isEnabled()) {
      call.reject("Bluetooth disabled", "disabled");
      return;
    }

    for (BluetoothDevice device : adapter.getBondedDevices()) {
      // Only LE-only devices are skipped; classic, dual-mode and unknown-type devices are listed.
      if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
        continue;
      }
      BluetoothClass bluetoothClass = device.getBluetoothClass();
      JSObject info = new JSObject();
      info.put("address", device.getAddress());
      info.put("name", device.getName());
      // A device with no reported class gets 0.
      info.put("majorClass", bluetoothClass == null ? 0 : bluetoothClass.getMajorDeviceClass());
      devices.put(info);
    }

    call.resolve(new JSObject().put("devices", devices));
  }

  @PluginMethod
  public void classicPrint(PluginCall call) {
    String address = call.getString("address");
    byte[] data = decode(call);
    // Missing data is rejected before any Bluetooth check. A null address passes these checks and
    // fails later in connect with "not-found".
    if (data == null || !isClassicReady(call)) {
      return;
    }

    io.execute(() -> {
      try (BluetoothSocket socket = connect(address)) {
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(data);
        outputStream.flush();
        // try-with-resources closes the socket only after this pause.
        Thread.sleep(SPP_DRAIN_MS);
        call.resolve();
      } catch (SecurityException exception) {
        call.reject("Bluetooth permission denied", "permission", exception);
      } catch (Exception exception) {
        call.reject("Bluetooth printer unreachable", "not-found", exception);
      }
    });
  }

  @PluginMethod
  public void classicPing(PluginCall call) {
    String address = call.getString("address");
    if (!isClassicReady(call)) {
      return;
    }

    io.execute(() -> {
      // Connecting and then closing right away proves reachability without sending bytes.
      try (BluetoothSocket ignored = connect(address)) {
        call.resolve();
      } catch (SecurityException exception) {
        call.reject("Bluetooth permission denied", "permission", exception);
      } catch (Exception exception) {
        call.reject("Bluetooth printer unreachable", "not-found", exception);
      }
    });
  }

  private boolean isClassicReady(PluginCall call) {
    BluetoothAdapter adapter = adapter();
    if (adapter == null) {
      call.reject("No Bluetooth", "not-found");
      return false;
    }
    if (!hasConnectPermission()) {
      call.reject("Bluetooth permission denied", "permission");
      return false;
    }
    if (!adapter.isEnabled()) {
      call.reject("Bluetooth disabled", "disabled");
      return false;
    }
    return true;
  }

  // Open the RFCOMM link, retrying once after a short delay if the first
  // attempt fails.
  private BluetoothSocket connect(String address) throws Exception {
    BluetoothAdapter adapter = adapter();
    if (adapter == null || address == null) {
      throw new IllegalStateException("No Bluetooth");
    }

    // A malformed address throws IllegalArgumentException here, which the callers report as
    // "not-found".
    BluetoothDevice device = adapter.getRemoteDevice(address);
    try {
      return openSocket(device);
    } catch (IOException retryableSocketStillClosing) {
      Thread.sleep(SPP_RETRY_DELAY_MS);
      return openSocket(device);
    }
  }

  private BluetoothSocket openSocket(BluetoothDevice device) throws IOException {
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
    try {
      socket.connect();
      return socket;
    } catch (IOException exception) {
      try {
        // Closing on failure means callers only ever own a connected socket; the original connect
        // exception is rethrown.
        socket.close();
      } catch (IOException ignored) {
        // socket already dead
      }
      throw exception;
    }
  }

  private BluetoothAdapter adapter() {
    BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    if (manager == null) {
      // Null from here or from getAdapter means the device has no usable Bluetooth.
      return null;
    }
    return manager.getAdapter();
  }

  private boolean hasConnectPermission() {
    // The runtime permission check applies only from Android 12 (API 31); earlier versions report
    // true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
  }

  private byte[] decode(PluginCall call) {
    String data = call.getString("data");
    if (data == null) {
      call.reject("Missing data", "not-found");
      return null;
    }
    // Base64.DEFAULT accepts line breaks within the encoded string.
    return Base64.decode(data, Base64.DEFAULT);
  }
}
