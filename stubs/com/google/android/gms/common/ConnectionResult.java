// Stand-in for Google Play services' ConnectionResult: the two result codes that the project reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
