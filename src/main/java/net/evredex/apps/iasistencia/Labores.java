/*
 * Lets the user pick a date, shift and group, lists the attendance rows stored locally for that
 * choice, and assigns a trato and quantity to each row through a dialog. The current date, shift
 * and group are held in the fields Fecha, Turno and IdGrupo. getAsistencia sets these fields and
 * reloads the list after every change, and it decides whether the send button is on. The send
 * button runs sendData off the UI thread. sendData posts each unsent row as JSON and marks the
 * accepted rows in the database. When no unsent row is left after its final reload, it marks the
 * matching header record as well.
 */
package net.evredex.apps.iasistencia;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.evredex.apps.iasistencia.Classes.cAsistencia;
import net.evredex.apps.iasistencia.Classes.cAsistenciaH;
import net.evredex.apps.iasistencia.Classes.cItem;
import net.evredex.apps.iasistencia.Classes.cPersonal;
import net.evredex.apps.iasistencia.customAdaptors.assistCustomAdapter;
import net.evredex.apps.iasistencia.customAdaptors.itemCustomAdapter;

import org.json.JSONObject;

public class Labores extends AppCompatActivity {

    Spinner GrupoSpinner;
    TextView tv_footer=null;
    Spinner spinner;
    /**
     * The first entry is empty and means no shift is chosen; while it is selected, neither the
     * view button nor getAsistencia loads anything.
     */
    String[] turnos={"","1","2","3"};
    /**
     * These are the quantity choices offered in the trato dialog; the chosen one is stored trimmed
     * in the row's cantsimple column.
     */
    String[] cantidades={"12","6","3","0"};
    TextView date;
    DatePickerDialog datePickerDialog;
    Button assist_btn_view;
    ListView assist_list;
    Button LabBtnClose;
    Button LabBtnFaltas;

