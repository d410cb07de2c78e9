/*
 * Holds the overlays gathered for one capture in a raw public list that ScreenshotCapturer fills
 * and later iterates.
 */
package com.lanviza.sdk;

import java.util.ArrayList;
import java.util.List;

class OverlayList {
    public List overlays = new ArrayList();
}
