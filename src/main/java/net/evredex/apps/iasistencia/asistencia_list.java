/*
 * Lists the stored attendance sheets from Utils.myDB.getAsistenciasH and, when one is tapped,
 * opens Labores with that sheet's date, shift and group as the "fecha", "turno" and "idgrupo"
 * extras, the same keys activity_faltas reads. The list is loaded once in onCreate.
 */
package net.evredex.apps.iasistencia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.evredex.apps.iasistencia.Classes.cAsistenciaH;
import net.evredex.apps.iasistencia.customAdaptors.assitHCustomAdapter;

public class asistencia_list extends AppCompatActivity {
    ListView lvAsistenciaList;
    ArrayList<cAsistenciaH> AsistenciaList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asistencia_list);

        lvAsistenciaList = findViewById(R.id.lvAsistenciaList);
        // Loaded only here, so sheets added elsewhere appear only after this screen is recreated.
        AsistenciaList = Utils.myDB.getAsistenciasH();
        assitHCustomAdapter _assistAdapter = new assitHCustomAdapter(this, AsistenciaList);
        lvAsistenciaList.setAdapter(_assistAdapter);

        lvAsistenciaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped sheet is fetched from the adapter by its position i.
                cAsistenciaH _asisH = ((assitHCustomAdapter) lvAsistenciaList.getAdapter()).getItem(i);

                Intent intent = new Intent(asistencia_list.this, Labores.class);
                intent.putExtra("fecha",_asisH.fecha);
                intent.putExtra("turno",_asisH.turno);
                intent.putExtra("idgrupo",_asisH.idgrupo);
                startActivity(intent);
            }
        });
    }
}
