/*
 * Robolectric tests for the sessions list, the Labores screen and the absence screen, run on the
 * state built by AppFixture. Each test starts the app, seeds the local tables, opens a session and
 * then uses the screen's views. It checks both what the rows show and what Utils.myDB holds
 * afterwards. The helpers read a TextView inside a row or screen, open activity_faltas the way
 * Labores launches it, and enter an employee code on that screen.
 */
package net.evredex.apps.iasistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.evredex.apps.iasistencia.Classes.cAsistencia;
import net.evredex.apps.iasistencia.Classes.cItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sessions list, labour assignment and absences.
 */
@RunWith(RobolectricTestRunner.class)
public class LaboresJobsTest extends AppFixture {

    /**
     * Works on any view, so it reads both a row view made by an adapter's getView and a whole
     * screen through its decor view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens activity_faltas from Labores' FALTAS button. */
    private activity_faltas faltas() {
        // activity_faltas is only reached through Labores, so Labores is built first on the FECHA,
        // shift 1, group 1 session.
        Labores labores = labores();
        labores.findViewById(R.id.LabBtnFaltas).performClick();
        // Robolectric records the intent instead of starting it; building activity_faltas from
        // that same intent gives it the extras Labores put there.
        Intent started = shadowOf(labores).getNextStartedActivity();
        return Robolectric.buildActivity(activity_faltas.class, started).setup().get();
    }

    /**
     * Types the code into the employee field and presses the button that adds the absence, so each
     * call is one attempt that may be accepted or refused.
     */
    private static void add(activity_faltas screen, String code) {
        ((TextView) screen.findViewById(R.id.txtEmpleado)).setText(code);
        screen.findViewById(R.id.tFaltas_btn_view).performClick();
    }

    /**
     * Only the FECHA header is open ("0"); the second header, on another date with shift 2 and
     * group 2, is marked closed with estado "9".
     */
    @Test
    public void sessionsListShowsEachHeaderAndOpensLaboresOnIt() {
        startApp();
        seed();
        session("100", "T01");
        Utils.myDB.insert("tAsistenciaH", new String[]{"fecha", "turno", "idGrupo", "estado"}, new String[]{"2026-12-16", "2", "2", "9"});
        asistencia_list list = Robolectric.buildActivity(asistencia_list.class).setup().get();

        // The test expects the closed header at position 0, ahead of the open one inserted before
        // it.
        View closed = row(list, R.id.lvAsistenciaList, 0);
        // Header rows reuse the attendance row layout: group name, date, shift and group text, and
        // open or closed state.
        assertEquals("Cuadrilla Sur", text(closed, R.id.textFuncionario));
        assertEquals("2026-12-16", text(closed, R.id.textFuncionarioNombre));
        assertEquals("Turno: 2 Grupo: Cuadrilla Sur", text(closed, R.id.textTrato));
        assertEquals("Cerrado", text(closed, R.id.textCantidad));
        assertEquals("Abierto", text(row(list, R.id.lvAsistenciaList, 1), R.id.textCantidad));

        // Tapping the open header must start Labores with its date, shift and group, so the new
        // screen's fields and its list come from that header.
        tapRow(list, R.id.lvAsistenciaList, 1);
        Intent started = shadowOf(list).getNextStartedActivity();
        Labores labores = Robolectric.buildActivity(Labores.class, started).setup().get();
        assertEquals(FECHA, text(labores.getWindow().getDecorView(), R.id.ttxtdate));
        assertEquals("1", ((Spinner) labores.findViewById(R.id.tturnoSpinner)).getSelectedItem());
        // The group spinner holds cItem entries, so its selection is compared by id, not by the
        // name it shows.
        assertEquals("1", ((cItem) ((Spinner) labores.findViewById(R.id.tGrupoSpinner)).getSelectedItem()).getId());
        assertEquals("100", text(row(labores, R.id.tlvAssist, 0), R.id.textFuncionario));
    }

