/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package net.obmetor.android.conversordemoedas;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.obmetor.android.conversordemoedas.permission.C2D_MESSAGE";
    }
}
