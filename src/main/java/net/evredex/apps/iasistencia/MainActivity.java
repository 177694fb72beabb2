/*
 * Main menu screen. On creation it loads the terminal id and the configuration through Utils and
 * asks for any missing permissions. It then connects four buttons to doMenu, which starts the
 * attendance, list or sync screen by class name or closes the app. The options menu shows the
 * card-management item only when the config allows it, and it can also export the database.
 */
package net.evredex.apps.iasistencia;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity {

    NfcAdapter nfcAdapter;
    Vibrator vibrator;
    Context context;

    public static final String ERROR_DETECTED = "No NFC tag detected!";
    public static final String WRITE_SUCCESS = "Text written to the NFC tag successfully!";
    public static final String WRITE_ERROR = "Error during writing, is the NFC tag close enough to your device?";

    /**
     * Request code passed with the permission request, so the result can be matched to it.
     */
    public int RC_ALL_PERM = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These run first, so Utils.config is loaded before onPrepareOptionsMenu reads it.
        Utils.getAndroidId(this);
        Utils.loadConfig(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button is hidden, so its click handler is not reachable from the screen.
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        permisionTask();
        SetButtonEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is hidden first and shown only when config "carnets" equals "1"; a missing key
        // or any other failure is caught, and the item stays hidden.
        menu.findItem(R.id.action_carnets).setVisible(false);
        try {
            String allowsCardsManagement = Utils.config.get("carnets");
            if (allowsCardsManagement.equals("1")) {
                menu.findItem(R.id.action_carnets).setVisible(true);
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_carnets)  {
            // Starts the screen by its class-name string, so the name must match an activity class
            // in this package.
            Intent newActivity = new Intent();
            newActivity.setClassName("net.evredex.apps.iasistencia", "net.evredex.apps.iasistencia.crud_tags");
            startActivity(newActivity);
        }
        else if (id == R.id.action_dbBack) {
            Utils.exportDb(this);
        }

        // The carnets and dbBack branches also fall through to the superclass call.
        return super.onOptionsItemSelected(item);
    }

    private void SetButtonEvents() {
        findViewById(R.id.optionAssist).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doMenu(1);
            }

        });

        findViewById(R.id.optionLabor).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doMenu(2);
            }

        });

        findViewById(R.id.optionSync).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doMenu(3);
            }

        });

        findViewById(R.id.optionExit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doMenu(4);
            }

        });

    }
    /**
     * Maps 1 to Asistencia, 2 to asistencia_list and 3 to Sincronizacion, then starts that class
     * in this package by name; 4 closes this screen, and any other value does nothing.
     */
    private void doMenu(int menuOption) {
        String activityName = "";
        switch (menuOption) {
            case 1:
                activityName = "Asistencia";
                break;
            case 2:
                activityName = "asistencia_list";
                break;
            case 3:
                activityName = "Sincronizacion";
                break;
            case 4:
                finish();
                break;
            default:
                break;
        }
        // Options 4 and default leave the name empty, so no activity is started.
        if (!activityName.equals("")){
            Intent newActivity = new Intent();
            newActivity.setClassName("net.evredex.apps.iasistencia", "net.evredex.apps.iasistencia." + activityName);
            startActivity(newActivity);
        }
    }


    public void permisionTask()
    {
        String[] rationals = {
                "android.permission.INTERNET",
                "android.permission.CAMERA",
                "android.permission.NFC",
                "android.permission.VIBRATE",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.ACCESS_NETWORK_STATE"};

        // Asks only when at least one permission is missing; the rationale string is shown and the
        // result comes back under RC_ALL_PERM.
        boolean granted = EasyPermissions.hasPermissions(this, rationals);
        if(!granted)
        {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.rationale_permisions),
                    RC_ALL_PERM,
                    rationals);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
