package com.lanviza.sdk.util;

/**
 * Something the SDK takes screen frames from (LanviZa.frameSource); no kind is defined yet.
 */
public interface FrameSource {
}
