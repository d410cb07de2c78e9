/*
 * Holds the display density in dpi, set and read through ReaderManager.
 */
package com.velronor.activetextbook.reader;

public class DeviceInfo {
    public static int DEVICE_DENSITY_DPI;
}
