/*
 * Holds the same permission string as the other Manifest classes, for code in this package.
 */
package com.callalin.ngsm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.callalin.devcat.marvelbattlelines.permission.C2D_MESSAGE";
    }
}
