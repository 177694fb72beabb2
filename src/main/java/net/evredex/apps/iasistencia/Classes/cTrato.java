/*
 * Plain holder of three public String fields, set from the same-named constructor arguments
 * without checks.
 */
package net.evredex.apps.iasistencia.Classes;

public class cTrato {
    public String id;
    public String idtrato;
    public String nombretrato;

    public cTrato(String id, String idtrato, String nombretrato){
        this.id = id;
        this.idtrato = idtrato;
        this.nombretrato = nombretrato;
    }
}
