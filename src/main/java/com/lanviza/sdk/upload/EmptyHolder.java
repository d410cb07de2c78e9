/*
 * Declares a package-private class with no members.
 */
package com.lanviza.sdk.upload;

class EmptyHolder {
}
