/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package com.welberex.straysouls2.full;

public final class Manifest {
        public static final class permission {
                public static final String C2D_MESSAGE="com.welberex.straysouls2.permission.C2D_MESSAGE";
        }
}
