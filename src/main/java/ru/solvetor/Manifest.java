/*
 * Holds one permission name as a constant, referenced as Manifest.permission.C2D_MESSAGE.
 */
package ru.solvetor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.chinapricespro.permission.C2D_MESSAGE";
    }
}
