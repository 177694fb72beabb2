/*
 * Holds one tFaltas row: surrogate id, absence code and description, in table column order.
 */
package net.evredex.apps.iasistencia.Classes;

public class cFaltas {

    public String id;
    public String idfalta;
    public String descripcion;

    public cFaltas(String ID1, String IdFalta1, String Descripcion1) {
        this.id = ID1;
        this.idfalta = IdFalta1;
        this.descripcion = Descripcion1;
    }

}
