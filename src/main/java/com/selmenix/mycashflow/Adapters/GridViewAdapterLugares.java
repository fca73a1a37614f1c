/*
 * Renders place records as grid cards that show only the place name. The amount view is hidden on
 * every card. The card background and text colour come from lugar_tipo: red tones for "gasto" and
 * light green tones for "ingreso". Rows are recycled through a ViewHolder kept in the row tag, and
 * the context must be an Activity because the inflater is obtained by casting it.
 */
package com.selmenix.mycashflow.Adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selmenix.mycashflow.BaseDeDatos.dbLugares;
import com.selmenix.mycashflow.R;

import java.util.List;

public class GridViewAdapterLugares extends ArrayAdapter<dbLugares> {

    private Context context;
    private int layoutResourceId;
    private List<dbLugares> data;

    /**
     * The same list object is handed to ArrayAdapter and kept in data, and getView indexes data by
     * position.
     */
    public GridViewAdapterLugares(Context context, int resource, List objects) {
        super(context, resource, objects);

        this.layoutResourceId = resource;
        this.context = context;
        this.data = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // Inflation and the findViewById lookups happen only when no recycled row is supplied.
        // Otherwise the holder is read back from the tag.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.txtProducto = (TextView)row.findViewById(R.id.txtProducto);
            holder.card1 = (CardView)row.findViewById(R.id.card1);
            holder.txtMonto = (TextView)row.findViewById(R.id.txtMonto);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        final dbLugares item = data.get(position);
        holder.txtProducto.setText(item.lugar_nombre);
        // txtMonto exists in the shared layout but is hidden for every place card.
        holder.txtMonto.setVisibility(View.GONE);

        // lugar_tipo must be non-null, since compareTo is called on it. The two checks test
        // different strings, so at most one applies, and any other value sets no colour here.
        if(item.lugar_tipo.compareTo("gasto") == 0) {
            holder.card1.setCardBackgroundColor(context.getResources().getColor(R.color.md_red_500));
            holder.txtProducto.setTextColor(context.getResources().getColor(R.color.md_red_100));
        }

        if(item.lugar_tipo.compareTo("ingreso") == 0) {
            holder.card1.setCardBackgroundColor(context.getResources().getColor(R.color.md_light_green_500));
            holder.txtProducto.setTextColor(context.getResources().getColor(R.color.md_light_green_100));
        }

        return row;

    }

    static class ViewHolder
    {
        TextView txtProducto;
        TextView txtMonto;
        CardView card1;
    }

}
