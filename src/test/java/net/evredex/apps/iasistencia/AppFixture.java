package net.evredex.apps.iasistencia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.evredex.apps.iasistencia.Classes.cPersonal;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What every screen test starts from: a device with NFC, the terminal id TERMINAL-1 and an app
 * not yet started (no database, no config).
 */
public abstract class AppFixture {
    /** Card of funcionario 100; its id reads "04A20F". */
    static final byte[] CARD_100 = {0x04, (byte) 0xA2, 0x0F};
    /** A card nobody holds; its id reads "00FF10". */
    static final byte[] CARD_FREE = {0x00, (byte) 0xFF, 0x10};

    static final String FECHA = "2026-12-17";

    Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "TERMINAL-1");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Utils.myDB = null;
        Utils.config = new HashMap<>();
    }

    /** Saves the given settings (key, value, ...) and starts the app from its launcher screen. */
    MainActivity startApp(String... settings) {
        SharedPreferences.Editor editor = app.getSharedPreferences("config", 0).edit();
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        editor.commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Local tables as a sync leaves them: groups, staff (100 and 101 with cards), tratos, absence types. */
    void seed() {
        String[] grupo = {"idGrupo", "nombreGrupo"};
        Utils.myDB.insert("tGrupos", grupo, new String[]{"1", "Cuadrilla Norte"});
        Utils.myDB.insert("tGrupos", grupo, new String[]{"2", "Cuadrilla Sur"});
        Utils.myDB.insert("tGrupos", grupo, new String[]{"3", "Planta"});
        String[] personal = {"funcionario", "nombre", "tagid", "puesto", "puestoNombre"};
        Utils.myDB.insert("tPersonal", personal, new String[]{"100", "Ana Perez", "04A20F", "10", "Cosechador"});
        Utils.myDB.insert("tPersonal", personal, new String[]{"101", "Luis Mora", "0B1C2D3E", "10", "Cosechador"});
        Utils.myDB.insert("tPersonal", personal, new String[]{"102", "Rosa Solis", "", "20", "Empacadora"});
        String[] trato = {"idTrato", "nombreTrato"};
        Utils.myDB.insert("tTratos", trato, new String[]{"T01", "Corta de racimo"});
        Utils.myDB.insert("tTratos", trato, new String[]{"T02", "Empaque"});
        String[] falta = {"idFalta", "descripcion"};
        Utils.myDB.insert("tFaltas", falta, new String[]{"F1", "Incapacidad"});
        Utils.myDB.insert("tFaltas", falta, new String[]{"F2", "Permiso"});
    }

    /** Opens the session FECHA, shift 1, group 1 (estado "0") with the given rows (funcionario, trato, ...). */
    void session(String... rows) {
        Utils.myDB.insert("tAsistenciaH", new String[]{"fecha", "turno", "idGrupo", "estado"}, new String[]{FECHA, "1", "1", "0"});
        for (int i = 0; i < rows.length; i += 2) {
            cPersonal persona = new cPersonal(null, rows[i], "", "", "", "");
            Utils.myDB.AddAsistencia(FECHA, "1", "1", persona, "");
            Utils.myDB.update("tAsistencia", "funcionario", rows[i], new String[]{"trato"}, new String[]{rows[i + 1]});
        }
    }

    /** Labores on the session FECHA, shift 1, group 1, opened as the sessions list opens it. */
    Labores labores() {
        Intent intent = new Intent(app, Labores.class).putExtra("fecha", FECHA).putExtra("turno", "1").putExtra("idgrupo", "1");
        return Robolectric.buildActivity(Labores.class, intent).setup().get();
    }

    /** The view the list shows for that row. */
    static View row(Activity screen, int list, int position) {
        ListView rows = screen.findViewById(list);
        return rows.getAdapter().getView(position, null, rows);
    }

    static void tapRow(Activity screen, int list, int position) {
        ((ListView) screen.findViewById(list)).performItemClick(row(screen, list, position), position, position);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run, as the device would, while work goes on in the background. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
    }
}
