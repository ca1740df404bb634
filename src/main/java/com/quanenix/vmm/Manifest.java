/*
 * Holds the app's custom permission names as string constants for code to reference.
 */
package com.quanenix.vmm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quanenix.vmm.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.quanenix.vmm.permission.MAPS_RECEIVE";
    }
}
