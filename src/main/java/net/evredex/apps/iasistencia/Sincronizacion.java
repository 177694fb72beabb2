/*
 * On a button press, checks this terminal's configuration with the server. It then pushes pending
 * tag changes and refreshes the local personal, tratos, grupos and faltas tables, writing a
 * timestamped line for each step. The handler is created on the UI thread before the worker
 * starts, so posted log lines and the final mHidePBar run there. mHidePBar closes the progress
 * dialog and turns the button back on.
 */
package net.evredex.apps.iasistencia;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Runs the sync steps on a worker thread. Each step sets Message and posts it with postLog so the
 * log line is written on the UI thread.
 */
public class Sincronizacion extends AppCompatActivity {
    private ImageButton syncButton;
    ProgressDialog progDailog;
    private String Message;
    private TextView syncLog;
    private TextView syncInfo;
    private static Boolean AllOk = false;

    /**
     * Created in the click handler on the UI thread, and must exist before Sync posts to it.
     */
    private Handler handler;

    /**
     * Posted as the last step of Sync, ending the run on the UI thread.
     */
    final Runnable mHidePBar = new Runnable() {
        @Override
        public void run() {
            progDailog.dismiss();
            syncButton.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sincronizacion);

        syncLog = findViewById(R.id.syncLog);
        syncInfo = findViewById(R.id.syncInfo);
        syncButton = findViewById(R.id.syncButton);

        // Shows which terminal id and server this sync uses.
        syncInfo.setText(String.format("Id: %s\nServidor: %s", Utils.TerminalId, Utils.Server));
        addLog("Listo para sincronizar.");

        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One sync at a time: the button comes back when the run hides its dialog.
                syncButton.setEnabled(false);
                progDailog = new ProgressDialog(Sincronizacion.this);
                progDailog.setMessage("Procesando...");
                progDailog.setIndeterminate(false);
                progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDailog.setCancelable(true);
                progDailog.show();
                clearLog();

                handler = new Handler();

                new Thread() {
                    public void run() {

                        AllOk = false;
                        Sync();
                        if (AllOk) {
                            // Proceso de Sinc con éxito...
                        } else {

                        }
                    }
                }.start();

            }
        });

    }

    /**
     * A NOTVALID or NOCONN reply logs the reason and skips all table steps; the closing log line
     * and the dialog hiding sit outside the if-chain, so they run on both paths.
     */
    private void Sync() {
        Message = "Empezando sincronizacion.";
        postLog();
        String TripletaExisteResult = Utils.wsGetConfiguracion(this, Utils.TerminalId);
        if (TripletaExisteResult.equals("NOTVALID")) {
            Message = "Esta terminal no esta registrada.";
            postLog();
        }
        else if (TripletaExisteResult.equals("NOCONN")) {
            Message = "No hay conexion en este momento.";
            postLog();
        } else {
            Message = "Configuracion OK.";
            postLog();
            Wait(100);

            Message = "Cambios a Tags Pendientes";
            postLog();
            // The text returned by sendChanges is logged as the result of the step.
            Message = Utils.sendChanges();
            postLog();
            Wait(100);

            Message = "Personal";
            postLog();
            // Each table step passes the table name, a server procedure name and an INSERT with
            // one placeholder per column, and logs the returned text.
            Message = Utils.wsGetDataTable("tPersonal", "sp_AndroidGetPersonal",
                    "INSERT INTO tPersonal (funcionario, nombre, tagid, puesto, puestoNombre) VALUES (?, ?, ?, ?, ?)");

            postLog();
            Wait(100);

            Message = "Tratos";
            postLog();
            Message = Utils.wsGetDataTable("tTratos", "sp_AndroidGetTratos",
                    "INSERT INTO tTratos (idTrato, nombreTrato) VALUES (?, ?)");
            postLog();
            Wait(100);

            Message = "Grupos";
            postLog();
            Message = Utils.wsGetDataTable("tGrupos", "sp_AndroidGetGrupos",
                    "INSERT INTO tGrupos (idGrupo, nombreGrupo) VALUES (?, ?)");
            postLog();
            Wait(100);

            Message = "Faltas";
            postLog();
            Message = Utils.wsGetDataTable("tFaltas", "sp_AndroidGetFaltas",
                    "INSERT INTO tFaltas (idFalta, descripcion) VALUES (?, ?)");
            postLog();
            Wait(100);
        }

        Message = "Proceso terminado.";
        postLog();

        // Reached on both the early-stop path and the full path, so the button comes back either
        // way.
        handler.post(mHidePBar);

    }

    /**
     * Posts the current Message to the log. The text is taken now, so the next step can set
     * Message without losing this line.
     */
    private void postLog() {
        final String line = Message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                addLog(line);
            }
        });
    }


    private void addLog(String p_logEntry){
        // Each entry is prefixed with HH:mm:ss and added after a newline, so the first entry
        // follows an empty first line.
        String currentTime = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());

        String newText = syncLog.getText().toString();
        newText += String.format("\n%s, %s", currentTime, p_logEntry);

        syncLog.setText(newText);
    }

    private void clearLog(){
        syncLog.setText("");
    }

    /**
     * Pauses the worker thread between steps; an interruption ends the pause early and is ignored.
     */
    private void Wait(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {
        // Do nothing.
        }
    }
}
