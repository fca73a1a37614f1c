/*
 * Renames one stored product on the server and copies the change into the local table. onCreate
 * reads id_producto from the intent extras, loads that row, fills the name field through
 * setearVariables, and reads the user and device ids. The floating button runs ejecutarRegistro,
 * which checks for a connection and a non-empty name before starting mandarRegistroPost. When
 * offline it shows a snackbar whose retry button calls ejecutarRegistro again. On a "CargaOK"
 * reply the task updates the local row from the JSON and finishes; otherwise a toast appears and
 * the screen stays open for another try.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbProductos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.InternetConexion;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class EditarProductoActivity extends AppCompatActivity {

    Toolbar mToolbar;
    EditText edNombre;
    private CoordinatorLayout coordinatorLayout;

    dbUsuario datosUsuario;
    dbDatos datos;

    dbProductos productoElegido;

    ProgressDialog mProgressDialog;
    String response = null;

    FloatingActionButton btnContinuar;

    int id_caja = 0;
    /**
     * Stays 0 when the intent has no extras, and Bundle.getInt also returns 0 when the
     * "id_producto" key is missing.
     */
    int id_producto = 0;
    int id_usuario,id_dispositivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_producto);

        int color = R.color.md_deep_orange_800;
        String titulo = getString(R.string.activity_editar_categoria_dinero);

        // Colouring the status bar needs API 21 or later; the layout flags let the content extend
        // behind the status bar while the bar stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, color));
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            id_producto = bundle.getInt("id_producto");
        }

        // setearVariables reads this row's name right away, so the intent must name an existing
        // product.
        productoElegido = new Select().from(dbProductos.class)
                .where("id_producto = ?", id_producto)
                .executeSingle();

        // Must run before the toolbar calls below, because mToolbar is looked up inside
        // setearVariables.
        setearVariables();

        mToolbar.setTitle(titulo);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        datosUsuario = new Select().
                from(dbUsuario.class).
                executeSingle();
        datos = new Select().
                from(dbDatos.class).
                executeSingle();
        id_usuario = datosUsuario.id_usuario;
        id_dispositivo = datos.id_dispositivo;
    }

    private void setearVariables() {

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        edNombre = (EditText) findViewById(R.id.edNombre);
        edNombre.setText(productoElegido.producto_nombre);

        datos = new Select().
                from(dbDatos.class).
                executeSingle();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.RegistrocoordinatorLayout);
        btnContinuar = (FloatingActionButton) findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ejecutarRegistro();
            }
        });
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

    public void ejecutarRegistro() {

        // The connection is checked before the form, so an empty name while offline still shows
        // the offline snackbar.
        if(InternetConexion.isOnline(this)) {
            if(comprobarFormulario()) {
                new mandarRegistroPost().execute();
            }
        } else {

            String titulo = getString(R.string.registro_conexion_internet);
            String boton = getString(R.string.btn_reintentar);
            // Tags which action the snackbar's button performs; the button's listener compares
            // against this same literal.
            String accion = "Registrarse";

            mostrarSnackbar(titulo, boton, accion);
        }
    }

    private boolean comprobarFormulario() {

        // Rejects only a completely empty field; a name of just spaces passes.
        return !edNombre.getText().toString().isEmpty();
    }

    private void mostrarSnackbar(String mensaje, String boton, final String accion) {

        // LENGTH_INDEFINITE keeps the snackbar on screen until the action is pressed or it is
        // dismissed some other way.
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(accion.compareTo("Registrarse") == 0) {
                            ejecutarRegistro();
                        }
                    }
                });
        // Changing action button text color
        snackbar.setActionTextColor(getResources().getColor(R.color.md_cyan_500));

        // Changing message text color
        View sbView = snackbar.getView();
        // snackbar_text is the id of the message TextView inside the support library's Snackbar
        // layout, found here so it can be recoloured.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_white_1000));

        snackbar.show();

    }

    private void TiempoDeEsperaAgotado() {

        mProgressDialog.dismiss();

        Toast.makeText(getApplicationContext(), getString(R.string.tiempo_de_espera_agotado), Toast.LENGTH_SHORT).show();

    }

    private class mandarRegistroPost extends AsyncTask<String, String, String> {

        final PostHttpSSL consulta = new PostHttpSSL();

        final String url = "https://www.servidor-registro.example/REGISTRODEGASTOS/REPOSITORES/02-App/editar-categoria-dinero.php";
        /**
         * Read when the task object is constructed in ejecutarRegistro, on the UI thread, so later
         * edits to the field do not change this request.
         */
        final String txtNombre = edNombre.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cleared first so a reply left over from an earlier attempt is not taken as this
            // one's.
            response = null;
            mProgressDialog = new ProgressDialog(EditarProductoActivity.this);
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
                        .add("id_producto",String.valueOf(id_producto))
                        .add("nombre", txtNombre)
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

            return null;
        }

        @Override
        protected void onPostExecute(String cod) {
            super.onPostExecute(cod);

            if(response != null) {

                Log.e("response", response);

                mProgressDialog.dismiss();

                try {
                    JSONObject data = new JSONObject(response);
                    String respuesta = data.getString("codigo");

                    if(respuesta.compareTo("CargaOK")== 0) {

                        // The local row is looked up by the id the server returns, not the one
                        // sent, and its id and name are then overwritten with the reply's values.
                        int id_producto_json = data.getInt("id_producto");
                        String nombre_json = data.getString("producto_nombre");

                        dbProductos producto = new Select().from(dbProductos.class)
                                .where("id_producto = ?", id_producto_json)
                                .executeSingle();

                        producto.id_producto = id_producto_json;
                        producto.producto_nombre = nombre_json;

                        // fecha_modificacion is optional. When present it is an object whose
                        // "fecha" and "nombre" strings are copied to the row; when absent the row
                        // keeps its previous values.
                        if(data.has("fecha_modificacion")) {
                            JSONObject nodo = data.getJSONObject("fecha_modificacion");
                            String fecha = nodo.getString("fecha");
                            String nombre = nodo.getString("nombre");

                            producto.fecha_modificacion = fecha;
                            producto.fecha_modificacion_nombre = nombre;

                        }
                        // The row is saved through ActiveAndroid before finish() closes the
                        // screen.
                        producto.save();

                        finish();
                    } else {
                        // An error code keeps the screen open with the typed name, so the button
                        // can be pressed again.
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }

            } else {
                // A null response means no body came back, so this branch closes the dialog and
                // shows the timeout message.
                TiempoDeEsperaAgotado();
            }
        }
    }
}
