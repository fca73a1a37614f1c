/*
 * Shows products whose producto_tipo is "gasto" in a name-sorted grid and sends taps on to other
 * screens. prepararGrid queries dbProductos and attaches a new adapter over lista_productos, which
 * the click handlers index by grid position. A tap opens FichaProducto2Activity. A long press
 * stores the product id in id_producto_elegido, then opens an edit/delete dialog that reads it.
 * onResume reruns the query so changes made in those screens appear on return.
 */
package com.selmenix.mycashflow.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.Adapters.GridViewAdapterProductos;
import com.selmenix.mycashflow.AgregarCajaDeAhorroActivity;
import com.selmenix.mycashflow.BaseDeDatos.dbProductos;
import com.selmenix.mycashflow.BorrarCajaDeAhorroActivity;
import com.selmenix.mycashflow.BorrarProductoActivity;
import com.selmenix.mycashflow.EditarProductoActivity;
import com.selmenix.mycashflow.FichaProducto2Activity;
import com.selmenix.mycashflow.R;

import java.util.List;

public class Fragment_categoria_dinero_gasto extends Fragment {

    private GridView gridView;
    private GridViewAdapterProductos gridAdapter;
    /**
     * Replaced on every prepararGrid. Grid positions index straight into it because the adapter is
     * built over this same list.
     */
    private List<dbProductos> lista_productos;

    /**
     * Written by the long-press handler just before the dialog opens and read when an option is
     * picked, so it holds the last long-pressed product.
     */
    int id_producto_elegido;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categoria_dinero, container, false);

        gridView = (GridView) v.findViewById(R.id.gridView);
        // The grid has to be found first because prepararGrid sets its adapter. On first display
        // the query runs here and again in onResume.
        prepararGrid();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position maps straight to the sorted list, so the third tile gives
                // lista_productos.get(2).
                int id_producto = lista_productos.get(position).id_producto;

                Intent i = new Intent(getActivity(), FichaProducto2Activity.class);
                i.putExtra("id_producto", id_producto);
                startActivity(i);

            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                id_producto_elegido = lista_productos.get(position).id_producto;
                opciones();

                // Returning true consumes the long press, so onItemClick is not also called.
                return true;
            }
        });

        return v;
    }

    /**
     * The two labels come from string resources and a choice is matched back by its text. The
     * labels must differ for only one branch to run.
     */
    private void opciones() {
        final CharSequence[] opciones = {
                getString(R.string.opcion_editar_categoria),
                getString(R.string.opcion_borrar_categoria)};

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String opcion_elegida = (String) opciones[which];
                if (opcion_elegida.compareTo(getString(R.string.opcion_editar_categoria)) == 0) {
                    Intent i = new Intent(getActivity(), EditarProductoActivity.class);
                    i.putExtra("id_producto", id_producto_elegido);
                    startActivity(i);
                }
                if (opcion_elegida.compareTo(getString(R.string.opcion_borrar_categoria)) == 0) {
                    Intent i = new Intent(getActivity(), BorrarProductoActivity.class);
                    i.putExtra("id_producto", id_producto_elegido);
                    startActivity(i);
                    // Finishes the hosting activity right after launching the delete screen, so it
                    // is not left beneath it on the back stack.
                    getActivity().finish();
                }
            }
        });


        builder.show();
    }

    /**
     * Requeries on every resume so an edit or delete done in another activity shows in the grid.
     */
    public void onResume() {
        super.onResume();
        prepararGrid();
    }

    private void prepararGrid() {
        String producto_tipo = "gasto";

        // ActiveAndroid binds "gasto" to the ? placeholder. No matching rows gives an empty list
        // and an empty grid.
        lista_productos = new Select()
                .from(dbProductos.class)
                .where("producto_tipo = ?", producto_tipo)
                .orderBy("producto_nombre ASC")
                .execute();

        // A fresh adapter is built each time instead of updating the old one.
        gridAdapter = new GridViewAdapterProductos(getActivity(), R.layout.gridview_productos, lista_productos);
        gridView.setAdapter(gridAdapter);
    }



    /**
     * This overload is keyed by a box id. It offers the box edit and delete labels and opens
     * AgregarCajaDeAhorroActivity or BorrarCajaDeAhorroActivity with id_caja. The id arrives as a
     * final parameter so the listener can capture it without a field.
     */
    private void opciones(final int id_caja) {
        final CharSequence[] opciones = {
                getString(R.string.opcion_editar_caja),
                getString(R.string.opcion_borrar_caja)};

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String opcion_elegida = (String) opciones[which];
                if (opcion_elegida.compareTo(getString(R.string.opcion_editar_caja)) == 0) {
                    Intent i = new Intent(getActivity(), AgregarCajaDeAhorroActivity.class);
                    i.putExtra("id_caja", id_caja);
                    startActivity(i);
                }
                if (opcion_elegida.compareTo(getString(R.string.opcion_borrar_caja)) == 0) {
                    Intent i = new Intent(getActivity(), BorrarCajaDeAhorroActivity.class);
                    i.putExtra("id_caja", id_caja);
                    startActivity(i);
                }
            }
        });


        builder.show();
    }
}
