/*
 * Exposes the push permission name as a compile-time constant for this package.
 */
package com.callalin.devcat.marvelbattlelines.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.callalin.devcat.marvelbattlelines.permission.C2D_MESSAGE";
    }
}
