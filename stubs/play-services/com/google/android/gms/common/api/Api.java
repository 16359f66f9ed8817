// Stand-in for Google Play services' Api: names one API a GoogleApiClient is built with
// (LocationServices.API is the only one the app uses).
package com.google.android.gms.common.api;

/**
 * Not generic, unlike the library's Api<O>.
 */
public final class Api {
}
