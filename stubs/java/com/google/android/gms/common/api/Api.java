// Stand-in for Google Play services (not to be had here): see README, stubs/.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public final class Api {
}
