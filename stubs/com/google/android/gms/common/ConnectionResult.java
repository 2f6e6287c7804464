// Stand-in for the location service's connection result: the stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
