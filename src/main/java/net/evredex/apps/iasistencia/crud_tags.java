/*
 * Links NFC cards to employees. While the screen is in the foreground, NFC foreground dispatch
 * sends tag intents back to this activity, and onNewIntent turns the card id into a hex string for
 * ValidateTag. ValidateTag stores the id in Utils.TagId and looks up its owner: an unknown card
 * enables the add button and the code field, and a known card enables the unlink button and keeps
 * the employee in that button's tag. The add and unlink handlers later act on Utils.TagId and that
 * tag, so each scan resets both before they can be used.
 */
package net.evredex.apps.iasistencia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.evredex.apps.iasistencia.Classes.cPersonal;

public class crud_tags extends AppCompatActivity {
    NfcAdapter nfcAdapter;
    Vibrator vibrator;

    TextView crud_txt_msg;
    Button crud_btn_add;
    Button crud_btn_chg;
    LinearLayout crud_layer_detail;

    EditText etFuncionario;

    /**
     * The last unlink confirmation shown; ValidateTag closes it.
     */
    AlertDialog unlinkConfirm;

    /**
     * One listener serves both dialog buttons and tells them apart by the which code.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    cPersonal _personal;

                    // The employee was stored on the button by ValidateTag for a known card; a
                    // newer scan clears it and closes this dialog first.
                    _personal=(cPersonal)crud_btn_chg.getTag();

                    // Removes the link between the last scanned card and this employee.
                    Utils.DeleteTag(Utils.TagId,_personal);
                    // Disabled at once so the same link cannot be removed twice from one scan.
                    crud_btn_chg.setEnabled(false);
                    crud_txt_msg.setText("Se ha dado de baja: "+_personal.funcionario);

                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crud_tags);

        // Null on a device without NFC; onResume and onPause check for it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        crud_txt_msg = findViewById(R.id.crud_txt_msg);
        crud_btn_add = findViewById(R.id.crud_btn_add);
        crud_btn_chg= findViewById(R.id.crud_btn_chg);

        crud_layer_detail= findViewById(R.id.crud_layer_detail);

        etFuncionario = findViewById(R.id.etFuncionario);

        crud_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String _codigo="";
                cPersonal _personal;

                etFuncionario.setError(null);
                _codigo=etFuncionario.getText().toString();
                // An empty code only shows an error on the field; nothing is looked up or saved.
                if (_codigo.equals("")) {
                    etFuncionario.setError("Debe de ingresar el codigo de empleado");
                } else {
                    _personal=Utils.myDB.getPersonalById(_codigo);
                    if (_personal==null) {
                        etFuncionario.setError("Codigo invalido.");
                    } else {
                        // Links the last scanned card to the employee; disabling the button and
                        // hiding the form stop a second link from the same scan.
                        Utils.SaveTag(Utils.TagId, _personal);
                        etFuncionario.setText("");
                        crud_btn_add.setEnabled(false);
                        crud_layer_detail.setVisibility(View.INVISIBLE);
                        crud_txt_msg.setText("Carnet asignado: " + _personal.funcionario + " " + _personal.nombre);
                    }
                }
            }
        });
        crud_btn_chg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(crud_tags.this);
                // Kept so ValidateTag can close this dialog when a new card is read.
                unlinkConfirm = alert.setMessage("Seguro que desea eliminar este Carnet?").setPositiveButton("Si", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });
    }

    /**
     * Resets the screen for a new card, then shows either the registration form or the card's
     * current owner.
     */
    private void ValidateTag(String cardid) {
        cPersonal _personal;

        crud_txt_msg.setText("");
        // Both buttons start disabled and only the one matching the lookup result is enabled
        // again.
        crud_btn_add.setEnabled(false);
        crud_btn_chg.setEnabled(false);
        // Clearing the tag keeps an unlink from acting on the previous card's employee, and closing
        // an open confirmation keeps it from acting on this card.
        crud_btn_chg.setTag(null);
        if (unlinkConfirm != null) {
            unlinkConfirm.dismiss();
        }

        crud_layer_detail.setVisibility(View.INVISIBLE);

        // Stored in Utils.TagId because the add and unlink handlers act on it after this method
        // returns.
        Utils.TagId=cardid;
        _personal=Utils.myDB.getPersonalByTag(cardid);
        if (_personal==null) {
            crud_txt_msg.setText("Este carnet no esta asignado a nadie" + '\n' + "Ingrese la informacion siguiente para registrarlo.");

            crud_btn_add.setEnabled(true);
            // An unassigned card is signalled by two 500 ms pulses with a one-second pause on this
            // thread between them, against one pulse for a known card.
            vibrator.vibrate(500);
            try {
                // Thread sleep
                Thread.sleep(1000);
            } catch (Exception e){}
            vibrator.vibrate(500);

            crud_layer_detail.setVisibility(View.VISIBLE);
        } else {
            crud_txt_msg.setText(_personal.funcionario+": "+_personal.nombre);
            crud_btn_chg.setEnabled(true);
            crud_btn_chg.setTag(_personal);
            vibrator.vibrate(500);
        }
    }

    @Override
    protected void onResume() {
        // SINGLE_TOP makes a scan reach this instance through onNewIntent rather than start a new
        // copy of the screen.
        Intent intent = new Intent(this, crud_tags.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        IntentFilter[] intentFiltersArray = new IntentFilter[] {};
        // A device without NFC has no adapter, and the screen opens without card reads.
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (nfcAdapter != null) {
            // Releases the dispatch enabled in onResume, so cards are only captured while the
            // screen is in front.
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Placeholder only; ValidateTag is called solely with an id read from the tag.
        String cardid = "n/a";
        // Only ACTION_TAG_DISCOVERED intents are handled; any other action leaves the screen
        // unchanged.
        if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            // EXTRA_ID holds the tag's identifier bytes, and their hex form is the key used for
            // lookup and for saving the link.
            cardid = Utils.ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));

            ValidateTag(cardid);
        }
    }
}
