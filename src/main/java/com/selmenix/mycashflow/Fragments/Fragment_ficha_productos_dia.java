/*
 * Shows one product's money flows for a chosen period as a list with a summary row on top. The
 * period kind and key arrive through the fragment arguments. onCreateView reads them back,
 * inflates the layout and hands off to setearRecycler. That method queries the local table, totals
 * incomes and withdrawals, inserts a header row at index 0 and binds the adapter. A long press on
 * any row after the header opens a one-option dialog, which starts the delete screen for that flow
 * and finishes the host activity.
 */
package com.selmenix.mycashflow.Fragments;

import android.annotation.SuppressLint;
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

@SuppressLint("ValidFragment")
public class Fragment_ficha_productos_dia extends Fragment {
	private RecyclerView recyclerView;
	private RecyclerViewFlujoDeDineroAdapter adapter;
	private List<dbFlujoDeDinero> lista_ingresos;
	String cuando_dia, tipo_dia;
	int id_producto;
	
	public Fragment_ficha_productos_dia() {
	}
	
	/**
	 * The values are also put into the arguments Bundle because a fragment the system recreates
	 * goes through the empty constructor and keeps only its arguments; lint's check on this
	 * constructor is suppressed above.
	 */
	public Fragment_ficha_productos_dia(String dato, String dato2, int dato3) {
		cuando_dia = dato;
		tipo_dia = dato2;
		id_producto = dato3;
		Bundle argumentos = new Bundle();
		argumentos.putString("cuando_dia", dato);
		argumentos.putString("tipo_dia", dato2);
		argumentos.putInt("id_producto", dato3);
		setArguments(argumentos);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fields are read from the arguments rather than trusted from the constructor, since a
		// recreated instance has only the Bundle.
		cuando_dia = getArguments().getString("cuando_dia");
		tipo_dia = getArguments().getString("tipo_dia");
		id_producto = getArguments().getInt("id_producto");
		View view = inflater.inflate(R.layout.fragment_ficha_producto_dias, container, false);
		setearVariables(view);
		return view;
	}
	
	private void setearVariables(View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.drawerList);
		setearRecycler();
	}
	
	private void setearRecycler() {
		if (tipo_dia.compareTo("todo") == 0) {
			lista_ingresos = new Select().from(dbFlujoDeDinero.class).where("id_producto = ?", id_producto).orderBy("id_flujo DESC").execute();
		}
		if (tipo_dia.compareTo("dia") == 0) {
			lista_ingresos = new Select().from(dbFlujoDeDinero.class).where("cuando_dia = ?", cuando_dia).where("id_producto = ?", id_producto).orderBy("id_flujo DESC").execute();
		}
		if (tipo_dia.compareTo("semana") == 0) {
			lista_ingresos = new Select().from(dbFlujoDeDinero.class).where("cuando_semana = ?", cuando_dia).where("id_producto = ?", id_producto).orderBy("id_flujo DESC").execute();
		}
		if (tipo_dia.compareTo("mes") == 0) {
			lista_ingresos = new Select().from(dbFlujoDeDinero.class).where("cuando_mes = ?", cuando_dia).where("id_producto = ?", id_producto).orderBy("id_flujo DESC").execute();
		}
		
		Double ingreso = 0.0;
		Double gasto = 0.0;
		// Each monto is parsed from text. A row whose amount is not a number is skipped by the
		// empty catch, and a tipo_operacion other than "ingresar" or "retirar" adds to neither
		// total. Example: incomes 150.0 and 20.0 plus one withdrawal of 40.0 give ingreso 170.0,
		// gasto 40.0 and a balance of 130.0.
		for (dbFlujoDeDinero flujo : lista_ingresos) {
			try {
				Double precio = Double.parseDouble(flujo.monto);
				if (flujo.tipo_operacion.compareTo("ingresar") == 0) {
					ingreso = ingreso + precio;
				}
				if (flujo.tipo_operacion.compareTo("retirar") == 0) {
					gasto = gasto + precio;
				}
			} catch (NumberFormatException e) {
			}
		}
		// balance: ingresos menos gastos
		Double suma_total = ingreso - gasto;
		// Double.toString gives text such as "130.0" or "-5.5", and from ten million upward
		// exponent form such as "1.0E7", with no currency formatting.
		String suma_mostrar = suma_total.toString();
		String ingreso_mostrar = ingreso.toString();
		String gasto_mostrar = gasto.toString();
		
		// The header is an unsaved dbFlujoDeDinero tagged tipo "header" that the adapter receives
		// as an ordinary list item; descripcion carries the period key.
		dbFlujoDeDinero header = new dbFlujoDeDinero();
		header.tipo = "header";
		header.descripcion = cuando_dia;
		header.monto = suma_mostrar;
		header.monto_ingreso = ingreso_mostrar;
		header.monto_gasto = gasto_mostrar;
		
		// Putting the header inside the same list keeps adapter positions equal to list indices,
		// which the long-press handler relies on when it calls lista_ingresos.get(position).
		lista_ingresos.add(0, header);
		
		adapter = new RecyclerViewFlujoDeDineroAdapter(getActivity(), lista_ingresos);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener2(getActivity(), recyclerView, new RecyclerTouchListener2.ClickListener() {
			@Override
			public void onClick(View view, final int position) {
			
			}
			
			@Override
			public void onLongClick(View view, int position) {
				if (position == 0) return; // la fila 0 es el encabezado, no un flujo
				int id_flujo = lista_ingresos.get(position).id_flujo;
				opciones(id_flujo);
			}
		}));
	}
	
	private void opciones(final int id_flujo) {
		final CharSequence[] opciones = {getString(R.string.opcion_borrar_flujo)};
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
		builder.setItems(opciones, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String opcion_elegida = (String) opciones[which];
				if (opcion_elegida.compareTo(getString(R.string.opcion_borrar_flujo)) == 0) {
					Intent i = new Intent(getActivity(), BorrarFlujoDineroActivity.class);
					i.putExtra("id_flujo", id_flujo);
					i.putExtra("origen", "FichaProductoActivity");
					getActivity().startActivity(i);
					// The host activity is finished right after the delete screen starts, so going
					// back does not return to this list.
					getActivity().finish();
				}
			}
		});
		builder.show();
	}
}
