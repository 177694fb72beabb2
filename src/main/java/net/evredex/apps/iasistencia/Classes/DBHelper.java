/*
 * Stores attendance data in an SQLite database file in the app's external files directory and
 * wraps the reads and writes used by the rest of the app. Most write methods open the writable
 * database, run one insert, update or delete, and close it again. Most readers query, copy cursor
 * columns by position into a plain value object (cAsistencia, cAsistenciaH, cChanges, cTrato,
 * cFaltas, cPersonal, cItem), and then close both cursor and database. Those positions follow the
 * column order in onCreate, so a schema change must be matched in every reader. A version change
 * drops every table and rebuilds the schema empty.
 */
package net.evredex.apps.iasistencia.Classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evredex.apps.iasistencia.Utils;

public class DBHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 5;
    // Database Name
    private static final String DATABASE_NAME = "dbAsistencia";

    public DBHelper(Context context) {
        // getExternalFilesDir(null) returns null when shared storage is unavailable, and then this
        // line throws a NullPointerException before the helper exists.
        super(context, context.getExternalFilesDir(null).getAbsolutePath() + "/" + DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column positions used by the readers: id 0, fecha 1, turno 2, funcionario 3, centrocosto
        // 4, cantsimple 5, cantdoble 6, timestamp 7, trato 8, tratoNombre 9, foto 10, deleted 11,
        // idGrupo 12, idFalta 13.
        String CREATE_TABLE1 = "CREATE TABLE tAsistencia ( id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TEXT, turno TEXT, funcionario TEXT, centrocosto TEXT NULL, cantsimple TEXT NULL,  cantdoble TEXT NULL,   timestamp TEXT NULL,   trato TEXT NULL, tratoNombre TEXT NULL, foto BLOG NULL, deleted TEXT NULL, idGrupo TEXT NULL, idFalta TEXT NULL) ";
        db.execSQL(CREATE_TABLE1);
        // The getAsistencia family filters on fecha and turno first, which this index serves.
        String CREATE_INDEX1  = "CREATE INDEX tAsistencia_fechaturno_idx ON tAsistencia (fecha, turno)";
        db.execSQL(CREATE_INDEX1);
        String CREATE_INDEX2  = "CREATE INDEX tAsistencia_funcionario_idx ON tAsistencia (funcionario)";
        db.execSQL(CREATE_INDEX2);

        // Column order id, fecha, turno, idGrupo, estado matches the cAsistenciaH constructor, so
        // readers pass columns 0 to 4 in sequence.
        String CREATE_TABLE2 = "CREATE TABLE tAsistenciaH ( id INTEGER PRIMARY KEY AUTOINCREMENT, fecha   TEXT, turno   TEXT, idGrupo TEXT NULL, estado  TEXT) ";
        db.execSQL(CREATE_TABLE2);
        String CREATE_INDEX3  = "CREATE INDEX tAsistenciaH_fechaturno_idx ON tAsistenciaH (fecha, turno)";
        db.execSQL(CREATE_INDEX3);

        // Column order matches the cChanges constructor, so getChanges passes columns 0 to 6 in
        // sequence.
        String CREATE_TABLE3 = "CREATE TABLE tChanges ( id INTEGER PRIMARY KEY AUTOINCREMENT, fechahora TEXT, funcionario TEXT, tagid TEXT, transaccion TEXT, supervisor TEXT," +
                               "estado TEXT )";
        db.execSQL(CREATE_TABLE3);
        // Column order id, funcionario, nombre, tagid, puesto, puestoNombre feeds the cPersonal
        // constructor positionally. The two indexes below back getPersonalById and
        // getPersonalByTag.
        String CREATE_TABLE4 = "CREATE TABLE tPersonal ( id INTEGER PRIMARY KEY AUTOINCREMENT, funcionario TEXT, nombre TEXT, tagid TEXT, puesto TEXT, puestoNombre TEXT )";
        db.execSQL(CREATE_TABLE4);

        String CREATE_INDEX4  = "CREATE INDEX tPersonal_funcionario_idx ON tPersonal (funcionario)";
        db.execSQL(CREATE_INDEX4);
        String CREATE_INDEX5  = "CREATE INDEX tPersonal_tagid_idx ON tPersonal (tagid)";
        db.execSQL(CREATE_INDEX5);

        // The idTrato index backs getTrato's lookup by code.
        String CREATE_TABLE5 = "CREATE TABLE tTratos ( id INTEGER PRIMARY KEY AUTOINCREMENT, idTrato TEXT, nombreTrato TEXT)";
        db.execSQL(CREATE_TABLE5);
        String CREATE_INDEX6  = "CREATE INDEX tTratos_trato_idx ON tTratos (idTrato)";
        db.execSQL(CREATE_INDEX6);

        // Readers copy only column 1 (code) and column 2 (name) of this table into cItem and drop
        // the surrogate id.
        String CREATE_TABLE6 = "CREATE TABLE tGrupos ( id INTEGER PRIMARY KEY AUTOINCREMENT, idGrupo TEXT, nombreGrupo TEXT)";
        db.execSQL(CREATE_TABLE6);

        // The same code-and-text layout as tGrupos, read as columns 1 and 2 by getFaltas and as
        // all three columns by getFalta.
        String CREATE_TABLE7 = "CREATE TABLE tFaltas ( id INTEGER PRIMARY KEY AUTOINCREMENT, idFalta TEXT, descripcion TEXT)";
        db.execSQL(CREATE_TABLE7);

    }

    /**
     * The old and new versions are ignored. Every table is dropped, which discards all data. IF
     * EXISTS keeps each statement from failing when the object is already gone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String DROP_TABLE1 = "DROP TABLE IF EXISTS tAsistencia";
        db.execSQL(DROP_TABLE1);
        String DROP_INDEX1 = "DROP INDEX IF EXISTS tAsistencia_fechaturno_idx";
        db.execSQL(DROP_INDEX1);
        String DROP_INDEX2 = "DROP INDEX IF EXISTS tAsistencia_fechaturno_idx";
        db.execSQL(DROP_INDEX2);

        String DROP_TABLE2 = "DROP TABLE IF EXISTS tAsistenciaH";
        db.execSQL(DROP_TABLE2);
        String DROP_INDEX3 = "DROP INDEX IF EXISTS tAsistenciaH_fechaturno_idx";
        db.execSQL(DROP_INDEX3);

        String DROP_TABLE3 = "DROP TABLE IF EXISTS tChanges";
        db.execSQL(DROP_TABLE3);

        String DROP_TABLE4 = "DROP TABLE IF EXISTS tPersonal";
        db.execSQL(DROP_TABLE4);
        String DROP_INDEX4 = "DROP INDEX IF EXISTS tPersonal_funcionario_idx";
        db.execSQL(DROP_INDEX4);
        String DROP_INDEX5 = "DROP INDEX IF EXISTS tPersonal_tagid_idx";
        db.execSQL(DROP_INDEX5);

        String DROP_TABLE5 = "DROP TABLE IF EXISTS tTratos";
        db.execSQL(DROP_TABLE5);
        String DROP_INDEX6 = "DROP INDEX IF EXISTS tTratos_trato_idx";
        db.execSQL(DROP_INDEX6);

        String DROP_TABLE6 = "DROP TABLE IF EXISTS tGrupos";
        db.execSQL(DROP_TABLE6);

        String DROP_TABLE7 = "DROP TABLE IF EXISTS tFaltas";
        db.execSQL(DROP_TABLE7);

        // Rebuilds all tables and indexes empty, exactly as on first install.
        this.onCreate(db);
    }

    /**
     * Fields and Values are parallel arrays, and Values needs at least Fields.length entries.
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. The database is
     * closed after every call.
     */
    public long insert(String table, String[] Fields, String[] Values ) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        for(int i=0; i<Fields.length; i++ ){
            values.put(Fields[i], Values[i]);
        }

        long newRowId = db.insert(table,
                null,
                values);
        db.close();

        return newRowId;

    }

    /**
     * Inserts the row first, then stores the photo with a separate update keyed by the new id. A
     * non-empty photo therefore costs two open/close cycles. A null Foto throws at equals after
     * the row is already inserted.
     */
    public boolean AddAsistencia(String Fecha, String Turno, String idGrupo, cPersonal persona, String Foto) {

        long newRowId = this.insert("tAsistencia", new String[]{"fecha", "turno", "funcionario", "timestamp", "deleted", "idGrupo"}, new String[]{Fecha, Turno, persona.funcionario, Utils.getFechaHora(), "0", idGrupo});

        // AUTOINCREMENT ids start at 1 and a failed insert yields -1, so any positive id means the
        // row exists. The photo update's result does not affect the return value.
        if( newRowId > 0 ) {
            if( !Foto.equals("") )
                this.insertPhoto("tAsistencia", "id", String.valueOf(newRowId), "foto", Foto);

        return true;
        } else {
            return false;
        }

    }

    /**
     * Returns true whenever execSQL does not throw, including when no row has that id. SQLite
     * matches the column name "Id" to id without regard to case.
     */
    public boolean deleteAsistencia(String id) {

        boolean resultado;

        SQLiteDatabase db = this.getWritableDatabase();

        try {

            String strSQL = "DELETE FROM tAsistencia WHERE Id = ? ";
            String[] params = new String[] { id };
            db.execSQL(strSQL, params);

            resultado = true;

        }catch (Exception e) {
            resultado = false;
        }

        db.close();

        return resultado;
    }

    /**
     * Records an absence: like AddAsistencia but with a reason code and no photo. getInasistencia
     * finds the row only when IdFalta is non-null; a null IdFalta is stored as NULL.
     */
    public boolean AddInasistencia(String Fecha, String Turno, String idGrupo, cPersonal persona, String IdFalta) {

        long newRowId = this.insert("tAsistencia", new String[]{"fecha", "turno", "funcionario", "timestamp", "deleted", "idGrupo", "idFalta"}, new String[]{Fecha, Turno, persona.funcionario, Utils.getFechaHora(), "0", idGrupo, IdFalta});

        return (newRowId > 0);

    }

    /**
     * Sets one column on every row whose keycol equals key. The row count from update is
     * discarded, so the method returns true even when nothing matched. getAsistencia and its
     * variants read the photo back with getBlob and decode it as UTF-8.
     */
    public boolean insertPhoto(String table, String keycol, String key, String field, String value) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(field, value);
        String where = keycol+" = ? ";
        String[] whereArgs = { key };

        db.update(table, values, where, whereArgs);

        db.close();
        return (true);

    }

    /**
     * fields and values are parallel arrays, as in insert. keycol is concatenated into the WHERE
     * clause while key is bound. The result is true regardless of how many rows changed.
     */
    public boolean update(String table, String keycol, String key, String[] fields, String[] values) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        for(int i=0; i<fields.length; i++ ){
            cv.put(fields[i], values[i]);
        }
        String where = keycol+" = ? ";
        String[] whereArgs = {
                key
        };

        db.update(table, cv, where, whereArgs);

        db.close();
        return (true);

    }

    /**
     * Same pattern as deleteAsistencia, applied to tChanges: true unless execSQL throws, even if
     * the id is absent.
     */
    public boolean deleteChange(String ID){

        boolean resultado;

        SQLiteDatabase db = this.getWritableDatabase();

        try {

            String strSQL = "DELETE FROM tChanges WHERE Id = ? ";
            String[] params = new String[] { ID };
            db.execSQL(strSQL, params);

            resultado = true;

        }catch (Exception e) {
            resultado = false;
        }

        db.close();

        return resultado;
    }

    /**
     * The returned cursor stays open and the database is not closed here, so the caller must close
     * the cursor. query is run verbatim with no bind arguments.
     */
    public Cursor getQuery(String query){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);

        return cursor;

    }

    /**
     * Runs any single SQL statement. A failure propagates as an exception, so true means it ran.
     * The database handle is left open.
     */
    public boolean DoCommand(String command) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(command);

        return true;
    }

    /**
     * Each list element must be a Gson LinkedTreeMap of String values. Values are bound in the
     * map's insertion order, so the placeholders in sql must follow the same key order. For
     * example, {"a":"1","b":"2"} binds "1" to ?1 and "2" to ?2. bindString rejects null values.
     * All rows are inserted in one transaction; when a row fails, none of them is kept.
     */
    public void BulkInsert(String sql,List list) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Compiled once and re-bound for each row, so every row must supply the same parameter
        // count.
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                // Clearing first matters when a map has fewer entries than placeholders. For
                // example, with three placeholders and a two-entry map, ?3 becomes NULL instead of
                // keeping the previous row's value.
                statement.clearBindings();
                // Any element that is not a LinkedTreeMap throws ClassCastException here. That
                // skips setTransactionSuccessful, so endTransaction rolls back the earlier rows.
                LinkedTreeMap<String, String> jsonObjects = (LinkedTreeMap<String, String>) list.get(i);
                int indice = 1;
                for (Map.Entry<String, String> entry : jsonObjects.entrySet()) {
                    String value = entry.getValue();
                    statement.bindString(indice, value);
                    indice++;
                }
                statement.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The statement is closed even when a row fails. The database itself stays open.
            statement.close();
        }

    }

    /**
     * Returns every header row, newest id first, or an empty list for an empty table.
     */
    public ArrayList<cAsistenciaH> getAsistenciasH(){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tAsistenciaH ORDER by id DESC", null);

        ArrayList<cAsistenciaH> AsistenciasH_List = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                // Columns 0 to 4 go to the cAsistenciaH constructor in table order.
                AsistenciasH_List.add(new cAsistenciaH(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4) ));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return AsistenciasH_List;

    }

    /**
     * Each matching row overwrites the previous one, so the last row in cursor order wins. The
     * query has no ORDER BY, so that order is not fixed. Returns null when nothing matches. A null
     * argument is rejected by the binding.
     */
    public cAsistenciaH getAsistenciaH(String fecha, String turno, String idGrupo){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tAsistenciaH WHERE Fecha = ? AND Turno = ? AND idGrupo = ?", new String[]{fecha, turno, idGrupo});

        cAsistenciaH asistenciaH = null;

        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                asistenciaH = new cAsistenciaH(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4) );
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return asistenciaH;

    }

    /**
     * Returns attendance and absence rows alike for the date, shift and group, since there is no
     * idFalta filter. Arguments are logged at warning level on every call.
     */
    public ArrayList<cAsistencia> getAsistencia(String fecha, String turno, String idGrupo){

        Log.w("iAssit", fecha+ ";" +turno+";" +idGrupo );

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tAsistencia WHERE Fecha = ? AND Turno = ? AND idGrupo = ?", new String[]{fecha, turno, idGrupo});

        ArrayList<cAsistencia> AsistenciaList = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {

                String trato="";
                String tratoNombre="";
                String foto1="";
                // NULL trato, tratoNombre and foto become "", while the other nullable columns
                // reach cAsistencia as null through getString.
                if (!cursor.isNull(8)) {
                    trato = cursor.getString(8);
                }
                if (!cursor.isNull(9)) {
                    tratoNombre = cursor.getString(9);
                }
                if (!cursor.isNull(10)) {
                    byte[] blob = cursor.getBlob(10);
                    try {
                        // Reverses insertPhoto, which stored the photo string. UTF-8 is always
                        // supported, so the catch does not run in practice.
                        foto1 = new String(blob, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                // Arguments follow cAsistencia's parameter order, not table order: timestamp
                // (column 7) comes after tratoNombre, and idGrupo (column 12) comes before deleted
                // (column 11).
                AsistenciaList.add(new cAsistencia(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), trato, tratoNombre, cursor.getString(7), foto1, cursor.getString(12), cursor.getString(11), cursor.getString(13) ));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();


        return AsistenciaList;

    }

    /**
     * Same mapping as getAsistencia, limited to rows carrying an absence code, such as those from
     * AddInasistencia.
     */
    public ArrayList<cAsistencia> getInasistencia(String fecha, String turno, String idGrupo){

        Log.w("iAssit", fecha+ ";" +turno+";" +idGrupo );

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tAsistencia WHERE Fecha = ? AND Turno = ? AND idGrupo = ? AND IdFalta IS NOT NULL", new String[]{fecha, turno, idGrupo});

        ArrayList<cAsistencia> AsistenciaList = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {

                String trato="";
                String tratoNombre="";
                String foto1="";
                if (!cursor.isNull(8)) {
                    trato = cursor.getString(8);
                }
                if (!cursor.isNull(9)) {
                    tratoNombre = cursor.getString(9);
                }
                if (!cursor.isNull(10)) {
                    byte[] blob = cursor.getBlob(10);
                    try {
                        foto1 = new String(blob, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                AsistenciaList.add(new cAsistencia(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), trato, tratoNombre, cursor.getString(7), foto1, cursor.getString(12), cursor.getString(11), cursor.getString(13) ));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();


        return AsistenciaList;

    }

    /**
     * Same mapping as getAsistencia, limited to one employee's rows for that date, shift and
     * group.
     */
    public ArrayList<cAsistencia> getAsistenciaPersona(String fecha, String turno, String idGrupo, String idFuncionario){

        Log.w("iAssit", fecha+ ";" +turno+";" +idGrupo );

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tAsistencia WHERE Fecha = ? AND Turno = ? AND idGrupo = ? AND Funcionario = ?", new String[]{fecha, turno, idGrupo, idFuncionario});

        ArrayList<cAsistencia> AsistenciaList = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {

                String trato="";
                String tratoNombre="";
                String foto1="";
                if (!cursor.isNull(8)) {
                    trato = cursor.getString(8);
                }
                if (!cursor.isNull(9)) {
                    tratoNombre = cursor.getString(9);
                }
                if (!cursor.isNull(10)) {
                byte[] blob = cursor.getBlob(10);
                try {
                    foto1 = new String(blob, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                }

                AsistenciaList.add(new cAsistencia(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), trato, tratoNombre, cursor.getString(7), foto1, cursor.getString(12), cursor.getString(11), cursor.getString(13) ));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();


        return AsistenciaList;

    }

    /**
     * Rows come back in id order, which is insertion order. String.valueOf turns a null Estado
     * into the text "null", so the query then matches rows whose estado is literally "null"
     * instead of failing to bind.
     */
    public ArrayList<cChanges> getChanges(String Estado){

        String command = "SELECT  * FROM tChanges WHERE Estado = ? ORDER by Id";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(command, new String[]{String.valueOf(Estado)});

        ArrayList<cChanges> ChangesList = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {

                ChangesList.add(new cChanges(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6) ));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return ChangesList;

    }

    /**
     * idTrato is TEXT, so the order is textual: "10" sorts before "9".
     */
    public ArrayList<cTrato> getTratos(){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tTratos ORDER BY idTrato", null);

        ArrayList<cTrato> TratoList = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                TratoList.add(new cTrato(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            } while (cursor.moveToNext());
        }

        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return TratoList;

    }

    /**
     * Returns the last matching row, or null if none matches. The index on idTrato serves this
     * lookup.
     */
    public cTrato getTrato(String id){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tTratos where IdTrato = ?", new String[]{String.valueOf(id)});

        cTrato trato = null;
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                trato = new cTrato(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return trato;

    }

    /**
     * Returns the last row with that code, or null. tFaltas has no index, so this scans the table.
     */
    public cFaltas getFalta(String id){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tFaltas where IdFalta = ?", new String[]{String.valueOf(id)});

        cFaltas falta = null;
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                falta = new cFaltas(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return falta;

    }

    /**
     * Returns the last row with that tag, or null when the tag is unknown.
     */
    public cPersonal getPersonalByTag(String tagid){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tPersonal where TagId = ?", new String[]{String.valueOf(tagid)});

        cPersonal persona = null;
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                persona = new cPersonal(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return persona;

    }

    /**
     * cAsistencia.getFuncionarioNombre calls this once per record. Returns the last matching row,
     * or null.
     */
    public cPersonal getPersonalById(String funcionario){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tPersonal where funcionario = ?", new String[]{String.valueOf(funcionario)});

        cPersonal persona = null;
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                persona = new cPersonal(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return persona;

    }

    /**
     * Orders by code as text, like getTratos, and returns (code, name) pairs.
     */
    public ArrayList<cItem> getGrupos(){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tGrupos ORDER BY IdGrupo", null);

        ArrayList<cItem> GruposList = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                GruposList.add(new cItem(cursor.getString(1), cursor.getString(2)));
            } while (cursor.moveToNext());
        }

        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return GruposList;

    }

    /**
     * Orders by absence code as text and returns (code, description) pairs.
     */
    public ArrayList<cItem> getFaltas(){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tFaltas ORDER BY IdFalta", null);

        ArrayList<cItem> FaltasList = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                FaltasList.add(new cItem(cursor.getString(1), cursor.getString(2)));
            } while (cursor.moveToNext());
        }

        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return FaltasList;

    }

    public ArrayList<cItem> getGrupos(String IdGrupos){

        // IdGrupos is pasted into the IN list, so it must already be comma-separated SQL literals,
        // for example '1','2'.
        String sqlQuery = "SELECT  * FROM tGrupos WHERE idGrupo IN ("+IdGrupos+")  ORDER BY IdGrupo";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(sqlQuery, null);

        ArrayList<cItem> GruposList = new ArrayList<>();
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                GruposList.add(new cItem(cursor.getString(1), cursor.getString(2)));
            } while (cursor.moveToNext());
        }

        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return GruposList;

    }

    /**
     * cAsistenciaH.getGrupoDescripcion calls this. Returns the last matching group as (code,
     * name), or null.
     */
    public cItem getGrupoById(String idGrupo){

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM tGrupos where idGrupo = ?", new String[]{String.valueOf(idGrupo)});

        cItem grupo = null;
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                grupo = new cItem(cursor.getString(1), cursor.getString(2));
            } while (cursor.moveToNext());
        }
        if ((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }

        db.close();

        return grupo;

    }

}
