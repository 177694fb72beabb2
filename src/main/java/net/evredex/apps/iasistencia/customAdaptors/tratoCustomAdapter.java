/*
 * Binds a list of cTrato objects to rows of the trato_row layout, for both a spinner's closed view
 * and its dropdown. Each row shows idtrato and, below it, nombretrato unless the two are equal.
 * The two text views are found once per new row and kept in a ViewHolder in the row's tag.
 */
package net.evredex.apps.iasistencia.customAdaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.evredex.apps.iasistencia.Classes.cTrato;
import net.evredex.apps.iasistencia.R;

public class tratoCustomAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<cTrato> objects;

    public tratoCustomAdapter(Context applicationContext, ArrayList<cTrato> obj) {
        this.inflater = LayoutInflater.from(applicationContext);
        this.objects = obj;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter works before data is loaded.
        return objects == null ? 0 : objects.size();
    }

    @Override
    public cTrato getItem(int i) {
        return objects.get(i);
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
            convertView = inflater.inflate(R.layout.trato_row,null);
            holder.textView1 = convertView.findViewById(R.id.textItemId);
            holder.textView2 = convertView.findViewById(R.id.textItemDescription);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView1.setText(objects.get(position).idtrato);
        // idtrato must not be null; with idtrato "7" and nombretrato "7" the second line is blank,
        // while "Poda" would be shown.
        if(!objects.get(position).idtrato.equals(objects.get(position).nombretrato)){
            holder.textView2.setText(objects.get(position).nombretrato);
        }else{
            // Setting the empty string clears text left over from the row that the recycled view
            // showed before.
            holder.textView2.setText("");
        }

        return convertView;

    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift if the list is reordered.
        return i;
    }

    private class ViewHolder {
        TextView textView1;
        TextView textView2;
    }
}
