/*
 * An empty package-private class that declares no fields or methods.
 */
package com.renrilor.bus;

class PlaceholderHolder {
}
