/*
 * Runs the app's server jobs against a CompanyServer that each test starts on a free local port
 * from a JSON data file and stops afterwards. The jobs are the sync screen, single table downloads
 * and sending a work session from the labores screen. Each test points the app at that server
 * through startApp, seeds or changes local data, triggers the job and waits for it to finish. It
 * then checks the screen text, the local database and the rows the server received.
 */
package net.evredex.apps.iasistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import net.evredex.apps.iasistencia.Classes.cAsistencia;
import net.evredex.apps.iasistencia.Classes.cPersonal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.CompanyServer;

/**
 * The jobs that talk to the company server, against its stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppFixture {
    /**
     * Replaced in the test that needs an altered data file; stopServer then stops that
     * replacement.
     */
    CompanyServer server;
    String url;

    @Before
    public void startServer() throws Exception {
        server = new CompanyServer("stubs/data.json");
        // Port 0 lets the server choose a free port, and start returns the port actually bound, so
        // the URL is known only after this call.
        url = "http://localhost:" + server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void syncSavesConfigSendsCardChangesAndRefillsTables() throws Exception {
        startApp("server", url);
        // Group 9 is not in the server data, so its absence after sync shows that the table is
        // replaced, not merged.
        Utils.myDB.insert("tGrupos", new String[]{"idGrupo", "nombreGrupo"}, new String[]{"9", "Vieja"});
        // Linking the card queues one local change in change list "0", which the sync must send.
        Utils.SaveTag("00FF10", new cPersonal(null, "103", "Jorge Vega", "", "20", "Empacador"));

        String log = sync();

        assertTrue(log, log.contains("Configuracion OK."));
        assertEquals("'1','2'", Utils.config.get("grupos"));
        assertTrue(log, log.contains("Cambios enviados: 1 de 1."));
        // The sent change is cleared locally, and the refilled personal table links the card to
        // funcionario 103.
        assertTrue(Utils.myDB.getChanges("0").isEmpty());
        assertEquals("103", Utils.myDB.getPersonalByTag("00FF10").funcionario);
        assertTrue(log, log.contains("tPersonal: 4 registros recibidos."));
        assertEquals(3, Utils.myDB.getTratos().size());
        assertNull(Utils.myDB.getGrupoById("9"));
        assertEquals(3, Utils.myDB.getGrupos().size());
        assertEquals(3, Utils.myDB.getFaltas().size());
        assertTrue(log, log.contains("Proceso terminado."));
    }

    @Test
    public void syncStopsWhenTheTerminalIsUnknownOrTheServerIsDown() throws Exception {
        // The server has no terminal with this id and answers 404 to every request, so sync stops
        // before the configuration step and the card change stays queued.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "TERMINAL-X");
        startApp("server", url);
        Utils.SaveTag("00FF10", new cPersonal(null, "103", "Jorge Vega", "", "20", "Empacador"));
        String log = sync();
        assertTrue(log, log.contains("Esta terminal no esta registrada."));
        assertFalse(log, log.contains("Configuracion OK."));
        assertEquals(1, Utils.myDB.getChanges("0").size());

        // With nothing listening on the port, the same sync reports no connection instead.
        server.stop();
        log = sync();
        assertTrue(log, log.contains("No hay conexion en este momento."));
    }

    @Test
    public void aTableThatFailsToDownloadKeepsItsLocalRows() {
        startApp("server", url);
        seed();
        // The server has no data under this procedure name and answers 400, so the table is left
        // as seeded.
        String said = Utils.wsGetDataTable("tFaltas", "sp_AndroidGetNada", "INSERT INTO tFaltas (idFalta, descripcion) VALUES (?, ?)");
        assertEquals("tFaltas: no se pudo descargar, se conservan los datos locales.", said);
        assertEquals(2, Utils.myDB.getFaltas().size());
    }

    @Test
    public void aTableWithARowThatCannotBeStoredKeepsItsLocalRowsAndFreesTheDatabase() throws Exception {
        Path data = Files.createTempFile("data", ".json");
        // Turning every "Permiso" value into null gives a row that cannot be stored; the server
        // from startServer is stopped first so that only the new one runs.
        Files.writeString(data, Files.readString(Path.of("stubs/data.json")).replace("\"Permiso\"", "null"));
        server.stop();
        server = new CompanyServer(data.toString());
        startApp("server", "http://localhost:" + server.start(0));
        seed();
        String said = Utils.wsGetDataTable("tFaltas", "sp_AndroidGetFaltas", "INSERT INTO tFaltas (idFalta, descripcion) VALUES (?, ?)");
        assertEquals("tFaltas: no se pudo descargar, se conservan los datos locales.", said);
        // A failed insert must not leave a transaction open on the shared database.
        assertFalse(Utils.myDB.getWritableDatabase().inTransaction());
        assertEquals("Incapacidad Permiso", Utils.myDB.getFaltas().get(0).getDescription() + " " + Utils.myDB.getFaltas().get(1).getDescription());
    }

    @Test
    public void enviarDeliversEachRowAndClosesTheSession() throws Exception {
        startApp("server", url);
        seed();
        session("100", "T01", "101", "T02");
        Button enviar = labores().findViewById(R.id.LabBtnClose);
        assertEquals("ENVIAR", enviar.getText().toString());
        assertTrue(enviar.isEnabled());

        send(enviar);

        // Received rows are keyed as terminal id, slash, row id, so row 2 sent by TERMINAL-1
        // carries the second trato.
        assertEquals(2, server.asistencias.size());
        assertEquals("T02", server.asistencias.get("TERMINAL-1/2").get("trato").getAsString());
        for (cAsistencia row : Utils.myDB.getAsistencia(FECHA, "1", "1")) {
            // Deleted "9" marks a row as sent, and header estado "9" closes the session, which
            // turns the button into a disabled CERRADO.
            assertEquals("9", row.deleted);
        }
        assertEquals("9", Utils.myDB.getAsistenciaH(FECHA, "1", "1").estado);
        assertEquals("CERRADO", enviar.getText().toString());
        assertFalse(enviar.isEnabled());
    }

    @Test
    public void enviarLeavesARefusedRowPendingAndTheSessionOpen() throws Exception {
        startApp("server", url);
        seed();
        // The empty funcionario makes the server refuse the second row with 400.
        session("100", "T01", "", "T02");
        Button enviar = labores().findViewById(R.id.LabBtnClose);

        send(enviar);

        assertEquals(1, server.asistencias.size());
        // Only the refused row stays "0"; with one row still pending, the header stays open and
        // ENVIAR stays enabled.
        assertEquals("0", Utils.myDB.getAsistencia(FECHA, "1", "1").get(1).deleted);
        assertEquals("0", Utils.myDB.getAsistenciaH(FECHA, "1", "1").estado);
        assertEquals("ENVIAR", enviar.getText().toString());
        assertTrue(enviar.isEnabled());
    }

    private static void send(Button enviar) throws InterruptedException {
        enviar.performClick();
        // idle() runs the work the click posted, so the progress dialog it shows is the latest
        // dialog when fetched; waiting for that dialog to close means the send has finished.
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }

    private String sync() throws InterruptedException {
        Sincronizacion screen = Robolectric.buildActivity(Sincronizacion.class).setup().get();
        screen.findViewById(R.id.syncButton).performClick();
        TextView log = screen.findViewById(R.id.syncLog);
        // The log also ends with "Proceso terminado." when sync stops early, as the unknown
        // terminal test shows, so this wait returns whether or not the sync succeeded.
        waitUntil(() -> log.getText().toString().contains("Proceso terminado."));
        return log.getText().toString();
    }
}
