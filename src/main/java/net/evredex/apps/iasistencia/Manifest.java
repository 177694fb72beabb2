/*
 * Holds the app's C2D_MESSAGE custom permission name.
 */
package net.evredex.apps.iasistencia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.evredex.apps.iasistencia.permission.C2D_MESSAGE";
    }
}
