// Stand-in for Google Play services (not to be had here): see README, stubs/.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
