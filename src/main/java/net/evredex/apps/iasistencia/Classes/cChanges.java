/*
 * Holds one tChanges row. The constructor parameters follow the table's column order, so
 * getChanges passes cursor columns 0 to 6 in sequence.
 */
package net.evredex.apps.iasistencia.Classes;

public class cChanges {

    public String id;
    public String fechahora;
    public String funcionario;
    public String tagid;
    public String transaccion;
    public String supervisor;
    public String estado;

    public cChanges(String ID1, String FechaHora1, String Funcionario1, String TagID1, String Transaccion1, String Supervisor1, String Estado1) {

        this.id = ID1;
        this.fechahora = FechaHora1;
        this.funcionario = Funcionario1;
        this.tagid = TagID1;
        this.transaccion = Transaccion1;
        this.supervisor = Supervisor1;
        this.estado = Estado1;

    }

}
