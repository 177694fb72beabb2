package net.evredex.apps.iasistencia;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evredex.apps.iasistencia.Classes.DBHelper;
import net.evredex.apps.iasistencia.Classes.cChanges;
import net.evredex.apps.iasistencia.Classes.cItem;
import net.evredex.apps.iasistencia.Classes.cPersonal;
import net.evredex.apps.iasistencia.Classes.cTrato;

/**
 * Shared state of the app (database, terminal id, config, server, last card read) and its
 * helpers: dates, card ids, photos, the database backup and the calls to the company server.
 */
public class Utils {
    public static DBHelper myDB;
    /**
     * The terminal's settings as the server gave them (e.g. "carnets", "grupos").
     */
    public static Map<String, String> config = new HashMap<>();
    public static String TerminalId;
    /**
     * Base URL of the company server: the "server" setting, else the string server_url.
     */
    public static String Server;
    /**
     * Hex id of the last card read.
     */
    public static String TagId;

    /**
     * Longest side, in pixels, that a photo is scaled down to (by powers of two).
     */
    private static final int PHOTO_SIZE = 320;

    public static void getAndroidId(Context context) {
        TerminalId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Opens the database on first use, then reads config and Server from the saved settings.
     */
    public static void loadConfig(Context context) {
        if (myDB == null) {
            myDB = new DBHelper(context.getApplicationContext());
        }
        SharedPreferences settings = settings(context);
        Map<String, String> saved = new HashMap<>();
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            saved.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        config = saved;
        Server = settings.getString("server", context.getString(R.string.server_url));
    }

    public static String getFecha() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String getFechaHora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * A card id as upper-case hex, two digits a byte: {0x04, (byte) 0xA2} gives "04A2".
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static ArrayList<cItem> getTratosList() {
        ArrayList<cItem> tratos = new ArrayList<>();
        for (cTrato trato : myDB.getTratos()) {
            tratos.add(new cItem(trato.idtrato, trato.nombretrato));
        }
        return tratos;
    }

    /**
     * A new file in the app's pictures folder for the camera to write the photo to.
     */
    public static Uri getOutputMediaFileUri(Context context, int type) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        return Uri.fromFile(new File(folder, name));
    }

    public static Bitmap decodeSampledBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PHOTO_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    public static void fileDelete(Context context, Uri uri) {
        new File(uri.getPath()).delete();
    }

    /**
     * Copies the database file to a dated file in Downloads and tells the user where it is.
     */
    public static void exportDb(Context context) {
        try {
            // Opening the database makes sure its file exists.
            myDB.getReadableDatabase().close();
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            File backup = new File(folder, "dbAsistencia_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".db");
            OutputStream out = new FileOutputStream(backup);
            out.write(readAll(new FileInputStream(myDB.getDatabaseName())));
            out.close();
            Toast.makeText(context, "Respaldo guardado en: " + backup.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(context, "No fue posible respaldar la base de datos: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Links the card to the person and queues the change for the server.
     */
    public static void SaveTag(String tagId, cPersonal persona) {
        changeTag(persona, tagId, tagId, "ALTA");
    }

    /**
     * Unlinks the card from the person and queues the change for the server.
     */
    public static void DeleteTag(String tagId, cPersonal persona) {
        changeTag(persona, "", tagId, "BAJA");
    }

    private static void changeTag(cPersonal persona, String newTagId, String tagId, String transaccion) {
        myDB.update("tPersonal", "funcionario", persona.funcionario, new String[]{"tagid"}, new String[]{newTagId});
        myDB.insert("tChanges", new String[]{"fechahora", "funcionario", "tagid", "transaccion", "supervisor", "estado"},
                new String[]{getFechaHora(), persona.funcionario, tagId, transaccion, TerminalId, "0"});
    }

    /**
     * Asks the server for this terminal's settings and saves them. Returns "OK", "NOTVALID" (the
     * terminal is not registered) or "NOCONN" (no answer from the server).
     */
    public static String wsGetConfiguracion(Context context, String terminalId) {
        try {
            HttpURLConnection connection = open(Server + "/api/Assist/Configuracion?terminalid=" + URLEncoder.encode(terminalId, "UTF-8"));
            if (connection.getResponseCode() == 404) {
                return "NOTVALID";
            }
            JSONObject settings = new JSONObject(body(connection));
            SharedPreferences.Editor editor = settings(context).edit();
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                editor.putString(key, settings.getString(key));
            }
            editor.commit();
            loadConfig(context);
            return "OK";
        } catch (Exception e) {
            return "NOCONN";
        }
    }

    /**
     * Sends the pending card changes; each one the server takes is removed here.
     */
    public static String sendChanges() {
        ArrayList<cChanges> changes = myDB.getChanges("0");
        int sent = 0;
        for (cChanges change : changes) {
            JsonObject json = new Gson().toJsonTree(change).getAsJsonObject();
            json.addProperty("terminalid", TerminalId);
            if (sendJSONObjectToURL(Server + "/api/Assist/Changes", json.toString()) == 200) {
                myDB.deleteChange(change.id);
                sent++;
            }
        }
        return String.format("Cambios enviados: %d de %d.", sent, changes.size());
    }

    /**
     * Replaces the local table with the rows the server's procedure gives. The rows' values must
     * stand in the insert's column order. On failure, the download's or a row's, the local rows stay.
     */
    public static String wsGetDataTable(String table, String sp, String insertSql) {
        try {
            HttpURLConnection connection = open(Server + "/api/Assist/DataTable?sp=" + URLEncoder.encode(sp, "UTF-8")
                    + "&terminalid=" + URLEncoder.encode(TerminalId, "UTF-8"));
            List rows = new Gson().fromJson(body(connection), List.class);
            SQLiteDatabase db = myDB.getWritableDatabase();
            db.beginTransaction();
            try {
                myDB.DoCommand("DELETE FROM " + table);
                myDB.BulkInsert(insertSql, rows);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return String.format("%s: %d registros recibidos.", table, rows.size());
        } catch (Exception e) {
            return String.format("%s: no se pudo descargar, se conservan los datos locales.", table);
        }
    }

    /**
     * POSTs the JSON text and returns the HTTP status, or -1 when the server can't be reached.
     */
    public static int sendJSONObjectToURL(String url, String json) {
        try {
            HttpURLConnection connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            connection.disconnect();
            return status;
        } catch (IOException e) {
            return -1;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * The answer's text; throws when the status is not a success.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        return new String(readAll(connection.getInputStream()), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
