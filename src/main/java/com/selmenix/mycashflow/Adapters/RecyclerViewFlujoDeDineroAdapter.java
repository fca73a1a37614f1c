/*
 * Displays a mixed list of money-flow records in one RecyclerView, with three row kinds chosen by
 * each record's tipo. "header" rows show a name, a net amount coloured by sign, and income and
 * expense totals. "headerProducto" rows show a product or place card. Every other record is a
 * transaction row with its box name, amount, description, date, and an icon and colour for the
 * operation. getItemViewType maps tipo to a view type, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder dispatches on the holder's class. Transaction and
 * product rows run single-row database queries while binding, to turn stored ids into names.
 */
package com.selmenix.mycashflow.Adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbFlujoDeDinero;
import com.selmenix.mycashflow.BaseDeDatos.dbLugares;
import com.selmenix.mycashflow.BaseDeDatos.dbProductos;
import com.selmenix.mycashflow.R;
import com.selmenix.mycashflow.utilidades.FormatoMoneda;

import java.util.Collections;
import java.util.List;

public class RecyclerViewFlujoDeDineroAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<dbFlujoDeDinero> data = Collections.emptyList();
    private Context context;
    private LayoutInflater inflater;

    /**
     * These are only compared inside this class, so any three distinct ints work as view-type ids.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_HEADER = 4;
    private final int VIEW_TYPE_HEADER_PRODUCTO = 5;

    /**
     * This constructor sets only the inflater. context stays null and data stays the empty list.
     */
    public RecyclerViewFlujoDeDineroAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    // data is passed into the constructor
    public RecyclerViewFlujoDeDineroAdapter(Context context, List<dbFlujoDeDinero> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }


    /**
     * Removes the record from the in-memory list and animates its removal, so the list given to
     * the constructor must be mutable.
     */
    public void delete(int position) {
        data.remove(position);
        notifyItemRemoved(position);

    }

    @Override
    public int getItemViewType(int position) {

        int retval;
        retval = VIEW_TYPE_ITEM;

        // A null tipo, or a value matching neither string, yields an ordinary transaction row. The
        // two strings differ, so at most one check can change retval.
        if(data.get(position).tipo != null) {
            if(data.get(position).tipo.compareTo("header") == 0) {
                retval = VIEW_TYPE_HEADER;
            }

            if(data.get(position).tipo.compareTo("headerProducto") == 0) {
                retval = VIEW_TYPE_HEADER_PRODUCTO;
            }
        }

        return retval;

    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each of the three view types maps to one layout and holder class. Any other viewType
        // would return a null holder, but getItemViewType only produces these three.
        RecyclerView.ViewHolder holder = null;
        View view = null;

        if (viewType == VIEW_TYPE_ITEM) {
            view = inflater.inflate(R.layout.rv_ingreso_retiro_dinero, parent, false);
            holder = new MyViewHolder(view);
        }

        if (viewType == VIEW_TYPE_HEADER) {
            view = inflater.inflate(R.layout.header_flujo, parent, false);
            holder = new HeaderViewHolder(view);
        }

        if (viewType == VIEW_TYPE_HEADER_PRODUCTO) {
            view = inflater.inflate(R.layout.gridview_productos, parent, false);
            holder = new HeaderProductoViewHolder(view);
        }

        return holder;

    }

    // binds the data to the views for each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        if (holder instanceof RecyclerViewFlujoDeDineroAdapter.MyViewHolder) {

            MyViewHolder itemViewHolder = (MyViewHolder) holder;
            dbFlujoDeDinero current = data.get(position);

            // Fetches the one savings box whose id_caja matches the record's. Its name is read
            // further down, so such a box must exist for every transaction record.
            dbCajasDeAhorro caja_elegida = new Select()
                    .from(dbCajasDeAhorro.class)
                    .where("id_caja = ?", current.id_caja)
                    .executeSingle();

            String p = current.monto;
            if(p == null) p="0";
            // Green is the default colour. tipo_operacion must be non-null, and only "ingresar",
            // "retirar" or "transferencia" change the icon and colour.
            int color = R.color.md_light_green_500;

            if(current.tipo_operacion.compareTo("ingresar") == 0) {

                // Context.getDrawable(int) needs API 21. On older devices the layout's own icon
                // stays in place, but the colour below is still applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    itemViewHolder.imgIngreso.setImageDrawable(context.getDrawable(R.drawable.ic_add_circle_black_48dp));
                }
                color = R.color.md_light_green_500;

            }

            if(current.tipo_operacion.compareTo("retirar") == 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    itemViewHolder.imgIngreso.setImageDrawable(context.getDrawable(R.drawable.ic_remove_circle_black_48dp));
                }
                color = R.color.md_red_400;

            }

            if(current.tipo_operacion.compareTo("transferencia") == 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    itemViewHolder.imgIngreso.setImageDrawable(context.getDrawable(R.drawable.ic_swap_horiz_black_18dp));
                }
                color = R.color.md_light_blue_500;

            }

            // The same colour resource tints both the icon and the card background, so the two
            // always match.
            itemViewHolder.imgIngreso.setColorFilter(context.getResources().getColor(color));
            itemViewHolder.card1.setCardBackgroundColor(context.getResources().getColor(color));

            String precio_formatedo = FormatoMoneda.Convertir(p);

            itemViewHolder.txtNombreCaja.setText(caja_elegida.caja_nombre);
            itemViewHolder.txtMontoIngreso.setText(precio_formatedo);
            itemViewHolder.txtNombreIngreso.setText(current.descripcion);
            itemViewHolder.txtFecha.setText(current.fecha);

        } else if (holder instanceof RecyclerViewFlujoDeDineroAdapter.HeaderViewHolder) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            dbFlujoDeDinero current = data.get(position);
            String p = current.monto;
            String p_ingreso = current.monto_ingreso;
            String p_gasto = current.monto_gasto;
            // Null totals are formatted as zero rather than left blank.
            if(p == null) p="0";
            if(p_ingreso == null) p_ingreso="0";
            if(p_gasto == null) p_gasto="0";

            String precio_formatedo = FormatoMoneda.Convertir(p);
            String precio_ingreso = FormatoMoneda.Convertir(p_ingreso);
            String precio_gasto = FormatoMoneda.Convertir(p_gasto);

            // A header without a descripcion shows a fixed fallback name.
            String nombre = "pepe";
            if(current.descripcion != null) {
                nombre = current.descripcion;
            }

            headerViewHolder.txtNombre.setText(nombre);
            headerViewHolder.txtMonto.setText(precio_formatedo);
            headerViewHolder.txtIngreso.setText(precio_ingreso);
            headerViewHolder.txtGasto.setText(precio_gasto);

            // The net amount is parsed only to choose its colour. If parsing fails, precio stays 0
            // and the amount is shown green.
            Double precio = Double.valueOf(0);

            try {
                precio = Double.parseDouble(p);
            } catch (NumberFormatException e) {

            }

            // Only the net amount is recoloured. The income and expense texts keep their layout
            // colours.
            if(precio < 0) {
                headerViewHolder.txtMonto.setTextColor(context.getResources().getColor(R.color.md_red_500));
            } else {
                headerViewHolder.txtMonto.setTextColor(context.getResources().getColor(R.color.md_light_green_500));
            }

        } else if (holder instanceof RecyclerViewFlujoDeDineroAdapter.HeaderProductoViewHolder) {

            HeaderProductoViewHolder headerViewHolder = (HeaderProductoViewHolder) holder;
            dbFlujoDeDinero current = data.get(position);

            String producto_nombre = null;
            String producto_tipo = null;

            // If both ids are positive, the place lookup runs second and its name and type win.
            // One of them must be positive, because producto_tipo is read below with compareTo.
            if(current.id_producto > 0) {

                dbProductos item = new Select()
                        .from(dbProductos.class)
                        .where("id_producto = ?", current.id_producto)
                        .executeSingle();

                producto_nombre = item.producto_nombre;
                producto_tipo = item.producto_tipo;

            }

            if(current.id_lugar > 0) {

                dbLugares item = new Select()
                        .from(dbLugares.class)
                        .where("id_lugar = ?", current.id_lugar)
                        .executeSingle();

                producto_nombre = item.lugar_nombre;
                producto_tipo = item.lugar_tipo;

            }

            headerViewHolder.txtProducto.setText(producto_nombre);

            // A null amount clears the text, while a present one is formatted like the other rows.
            if(current.monto != null) {
                String precio_formatedo = FormatoMoneda.Convertir(current.monto);
                headerViewHolder.txtMonto.setText(precio_formatedo);
            } else {
                headerViewHolder.txtMonto.setText(null);
            }

            // Unlike transaction rows, only "gasto" and "ingreso" set colours here, matching the
            // product and place grid cards that share this layout.
            if(producto_tipo.compareTo("gasto") == 0) {
                headerViewHolder.card1.setCardBackgroundColor(context.getResources().getColor(R.color.md_red_500));
                headerViewHolder.txtProducto.setTextColor(context.getResources().getColor(R.color.md_red_100));
            }

            if(producto_tipo.compareTo("ingreso") == 0) {
                headerViewHolder.card1.setCardBackgroundColor(context.getResources().getColor(R.color.md_light_green_500));
                headerViewHolder.txtProducto.setTextColor(context.getResources().getColor(R.color.md_light_green_100));
            }

        }
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return data.size();
    }


    // stores and recycles views as they are scrolled off screen
    static class MyViewHolder extends RecyclerView.ViewHolder {

        public CardView card1;
        TextView txtNombreCaja, txtMontoIngreso, txtNombreIngreso, txtFecha;
        ImageView imgIngreso;

        public MyViewHolder(View itemView) {
            super(itemView);
            txtNombreCaja = (TextView) itemView.findViewById(R.id.txtNombreCaja);
            txtMontoIngreso = (TextView) itemView.findViewById(R.id.txtMontoIngreso);
            txtNombreIngreso = (TextView) itemView.findViewById(R.id.txtNombreIngreso);
            txtFecha = (TextView) itemView.findViewById(R.id.txtFecha);
            imgIngreso = (ImageView) itemView.findViewById(R.id.imgIngreso);
            card1 = (CardView) itemView.findViewById(R.id.card1);
        }

    }

    /**
     * Caches the four text views of the header_flujo layout so binding a header does no lookups.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView txtMonto, txtNombre, txtIngreso, txtGasto;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            txtMonto = (TextView) itemView.findViewById(R.id.txtMonto);
            txtNombre = (TextView) itemView.findViewById(R.id.txtNombre);
            txtIngreso = (TextView) itemView.findViewById(R.id.txtIngreso);
            txtGasto = (TextView) itemView.findViewById(R.id.txtGasto);
        }
    }

    /**
     * Uses the gridview_productos layout, so it finds the same card and text ids as the product
     * and place grid cells.
     */
    static class HeaderProductoViewHolder extends RecyclerView.ViewHolder {
        TextView txtProducto;
        TextView txtMonto;
        CardView card1;

        public HeaderProductoViewHolder(View itemView) {

            super(itemView);

            txtMonto = (TextView)itemView.findViewById(R.id.txtMonto);
            txtProducto = (TextView)itemView.findViewById(R.id.txtProducto);
            card1 = (CardView)itemView.findViewById(R.id.card1);

        }

    }

}
