// Stand-in for Google Play services' exception: Play services needs an update or repair. Nothing
// in the stand-ins throws it; GameActivity catches it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
