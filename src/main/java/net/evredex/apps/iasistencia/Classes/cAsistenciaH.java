/*
 * Holds one tAsistenciaH header row for a date, shift and group, and turns its group code and
 * status code into display text.
 */
package net.evredex.apps.iasistencia.Classes;

import net.evredex.apps.iasistencia.Utils;

public class cAsistenciaH {

    public String id;
    public String fecha;
    public String turno;
    public String idgrupo;
    public String estado;

    public cAsistenciaH(String Id, String Fecha1, String Turno1, String idGrupo, String Estado) {

        this.id = Id;
        this.fecha = Fecha1;
        this.turno = Turno1;
        this.idgrupo = idGrupo;
        this.estado = Estado;

    }


    /**
     * Queries the group through Utils.myDB on each call. Returns "" when the group is not found.
     */
    public String getGrupoDescripcion() {

        String Descripcion = "";

        cItem grupo = Utils.myDB.getGrupoById(this.idgrupo);
        if (grupo != null)
            Descripcion = grupo.getDescription();

        return Descripcion;
    }

    /**
     * Only "0" and "9" have labels; any other code yields "", and a null estado throws
     * NullPointerException.
     */
    public String getEsadoDescripcion() {

        String Descripcion = "";

        if(this.estado.equals("0"))
            Descripcion = "Abierto";

        if(this.estado.equals("9"))
            Descripcion = "Cerrado";

        return Descripcion;

    }
}
