// Stand-in for Google Play services' "services not available" exception.
package com.google.android.gms.common;

public class g extends Exception {
}
