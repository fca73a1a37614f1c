/*
 * Shows today's money flows from the local ActiveAndroid tables under a totals row, and refreshes
 * those tables from a server. Every resume and every swipe calls IniciarConexion, which turns on
 * the spinner; ejecutarRegistro then checks connectivity and starts recibirDatos. recibirDatos
 * posts the user id and keeps the raw reply in the shared response field. If the reply's
 * ultima_fecha_actualizacion differs from the one stored in dbDatos, or none is stored,
 * GuardarDatos empties four tables and refills them from that same response. It then stores the
 * new date and relaunches MainActivity. A long press on a flow row opens a dialog that sends its
 * id to BorrarFlujoDineroActivity.
 */
package com.selmenix.mycashflow.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.selmenix.mycashflow.Adapters.RecyclerViewFlujoDeDineroAdapter;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbFlujoDeDinero;
import com.selmenix.mycashflow.BaseDeDatos.dbLugares;
import com.selmenix.mycashflow.BaseDeDatos.dbProductos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.BorrarFlujoDineroActivity;
import com.selmenix.mycashflow.MainActivity;
import com.selmenix.mycashflow.R;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.InternetConexion;
import com.selmenix.mycashflow.utilidades.RecyclerTouchListener2;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ficha_dias_hoy extends Fragment {

    private RecyclerView recyclerView;

    //Cargar Datos
    dbDatos datos;
    /**
     * First dbUsuario row; only its id_usuario is used, as the form field sent to the server.
     */
    dbUsuario datosUsuario;
    int id_usuario;
    /**
     * Set by recibirDatos from the reply and written into dbDatos by GuardarDatos, so it must be
     * filled before GuardarDatos runs.
     */
    String ultima_fecha_actualizacion;
    /**
     * Shared by both tasks: reset in recibirDatos.onPreExecute, filled on its background thread,
     * then read by its onPostExecute and again by GuardarDatos.doInBackground.
     */
    String response = null; //respuesta del servidor

    /**
     * Holds the synthetic header at index 0 followed by the stored flows, so adapter positions
     * equal list indices.
     */
    private List<dbFlujoDeDinero> lista_ingresos;
    private RecyclerViewFlujoDeDineroAdapter adapter;

    SwipeRefreshLayout mSwipeRefreshLayout;
    ProgressDialog mProgressDialog;

    boolean actualizar;

    public Fragment_ficha_dias_hoy() {
    }

    public Fragment_ficha_dias_hoy(boolean dato ){
        actualizar = dato;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_ficha_dia_hoy, container, false);

        // The list is built from local data before the user and dbDatos rows are loaded; the
        // server check only starts later, from onResume.
        setearVariables(view);

        datosUsuario =  new Select().from(dbUsuario.class).executeSingle();
        datos = new Select().from(dbDatos.class).executeSingle();
        // A dbUsuario row must exist at this point, because its id is read without a null check.
        id_usuario = datosUsuario.id_usuario;

        return view;
    }

    private void setearVariables(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.drawerList);
        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.md_brown_300, R.color.md_amber_500);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                IniciarConexion();
            }
        });

        // Called once per view creation, so each rebuilt view gets a fresh list, adapter and touch
        // listener.
        setearRecycler();
    }

    public void IniciarConexion(){
        // Se ejecuta en el hilo de la vista para mostrar el indicador de refresco
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                ejecutarRegistro();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each return to this screen checks the server again, including after the delete activity
        // closes.
        IniciarConexion();
    };

    private void setearRecycler() {
        String cuando_dia = "Hoy";
        int id_transferencia = 0;
        // Only today's flows that are not transfers (id_transferencia 0) are listed, newest
        // id_flujo first.
        lista_ingresos = new Select().from(dbFlujoDeDinero.class).where("cuando_dia = ?", cuando_dia ).where("id_transferencia = ?", id_transferencia ).orderBy("id_flujo DESC").execute();

        Double suma_total = 0.00;
        Double ingreso = 0.00;
        Double gasto = 0.00;
        // Rows with "ingresar" add to ingreso and rows with "retirar" add to gasto; any other
        // operation counts in neither. Example: ingresar "100.5", retirar "30" and retirar "abc"
        // give ingreso 100.5 and gasto 30, because "abc" fails to parse and is skipped by the
        // empty catch. The total is then 70.5.
        for (dbFlujoDeDinero i : lista_ingresos) {
            try
            {
                Double precio = Double.parseDouble( i.monto );
                if (i.tipo_operacion.compareTo("ingresar") == 0 ) ingreso = ingreso + precio;
                if (i.tipo_operacion.compareTo("retirar") == 0 )  gasto = gasto + precio;
            }
            catch (NumberFormatException e) {}
        }
        suma_total = ingreso - gasto;
        // Double.toString gives no fixed decimals, so 70.5 shows as "70.5", and values of 10^7 or
        // more use exponent form such as "1.0E7".
        String suma_mostrar = suma_total.toString();
        String ingreso_mostrar = ingreso.toString();
        String gasto_mostrar = gasto.toString();
        // The header is never saved; it exists only in this list and carries the net total, income
        // and expense as strings.
        dbFlujoDeDinero header = new dbFlujoDeDinero();
        header.tipo="header";
        header.descripcion=("Hoy");
        header.monto=suma_mostrar;
        header.monto_ingreso=ingreso_mostrar;
        header.monto_gasto=gasto_mostrar;
        lista_ingresos.add(0, header);

        adapter = new RecyclerViewFlujoDeDineroAdapter(getActivity(), lista_ingresos);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity() ));

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener2(getActivity(),recyclerView, new RecyclerTouchListener2.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
            }

            @Override
            public void onLongClick(View view, int position) {
                if (position == 0) return; // la fila 0 es el encabezado, no un flujo
                // Because the header takes index 0, a touch position maps straight into
                // lista_ingresos with no offset.
                int id_flujo = lista_ingresos.get(position).id_flujo;
                // se ejecuta el dialogo de opciones.
                opciones(id_flujo);
            }
        }));
    }

    private void opciones(final int id_flujo) {
        // The dialog has a single entry. The click handler matches it by comparing against the
        // same string resource, not by index.
        final CharSequence[] opciones ={getString(R.string.opcion_borrar_flujo)};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        builder.setItems( opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String opcion_elegida = (String) opciones[which];
                if(opcion_elegida.compareTo(getString(R.string.opcion_borrar_flujo)) == 0){
                    Intent intent = new Intent(getActivity(), BorrarFlujoDineroActivity.class);
                    intent.putExtra("id_flujo",id_flujo);

                    intent.putExtra("origen","MainActivity");
                    // Unlike the per-place fragment, the host activity is not finished here, so
                    // onResume refreshes this screen when the user comes back.
                    getActivity().startActivity(intent);
                }
            }
        });
        builder.show();
    }


    /**
     * Must run on the main thread, because AsyncTask.execute is called here; IniciarConexion
     * guarantees this by posting to the view. When online, the spinner is turned off later by
     * recibirDatos.onPostExecute.
     */
    public void ejecutarRegistro(){
        if (InternetConexion.isOnline(getActivity()))
            new recibirDatos().execute();
        else {
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getActivity(), R.string.registro_conexion_internet,Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reached when no reply was stored, whether the request threw or returned null.
     */
    private void TiempoDeEsperaAgotado() {
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(getActivity(), getString(R.string.registro_conexion_servidor_error_mensaje),Toast.LENGTH_SHORT).show();
    }

    /**
     * AsyncTask para obtener datos de internet.
     */
    private class recibirDatos extends AsyncTask<String, String, String> {
        final String url = "https://app-server.example/REGISTRODEGASTOS/REPOSITORES/02-App/listar-datos.php";
        /**
         * Sends the form to the URL above; whatever run returns becomes the reply text.
         */
        final PostHttpSSL consulta = new PostHttpSSL();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any earlier reply, so a failed request is not mistaken for a success from the
            // previous refresh.
            response = null;
        }

        @Override
        protected String doInBackground(String... local) {
            try {

                RequestBody formBody = new FormBody.Builder()
                        .add("id_usuario", String.valueOf(id_usuario))
                        .build();
                // Any exception is only printed, which leaves response null so that onPostExecute
                // takes the error path.
                response = consulta.run(url, formBody);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result travels through the response field, not through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(String cod) {
            super.onPostExecute(cod);
            if (getActivity() == null) return; // ya se dejó la pantalla
            if (response != null) {
                Log.e("response", response);
                try {
                    JSONObject json = new JSONObject(response);

                    // If this key is missing, getString throws; the catch below then skips saving,
                    // and the spinner is still stopped.
                    ultima_fecha_actualizacion = json.getString("ultima_fecha_actualizacion");
                    // Example: a stored value "A" and a reply value "A" do nothing, while "A"
                    // against "B", or a null stored value, start GuardarDatos. The comparison is
                    // exact string equality.
                    if (datos.ultima_actualizacion_datos != null) {
                        if (datos.ultima_actualizacion_datos.compareTo(ultima_fecha_actualizacion) != 0) {
                            new GuardarDatos().execute();
                        }
                    } else
                        new GuardarDatos().execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else
                TiempoDeEsperaAgotado();


            // Runs on every path except the early return when the activity is gone.
            mSwipeRefreshLayout.setRefreshing(false);

        }
    }


    /**
     * AsyncTask para guardar datos en la db.
     */
    private class GuardarDatos extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable dialog blocks the screen while the tables are rewritten; it is
            // dismissed in onPostExecute.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(getString(R.string.progress_actualizando));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            if (response != null) {
                Log.e("servidor", response);

                // The four tables are emptied before the reply is parsed. If the top-level JSON
                // below fails to parse, they stay empty and dbDatos is not updated.
                new Delete().from(dbCajasDeAhorro.class).execute();
                new Delete().from(dbFlujoDeDinero.class).execute();
                new Delete().from(dbProductos.class).execute();
                new Delete().from(dbLugares.class).execute();

                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray jarray = null;

                    if (json.has("cajas_de_ahorro")) {
                        jarray = json.getJSONArray("cajas_de_ahorro");
                        // Each element has its own try block, so an entry with a missing or
                        // mistyped field is skipped and the rest are still saved.
                        for (int i = 0; i < jarray.length(); i++) {
                            try {
                                dbCajasDeAhorro p = new dbCajasDeAhorro();

                                JSONObject jsonP;
                                jsonP = jarray.getJSONObject(i);

                                p.id_caja  = jsonP.getInt("id_caja");
                                p.orden = jsonP.getInt("orden");
                                p.caja_nombre = jsonP.getString("caja_nombre");
                                p.porcentaje = jsonP.getString("porcentaje");
                                p.suma_caja = jsonP.getString("suma_caja");

                                // fecha_creacion is a required nested object with fecha and
                                // nombre. fecha_modificacion is optional and is only read when
                                // present.
                                JSONObject fecha_creacion = jsonP.getJSONObject("fecha_creacion");
                                p.fecha_creacion = fecha_creacion.getString("fecha");
                                p.fecha_creacion_nombre = fecha_creacion.getString("nombre");

                                if(jsonP.has("fecha_modificacion")){
                                    JSONObject fecha_modificacion = jsonP.getJSONObject("fecha_modificacion");
                                    p.fecha_modificacion = fecha_modificacion.getString("fecha");
                                    p.fecha_modificacion_nombre = fecha_modificacion.getString("nombre");
                                }

                                p.save();//traslado informacion
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (json.has("flujos_de_dinero")) {
                        jarray = json.getJSONArray("flujos_de_dinero");
                        for (int i = 0; i < jarray.length(); i++) {
                            try {
                                dbFlujoDeDinero p = new dbFlujoDeDinero();

                                JSONObject jsonP;
                                jsonP = jarray.getJSONObject(i);

                                // Flow entries use flat fields, unlike the other three lists;
                                // every key listed here is required for the row to be saved.
                                p.id_flujo  = jsonP.getInt("id_flujo");
                                p.id_producto = jsonP.getInt("id_producto");
                                p.id_lugar = jsonP.getInt("id_lugar");
                                p.id_transferencia = jsonP.getInt("id_transferencia");
                                p.tipo_operacion = jsonP.getString("tipo_operacion");
                                p.id_caja = jsonP.getInt("id_caja");
                                p.monto = jsonP.getString("monto");
                                p.descripcion = jsonP.getString("descripcion");

                                // These period labels are the columns the list screens filter on,
                                // for example cuando_dia "Hoy" in setearRecycler.
                                p.cuando_dia = jsonP.getString("cuando_dia");
                                p.cuando_semana = jsonP.getString("cuando_semana");
                                p.cuando_mes = jsonP.getString("cuando_mes");
                                p.fecha = jsonP.getString("fecha");

                                p.fecha_creacion = jsonP.getString("fecha_creacion");
                                p.fecha_creacion_nombre = jsonP.getString("fecha_creacion_nombre");

                                p.save();//traslado informacion
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (json.has("productos")) {
                        jarray = json.getJSONArray("productos");
                        for (int i = 0; i < jarray.length(); i++) {
                            try {
                                dbProductos p = new dbProductos();

                                JSONObject jsonP;
                                jsonP = jarray.getJSONObject(i);

                                p.id_producto  = jsonP.getInt("id_producto");
                                p.producto_nombre = jsonP.getString("producto_nombre");
                                p.producto_tipo = jsonP.getString("producto_tipo");

                                JSONObject fecha_creacion = jsonP.getJSONObject("fecha_creacion");
                                p.fecha_creacion = fecha_creacion.getString("fecha");
                                p.fecha_creacion_nombre = fecha_creacion.getString("nombre");

                                if(jsonP.has("fecha_modificacion")){
                                    JSONObject fecha_modificacion = jsonP.getJSONObject("fecha_modificacion");
                                    p.fecha_modificacion = fecha_modificacion.getString("fecha");
                                    p.fecha_modificacion_nombre = fecha_modificacion.getString("nombre");
                                }

                                p.save();//traslado informacion
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (json.has("lugares")) {
                        jarray = json.getJSONArray("lugares");
                        for (int i = 0; i < jarray.length(); i++) {
                            try {
                                dbLugares p = new dbLugares();

                                JSONObject jsonP;
                                jsonP = jarray.getJSONObject(i);

                                p.id_lugar  = jsonP.getInt("id_lugar");
                                p.lugar_nombre = jsonP.getString("lugar_nombre");
                                p.lugar_tipo = jsonP.getString("lugar_tipo");

                                JSONObject fecha_creacion = jsonP.getJSONObject("fecha_creacion");
                                p.fecha_creacion = fecha_creacion.getString("fecha");
                                p.fecha_creacion_nombre = fecha_creacion.getString("nombre");

                                if(jsonP.has("fecha_modificacion")){
                                    JSONObject fecha_modificacion = jsonP.getJSONObject("fecha_modificacion");
                                    p.fecha_modificacion = fecha_modificacion.getString("fecha");
                                    p.fecha_modificacion_nombre = fecha_modificacion.getString("nombre");
                                }

                                p.save();//traslado informacion
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // If suma_total is missing, the exception skips datos.save. The stored date
                    // then stays old, so the next refresh sees a difference and rewrites the
                    // tables again.
                    datos.suma_total=json.getString("suma_total");
                    // Recording the server's date here is what stops later refreshes from
                    // repeating the rewrite while the server date is unchanged.
                    datos.ultima_actualizacion_datos = ultima_fecha_actualizacion;

                    datos.save();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (getActivity() == null) return; // ya se dejó la pantalla
            mProgressDialog.dismiss();
            Toast.makeText(getActivity(), getString(R.string.datos_actualizados), Toast.LENGTH_SHORT).show();
            // Relaunches MainActivity with actualizar false and finishes the current activity, so
            // the screens are rebuilt from the refilled tables.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("actualizar",false);
            getActivity().startActivity(intent);
            getActivity().finish();

        }
    }

}
