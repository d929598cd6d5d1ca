/*
 * Provides one permission name as a constant for code that references it.
 */
package com.obvaren.spadesrun;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.obvaren.spadesrun.permission.C2D_MESSAGE" ;
    }

}
