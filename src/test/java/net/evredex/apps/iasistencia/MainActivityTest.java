/*
 * Robolectric tests for the launcher screen: the state Utils keeps after start-up (terminal id,
 * config, server, database), the permission request, the menu buttons, the carnets item driven by
 * config, and the database backup. Settings go into the "config" preferences through startApp
 * before MainActivity is built, so they are read by Utils.loadConfig.
 */
package net.evredex.apps.iasistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppFixture {

    /**
     * With carnets set to "1" and nothing granted, start-up fills every Utils field and asks for
     * permissions.
     */
    @Test
    public void startLoadsTerminalAndConfigAndAsksPermissions() {
        MainActivity main = startApp("carnets", "1");

        assertEquals(View.VISIBLE, main.findViewById(R.id.optionAssist).getVisibility());
        // Comes from the ANDROID_ID the fixture sets.
        assertEquals("TERMINAL-1", Utils.TerminalId);
        assertEquals("1", Utils.config.get("carnets"));
        // No "server" setting was saved, so Server falls back to the server_url resource.
        assertEquals("http://localhost:8080", Utils.Server);
        assertNotNull(Utils.myDB);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // All nine permissions are asked for together in one request.
        assertEquals(9, asked.length);
        assertTrue(Arrays.asList(asked).contains("android.permission.CAMERA"));
    }

    /**
     * Once all nine are granted, start-up asks for none of them, and a saved "server" setting wins
     * over the resource.
     */
    @Test
    public void startAsksNothingOnceGrantedAndTakesTheServerSetting() {
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.CAMERA",
                "android.permission.NFC", "android.permission.VIBRATE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_NETWORK_STATE");
        MainActivity main = startApp("server", "http://localhost:9000");

        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals("http://localhost:9000", Utils.Server);
    }

    @Test
    public void menuButtonsOpenTheirScreensAndSalirFinishes() throws Exception {
        MainActivity main = startApp();
        // Makes starting an activity fail when no activity matches its intent, so each button's
        // target must be declared and resolvable.
        shadowOf(app).checkActivities(true);
        int[] buttons = {R.id.optionAssist, R.id.optionLabor, R.id.optionSync};
        Class<?>[] screens = {Asistencia.class, asistencia_list.class, Sincronizacion.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The started screen is also built, so each one must open on a database with no seeded
            // rows.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup();
        }
        assertFalse(main.isFinishing());
        main.findViewById(R.id.optionExit).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * The item is hidden when carnets is missing or "0"; each startApp call builds a new
     * MainActivity on top of the settings saved so far.
     */
    @Test
    public void carnetsItemShownOnlyWithConfigAndOpensCrudTags() {
        assertFalse(menuItem(startApp(), R.id.action_carnets).isVisible());
        assertFalse(menuItem(startApp("carnets", "0"), R.id.action_carnets).isVisible());

        MainActivity main = startApp("carnets", "1");
        assertTrue(menuItem(main, R.id.action_carnets).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_carnets);
        assertEquals(crud_tags.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * seed() runs first so that the copy can be checked for the three groups.
     */
    @Test
    public void backupWritesACopyOfTheDatabase() {
        MainActivity main = startApp();
        seed();
        shadowOf(main).clickMenuItem(R.id.action_dbBack);

        String said = ShadowToast.getTextOfLatestToast();
        assertTrue(said, said.startsWith("Respaldo guardado en: "));
        // exportDb puts the backup's absolute path after the toast's prefix, so the path is read
        // from the toast text.
        File backup = new File(said.substring("Respaldo guardado en: ".length()));
        assertFalse(backup.getPath().equals(Utils.myDB.getDatabaseName()));
        // Opening the copy read-only as SQLite and counting its groups shows that the whole
        // database file was copied.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor grupos = copy.rawQuery("SELECT nombreGrupo FROM tGrupos ORDER BY idGrupo", null);
        assertEquals(3, grupos.getCount());
        grupos.close();
        copy.close();
    }

    /**
     * The carnets and backup items are looked up on the toolbar's menu.
     */
    private static MenuItem menuItem(MainActivity main, int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }
}