    /**
     * Both rows start with an empty trato, which keeps ENVIAR disabled until every row has one.
     */
    @Test
    public void tratoDialogGivesTheRowItsLabourAndEnviarWaitsForEveryRow() {
        startApp();
        seed();
        session("100", "", "101", "");
        Labores labores = labores();
        Button enviar = labores.findViewById(R.id.LabBtnClose);
        for (int i = 0; i < 2; i++) {
            assertFalse(enviar.isEnabled());
            tapRow(labores, R.id.tlvAssist, i);
            Dialog dialog = ShadowDialog.getLatestDialog();
            Spinner tratos = dialog.findViewById(R.id.dTratoTratos);
            // Two entries, one for each trato that seed() stores.
            assertEquals(2, tratos.getAdapter().getCount());
            // Position 1 is the second trato, T02; the quantity at position 1 is expected to be
            // stored as 6.
            tratos.setSelection(1);
            ((Spinner) dialog.findViewById(R.id.spinnerCant)).setSelection(1);
            dialog.findViewById(R.id.dTratoButtonOK).performClick();
            assertFalse(dialog.isShowing());
        }

        // The first row is read back from the database to check that the dialog saved trato code,
        // name and quantity, not just the label.
        cAsistencia first = Utils.myDB.getAsistencia(FECHA, "1", "1").get(0);
        assertEquals("T02 Empaque 6", first.trato + " " + first.tratoNombre + " " + first.cantsimple);
        // The row's label is the trato code in brackets followed by its name.
        assertEquals("(T02) Empaque", text(row(labores, R.id.tlvAssist, 0), R.id.textCantidad));
        assertTrue(enviar.isEnabled());
        assertEquals("ENVIAR", enviar.getText().toString());
    }

    /**
     * Three kinds of row share one list: a plain row with a trato, a row with a photo string, and
     * an absence row.
     */
    @Test
    public void aRecycledRowShowsOnlyItsOwnPhotoAndAbsenceColours() {
        startApp();
        seed();
        session("102", "T01");
        Utils.myDB.AddAsistencia(FECHA, "1", "1", Utils.myDB.getPersonalById("100"), "Zm90bw==");
        Utils.myDB.AddInasistencia(FECHA, "1", "1", Utils.myDB.getPersonalById("101"), "F1");
        Labores labores = labores();
        ListView list = labores.findViewById(R.id.tlvAssist);
        View plain = row(labores, R.id.tlvAssist, 0);

        // One view is passed through positions 1 and 2 and then reused for position 0. Its text
        // colours must match those of a freshly inflated position 0, so colours set for photo or
        // absence rows must not carry over.
        View recycled = list.getAdapter().getView(1, null, list);
        recycled = list.getAdapter().getView(2, recycled, list);
        recycled = list.getAdapter().getView(0, recycled, list);
        for (int id : new int[]{R.id.textTrato, R.id.textCantidad}) {
            assertEquals(((TextView) plain.findViewById(id)).getCurrentTextColor(), ((TextView) recycled.findViewById(id)).getCurrentTextColor());
        }
    }

    /**
     * Funcionario 102 has no row in the session, so an absence can be added for that code.
     */
    @Test
    public void faltasAddsAnAbsenceByCodeAndTypeAndRemovesItOnConfirm() {
        startApp();
        seed();
        session("100", "T01");
        activity_faltas screen = faltas();
        ((Spinner) screen.findViewById(R.id.tFaltaSpinner)).setSelection(1);

        // The type spinner is at position 1, the second seeded type, so the absence is stored as
        // F2 and the field is cleared for the next code.
        add(screen, "102");
        assertEquals("F2", Utils.myDB.getInasistencia(FECHA, "1", "1").get(0).idfalta);
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.txtEmpleado));
        assertEquals("(F2) Permiso", text(row(screen, R.id.FaltasList, 0), R.id.textCantidad));

        tapRow(screen, R.id.FaltasList, 0);
        // Removal happens only after the confirmation's positive button; idle() lets the list
        // refresh that this posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Utils.myDB.getInasistencia(FECHA, "1", "1").isEmpty());
        assertEquals(0, ((ListView) screen.findViewById(R.id.FaltasList)).getAdapter().getCount());
    }

    /**
     * Each refusal is checked by its own message, and at the end no absence may have been stored.
     */
    @Test
    public void faltasRefusesAnEmptyUnknownOrAlreadyReportedCode() {
        startApp();
        seed();
        session("100", "T01");
        activity_faltas screen = faltas();

        // An empty code is flagged on the field itself; codes not in tPersonal, and codes that
        // already have a row in the session, are refused with a toast.
        add(screen, "");
        assertEquals("Requerido", ((TextView) screen.findViewById(R.id.txtEmpleado)).getError().toString());
        add(screen, "999");
        assertEquals("Codigo de Empleado Invalido: 999", ShadowToast.getTextOfLatestToast());
        add(screen, "100");
        assertEquals("Esta persona ya esta reportada: 100", ShadowToast.getTextOfLatestToast());
        assertTrue(Utils.myDB.getInasistencia(FECHA, "1", "1").isEmpty());
    }
}
