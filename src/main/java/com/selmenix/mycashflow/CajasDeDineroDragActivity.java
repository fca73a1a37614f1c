/*
 * Lets the user reorder the money boxes by dragging rows, then sends the resulting order to a
 * server before returning to the grid. The boxes are loaded sorted by "orden", given to the drag
 * adapter and hooked to an ItemTouchHelper through SimpleItemTouchHelperCallback. Leaving the
 * screen by back or by the toolbar arrow calls ejecutarRegistro. When online, it posts the encoded
 * order together with the user and device ids in mandarRegistroPost. A reply code of "CargaOK"
 * returns to the grid; an error reply shows a message and also returns, while no reply keeps the
 * screen open. The fields response, mProgressDialog and lista_orden_final are shared between the
 * activity and the task.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.Adapters.RecyclerViewDragCajasDeDineroAdapter;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.Helper.SimpleItemTouchHelperCallback;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.InternetConexion;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CajasDeDineroDragActivity extends AppCompatActivity {

    Toolbar mToolbar;
    RecyclerView recyclerView;

    RecyclerViewDragCajasDeDineroAdapter adapter;

    private List<dbCajasDeAhorro> lista_cajas;

    private ItemTouchHelper mItemTouchHelper;

    /**
     * The start order is captured in onCreate, and the final order is rebuilt just before the
     * post.
     */
    String lista_orden_comienzo, lista_orden_final;

    dbUsuario datosUsuario;
    dbDatos datos;

    ProgressDialog mProgressDialog;
    /**
     * Written on the background thread and read in onPostExecute; null there means the request
     * produced no body.
     */
    String response = null;

    FloatingActionButton btnAgregar;

    /**
     * Copied in onCreate from the single stored user and data rows, then sent with each post.
     */
    int id_usuario, id_dispositivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cajas_de_dinero_drag);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mToolbar.setTitle(getString(R.string.cajas_de_dinero_drag));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lista_cajas = new Select().from(dbCajasDeAhorro.class)
                .orderBy("orden ASC")
                .execute();

        adapter = new RecyclerViewDragCajasDeDineroAdapter(getApplicationContext(), lista_cajas);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Setear Adapter
        recyclerView.setAdapter(adapter);
        // Setear Layout
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Snapshot of the stored order taken when the screen opens.
        lista_orden_comienzo = generarListaOrden();

        // Both ids are read directly from the single returned rows, so the user and data tables
        // must each hold a row before this screen opens.
        datosUsuario = new Select().
                from(dbUsuario.class).
                executeSingle();
        datos = new Select().
                from(dbDatos.class).
                executeSingle();
        id_usuario = datosUsuario.id_usuario;
        id_dispositivo = datos.id_dispositivo;
    }

    /**
     * Starts a new grid screen and closes this one, so the grid is rebuilt from the table.
     */
    private void Volver() {
        Intent intent = new Intent(getApplicationContext(), CajasDeDineroActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean devolver;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                devolver = true;
                break;
            default:
                devolver = super.onOptionsItemSelected(item);
        }

        return devolver;
    }

    /**
     * Reads the stored rows, not the adapter's list, and encodes them in ascending orden as
     * "orden>id" pairs joined by ";". For example, box 7 at orden 1 and box 3 at orden 2 give
     * "1>7;2>3". An empty table returns null because devolver starts null and the loop never runs.
     */
    private String generarListaOrden() {

        List<dbCajasDeAhorro> lista = new Select().from(dbCajasDeAhorro.class)
                .orderBy("orden ASC")
                .execute();

        String elemento, devolver = null;
        int id, orden;

        for(dbCajasDeAhorro caja : lista) {
            id = caja.id_caja;
            orden = caja.orden;
            elemento = orden + ">" + id;
            // The first pair starts the string and later pairs are prefixed with ";", so there is
            // no leading or trailing separator.
            if(devolver != null)
                devolver = devolver + ";" + elemento;
            else
                devolver = elemento;
        }

        return devolver;
    }

    /**
     * Super is not called here, so the screen only closes through Volver: after a reply from the
     * server, or at once when there is nothing to send or no connection.
     */
    @Override
    public void onBackPressed() {
        ejecutarRegistro();
    }

    public void ejecutarRegistro() {
        // A null order string means there are no boxes, so there is nothing to post.
        if(InternetConexion.isOnline(this) && generarListaOrden() != null) {
            new mandarRegistroPost().execute();
        } else {
            Volver();
        }
    }

    /**
     * Only closes the dialog and shows a toast, and the activity stays open, so pressing back
     * again retries.
     */
    private void TiempoDeEsperaAgotado() {

        mProgressDialog.dismiss();

        Toast.makeText(getApplicationContext(), getString(R.string.tiempo_de_espera_agotado), Toast.LENGTH_SHORT).show();

    }

    private void ErrorDelServidor() {
        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
        Volver();
    }

    private class mandarRegistroPost extends AsyncTask<String, String, String> {

        final PostHttpSSL consulta = new PostHttpSSL();

        final String url = "https://www.servidor-registro.example/REGISTRODEGASTOS/REPOSITORES/02-App/guardar-orden-cajas.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            response = null;
            // Built here on the UI thread before doInBackground runs, so the form body uses the
            // order stored at the moment of leaving.
            lista_orden_final = generarListaOrden();

            mProgressDialog = new ProgressDialog(CajasDeDineroDragActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_conectando_con_el_servidor));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                RequestBody formBody = new FormBody.Builder()
                        .add("orden", lista_orden_final)
                        .add("id_usuario",String.valueOf(id_usuario))
                        .add("id_dispositivo",String.valueOf(id_dispositivo))
                        .build();

                // Any exception below is printed and swallowed, which leaves response null;
                // onPostExecute treats that as a timeout.
                response = consulta.run(url, formBody);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result travels in the response field rather than through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(String cod) {
            super.onPostExecute(cod);

            if(response != null) {

                Log.e("response", response);

                // The dialog is dismissed on this branch; on the null branch TiempoDeEsperaAgotado
                // dismisses it instead.
                mProgressDialog.dismiss();

                try {
                    JSONObject data = new JSONObject(response);
                    String respuesta = data.getString("codigo");

                    // Only the exact code "CargaOK" counts as success. A missing "codigo" key
                    // throws JSONException and also goes to ErrorDelServidor.
                    if(respuesta.compareTo("CargaOK")== 0) {

                        Volver();
                    } else {
                        ErrorDelServidor();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorDelServidor();
                }

            } else {
                TiempoDeEsperaAgotado();
            }
        }
    }

}
