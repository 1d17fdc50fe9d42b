/*
 * Runs MainActivity under Robolectric and drives the TicketPrinters plugin through the Capacitor
 * bridge as the web app would, by posting call messages into the WebView's "androidBridge"
 * interface and parsing the reply that the bridge evaluates back as JavaScript. The Sunmi printer
 * is faked by stub classes that read the sunmi.* system properties on every call, so each test
 * sets those properties and removeSunmiPrinter clears them afterwards. Bluetooth is faked with
 * Robolectric shadows: bluetooth() grants the permission and switches the adapter on, and socket()
 * fetches the shared RFCOMM socket so a test can inspect what the plugin wrote to it.
 */
package com.alvebex.backoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.alvebex.printers.TicketPrintersPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
  /** Robolectric has no service worker support; the bridge only needs a controller to set. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    /**
     * Each call gives a fresh controller whose settings getter returns null and whose client
     * setter drops the client it is given.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** A paired device that refuses its RFCOMM socket for want of a permission. */
  @Implements(BluetoothDevice.class)
  public static class ShadowLockedDevice extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
      // While this shadow is active, every device throws here, so a connect fails before any
      // socket exists.
      throw new SecurityException("BLUETOOTH_CONNECT");
    }
  }

  private static final String ADDRESS = "00:11:22:33:44:55";
  /**
   * PRINTER and HELLO are JSON fragments spliced into the options object in call(), joined with a
   * comma when both are needed; the tests expect HELLO's data to arrive as the bytes of "Hello".
   */
  private static final String PRINTER = "\"address\":\"" + ADDRESS + "\"";
  private static final String HELLO = "\"data\":\"SGVsbG8=\"";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private ActivityController<MainActivity> app;
  private WebView webView;
  /**
   * Numbers the callback ids so that each reply can be matched to its own call, even when the last
   * evaluated JavaScript is still an earlier reply.
   */
  private int calls;

  @Before
  public void startApp() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    // Set before the activity is built, because the bridge and its WebView start during setup().
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    app = Robolectric.buildActivity(MainActivity.class).setup();
    webView = app.get().getBridge().getWebView();
  }

  @After
  public void removeSunmiPrinter() {
    // System properties are shared across the whole JVM and the stubs read them on every call, so
    // a printer set up in one test would otherwise leak into the next.
    System.clearProperty("sunmi.printer");
    System.clearProperty("sunmi.state");
    System.clearProperty("sunmi.paper");
  }

  /** Posts a call as the web app does; returns the reply that the bridge sends back to it. */
  private JSObject call(String method, String options) throws Exception {
    // Pre-increment, so ids run call1, call2 and so on.
    String id = "call" + ++calls;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"TicketPrinters\",\"methodName\":\""
            + method + "\",\"options\":{" + options + "},\"type\":\"message\"}");
    // Up to 1000 rounds of 10 ms, so about 10 s before giving up; idling the main looper runs
    // posted tasks, and the sleep lets replies from other threads arrive, such as the classic
    // connect retry, which takes over a second.
    for (int wait = 0; wait < 1000; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        // The reply is taken as the text between the first '(' and the last ')', so a reply shaped
        // f({...}) yields {...}.
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError(method + " got no reply");
  }

  private static String error(JSObject reply, String field) throws Exception {
    // Failed calls carry an "error" object; org.json throws JSONException when the reply has no
    // error or no such field.
    return reply.getJSONObject("error").getString(field);
  }

  private File sunmiPrinter() throws IOException {
    // A fresh, empty file, so a length of 0 afterwards proves that nothing was printed.
    File paper = folder.newFile();
    System.setProperty("sunmi.printer", paper.getPath());
    return paper;
  }

  private BluetoothAdapter bluetooth() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = app.get().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  /** The one RFCOMM socket that Robolectric hands out for every device. */
  private BluetoothSocket socket() throws IOException {
    // The UUID is irrelevant, since the same socket comes back whatever UUID the plugin asks for.
    return bluetooth().getRemoteDevice(ADDRESS)
        .createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  private static String read(InputStream sink) throws IOException {
    // Reads only what is buffered now; the call has already finished writing by the time this
    // runs.
    byte[] bytes = new byte[sink.available()];
    sink.read(bytes);
    return new String(bytes);
  }

  @Test
  public void startsBridgeWithTicketPrinters() {
    assertTrue(app.get().getBridge().getPlugin("TicketPrinters").getInstance()
        instanceof TicketPrintersPlugin);
  }

  @Test
  public void sunmiStatusReportsStateAndPaperWidth() throws Exception {
    JSObject none = call("sunmiStatus", "").getJSObject("data");
    // With sunmi.printer unset, the bind fails, and the reply has state 505 and no paperWidth.
    assertEquals("{\"available\":false,\"state\":505}", none.toString());

    sunmiPrinter();
    // Paper code 1 maps to a width of 58, and code 2 maps to 80.
    System.setProperty("sunmi.paper", "1");
    JSObject status = call("sunmiStatus", "").getJSObject("data");
    assertEquals("{\"available\":true,\"state\":1,\"paperWidth\":58}", status.toString());
    System.setProperty("sunmi.paper", "2");
    assertEquals(80, call("sunmiStatus", "").getJSObject("data").getInt("paperWidth"));
  }

  @Test
  public void sunmiPrintPutsBytesOnPaperThenAppCloses() throws Exception {
    File paper = sunmiPrinter();

    assertTrue(call("sunmiPrint", HELLO).getBoolean("success"));
    assertArrayEquals("Hello".getBytes(), Files.readAllBytes(paper.toPath()));
    // Tearing the activity down after a bind exercises the unbind path; the stub throws if a
    // callback is unbound that was never bound.
    app.pause().stop().destroy();
  }

  @Test
  public void sunmiPrintRejectsWithoutReadyPrinter() throws Exception {
    // Missing data is reported even with no printer present, so it is checked before availability.
    assertEquals("Missing data", error(call("sunmiPrint", ""), "message"));
    assertEquals("Sunmi printer service unavailable", error(call("sunmiPrint", HELLO), "message"));

    File paper = sunmiPrinter();
    // State 4 maps to code "paper" and state 505 to "not-found"; in both cases nothing reaches the
    // paper.
    System.setProperty("sunmi.state", "4");
    assertEquals("paper", error(call("sunmiPrint", HELLO), "code"));
    System.setProperty("sunmi.state", "505");
    assertEquals("not-found", error(call("sunmiPrint", HELLO), "code"));
    assertEquals(0, paper.length());
  }

  @Test
  public void listPairedLeavesOutLeOnlyDevices() throws Exception {
    BluetoothAdapter adapter = bluetooth();
    Set<BluetoothDevice> paired = new HashSet<>();
    // Addresses end in 0, 1 and 2; the LE-only device (index 2) must be left out of the listing.
    int[] types = {BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_DUAL,
        BluetoothDevice.DEVICE_TYPE_LE};
    for (int i = 0; i < types.length; i++) {
      BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:0" + i);
      shadowOf(device).setName("Printer " + i);
      shadowOf(device).setType(types[i]);
      paired.add(device);
    }
    shadowOf(adapter.getRemoteDevice("00:00:00:00:00:00"))
        .setBluetoothClass(new BluetoothClass(0x0680));
    shadowOf(adapter).setBondedDevices(paired);

    JSONArray devices = call("listPaired", "").getJSObject("data").getJSONArray("devices");
    Set<String> listed = new HashSet<>();
    // The results are compared as a set, since the order of bonded devices is not fixed.
    for (int i = 0; i < devices.length(); i++) {
      listed.add(devices.getString(i));
    }
    assertEquals(Set.of(
        "{\"address\":\"00:00:00:00:00:00\",\"name\":\"Printer 0\",\"majorClass\":1536}",
        "{\"address\":\"00:00:00:00:00:01\",\"name\":\"Printer 1\",\"majorClass\":0}"), listed);
  }

  @Test
  public void bluetoothCallsNeedPermissionAndAdapterOn() throws Exception {
    // bluetooth() has not been called yet, so BLUETOOTH_CONNECT is not granted.
    assertEquals("permission", error(call("listPaired", ""), "code"));
    assertEquals("permission", error(call("classicPing", PRINTER), "code"));

    // The permission is now granted, so the disabled adapter is the only fault left.
    shadowOf(bluetooth()).setEnabled(false);
    assertEquals("disabled", error(call("listPaired", ""), "code"));
    assertEquals("disabled", error(call("classicPing", PRINTER), "code"));
  }

  @Test
  public void classicPrintWritesBytesToSocket() throws Exception {
    BluetoothSocket socket = socket();

    assertTrue(call("classicPrint", PRINTER + "," + HELLO).getBoolean("success"));
    assertEquals("Hello", read(shadowOf(socket).getOutputStreamSink()));
  }

  @Test
  public void classicPingConnectsAndWritesNothing() throws Exception {
    BluetoothSocket socket = socket();

    assertTrue(call("classicPing", PRINTER).getBoolean("success"));
    assertEquals("", read(shadowOf(socket).getOutputStreamSink()));
  }

  @Test
  public void classicCallsRejectWhenPrinterUnreachable() throws Exception {
    BluetoothSocket socket = socket();
    // An address alone, with no data, is rejected before any connection is made.
    assertEquals("Missing data", error(call("classicPrint", PRINTER), "message"));

    // From here on, every connect attempt on the shared socket throws.
    shadowOf(socket).setConnectException(new IOException("refused"));
    socket.close();
    long start = System.nanoTime();
    assertEquals("not-found", error(call("classicPrint", PRINTER + "," + HELLO), "code"));
    // The failed connect is tried once more after a second.
    assertTrue(System.nanoTime() - start >= 1_000_000_000L);
    // The ping fails the same way; only the print call's timing is asserted.
    assertEquals("not-found", error(call("classicPing", PRINTER), "code"));
  }

  @Test
  @Config(shadows = ShadowLockedDevice.class)
  public void classicPrintRejectsDeviceSecurityException() throws Exception {
    // The permission is granted and the adapter is on, so the "permission" code can come only from
    // the device's SecurityException.
    bluetooth();

    assertEquals("permission", error(call("classicPrint", PRINTER + "," + HELLO), "code"));
  }
}
