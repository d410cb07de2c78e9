/*
 * An empty package-private class with no members or behaviour.
 */
package com.lanviza.sdk;

class Placeholder {

}
