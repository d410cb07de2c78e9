package com.lanviza.sdk.utils;

/**
 * The same as util.Closer; its static methods are reached through this name too.
 */
public class Closer extends com.lanviza.sdk.util.Closer {
}
