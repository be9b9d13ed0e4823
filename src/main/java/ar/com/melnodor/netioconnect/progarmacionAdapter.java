/*
 * Feeds a list view with one row per programacionRow, inflating the programacion_row layout only
 * when no recycled view is offered and caching its three child views in a ViewHolder stored as the
 * view's tag. Each bind fills the label, the value and an optional icon, then picks a background
 * from the row's error code. getListData returns the same list reference the adapter reads from,
 * not a copy.
 */
package ar.com.melnodor.netioconnect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class progarmacionAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<programacionRow> listData;

    public final static String STRING = "text";
    /**
     * BOOLEAN is the type string that getView compares against getTipo() to show an icon instead
     * of text.
     */
    public final static String NUMERIC = "numeric";
    public final static String BOOLEAN = "boolean";


    public progarmacionAdapter(Context aContext, ArrayList<programacionRow> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's index, so it follows position rather than identity when the
        // list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.programacion_row, null);
            holder = new ViewHolder();
            holder.variableView = (TextView) convertView.findViewById(R.id.variable);
            holder.valorView = (TextView) convertView.findViewById(R.id.valor);
            holder.valorImg = (ImageView)convertView.findViewById(R.id.imagen);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled views may still hold an icon from an earlier boolean row, so the image is
        // cleared before every bind; otherwise non-boolean rows could show a stale icon.
        holder.valorImg.setImageResource(0);
        // An empty description falls back to the name; getDescripcion() must not return null or
        // this equals call throws.
        if (listData.get(position).getDescripcion().equals("")) {
            holder.variableView.setText(listData.get(position).getNombre());
        }else{
            holder.variableView.setText(listData.get(position).getDescripcion());
        }
        holder.valorView.setText(listData.get(position).getValor());
        // Only the exact string "true" shows the ok icon; any other value, such as "false" or
        // "TRUE", shows cancel, and the text is blanked so only the icon remains.
        if (listData.get(position).getTipo().equals(BOOLEAN)) {
            if (listData.get(position).getValor().equals("true")) {
                holder.valorImg.setImageResource(R.drawable.lista_ok);
            }else{
                holder.valorImg.setImageResource(R.drawable.lista_cancel);
            }
            holder.valorView.setText("");
        }
        // Error 1 gives red, 2 dark gray, and any other code transparent; the final branch also
        // resets a recycled view's color.
        if (listData.get(position).getError()==1){
            convertView.setBackgroundColor(Color.RED);
        }else
        if (listData.get(position).getError()==2){
            convertView.setBackgroundColor(Color.DKGRAY);
        }else{
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView variableView;
        TextView valorView;
        ImageView valorImg;
    }

    public ArrayList<programacionRow> getListData() {
        return listData;
    }


}
