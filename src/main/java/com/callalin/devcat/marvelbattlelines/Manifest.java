/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.callalin.devcat.marvelbattlelines;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.callalin.devcat.marvelbattlelines.permission.C2D_MESSAGE";
    }
}
