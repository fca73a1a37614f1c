/*
 * Shows a confirmation screen for deleting one product category and sends the delete request to a
 * server. onCreate reads id_producto from the intent extras, loads the user, device and matching
 * dbProductos rows from the local database, and shows the product name. Continuar asks for
 * confirmation, checks connectivity and starts mandarBorrarProducto, or offers a retry Snackbar
 * when offline. The task posts the user, device and product ids and stores the reply in the shared
 * response field; a BorradoOK code closes the screen. Back navigation reopens
 * CategoriasDineroActivity.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class BorrarProductoActivity extends AppCompatActivity {

    TextView txtNombreCaja, txtTitulo;
    Button btnContinuar, btnSalir;
    Toolbar mToolbar;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Row whose id_producto matches the extra; its producto_nombre fills the name view.
     */
    dbProductos productoSeleccionado;
    dbUsuario datosUsuario;
    dbDatos datos;
    ProgressDialog mProgressDialog;

    /**
     * Taken from the user and device rows in onCreate and sent with each delete request.
     */
    int id_dispositivo, id_usuario;

    /**
     * Remains 0 if the intent has no extras, and the query then looks for id_producto = 0.
     */
    int id_producto = 0;

    /**
     * response is filled by the background task and checked in onPostExecute, where null means no
     * usable reply.
     */
    String response = null, origen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the box-deletion layout, so the view ids bound in setearVariables come from that
        // layout.
        setContentView(R.layout.activity_borrar_caja_de_ahorro);

        int color_status = R.color.activity_borrar_status;

        // Must run before the toolbar and text views are touched below.
        setearVariables();

        // Get intent extras para obtener id_producto
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            id_producto = extras.getInt("id_producto");
        }

        // The status bar colour and layout flags need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, color_status));
        }

        mToolbar.setTitle(getString(R.string.opcion_borrar_categoria));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Obtenemos la información del usuario y estado del dispositivo de la DB
        datosUsuario = new Select()
                .from(dbUsuario.class)
                .executeSingle();

        datos = new Select()
                .from(dbDatos.class)
                .executeSingle();

        // executeSingle returns the first row whose id_producto equals the bound placeholder
        // value.
        productoSeleccionado = new Select()
                .from(dbProductos.class)
                .where("id_producto = ?", id_producto)
                .executeSingle();

        // The user, device and product rows are all dereferenced here and below, so each query
        // must have returned a row.
        id_usuario = datosUsuario.id_usuario;
        id_dispositivo = datos.id_dispositivo;

        txtNombreCaja.setText(productoSeleccionado.producto_nombre);
        txtTitulo.setText(getString(R.string.activity_borrar_categoria));

    }

    /**
     * Binds the views and sets the button listeners. Salir goes through onBackPressed, so it
     * returns to the category list too.
     */
    private void setearVariables() {

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        datos = new Select()
                .from(dbDatos.class)
                .executeSingle();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.RegistrocoordinatorLayout);

        txtNombreCaja = (TextView) findViewById(R.id.txtNombreCaja);
        txtTitulo = (TextView) findViewById(R.id.txtTitulo);

        btnContinuar = (Button) findViewById(R.id.btnContinuar);
        btnSalir = (Button) findViewById(R.id.btnSalir);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preguntarBorrar();
            }
        });
        btnSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * Opens the category list and finishes, whatever screen started this one.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), CategoriasDineroActivity.class));
        finish();
    }

    /**
     * The up arrow (android.R.id.home) behaves like the back button; other items use the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean returnValue;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(menuItem);
                break;
        }

        return returnValue;
    }

    /**
     * The delete starts only from the positive button; cancelling leaves the screen unchanged.
     */
    private void preguntarBorrar() {

        new AlertDialog.Builder(BorrarProductoActivity.this)
                .setTitle(getString(R.string.estas_seguro))
                .setMessage(getString(R.string.borrar_caja_msg))
                .setPositiveButton(getString(R.string.btn_continuar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ejecutarBorrarProducto();

                    }
                })
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //Nothing to do

                    }
                })
                .show();
    }

    /**
     * A new task instance is created on each call. When offline, the Snackbar's retry action calls
     * this method again.
     */
    public void ejecutarBorrarProducto() {

        if (InternetConexion.isOnline(BorrarProductoActivity.this)) {
            new mandarBorrarProducto().execute();
        } else {
            mostrarSnackbar(getString(R.string.registro_conexion_internet), getString(R.string.btn_reintentar), "Borrar");
        }
    }

    /**
     * accion chooses what the action repeats, and only Borrar triggers a retry. The bar stays
     * until it is acted on or dismissed.
     */
    private void mostrarSnackbar(String mensaje, String boton, final String accion) {

        // Creating and Configuring the Snackbar
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (accion.compareTo("Borrar") == 0) {
                            ejecutarBorrarProducto();
                        }

                    }
                });

        // Changing Action button text color
        snackbar.setActionTextColor(getResources().getColor(R.color.md_cyan_500));

        // Changing message text color
        View sbView = snackbar.getView();
        // Uses the Snackbar's internal message view to change its text colour.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_white_1000));

        // Showing the Snackbar
        snackbar.show();
    }

    /**
     * Timeout path: it dismisses the progress dialog from onPreExecute and tells the user the wait
     * ran out.
     */
    private void TiempoDeEsperaAgotado() {

        mProgressDialog.dismiss();
        Toast.makeText(getApplicationContext(),getString(R.string.tiempo_de_espera_agotado),Toast.LENGTH_SHORT).show();

    }

    /**
     * Background delete request whose reply is passed through the outer response field rather than
     * the null return value.
     */
    private class mandarBorrarProducto extends AsyncTask<String, String, String> {

        final PostHttpSSL consulta = new PostHttpSSL();

        final String url = "https://www.registro-gastos.example/REGISTRODEGASTOS/REPOSITORES/02-App/borrar-categoria-de-dinero.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reset before each run so that a stale reply is not read as this request's result.
            response = null;
            mProgressDialog = new ProgressDialog(BorrarProductoActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_conectando_con_el_servidor));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The spinner cannot be cancelled, so it stays until onPostExecute closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Form fields carry the three ids; for example, user 7, device 3 and product 5
                // become id_usuario=7, id_dispositivo=3 and id_producto=5.
                RequestBody formBody = new FormBody.Builder()
                        .add("id_usuario", String.valueOf(id_usuario))
                        .add("id_dispositivo", String.valueOf(id_dispositivo))
                        .add("id_producto", String.valueOf(id_producto))
                        .build();
                // Corremos y obtenemos el codigo
                response = consulta.run(url, formBody);

            } catch (IOException e) {
                // A failure leaves response null, which onPostExecute reports as a timeout.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String cod) {
            super.onPostExecute(cod);

            // Without a reply, parsing is skipped and the timeout message is shown.
            if (response != null) {

                Log.e("response", response);

                // Closed before parsing, so the dialog goes away on every branch that follows.
                mProgressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    // A missing codigo key throws JSONException, which leads to the server-error
                    // toast.
                    String codigo = json.getString("codigo");

                    // Only BorradoOK closes the screen; finish does not reopen the category list
                    // the way onBackPressed does.
                    if (codigo.compareTo("BorradoOK") == 0){

                        Toast.makeText(getApplicationContext(), getString(R.string.borrado_correctamente), Toast.LENGTH_SHORT).show();

                        finish();

                    } else {
                        // Any other code leaves the screen open for another try.
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }
            } else {
                TiempoDeEsperaAgotado();
            }
        }
    }

}
