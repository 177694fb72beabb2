/*
 * Runs an NFC attendance screen: the user picks a date, shift and group, then the view button
 * loads that session's records into the list and arms card reading. Each tag read reaches
 * onNewIntent, is turned into a hex ID and looked up as a person, then AddAsistencia checks the
 * session header and the loaded list. Since PhotoRequired is true, the save waits for the camera,
 * and onActivityResult stores the photo as Base64 JPEG with the record. Fecha, Turno, IdGrupo,
 * AsistenciaList, IsReady and currentPersona carry state between these steps. Tags read before a
 * first successful load are refused.
 */
package net.evredex.apps.iasistencia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.evredex.apps.iasistencia.Classes.cAsistencia;
import net.evredex.apps.iasistencia.Classes.cAsistenciaH;
import net.evredex.apps.iasistencia.Classes.cItem;
import net.evredex.apps.iasistencia.Classes.cPersonal;
import net.evredex.apps.iasistencia.customAdaptors.assistCustomAdapter;
import net.evredex.apps.iasistencia.customAdaptors.itemCustomAdapter;

public class Asistencia extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    NfcAdapter nfcAdapter;
    /**
     * Camera request code; it is also passed to Utils.getOutputMediaFileUri, and onActivityResult
     * only saves when the result carries this code.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    TextView date, tv_footer=null;
    DatePickerDialog datePickerDialog;

    Spinner GrupoSpinner,spinner;
    /**
     * The empty first entry makes the spinner start with no shift, which the view button rejects
     * with an error in the footer.
     */
    String[] turnos = { "","1", "2" ,"3"};
    Button assist_btn_view;
    ListView assist_list;
    ArrayList<cAsistencia> AsistenciaList;
    Vibrator vibrator;

    /**
     * These hold the current session selection. getAsistencia re-reads them from the widgets on
     * every load, including after each save, and AddAsistencia and onActivityResult use whatever
     * they hold then.
     */
    String Fecha="",Turno="",IdGrupo="";
    /**
     * Set true by the first load that has a date, shift and group; nothing in this class sets it
     * back to false.
     */
    boolean IsReady=false;

    /**
     * Nothing in this class changes this flag, so every accepted card goes through the camera
     * before it is saved.
     */
    boolean PhotoRequired = true;
    /**
     * Written by takePicture and read in onActivityResult, so the photo location is still known
     * when the camera returns.
     */
    public static Uri outputFileUri;
    /**
     * Holds the person whose record waits for a photo; onActivityResult saves it on success and
     * clears it when the camera is cancelled.
     */
    private cPersonal currentPersona=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asistencia);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Returns null on devices without NFC, which is why onResume and onPause check it before
        // use.
        nfcAdapter=NfcAdapter.getDefaultAdapter(this);

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);


        // Allow file:// URIs to be handed to the camera app on Android N and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // The method is looked up by reflection; any failure is only printed and onCreate
                // goes on.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        tv_footer = findViewById(R.id.tv_footer);
        assist_list = findViewById(R.id.lvAssist);
        date = findViewById(R.id.txtdate);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);


                // The picker opens at today's date. onDateSet writes the chosen date as
                // yyyy-MM-dd, and its zero-based month goes straight into Calendar.set, which is
                // also zero-based.
                datePickerDialog = new DatePickerDialog(Asistencia.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                Calendar c = Calendar.getInstance();
                                c.set(year, monthOfYear, dayOfMonth);
                                String dateFormat = "yyyy-MM-dd";
                                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                                String fechaFormated = sdf.format(c.getTime());
                                date.setText(fechaFormated);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        date.setText(Utils.getFecha());

        spinner = findViewById(R.id.turnoSpinner);


        ArrayAdapter<String> aa = new ArrayAdapter<String>(Asistencia.this, R.layout.spinner_item,turnos);
        aa.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(aa);
        spinner.setOnItemSelectedListener(this);

        GrupoSpinner = findViewById(R.id.GrupoSpinner);
        ArrayList<cItem> GrupoList=null;
        try {
            // When the config has a "grupos" entry, only the groups for that key are listed; when
            // it is absent or the lookup throws, all groups are loaded.
            String key_grupo=Utils.config.get("grupos");
            if(key_grupo!=null){
                 GrupoList = Utils.myDB.getGrupos(key_grupo);
            }else{
                GrupoList = Utils.myDB.getGrupos();
            }
        }catch (Exception ex){
            GrupoList = Utils.myDB.getGrupos();
        }
        itemCustomAdapter taGrupo = new itemCustomAdapter(this,GrupoList);
        GrupoSpinner.setAdapter(taGrupo);

        assist_btn_view=findViewById(R.id.assist_btn_view);
        assist_btn_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_footer.setText("");

                date.setError(null);

                // Only the first failing check is reported, in order: date, then shift, then
                // group.
                Fecha=date.getText().toString();
                Turno=spinner.getSelectedItem().toString();

                // A missing or unexpected selection becomes an empty ID, which the group check
                // then reports.
                try {IdGrupo=((cItem)GrupoSpinner.getSelectedItem()).getId();}catch(Exception ex){IdGrupo="";}

                if(Fecha.equals("")){
                    date.setError("Debe de ingresar una fecha");
                }else if(Turno.equals("")){
                    tv_footer.setText("Error en el Turno");
                }else if(IdGrupo.equals("")){
                    tv_footer.setText("Debe de seleccionar un Grupo");
                }else{
                    // A header with estado "9" is a closed session. The message is only
                    // informative: the list still loads, and AddAsistencia is what refuses new
                    // records.
                    cAsistenciaH asistenciaH = Utils.myDB.getAsistenciaH(Fecha,Turno,IdGrupo);
                    if(asistenciaH!=null){
                        if("9".equals(asistenciaH.estado)){
                            tv_footer.setText("Esta asistencia ya se encuentra cerrada.");
                        }else{
                            tv_footer.setText("Todo listo, proceda a leer los carnets.");
                        }
                    }else{
                        tv_footer.setText("Todo listo, proceda a leer los carnets.");
                    }

                    getAsistencia();
                }



            }
        });
        assist_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                AlertDialog.Builder alert = new AlertDialog.Builder(parent.getContext());
                // A record with an idfalta is tied to an absence and cannot be deleted here; it
                // only shows a toast.
                final cAsistencia thisPerson= ((assistCustomAdapter)assist_list.getAdapter()).getItem(pos);
                if(thisPerson.idfalta==null) {
                    alert.setTitle("Eliminacion de Asistencia");
                    alert.setMessage("Esta seguro que quiere eliminar:\n" + thisPerson.getFuncionarioNombre());
                    alert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Reloading after the delete keeps AsistenciaList in step with the
                            // database, so the duplicate check in AddAsistencia can accept that
                            // person again.
                            Utils.myDB.deleteAsistencia(thisPerson.id);
                            getAsistencia();
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });// End of alert.setNegativeButton
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }else{
                    Toast.makeText(Asistencia.this.getApplicationContext(),"Este registro tiene una INASISTENCIA\nDebe de eliminarse en la opcion de FALTAS de las Labores.",Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    private void getAsistencia(){
        Fecha=date.getText().toString();
        Turno=spinner.getSelectedItem().toString().trim();

        IdGrupo=((cItem)GrupoSpinner.getSelectedItem()).getId();

        // If any value is empty, the list and IsReady keep their earlier state.
        if(!Fecha.equals("") && !Turno.equals("") && !IdGrupo.equals("") ){

            AsistenciaList= Utils.myDB.getAsistencia(Fecha, Turno,IdGrupo);
            assist_list.setAdapter(new assistCustomAdapter(Asistencia.this,AsistenciaList));
                IsReady=true;

        }


    }

    /**
     * An unknown tag gives a toast and two vibrations 750 ms apart; a known one is passed to
     * AddAsistencia, followed by a single vibration. The tag ID is kept in Utils.TagId in both
     * cases.
     */
    private void ValidateTag(String idCarnet){

        if(IsReady){
            Utils.TagId=idCarnet;
            cPersonal persona=Utils.myDB.getPersonalByTag(idCarnet);
            if(persona==null){

                Toast.makeText(Asistencia.this,"Este carnet no esta activo",Toast.LENGTH_LONG).show();
                vibrator.vibrate(500);
                try{Thread.sleep(750);}catch(Exception ex){}
                vibrator.vibrate(500);
            }else{
                AddAsistencia(persona);
                vibrator.vibrate(500);

            }

        }else{
            tv_footer.setText("Debe de ingresar Fecha/Turno y presionar el boton VER");
            Toast.makeText(Asistencia.this,"Complete los parametros y presione VER",Toast.LENGTH_LONG).show();
        }

    }

    private void AddAsistencia(cPersonal persona){
        tv_footer.setText("");
        boolean IsValid=true;

        // The first record for a date, shift and group creates its header with estado "0"; a
        // header with "9" blocks the insert.
        cAsistenciaH asistenciaH = Utils.myDB.getAsistenciaH(Fecha,Turno,IdGrupo);
        if(asistenciaH==null){
            Utils.myDB.insert("tAsistenciaH",new String[]{"fecha","turno","idgrupo","estado"},new String[]{Fecha,Turno,IdGrupo,"0"});
        }else if(asistenciaH.estado.equals("9")){
            tv_footer.setText("Esta asistencia ya se encuentra cerrada.\nNo puede registar.");
            IsValid=false;
        }

        if(IsValid){

            // Duplicates are found by funcionario against the list from the last load, not by a
            // fresh database query.
            for(int i=0;i<AsistenciaList.size();i++){
                if(AsistenciaList.get(i).funcionario.equals(persona.funcionario)){
                    IsValid=false;
                }
            }

            if(!IsValid){
                Toast.makeText(Asistencia.this,"Esta persona ya le fue tomada la asistencia.",Toast.LENGTH_LONG).show();
                tv_footer.setText(persona.nombre+" ya le fue tomada la asistencia");
            }else{
                // With a photo required, the save is deferred: the person is kept here and the
                // record is written in onActivityResult.
                currentPersona=persona;
                if(PhotoRequired){
                    takePicture();
                }else{
                    // Without a photo, the record is stored with an empty photo string.
                    if(Utils.myDB.AddAsistencia(Fecha,Turno,IdGrupo,persona,"")){
                        getAsistencia();
                    }else{
                        tv_footer.setText("Error grabando asistencia.");
                    }


                }
            }
        }
    }

    private void takePicture() {
        outputFileUri = Utils.getOutputMediaFileUri(this,REQUEST_IMAGE_CAPTURE);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // If no app can take the picture, nothing starts and no record is saved for this card.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The photo file is deleted only after the insert succeeds. A failed insert leaves it
            // on disk and says so, as the path without a photo does.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                // The photo is decoded from the saved file, re-encoded and stored with the record.
                // The file is deleted only after a successful insert.
                Uri mImageUri = outputFileUri;
                Bitmap mImage = Utils.decodeSampledBitmap(this,mImageUri);
                String foto = encodeImage(mImage);
                if(currentPersona!=null && Utils.myDB.AddAsistencia(Fecha,Turno,IdGrupo,currentPersona,foto)){
                    getAsistencia();
                    Utils.fileDelete(this,mImageUri);
                }else{
                    tv_footer.setText("Error grabando asistencia.");
                }


            } else {
                // Cancelling clears the pending person, so a later result cannot save a record for
                // them.
                currentPersona=null;
            }
        } catch (Exception ex) {
            Toast.makeText(Asistencia.this, "Error toma de foto", Toast.LENGTH_LONG).show();
            ex.printStackTrace();

        }
    }
    private String encodeImage(Bitmap bm)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100; Base64.DEFAULT breaks the output into lines, so the stored string
        // contains newlines.
        bm.compress(Bitmap.CompressFormat.JPEG,100,baos);
        byte[] b = baos.toByteArray();
        String encImage = Base64.encodeToString(b, Base64.DEFAULT);

        return encImage;
    }

    @Override
    protected void onResume() {
        Intent intent=new Intent(this,Asistencia.class);
        // SINGLE_TOP sends tag intents to this running instance through onNewIntent instead of
        // starting a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,0);
        IntentFilter[] intentFilter=new IntentFilter[]{};
        // Foreground dispatch routes tag reads to this activity only while it is resumed. A
        // device without NFC has no adapter, and the screen opens without card reads.
        if(nfcAdapter!=null){
            nfcAdapter.enableForegroundDispatch(this,pendingIntent,intentFilter,null);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Foreground dispatch must be turned off before the activity finishes pausing, so this
        // call comes before super.onPause.
        if(nfcAdapter!=null){
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only ACTION_TAG_DISCOVERED is handled; the tag's ID bytes become the hex string used to
        // look up the person.
        if(intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            byte arrayBTag[] = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            ValidateTag(Utils.ByteArrayToHexString(arrayBTag));
        }
    }

    /**
     * Selecting a shift does nothing by itself; the choice only takes effect when the view button
     * or a reload reads it.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
