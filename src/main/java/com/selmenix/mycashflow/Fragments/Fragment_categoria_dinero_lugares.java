/*
 * Shows places whose lugar_tipo is "gasto" in a grid sorted by lugar_nombre. prepararGrid loads
 * lista_lugares from dbLugares and sets a new adapter on it, and the click handlers look rows up
 * by grid position. A tap opens FichaLugar2Activity with that place's id_lugar. A long press
 * records the id in id_lugar_elegido and shows an options dialog. onResume reloads so the grid
 * reflects changes made on other screens.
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
import com.selmenix.mycashflow.Adapters.GridViewAdapterLugares;
import com.selmenix.mycashflow.BaseDeDatos.dbLugares;
import com.selmenix.mycashflow.FichaLugar2Activity;
import com.selmenix.mycashflow.R;

import java.util.List;

public class Fragment_categoria_dinero_lugares extends Fragment {

    private GridView gridView;
    private GridViewAdapterLugares gridAdapter;
    private List<dbLugares> lista_lugares;

    /**
     * Assigned by the long press before opciones is called, so the dialog listener sees the most
     * recent place.
     */
    int id_lugar_elegido;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categoria_dinero, container, false);

        gridView = (GridView) v.findViewById(R.id.gridView);
        // Must follow the findViewById above, since prepararGrid sets the adapter on gridView.
        prepararGrid();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent i = new Intent(getActivity(), FichaLugar2Activity.class);
                // Uses the list as of the last prepararGrid, in the same order the adapter
                // displays.
                i.putExtra("id_lugar", lista_lugares.get(position).id_lugar);
                startActivity(i);

            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                id_lugar_elegido = lista_lugares.get(position).id_lugar;
                opciones();

                // Returning true consumes the long press, so onItemClick is skipped.
                return true;
            }
        });

        return v;
    }

    /**
     * A tapped option is identified by comparing its label text with the string resources.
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

                }
                if (opcion_elegida.compareTo(getString(R.string.opcion_borrar_categoria)) == 0) {

                }
            }
        });


        builder.show();
    }

    /**
     * Reloading on each resume picks up changes from other activities. On first display it repeats
     * the query from onCreateView.
     */
    public void onResume() {
        super.onResume();
        prepararGrid();
    }

    private void prepararGrid() {
        String lugar_tipo = "gasto";

        lista_lugares = new Select()
                .from(dbLugares.class)
                .where("lugar_tipo = ?", lugar_tipo)
                .orderBy("lugar_nombre ASC")
                .execute();

        // The place grid uses the same tile layout as the product grids, gridview_productos.
        gridAdapter = new GridViewAdapterLugares(getActivity(), R.layout.gridview_productos, lista_lugares);
        gridView.setAdapter(gridAdapter);
    }

}
