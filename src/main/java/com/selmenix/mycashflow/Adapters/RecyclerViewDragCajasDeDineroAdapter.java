/*
 * Backs a reorderable RecyclerView of savings boxes. Each row shows the box name, its formatted
 * total and an optional percentage of each income, coloured by the sign of the total. The class
 * implements ItemTouchHelperAdapter, so a touch helper calls onItemMove while an item is dragged,
 * onDrop when it is released and onItemDismiss on a swipe. Moves only reorder the in-memory list.
 * onDrop then writes each box's list index into its orden field and saves it. ItemViewHolder tints
 * a row while it is selected and clears the tint afterwards.
 */
package com.selmenix.mycashflow.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.Helper.ItemTouchHelperAdapter;
import com.selmenix.mycashflow.Helper.ItemTouchHelperViewHolder;
import com.selmenix.mycashflow.R;
import com.selmenix.mycashflow.utilidades.FormatoMoneda;

import java.util.Collections;
import java.util.List;

public class RecyclerViewDragCajasDeDineroAdapter extends RecyclerView.Adapter<RecyclerViewDragCajasDeDineroAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

    /**
     * The constructor replaces this default with the caller's list, which must be mutable because
     * onItemMove and onItemDismiss remove and insert elements.
     */
    List<dbCajasDeAhorro> data = Collections.emptyList();
    private Context context;
    private LayoutInflater inflater;

    // data is passed into the constructor
    public RecyclerViewDragCajasDeDineroAdapter(Context context, List<dbCajasDeAhorro> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Every row uses the item_main layout, inflated from the parent's context. viewType is
        // ignored because there is only one row kind.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main, parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {

        dbCajasDeAhorro item = data.get(position);
        String p = item.suma_caja;
        // A null total is shown and coloured as zero.
        if(p == null) p="0";
        String precio_formatedo = FormatoMoneda.Convertir(p);

        // The percentage text appears only for a non-null value other than the exact string "0",
        // and is hidden otherwise. Both cases are handled because holders are reused across
        // positions.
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

        // An unparsable total leaves precio at 0, so the row is coloured green.
        Double precio = Double.valueOf(0);

        try {
            precio = Double.parseDouble(p);
        } catch (NumberFormatException e) {

        }

        // Negative totals get red name and amount. Zero and positive totals get green.
        if(precio < 0) {
            holder.txtMonto.setTextColor(context.getResources().getColor(R.color.md_red_500));
            holder.txtNombre.setTextColor(context.getResources().getColor(R.color.md_red_800));
        } else {
            holder.txtMonto.setTextColor(context.getResources().getColor(R.color.md_light_green_500));
            holder.txtNombre.setTextColor(context.getResources().getColor(R.color.md_light_green_800));
        }


    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final TextView txtNombre;
        public final TextView txtMonto;
        public final TextView txtPorcentaje;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // The name view is looked up by R.id.text in item_main, not by an id named after the
            // field.
            this.txtNombre = (TextView) itemView.findViewById(R.id.text);
            this.txtMonto = (TextView) itemView.findViewById(R.id.txtMonto);
            this.txtPorcentaje = (TextView) itemView.findViewById(R.id.txtPorcentaje);
        }

        @Override
        public void onItemSelected() {
            // A pale amber background marks the row while the touch helper holds it. onItemClear
            // sets colour 0, which is fully transparent.
            itemView.setBackgroundColor(Color.rgb(255, 236, 179));
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the box from the in-memory list only and notifies the RecyclerView so it
        // animates the removal.
        data.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Renumbers from the whole current list rather than from the two positions. For example,
     * dragging the third of boxes A, B, C to the top gives C orden 0, A orden 1 and B orden 2,
     * each saved in turn.
     */
    @Override
    public void onDrop(Integer fromPosition, Integer toPosition) {

        int i;
        new Select().from(dbCajasDeAhorro.class).orderBy("orden ASC").execute();
        i = 0;
        // persist the current list order
        for(dbCajasDeAhorro caja : this.data) {
            caja.orden = i;
            caja.save();
            i++;
        }

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Remove-then-insert shifts the items in between. Moving index 0 to 2 in [A, B, C] removes
        // A to leave [B, C], then inserts it at 2 to give [B, C, A].
        dbCajasDeAhorro prev = data.remove(fromPosition);
        data.add(toPosition, prev);

        // notifyItemMoved lets the RecyclerView animate the single move without rebinding every
        // row. The method always returns false.
        notifyItemMoved(fromPosition, toPosition);

        return false;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }
}
