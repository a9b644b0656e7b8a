/*
 * Holds the fully qualified C2D_MESSAGE permission name as a string constant.
 */
package com.fenletec.downloadfreelicensedmusic;

@SuppressWarnings("ALL")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenletec.downloadfreelicensedmusic.permission.C2D_MESSAGE";
    }
}
