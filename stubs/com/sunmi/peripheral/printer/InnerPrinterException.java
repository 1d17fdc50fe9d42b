// Stand-in for Sunmi's printer SDK and the device's print service: a failed bind or unbind.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {}
