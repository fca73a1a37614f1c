/*
 * Binds savings-box records to grid cells. Each cell shows the box name, its formatted total and
 * an optional percentage of each income. The name and total are red when the total is negative and
 * green otherwise. getView reuses recycled cells through a ViewHolder stored as the row tag, so
 * the three TextView lookups run once per inflated row. The context passed in must be an Activity,
 * because the inflater is taken from it by a cast.
 */
package com.selmenix.mycashflow.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.R;
import com.selmenix.mycashflow.utilidades.FormatoMoneda;

import java.util.List;

public class GridViewAdapterCajasdeAhorro extends ArrayAdapter<dbCajasDeAhorro> {

    private Context context;
    private int layoutResourceId;
    private List<dbCajasDeAhorro> data;

    /**
     * The untyped List goes to the superclass and is also kept in data, and getView reads items
     * from data, so both refer to the same list object.
     */
    public GridViewAdapterCajasdeAhorro(Context context, int resource, List objects) {
        super(context, resource, objects);

        this.layoutResourceId = resource;
        this.context = context;
        this.data = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // views are looked up once. A reused row gets its holder back from the tag.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.txtNombre = (TextView)row.findViewById(R.id.txtNombre);
            holder.txtMonto = (TextView)row.findViewById(R.id.txtMonto);
            holder.txtPorcentaje = (TextView)row.findViewById(R.id.txtPorcentaje);

            row.setTag(holder);
        }
        else
        {

            holder = (ViewHolder)row.getTag();
        }

        dbCajasDeAhorro item = data.get(position);
        String p = item.suma_caja;
        // A missing total is treated as "0", so it formats as zero and takes the non-negative
        // colours.
        if(p == null) p="0";
        String precio_formatedo = FormatoMoneda.Convertir(p);

        // The percentage line is shown only when porcentaje is non-null and is not exactly the
        // string "0". For example, "15" shows "(15%) de cada ingreso". The comparison is textual,
        // so "0.0" would still be shown.
        if(item.porcentaje != null) {

            if(item.porcentaje.compareTo("0") != 0) {

                String porcentaje = "(" + item.porcentaje + "%) de cada ingreso";
                holder.txtPorcentaje.setText(porcentaje);
                holder.txtPorcentaje.setVisibility(View.VISIBLE);

            } else {

                holder.txtPorcentaje.setVisibility(View.GONE);
            }

        } else {

            holder.txtPorcentaje.setVisibility(View.GONE);

        }

        holder.txtNombre.setText(item.caja_nombre);
        holder.txtMonto.setText(precio_formatedo);

        // If the total does not parse, precio stays 0 and the row falls into the green branch.
        Double precio = Double.valueOf(0);

        try {
            precio = Double.parseDouble(p);
        } catch (NumberFormatException e) {

        }

        // Both branches set colours, so a recycled row never keeps the colours of the item it
        // showed before.
        if(precio < 0) {
            holder.txtMonto.setTextColor(context.getResources().getColor(R.color.md_red_500));
            holder.txtNombre.setTextColor(context.getResources().getColor(R.color.md_red_800));
        } else {
            holder.txtMonto.setTextColor(context.getResources().getColor(R.color.md_light_green_500));
            holder.txtNombre.setTextColor(context.getResources().getColor(R.color.md_light_green_800));
        }

        return row;

    }

    static class ViewHolder
    {
        TextView txtNombre;
        TextView txtMonto;
        TextView txtPorcentaje;
    }

}
