/*
 * Binds a list of cAsistenciaH records to rows of the assist_row layout, for both a spinner's
 * closed view and its dropdown. The four text views and the lyhead layout are found once per new
 * row and kept in a ViewHolder in the row's tag. Each row shows the group description, fecha, a
 * line with turno and group, and the estado description, and colours its header by estado.
 */
package net.evredex.apps.iasistencia.customAdaptors;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.evredex.apps.iasistencia.Classes.cAsistenciaH;
import net.evredex.apps.iasistencia.R;

public class assitHCustomAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<cAsistenciaH> objects;

    public assitHCustomAdapter(Context applicationContext, ArrayList<cAsistenciaH> obj) {
        this.inflater = LayoutInflater.from(applicationContext);
        this.objects = obj;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter works before data is loaded.
        return objects == null ? 0 : objects.size();
    }

    @Override
    public cAsistenciaH getItem(int i) {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift if the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // This view starts when we click the spinner.
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // And this is the custom view.
    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.assist_row,null);
            holder.textView1 = convertView.findViewById(R.id.textFuncionario);
            holder.textView2 = convertView.findViewById(R.id.textFuncionarioNombre);
            holder.textView3 = convertView.findViewById(R.id.textTrato);
            holder.textView4 = convertView.findViewById(R.id.textCantidad);
            // lyhead is the row's header layout and the only view whose background this adapter
            // changes.
            holder.lyhead = convertView.findViewById(R.id.lyhead);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The group description appears twice: alone here and again inside the turno line below.
        holder.textView1.setText(objects.get(position).getGrupoDescripcion());
        holder.textView2.setText(objects.get(position).fecha);
        // For example, turno "2" and group description "A" give "Turno: 2 Grupo: A".
        holder.textView3.setText(String.format("Turno: %s Grupo: %s",objects.get(position).turno,objects.get(position).getGrupoDescripcion()));
        holder.textView4.setText(objects.get(position).getEsadoDescripcion());

        // estado must not be null; "0" gives yellow, "9" gives green, and any other value sets no
        // colour, so the header keeps whatever background the reused view already had.
        if(objects.get(position).estado.equals("0"))
            holder.lyhead.setBackgroundColor(Color.YELLOW);
        else if(objects.get(position).estado.equals("9"))
            holder.lyhead.setBackgroundColor(Color.GREEN);

        return convertView;

    }

    private class ViewHolder {
        LinearLayout lyhead;
        TextView textView1;
        TextView textView2;
        TextView textView3;
        TextView textView4;
        TextView textView5;
    }
}
