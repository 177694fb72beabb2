/*
 * Binds a list of cAsistencia records to rows of the assist_row layout, and uses the same row
 * builder for a spinner's closed view and its dropdown. Each new row keeps its four text views in
 * a ViewHolder stored in the view's tag, so recycled rows skip the lookups. A row with an idfalta
 * fetches that entry's descripcion through Utils.myDB and shows it in red. A non-empty foto turns
 * the timestamp green and adds a symbol.
 */
package net.evredex.apps.iasistencia.customAdaptors;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.evredex.apps.iasistencia.Classes.cAsistencia;
import net.evredex.apps.iasistencia.R;
import net.evredex.apps.iasistencia.Utils;

public class assistCustomAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<cAsistencia> objects;
    /**
     * Code point added after the timestamp of rows with a non-empty foto, turned into text by
     * getEmojiByUnicode.
     */
    int unicode = 0x1F4F7;

    public assistCustomAdapter(Context applicationContext, ArrayList<cAsistencia> obj) {
        this.inflater = LayoutInflater.from(applicationContext);
        this.objects = obj;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be built before any data is loaded.
        return objects == null ? 0 : objects.size();
    }

    @Override
    public cAsistencia getItem(int i) {
        // No bounds check, so a position outside the list throws IndexOutOfBoundsException.
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes when the list is reordered.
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
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView1.setText(objects.get(position).funcionario);
        holder.textView2.setText(objects.get(position).getFuncionarioNombre());
        // The timestamp goes into the view with id textTrato, and the trato text goes into
        // textCantidad.
        holder.textView3.setText(objects.get(position).timestamp);
        // A recycled row may still carry another row's red or green, so both start from the
        // colour of the name, which is never changed.
        holder.textView3.setTextColor(holder.textView2.getTextColors());
        holder.textView4.setTextColor(holder.textView2.getTextColors());
        if(objects.get(position).idfalta == null){
            // Without a falta the trato pair is shown, e.g. trato "12" and tratoNombre "X" give
            // "(12) X".
            holder.textView4.setText(String.format("(%s) %s", objects.get(position).trato, objects.get(position).tratoNombre));
        }else{
            // Runs one database lookup each time a row with a falta is bound.
            String descripcion = Utils.myDB.getFalta(objects.get(position).idfalta).descripcion;
            holder.textView4.setText(String.format("(%s) %s", objects.get(position).idfalta, descripcion));
            holder.textView4.setTextColor(Color.RED);
        }
        // foto must not be null here; an empty string keeps the plain timestamp in the colour
        // reset above.
        if (!objects.get(position).foto.equals("")){
            holder.textView3.setTextColor(Color.GREEN);
            holder.textView3.setText(objects.get(position).timestamp + " " + getEmojiByUnicode(unicode));
        }
        return convertView;

    }

    private class ViewHolder {
        TextView textView1;
        TextView textView2;
        TextView textView3;
        TextView textView4;
        TextView textView5;
    }

    /**
     * Character.toChars gives a surrogate pair for code points above 0xFFFF, so the default value
     * yields a two-char string.
     */
    public String getEmojiByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }
}
