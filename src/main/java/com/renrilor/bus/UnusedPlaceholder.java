/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.renrilor.bus;

class UnusedPlaceholder {}
