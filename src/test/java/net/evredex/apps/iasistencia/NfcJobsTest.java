/*
 * Robolectric tests for the card screens. They cover taking attendance in Asistencia with a card
 * read and a photo, refusing reads, removing rows, the group filter, linking and unlinking cards
 * in crud_tags, and opening these screens on a device without NFC. A card read is delivered as an
 * ACTION_TAG_DISCOVERED intent whose EXTRA_ID holds the card bytes, and those bytes are turned
 * into upper-case hex to match tagid, for example CARD_100 into "04A20F". The camera is a
 * registered activity that the tests answer themselves: takePhoto writes a JPEG to the file
 * Asistencia chose and returns RESULT_OK.
 */
package net.evredex.apps.iasistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.evredex.apps.iasistencia.Classes.cAsistencia;
import net.evredex.apps.iasistencia.Classes.cChanges;
import net.evredex.apps.iasistencia.Classes.cItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The NFC screens: taking attendance (with the camera), removing it, and linking cards.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest extends AppFixture {

    /** The "media" provider the framework asks to turn the camera's file:// output into a content Uri. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every call with the same content Uri, whatever the method name.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * The other operations return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Starts the app, fills its tables and opens Asistencia on FECHA, shift 1, group 1, VER pressed. */
    private ActivityController<Asistencia> asistencia() {
        startApp();
        seed();
        // Registers an activity with a filter for ACTION_IMAGE_CAPTURE in the default category, so
        // an image-capture intent resolves on this device.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // Registers the provider under the media authority so the framework's call to it succeeds.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        ActivityController<Asistencia> controller = Robolectric.buildActivity(Asistencia.class).setup();
        Asistencia screen = controller.get();
        // Drops intents started during setup, so the next started activity is the one a card read
        // starts.
        shadowOf(screen).clearNextStartedActivities();
        ((TextView) screen.findViewById(R.id.txtdate)).setText(FECHA);
        ((Spinner) screen.findViewById(R.id.turnoSpinner)).setSelection(1);
        screen.findViewById(R.id.assist_btn_view).performClick();
        return controller;
    }

    /** The camera app writes a real JPEG to the file it was given and answers OK. */
    private static void takePhoto(Activity screen) throws Exception {
        // The capture intent is the one the card read started; the assertion fails if anything
        // else was started.
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Asistencia.outputFileUri must already point at the file the screen chose before starting
        // the camera.
        try (FileOutputStream out = new FileOutputStream(Asistencia.outputFileUri.getPath())) {
            // A 1280 by 960 image is large enough for decodeSampledBitmap to scale it down.
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /**
     * newIntent hands the intent to the running screen as a new intent, the way a card read
     * reaches a screen already in front.
     */
    private static void read(ActivityController<? extends Activity> controller, byte[] card) {
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, card));
    }

    private static String footer(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_footer)).getText().toString();
    }

    /**
     * One read of a known card starts the camera, and the photo's result adds the row.
     */
    @Test
    public void knownCardTakesPhotoAndAddsTheRow() throws Exception {
        ActivityController<Asistencia> controller = asistencia();
        Asistencia screen = controller.get();
        assertEquals("Todo listo, proceda a leer los carnets.", footer(screen));

        read(controller, CARD_100);
        // The file is captured before takePhoto because the test expects the screen to delete it
        // once the photo is stored.
        File photo = new File(Asistencia.outputFileUri.getPath());
        takePhoto(screen);

        ArrayList<cAsistencia> rows = Utils.myDB.getAsistencia(FECHA, "1", "1");
        assertEquals(1, rows.size());
        assertEquals("100", rows.get(0).funcionario);
        byte[] jpeg = Base64.decode(rows.get(0).foto, Base64.DEFAULT);
        // decodeSampledBitmap doubles inSampleSize while 1280 / (2 × size) ≥ 320: 1 becomes 2
        // (640), 2 becomes 4 (320), and at 8 (160) it stops. A sample size of 4 gives 320 by 240.
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertFalse(photo.exists());
        // Taking attendance leaves the session header open.
        assertEquals("0", Utils.myDB.getAsistenciaH(FECHA, "1", "1").estado);
        ListView list = screen.findViewById(R.id.lvAssist);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ana Perez", ((TextView) row.findViewById(R.id.textFuncionarioNombre)).getText().toString());
        // A row with a photo ends its trato text with that one character.
        assertTrue(((TextView) row.findViewById(R.id.textTrato)).getText().toString().endsWith(new String(Character.toChars(0x1F4F7))));
    }

    /**
     * No date or shift is set and VER is not pressed, so a card read only shows the prompt in the
     * footer.
     */
    @Test
    public void verNeedsAShiftAndCardsWaitForVer() {
        startApp();
        seed();
        ActivityController<Asistencia> controller = Robolectric.buildActivity(Asistencia.class).setup();
        Asistencia screen = controller.get();
        read(controller, CARD_100);
        assertEquals("Debe de ingresar Fecha/Turno y presionar el boton VER", footer(screen));

        screen.findViewById(R.id.assist_btn_view).performClick();
        // VER with no shift chosen is refused, and a card read after it still stores nothing.
        assertEquals("Error en el Turno", footer(screen));
        read(controller, CARD_100);
        // The date field was left as the screen opened it, so the check uses today's date with
        // shift 1 and group 1.
        assertTrue(Utils.myDB.getAsistencia(Utils.getFecha(), "1", "1").isEmpty());
    }

    @Test
    public void unknownRepeatedAndClosedSessionCardsAreRefused() throws Exception {
        ActivityController<Asistencia> controller = asistencia();
        Asistencia screen = controller.get();
        // CARD_FREE matches no tagid, so it is refused with a toast before any camera is started.
        read(controller, CARD_FREE);
        assertEquals("Este carnet no esta activo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        read(controller, CARD_100);
        takePhoto(screen);
        // A second read of the same card in the session is refused without starting the camera.
        read(controller, CARD_100);
        assertEquals("Esta persona ya le fue tomada la asistencia.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Closing the header in the database and pressing VER again makes the screen load the
        // closed state.
        Utils.myDB.update("tAsistenciaH", "fecha", FECHA, new String[]{"estado"}, new String[]{"9"});
        screen.findViewById(R.id.assist_btn_view).performClick();
        assertEquals("Esta asistencia ya se encuentra cerrada.", footer(screen));
        // These bytes read as funcionario 101's seeded tagid; in a closed session the footer adds
        // a second line and no row is stored.
        read(controller, new byte[]{0x0B, 0x1C, 0x2D, 0x3E});
        assertEquals("Esta asistencia ya se encuentra cerrada.\nNo puede registar.", footer(screen));
        assertEquals(1, Utils.myDB.getAsistencia(FECHA, "1", "1").size());
    }

    @Test
    public void gruposConfigNarrowsTheGroupList() {
        // The groups setting holds a list of quoted ids; only groups 2 and 3 are offered, with
        // group 2 first.
        startApp("grupos", "'2','3'");
        seed();
        Spinner grupos = Robolectric.buildActivity(Asistencia.class).setup().get().findViewById(R.id.GrupoSpinner);
        assertEquals(2, grupos.getAdapter().getCount());
        assertEquals("2", ((cItem) grupos.getAdapter().getItem(0)).getId());
    }

    @Test
    public void tappingARowAndConfirmingRemovesIt() throws Exception {
        ActivityController<Asistencia> controller = asistencia();
        Asistencia screen = controller.get();
        read(controller, CARD_100);
        takePhoto(screen);

        // Tapping a row asks for confirmation with the person's name at the end of the message;
        // the row is deleted only after the positive button, and idle() runs the list refresh.
        tapRow(screen, R.id.lvAssist, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith("Ana Perez"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(Utils.myDB.getAsistencia(FECHA, "1", "1").isEmpty());
        assertEquals(0, ((ListView) screen.findViewById(R.id.lvAssist)).getAdapter().getCount());
    }

    @Test
    public void anAbsenceRowCannotBeRemovedHere() {
        ActivityController<Asistencia> controller = asistencia();
        Asistencia screen = controller.get();
        // The absence is written straight into the database, and VER is pressed again so the list
        // shows it.
        Utils.myDB.AddInasistencia(FECHA, "1", "1", Utils.myDB.getPersonalById("101"), "F1");
        screen.findViewById(R.id.assist_btn_view).performClick();

        // An absence row gets a toast instead of the delete question, and the session keeps its
        // one row.
        tapRow(screen, R.id.lvAssist, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Este registro tiene una INASISTENCIA"));
        assertEquals(1, Utils.myDB.getAsistencia(FECHA, "1", "1").size());
    }

    @Test
    public void cardIsLinkedReadAgainAndUnlinkedEachChangeQueued() {
        startApp("carnets", "1");
        seed();
        ActivityController<crud_tags> controller = Robolectric.buildActivity(crud_tags.class).setup();
        crud_tags screen = controller.get();
        TextView msg = screen.findViewById(R.id.crud_txt_msg);

        // A card that no one holds opens the detail layer, so an employee code can be entered for
        // it.
        read(controller, CARD_FREE);
        assertTrue(msg.getText().toString().startsWith("Este carnet no esta asignado a nadie"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.crud_layer_detail).getVisibility());
        ((TextView) screen.findViewById(R.id.etFuncionario)).setText("102");
        screen.findViewById(R.id.crud_btn_add).performClick();
        // Linking goes through Utils.SaveTag, which stores the tagid and queues an ALTA change.
        assertEquals("Carnet asignado: 102 Rosa Solis", msg.getText().toString());

        // Reading the same card again now shows its holder.
        read(controller, CARD_FREE);
        assertEquals("102: Rosa Solis", msg.getText().toString());
        screen.findViewById(R.id.crud_btn_chg).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Se ha dado de baja: 102", msg.getText().toString());
        // Unlinking through Utils.DeleteTag clears the tagid, so the card no longer finds anyone.
        assertNull(Utils.myDB.getPersonalByTag("00FF10"));

        // Both changes are queued with estado "0", in link then unlink order, and both carry the
        // card's hex id even though unlinking blanks tPersonal.tagid.
        ArrayList<cChanges> changes = Utils.myDB.getChanges("0");
        assertEquals(2, changes.size());
        assertEquals("102 00FF10 ALTA", changes.get(0).funcionario + " " + changes.get(0).tagid + " " + changes.get(0).transaccion);
        assertEquals("102 00FF10 BAJA", changes.get(1).funcionario + " " + changes.get(1).tagid + " " + changes.get(1).transaccion);
    }

    /**
     * A new read while the unlink question is open must close it without unlinking: the first card
     * stays linked and nothing is queued.
     */
    @Test
    public void aCardReadWhileTheUnlinkQuestionIsOpenClosesTheQuestion() {
        startApp("carnets", "1");
        seed();
        ActivityController<crud_tags> controller = Robolectric.buildActivity(crud_tags.class).setup();
        read(controller, CARD_100);
        controller.get().findViewById(R.id.crud_btn_chg).performClick();
        Dialog question = ShadowDialog.getLatestDialog();

        read(controller, CARD_FREE);
        assertFalse(question.isShowing());
        assertEquals("100", Utils.myDB.getPersonalByTag("04A20F").funcionario);
        assertTrue(Utils.myDB.getChanges("0").isEmpty());
    }

    @Test
    public void cardScreensOpenAndPauseOnADeviceWithoutNfc() {
        // The device reports no NFC feature for this test only; setUpDevice turns it back on for
        // the next test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        startApp("carnets", "1");
        seed();
        ActivityController<Asistencia> asistencia = Robolectric.buildActivity(Asistencia.class).setup();
        ((Spinner) asistencia.get().findViewById(R.id.turnoSpinner)).setSelection(1);
        // VER still reaches the ready state without NFC. The test passes if setup, VER and pause
        // on both card screens throw nothing.
        asistencia.get().findViewById(R.id.assist_btn_view).performClick();
        assertEquals("Todo listo, proceda a leer los carnets.", footer(asistencia.get()));
        asistencia.pause();
        Robolectric.buildActivity(crud_tags.class).setup().pause();
    }

    /**
     * Both refusals are shown as errors on the code field, and neither queues a change.
     */
    @Test
    public void linkRefusesAnEmptyOrUnknownCode() {
        startApp("carnets", "1");
        seed();
        ActivityController<crud_tags> controller = Robolectric.buildActivity(crud_tags.class).setup();
        TextView code = controller.get().findViewById(R.id.etFuncionario);
        read(controller, CARD_FREE);

        // The code field is still empty when the button is first pressed.
        controller.get().findViewById(R.id.crud_btn_add).performClick();
        assertEquals("Debe de ingresar el codigo de empleado", code.getError().toString());
        code.setText("999");
        controller.get().findViewById(R.id.crud_btn_add).performClick();
        assertEquals("Codigo invalido.", code.getError().toString());
        assertTrue(Utils.myDB.getChanges("0").isEmpty());
    }
}
