/*
 * Records absences for one attendance sheet, identified by the date, shift and group passed in the
 * launching Intent. onCreate reads those three extras, fills the spinner with absence types from
 * Utils.myDB.getFaltas and loads the existing absences through getAsistencia. The add button looks
 * up the typed employee code, refuses an employee already reported on the same sheet, then saves
 * the absence with the selected type's id and reloads the list. Tapping a row asks for
 * confirmation, deletes that record and reloads. Fecha, Turno and IdGrupo are the shared state
 * every database call here is keyed on.
 */
package net.evredex.apps.iasistencia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.evredex.apps.iasistencia.Classes.cAsistencia;
import net.evredex.apps.iasistencia.Classes.cItem;
import net.evredex.apps.iasistencia.Classes.cPersonal;
import net.evredex.apps.iasistencia.customAdaptors.assistCustomAdapter;
import net.evredex.apps.iasistencia.customAdaptors.itemCustomAdapter;

public class activity_faltas extends AppCompatActivity {
    Button tFaltas_btn_view;
    Spinner tFaltaSpinner;
    EditText txtEmpleado;
    ListView FaltasList;
    /**
     * Holds the rows last loaded by getAsistencia; each reload replaces it with a new list and a
     * new adapter.
     */
    ArrayList<cAsistencia> AsistenciaList;
    /**
     * Fecha, Turno and IdGrupo start empty and are overwritten from the Intent extras in onCreate.
     */
    String Fecha="";
    String Turno="";
    String IdGrupo="";

    TextView txtaFaltasSubTitle;
    Button FaltasBtnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faltas);

        final Intent intent = getIntent();
        ArrayList<cItem> items=null;

        // An exception while reading the extras is swallowed, so any of the three fields not yet
        // assigned keeps its previous value.
        try{
            Fecha=intent.getStringExtra("fecha");
            Turno=intent.getStringExtra("turno");
            IdGrupo=intent.getStringExtra("idgrupo");
        } catch (Exception ex) { }

        txtEmpleado = findViewById(R.id.txtEmpleado);
        tFaltaSpinner = findViewById(R.id.tFaltaSpinner);
        try {
            // If loading the absence types throws, items stays null and the spinner adapter is
            // built with null.
            items = Utils.myDB.getFaltas();
        } catch (Exception ex) {}
        itemCustomAdapter AdapterItems = new itemCustomAdapter(this, items);
        tFaltaSpinner.setAdapter(AdapterItems);

        FaltasList = findViewById(R.id.FaltasList);
        FaltasList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent.getContext());
                        // The record comes from whatever adapter the list holds now, which
                        // getAsistencia replaces after every change; it is final so the dialog
                        // callback can use it.
                        final cAsistencia thisPerson = ((assistCustomAdapter)FaltasList.getAdapter()).getItem(position);

                        alertDialogBuilder.setTitle("Eliminacion de Inasistencia");
                        alertDialogBuilder.setMessage("Esta seguro que quiere eliminar:"+'\n'+thisPerson.getFuncionarioNombre());
                        alertDialogBuilder.setPositiveButton("SI",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Deletes by the record's id, then reloads so the list matches the
                                // database before the dialog closes.
                                Utils.myDB.deleteAsistencia(thisPerson.id);
                                getAsistencia();
                                arg0.dismiss();
                            }
                        });

                        alertDialogBuilder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
        );
        // Initial load, done after the click listener is attached.
        getAsistencia();


        tFaltas_btn_view = findViewById(R.id.tFaltas_btn_view);
        tFaltas_btn_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears an earlier "Requerido" error before validating again.
                txtEmpleado.setError(null);

                if (!txtEmpleado.getText().toString().equals("")) {
                    cPersonal _obj;
                    cItem _turno;
                    try {
                        _obj = Utils.myDB.getPersonalById(txtEmpleado.getText().toString());

                        if (_obj != null) {
                            // Any existing record for this date, shift, group and employee number
                            // blocks a second entry, so one employee appears at most once per
                            // sheet through this button.
                            if (Utils.myDB.getAsistenciaPersona(Fecha,Turno,IdGrupo,_obj.funcionario).size()>0){
                                Toast.makeText(getApplicationContext(), "Esta persona ya esta reportada: " + txtEmpleado.getText().toString(), Toast.LENGTH_LONG).show();
                                txtEmpleado.requestFocus();
                                return;
                            } else {
                                // The absence type is read only after the employee passes both
                                // checks; its id is what gets saved.
                                _turno = (cItem) tFaltaSpinner.getSelectedItem();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Codigo de Empleado Invalido: " + txtEmpleado.getText().toString(), Toast.LENGTH_LONG).show();
                            txtEmpleado.requestFocus();
                            return;
                        }
                    } catch (Exception ex) {
                        // Any exception in the lookup or the duplicate check ends the click
                        // without saving.
                        Toast.makeText(getApplicationContext(), "No fue posible validar empleado: " + txtEmpleado.getText().toString(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // AddInasistencia returns true when the row was stored; only then is the
                        // list reloaded and the field cleared for the next code.
                        if (Utils.myDB.AddInasistencia(Fecha, Turno,IdGrupo, _obj, _turno.getId())) {
                            getAsistencia();
                            txtEmpleado.setText("");
                            txtEmpleado.requestFocus();
                        } else {
                            // On a false result the typed code stays in the field so the user can
                            // retry.
                            Toast.makeText(getApplicationContext(), "No logro grabar la inasistencia: " + txtEmpleado.getText().toString(), Toast.LENGTH_LONG).show();
                            txtEmpleado.requestFocus();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "No logro grabar la inasistencia: " + txtEmpleado.getText().toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Debe de ingresar el codigo de empleado. ", Toast.LENGTH_SHORT).show();
                    txtEmpleado.setError("Requerido");
                    txtEmpleado.requestFocus();
                }
            }
        });
    }

    /**
     * Reloads the sheet's absences and sets a fresh adapter; when any of the three keys is empty
     * it does nothing and the list keeps its current contents.
     */
    private void getAsistencia() {
        if (!Fecha.equals("") && !Turno.equals("")&& !IdGrupo.equals("")) {
            AsistenciaList = Utils.myDB.getInasistencia(Fecha, Turno, IdGrupo);
            assistCustomAdapter _assistAdapter = new assistCustomAdapter(this,AsistenciaList);
            FaltasList.setAdapter(_assistAdapter);
        }
    }

}
