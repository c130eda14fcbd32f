// Stand-in for Google Play services' "services need repair" exception.
package com.google.android.gms.common;

public class h extends Exception {
}
