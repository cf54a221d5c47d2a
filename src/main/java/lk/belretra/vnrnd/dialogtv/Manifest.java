/*
 * Exposes one permission name string as a constant in a nested class.
 */
package lk.belretra.vnrnd.dialogtv;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "lk.belretra.vnrnd.dialogtv.permission.C2D_MESSAGE";
    }
}