    /**
     * Holds the rows from the last getAsistencia load; sendData iterates this field from its
     * background thread.
     */
    ArrayList<cAsistencia> AsistenciaList;
    String Fecha="";
    String Turno="";
    String IdGrupo="";
    boolean IsReady=false;
    /**
     * True when at least one loaded row still has deleted "0"; getAsistencia recomputes it and
     * onPostExecute reads it to decide whether to close the header record.
     */
    boolean HasPending=true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labores);

        tv_footer = findViewById(R.id.ttv_footer);
        assist_list = findViewById(R.id.tlvAssist);
        date = findViewById(R.id.ttxtdate);
        // The picker opens on today's date, and the chosen date is written as yyyy-MM-dd, the same
        // text later read into Fecha for the database query.
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                datePickerDialog = new DatePickerDialog(Labores.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker datePicker,
                                                  int pYear, int pMonth, int pDay) {
                                Calendar newDate = Calendar.getInstance();
                                // DatePicker months are zero-based like Calendar's, so pMonth
                                // passes straight through; for example pMonth 0 formats as "-01-".
                                newDate.set(pYear, pMonth, pDay);
                                String DateChoosed = new SimpleDateFormat("yyyy-MM-dd").format(newDate.getTime());
                                date.setText(DateChoosed);
                            }
                        }, year, month, day);
                datePickerDialog.show();
            }
        });
        spinner = findViewById(R.id.tturnoSpinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, turnos);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        assist_btn_view = findViewById(R.id.tassist_btn_view);
        assist_btn_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the error from an earlier attempt before validating again.
                date.setError(null);
                Fecha = date.getText().toString();
                Turno = spinner.getSelectedItem().toString();
                IdGrupo = ((cItem) GrupoSpinner.getSelectedItem()).getId();
                if (Fecha.equals("")) {
                    date.setError("Debe de ingresar una fecha");
                } else {
                    // An empty shift loads nothing and shows no error.
                    if (!Turno.equals("")) {
                        getAsistencia();
                    }
                }
            }
        });

        // Tapping a row opens a dialog that assigns a trato and a quantity to that row only.
        assist_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Dialog prtDialog = new Dialog(Labores.this);

                assistCustomAdapter currentAdapter = (assistCustomAdapter) assist_list.getAdapter();

                // Seleccionar la info del elemento actual.
                final cAsistencia thisAssist = currentAdapter.getItem(position);

                prtDialog.setContentView(R.layout.dialog_asign_trato);
                prtDialog.setTitle("Asignación de Trato");
                // Not cancelable, so only the OK or Cancel button closes the dialog.
                prtDialog.setCancelable(false);

                final Spinner sTratos = prtDialog.findViewById(R.id.dTratoTratos);
                itemCustomAdapter itemAdapter = new itemCustomAdapter(Labores.this, Utils.getTratosList());
                sTratos.setAdapter(itemAdapter);

                final Spinner sCantidad = prtDialog.findViewById(R.id.spinnerCant);
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(Labores.this, R.layout.spinner_item, cantidades);
                spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                sCantidad.setAdapter(spinnerAdapter);

                try {
                    cPersonal thisPersonal = Utils.myDB.getPersonalById(thisAssist.funcionario);
                    if (thisPersonal != null) {
                        String treatId = thisPersonal.puesto;
                        ArrayList<cItem> itemsList = (ArrayList<cItem>) sTratos.getAdapter();
                    }
                } catch(Exception e) {
                    // Do Nothing.
                }

                Button buttonOK = prtDialog.findViewById(R.id.dTratoButtonOK);
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writes the trato id, trato description and trimmed quantity into the
                        // row's tAsistencia record, matched by id, and then reloads so the send
                        // button reflects the new completeness; the dialog is dismissed only when
                        // this succeeds, and on an exception it stays open.
                        try {
                            cItem selTrato = (cItem) sTratos.getSelectedItem();
                            Utils.myDB.update("tAsistencia", "id", thisAssist.id, new String[]{"trato", "tratoNombre", "cantsimple"}, new String[]{selTrato.getId(), selTrato.getDescription(), sCantidad.getSelectedItem().toString().trim() });
                            getAsistencia();
                            prtDialog.dismiss();
                        } catch (Exception e) {
                            // Do Nothing.
                        }
                    }
                });
                Button buttonCancel = prtDialog.findViewById(R.id.dTratoButtonCANCEL);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        prtDialog.dismiss();
                    }
                });
                prtDialog.show();
            }
        });


        LabBtnClose = findViewById(R.id.LabBtnClose);
        LabBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click starts a new send task. The button stays off until the task's refresh
                // turns it on again for rows still unsent, so no row is sent twice.
                LabBtnClose.setEnabled(false);
                new sendData().execute();
            }
        });

        // Passes the Fecha, Turno and IdGrupo from the last load or view click, which can differ
        // from what the widgets show if they were changed afterwards.
        LabBtnFaltas = findViewById(R.id.LabBtnFaltas);
        LabBtnFaltas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newActivity = new Intent(Labores.this, activity_faltas.class);
                newActivity.putExtra("fecha", Fecha);
                newActivity.putExtra("turno", Turno);
                newActivity.putExtra("idgrupo", IdGrupo);
                startActivity(newActivity);
            }
        });

        // When the config has a "grupos" entry, it limits the groups through getGrupos(config); a
        // missing key or any exception falls back to the full group list.
        ArrayList<cItem> grupos;
        GrupoSpinner = findViewById(R.id.tGrupoSpinner);
        try {
            String gruposConfiguracion = Utils.config.get("grupos");
            if (gruposConfiguracion == null) {
                grupos = Utils.myDB.getGrupos();
            }
            else {
                grupos = Utils.myDB.getGrupos(gruposConfiguracion);
            }
        } catch (Exception e) {
            grupos = Utils.myDB.getGrupos();
        }
        itemCustomAdapter itemAdapter = new itemCustomAdapter(this, grupos);
        GrupoSpinner.setAdapter(itemAdapter);

        // When the screen is started with fecha, turno and idgrupo extras, it restores them and
        // loads; the first group whose id matches is selected, and any exception here leaves the
        // list unloaded.
        Intent intent = getIntent();
        try {
            date.setText(intent.getStringExtra("fecha"));
            int spinnerPosition = spinnerAdapter.getPosition(intent.getStringExtra("turno"));
            spinner.setSelection(spinnerPosition);
            for (int i = 0; i < itemAdapter.getCount(); i++) {
                cItem thisItem = itemAdapter.getItem(i);
                if (thisItem.getId().equals(intent.getStringExtra("idgrupo"))) {
                    GrupoSpinner.setSelection(i);
                    break;
                }
            }
            getAsistencia();
        } catch (Exception e) {}
    }

    /**
     * Reads the date, shift and group from the widgets into the shared fields, loads the rows for
     * them, and sets the footer and send button from the state of those rows.
     */
    private void getAsistencia() {
        Fecha = date.getText().toString();
        Turno = spinner.getSelectedItem().toString().trim();
        IdGrupo = ((cItem) GrupoSpinner.getSelectedItem()).getId();
        // The button is turned off first and turned on again only in the innermost branch below,
        // so an empty date or shift, an empty list or an incomplete row leaves it off.
        LabBtnClose.setEnabled(false);
        if (!Fecha.equals("")) {
            if (!Turno.equals("")) {
                AsistenciaList = Utils.myDB.getAsistencia(Fecha, Turno, IdGrupo);
                assistCustomAdapter lAdapter = new assistCustomAdapter(this, AsistenciaList);
                assist_list.setAdapter(lAdapter);
                IsReady = true;
                tv_footer.setText("Asigne la labor a cada trabajador");

                // Esto se usa mas adelante para poder o no habilitar el boton de envio
                HasPending = false;

                // Becomes true when any row still has an empty trato.
                boolean isincomplete = false;
                for (int i=0; i < AsistenciaList.size(); i++){
                    String treat = AsistenciaList.get(i).trato;
                    String _isPending = AsistenciaList.get(i).deleted;

                    if (treat.equals("")){
                        isincomplete = true;
                    }
                    // Rows with deleted "0" are unsent; sendData changes this to "9" once the
                    // server accepts the row.
                    if (_isPending.equals("0")) {
                        HasPending = true;
                    }
                }

                // Example: with three rows that all have a trato and one of them at deleted "0",
                // the button shows ENVIAR and is turned on; with all three at "9" it shows CERRADO
                // and stays off; an empty list changes neither the text nor the footer.
                if (AsistenciaList.size() > 0) {
                    if (!isincomplete) {

                        if (HasPending) {
                            LabBtnClose.setText("ENVIAR");
                            LabBtnClose.setEnabled(true);
                        } else {
                            LabBtnClose.setText("CERRADO");
                        }
                        tv_footer.setText("Asigne la labor a cada trabajador" + "\n" + "!! Puede Cerrar esta asistencia !!");
                    }
                }
            }
        }
    }

    /**
     * Posts each unsent row to the server in the background, then refreshes the screen and closes
     * the header on the UI thread.
     */
    private class sendData extends AsyncTask<String, String, String> {

        String data = "";
        /**
         * Built when the task is constructed, which happens in the click handler on the UI thread.
         */
        ProgressDialog progDailog = new ProgressDialog(Labores.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog.setMessage("... enviando ...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Each row has its own try, so a failure on one row skips only that row and the loop
            // goes on to the next.
            for (int i=0; i < AsistenciaList.size(); i++){
                try {
                    cAsistencia thisAssistencia = AsistenciaList.get(i);

                    if (thisAssistencia.deleted.equals("0")) {
                        String url = Utils.Server + "/api/Assist/Asistencia";
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", thisAssistencia.id);
                        jsonObject.put("fecha", thisAssistencia.fecha);
                        jsonObject.put("turno", thisAssistencia.turno);
                        jsonObject.put("funcionario", thisAssistencia.funcionario);
                        // A null centrocosto is sent as "" and a null cantdoble as "0.00"; the
                        // other fields are sent as they are.
                        jsonObject.put("centrocosto", (thisAssistencia.centrocosto == null ? "" : thisAssistencia.centrocosto));
                        jsonObject.put("cantsimple", thisAssistencia.cantsimple);
                        jsonObject.put("cantdoble", (thisAssistencia.cantdoble == null ? "0.00" : thisAssistencia.cantdoble));
                        jsonObject.put("trato", thisAssistencia.trato);
                        jsonObject.put("timestamp", thisAssistencia.timestamp);
                        jsonObject.put("foto", thisAssistencia.foto);
                        jsonObject.put("idgrupo", thisAssistencia.idgrupo);
                        jsonObject.put("terminalid", Utils.TerminalId);
                        jsonObject.put("idFalta", thisAssistencia.idfalta);
                        int result = Utils.sendJSONObjectToURL(url, jsonObject.toString());

                        // Only status 200 marks the row as sent; any other result leaves deleted
                        // at "0", so the refresh turns the button back on for another attempt.
                        if (result == 200) {
                            // Marcar con 9.
                            Utils.myDB.update("tAsistencia", "id", thisAssistencia.id, new String[]{"deleted"}, new String[]{"9"});
                        }

                        // The count is the row's position in the whole list, so rows already sent
                        // still count; with rows 1–2 already sent, the first message is "Enviando
                        // 3 de 5".
                        publishProgress(String.format("Enviando %s de %s", String.valueOf(i + 1), String.valueOf(AsistenciaList.size())));
                    }
                } catch (Exception e) {
                    // Do Nothing.
                }
            }
            return "Proceso Terminado.";
        }

        @Override
        protected void onProgressUpdate(String... aProgress) {
            tv_footer.setText(aProgress[0]);
            super.onProgressUpdate(aProgress);
        }

        @Override
        protected void onPostExecute(String result) {
            data = result;
            tv_footer.setText(result);

            // Reloads the rows from the database, which recomputes HasPending and turns the button
            // back on only if unsent rows remain.
            getAsistencia();
            // When every row has been sent, the tAsistenciaH header for the same date, shift and
            // group gets estado "9".
            if (!HasPending) {
                cAsistenciaH thisAsistenciaH = Utils.myDB.getAsistenciaH(Fecha, Turno, IdGrupo);
                if (thisAsistenciaH != null) {
                    Utils.myDB.update("tAsistenciaH", "id", thisAsistenciaH.id, new String[]{"estado"}, new String[]{"9"});
                }
            }
            progDailog.dismiss();
        }
    }
}
