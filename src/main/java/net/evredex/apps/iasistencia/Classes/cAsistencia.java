/*
 * Holds one tAsistencia row as copied by DBHelper's attendance readers and looks up the employee's
 * name on demand.
 */
package net.evredex.apps.iasistencia.Classes;

import net.evredex.apps.iasistencia.Utils;

public class cAsistencia {

    public String id;
    public String fecha;
    public String turno;
    public String funcionario;
    public String centrocosto;
    public String cantsimple;
    public String cantdoble;
    public String trato;
    public String tratoNombre;
    public String timestamp;
    public String foto;
    public String idgrupo;
    public String deleted;
    public String idfalta;

    /**
     * Parameter order differs from the table's column order, so callers must pass timestamp after
     * TratoNombre1 and idGrupo before Deleted.
     */
    public cAsistencia(String ID1, String Fecha1, String Turno1, String Funcionario1, String CentroCosto1, String CantSimple1, String CantDoble1, String Trato1, String TratoNombre1, String Timestamp1, String Foto1, String idGrupo, String Deleted, String IdFalta1) {

        this.id = ID1;
        this.fecha = Fecha1;
        this.turno = Turno1;
        this.funcionario = Funcionario1;
        this.centrocosto = CentroCosto1;
        this.cantsimple = CantSimple1;
        this.cantdoble = CantDoble1;
        this.trato = Trato1;
        this.tratoNombre = TratoNombre1;
        this.timestamp = Timestamp1;
        this.foto = Foto1;
        this.idgrupo = idGrupo;
        this.deleted = Deleted;
        this.idfalta = IdFalta1;

    }

    /**
     * Runs a tPersonal query through the shared Utils.myDB on every call. Returns "" when
     * funcionario is null or no employee matches.
     */
    public String getFuncionarioNombre() {
        String nombre = "";
        if (this.funcionario != null) {
            cPersonal p = Utils.myDB.getPersonalById(this.funcionario);
            if (p != null)
                nombre = p.nombre;
        }
        return nombre;
    }

}
