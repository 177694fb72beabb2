/*
 * Binds a list of cItem objects to rows of the itemh_custom_layout layout, for both a spinner's
 * closed view and its dropdown. Each row shows the item's id and, below it, the description unless
 * the two are equal. The two text views are found once per new row and kept in a ViewHolder in the
 * row's tag.
 */
package net.evredex.apps.iasistencia.customAdaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.evredex.apps.iasistencia.Classes.cItem;
import net.evredex.apps.iasistencia.R;

public class itemCustomAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<cItem> objects;

    public itemCustomAdapter(Context applicationContext, ArrayList<cItem> obj) {
        this.inflater = LayoutInflater.from(applicationContext);
        this.objects = obj;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter works before data is loaded.
        return objects == null ? 0 : objects.size();
    }

    @Override
    public cItem getItem(int i) {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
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
            convertView = inflater.inflate(R.layout.itemh_custom_layout,null);
            holder.textView1 = convertView.findViewById(R.id.texthItemId);
            holder.textView2 = convertView.findViewById(R.id.texthItemDescription);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView1.setText(objects.get(position).getId());
        // getId must not be null; with id "A1" and description "A1" the second line is blank,
        // while description "Bolt" would be shown.
        if(!objects.get(position).getId().equals(objects.get(position).getDescription())){
            holder.textView2.setText(objects.get(position).getDescription());
        }else{
            // Setting the empty string clears text left over from the row that the recycled view
            // showed before.
            holder.textView2.setText("");
        }

        return convertView;

    }

    private class ViewHolder {
        TextView textView1;
        TextView textView2;
    }
}
