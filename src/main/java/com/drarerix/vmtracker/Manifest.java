/*
 * Holds the package's custom map permission name as a string constant.
 */
package com.drarerix.vmtracker;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.drarerix.vmtracker.permission.MAPS_RECEIVE";
    }
}
