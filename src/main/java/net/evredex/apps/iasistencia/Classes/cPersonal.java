/*
 * Plain holder of six public String fields, each set from the same-named constructor argument with
 * no null or format checks and open to later change.
 */
package net.evredex.apps.iasistencia.Classes;

public class cPersonal {

    public String id;
    public String funcionario;
    public String nombre;
    public String tagid;
    public String puesto;
    public String puestoNombre;

    public cPersonal(String id, String funcionario, String nombre, String tagid, String puesto, String puestoNombre){
        this.id = id;
        this.funcionario = funcionario;
        this.nombre = nombre;
        this.tagid = tagid;
        this.puesto = puesto;
        this.puestoNombre = puestoNombre;
    }
}
