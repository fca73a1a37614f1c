/*
 * Lists every money flow whose id_transferencia is 0 for a chosen period, with a summary row on
 * top, and does not filter by cash box. The constructor stores the period value and kind in the
 * fragment arguments. onCreateView reads them back, inflates the layout and reaches setearRecycler
 * through setearVariables. setearRecycler queries, totals, puts a header first and wires the list.
 * A long press on a flow row calls opciones to offer deleting it.
 */
package com.selmenix.mycashflow.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.Adapters.RecyclerViewFlujoDeDineroAdapter;
import com.selmenix.mycashflow.BaseDeDatos.dbFlujoDeDinero;
import com.selmenix.mycashflow.BorrarFlujoDineroActivity;
import com.selmenix.mycashflow.R;
import com.selmenix.mycashflow.utilidades.RecyclerTouchListener2;

import java.util.List;

public class Fragment_ficha_dias extends Fragment {
    String cuando_dia;
    String tipo_dia;
    private RecyclerView recyclerView;
    private RecyclerViewFlujoDeDineroAdapter adapter;
    private List<dbFlujoDeDinero> lista_ingresos;

    public Fragment_ficha_dias() {
    }

    /**
     * Both values are copied into the arguments Bundle because onCreateView reads them only from
     * there; arguments survive the framework recreating the fragment through the empty
     * constructor.
     */
    public Fragment_ficha_dias(String dato, String dato2) {
        this.cuando_dia = dato;
        this.tipo_dia = dato2;
        Bundle argumentos = new Bundle();
        argumentos.putString("cuando_dia", dato);
        argumentos.putString("tipo_dia", dato2);
        setArguments(argumentos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields are reloaded from the arguments so that a recreated instance gets the same
        // period.
        cuando_dia = getArguments().getString("cuando_dia");
        tipo_dia = getArguments().getString("tipo_dia");
        View view = inflater.inflate(R.layout.fragment_ficha_dias, container, false);
        setearVariables(view);
        return view;
    }

    private void setearVariables(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.drawerList);
        setearRecycler();
    }

    private void setearRecycler() {
        // Only rows with id_transferencia equal to 0 are listed, so flows that carry a transfer id
        // are left out of both the list and the totals.
        int id_transferencia = 0;

        // Sacamos la lista de flujos sin transferencia para el periodo elegido
        if (tipo_dia.compareTo("todo") == 0) {
            lista_ingresos = new Select()
                    .from(dbFlujoDeDinero.class)
                    .where("id_transferencia = ?", id_transferencia)
                    .orderBy("id_flujo DESC")
                    .execute();
        }
        if (tipo_dia.compareTo("dia") == 0) {
            lista_ingresos = new Select()
                    .from(dbFlujoDeDinero.class)
                    .where("id_transferencia = ?", id_transferencia)
                    .where("cuando_dia = ?", cuando_dia)
                    .orderBy("id_flujo DESC")
                    .execute();
        }
        if (tipo_dia.compareTo("semana") == 0) {
            lista_ingresos = new Select()
                    .from(dbFlujoDeDinero.class)
                    .where("id_transferencia = ?", id_transferencia)
                    .where("cuando_semana = ?", cuando_dia)
                    .orderBy("id_flujo DESC")
                    .execute();
        }
        if (tipo_dia.compareTo("mes") == 0) {
            lista_ingresos = new Select()
                    .from(dbFlujoDeDinero.class)
                    .where("id_transferencia = ?", id_transferencia)
                    .where("cuando_mes = ?", cuando_dia)
                    .orderBy("id_flujo DESC")
                    .execute();
        }

        // Only ingresar adds to ingreso and only retirar adds to gasto; a monto that cannot be
        // parsed is skipped. Example: ingresar "80" and retirar "25.5" give ingreso 80.0, gasto
        // 25.5 and monto 54.5.
        Double monto = 0.0;
        Double ingreso = 0.0;
        Double gasto = 0.0;
        for (dbFlujoDeDinero i : lista_ingresos) {
            try {
                Double precio = Double.parseDouble(i.monto);
                if (i.tipo_operacion.compareTo("ingresar") == 0)
                    ingreso += precio;
                if (i.tipo_operacion.compareTo("retirar") == 0)
                    gasto += precio;

            } catch (NumberFormatException e) {
                // It's not a number
            }
        }
        monto = ingreso - gasto;
        String suma_mostrar = monto.toString();
        String ingreso_mostrar = ingreso.toString();
        String gasto_mostrar = gasto.toString();

        // creamos y agregamos nuevo item con el header
        dbFlujoDeDinero header = new dbFlujoDeDinero();
        // The header row exists only in memory and is marked by tipo "header". It holds the period
        // label and the totals as strings from Double.toString. Inserting it at index 0 moves
        // every flow down one position.
        header.tipo = "header";
        header.descripcion = cuando_dia;
        header.monto = suma_mostrar;
        header.monto_ingreso = ingreso_mostrar;
        header.monto_gasto = gasto_mostrar;
        lista_ingresos.add(0, header);

        // The adapter gets this same list, so touch positions index directly into lista_ingresos.
        adapter = new RecyclerViewFlujoDeDineroAdapter(getActivity(), lista_ingresos);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener2(getActivity(),
                recyclerView, new RecyclerTouchListener2.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
            }

            @Override
            public void onLongClick(View view, final int position) {
                if (position == 0) return; // la fila 0 es el encabezado, no un flujo
                // The header occupies index 0 in both the list and the adapter, so this position
                // names the flow that was pressed.
                int id_flujo = lista_ingresos.get(position).id_flujo;
                opciones(id_flujo);
            }
        }));
    }

    /**
     * Shows a one-entry dialog and compares the chosen label with the same string resource to
     * decide the action.
     */
    private void opciones(final int id_flujo) {
        final CharSequence[] opciones = {
                getString(R.string.opcion_borrar_flujo)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom)
        );
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String opcion_elegida = (String) opciones[which];
                if (opcion_elegida.compareTo(getString(R.string.opcion_borrar_flujo)) == 0) {
                    // The deleting activity receives the flow id and the origen tag
                    // "MainActivity". Unlike the cash box screen, the host activity is not
                    // finished here.
                    Intent intent = new Intent(getActivity(), BorrarFlujoDineroActivity.class);
                    intent.putExtra("id_flujo", id_flujo);
                    intent.putExtra("origen", "MainActivity");
                    getActivity().startActivity(intent);
                }
            }
        });
        builder.show();
    }
}
