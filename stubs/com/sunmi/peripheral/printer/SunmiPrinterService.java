// Stand-in for Sunmi's printer SDK and the device's print service. The device is set by system
// properties read at each call: sunmi.printer, the file every byte sent is appended to (the
// paper); sunmi.state, the printer state (default 1, ready); sunmi.paper, the paper code (1 is
// 58 mm, 2 is 80 mm; default 2).
package com.sunmi.peripheral.printer;

import java.io.FileOutputStream;
import java.io.IOException;

public class SunmiPrinterService {
  /** What the print service reports a job's outcome to. */
  public interface Callback {}

  public int updatePrinterState() {
    return Integer.getInteger("sunmi.state", 1);
  }

  public int getPrinterPaper() {
    return Integer.getInteger("sunmi.paper", 2);
  }

  public void sendRAWData(byte[] data, Callback callback) throws IOException {
    // The callback is never invoked, whereas the real print service reports job results through
    // it.
    try (FileOutputStream paper = new FileOutputStream(System.getProperty("sunmi.printer"), true)) {
      paper.write(data);
    }
  }
}
