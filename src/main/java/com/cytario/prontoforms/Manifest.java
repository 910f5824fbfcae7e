/*
 * Holds custom permission names as string constants inside a nested class named permission.
 */
package com.cytario.prontoforms;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.prontoforms.mobileforms.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.prontoforms.mobileforms.permission.UA_DATA";
    }
}
