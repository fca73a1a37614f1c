/*
 * Creates a new savings box, or edits an existing one when an id_caja extra is passed, by posting
 * the form to the server and mirroring the server's reply into the local ActiveAndroid tables.
 * onCreate binds the views, picks create or edit colours and title, and loads the single user and
 * data rows whose ids go into every request. The button and the retry snackbar both go through
 * ejecutarRegistro. That method starts mandarRegistroPost, which hands its reply to onPostExecute
 * through the shared response field. On "CargaOK" the box row and the sync timestamp are saved and
 * the screen closes.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.InternetConexion;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AgregarCajaDeAhorroActivity extends AppCompatActivity {

    Toolbar mToolbar;
    EditText edNombre;
    EditText edPorcentaje;
    dbDatos datos;
    dbUsuario datosUsuario;
    FloatingActionButton btnContinuar;
    ProgressDialog mProgressDialog;
    /**
     * Written by the background task and read in onPostExecute instead of the task's return value.
     * onPreExecute resets it to null so a reply from an earlier attempt is never reused, and null
     * later means no reply arrived.
     */
    String response = null;
    private CoordinatorLayout coordinatorLayout;
    int id_usuario;
    int id_dispositivo;
    /**
     * 0 means create mode; any other value is the id of the box being edited, and it is sent to
     * the server unchanged.
     */
    int id_caja = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_caja_de_ahorro);
        // Must run before the edit branch below, because that branch writes into edNombre and
        // edPorcentaje.
        setearVariables();

        int color_status = R.color.activity_agregar_status;
        int colorToolbar = R.color.activity_agregar_toolbar;
        int colorBg = R.color.activity_agregar_bg;
        String titulo = getString(R.string.activity_agregar_caja_de_ahorro);

        //SI VIENE COMO PARAMETRO UNA CAJA, SIGNIFICA QUE QUEREMOS EDITAR LOS DATOS
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, which keeps the screen in create mode.
            id_caja = bundle.getInt("id_caja");
        }

        if (id_caja != 0) {
            color_status = R.color.activity_editar_status;
            titulo = getString(R.string.activity_editar_caja_de_ahorro);
            colorToolbar = R.color.activity_editar__toolbar;
            colorBg = R.color.activity_editar_bg;

            // Expects a local row with this id; its name and percentage prefill the form so that
            // saving sends the edited values.
            dbCajasDeAhorro seleccionarCaja = new Select().from(dbCajasDeAhorro.class).where("id_caja = ?", id_caja).executeSingle();
            edNombre.setText(seleccionarCaja.caja_nombre);
            edPorcentaje.setText(seleccionarCaja.porcentaje);
        }

        //SETEANDO LOS COLORES DE TOOLBAR Y BACKGROUND
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, color_status));
            mToolbar.setBackground(new ColorDrawable(getResources().getColor(colorToolbar)));
            coordinatorLayout.setBackground(new ColorDrawable(getResources().getColor(colorBg)));
        }

        mToolbar.setTitle(titulo);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  //muestra la flecha del toolbar para volver para atras
        // Assumes exactly one user row and one data row exist; their ids identify the sender in
        // each request.
        datosUsuario = new Select().from(dbUsuario.class).executeSingle();
        datos = new Select().from(dbDatos.class).executeSingle();
        id_usuario = datosUsuario.id_usuario;
        id_dispositivo = datos.id_dispositivo;
    }

    private void setearVariables() {
        mToolbar = findViewById(R.id.main_toolbar);
        edNombre = findViewById(R.id.edNombre);
        edPorcentaje = findViewById(R.id.edPorcentaje);

        datos = new Select().from(dbDatos.class).executeSingle();
        coordinatorLayout = findViewById(R.id.RegistrocoordinatorLayout);
        btnContinuar = findViewById(R.id.btnContinuar);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ejecutarRegistro();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back always opens the box list and closes this screen, and the toolbar home arrow also
        // routes here.
        startActivity(new Intent(getApplicationContext(),
                CajasDeDineroActivity.class));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    public void ejecutarRegistro() {
        // If offline, a retry snackbar appears; if online, a new task starts only when the form
        // passes validation.
        if (InternetConexion.isOnline(this)) {
            if (comprobarFormulario()) {
                new mandarRegistroPost().execute();
            }
        } else {
            mostrarSnackbar(getString(R.string.registro_conexion_internet), getString(R.string.btn_reintentar), "Registrarse");
        }
    }

    private boolean comprobarFormulario() {
        // Only the name is required; an empty percentage passes and is sent as an empty string.
        if (edNombre.getText().toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_completa_todos_los_campos), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    private void mostrarSnackbar(String mensaje, String boton, final String accion) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The accion tag picks what the retry button repeats. Retrying goes back
                        // through ejecutarRegistro, so connectivity is checked again and the
                        // snackbar returns if the device is still offline.
                        if (accion.compareTo("Registrarse") == 0) {
                            ejecutarRegistro();
                        }
                    }
                });

        snackbar.setActionTextColor(getResources().getColor(R.color.md_cyan_500));
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_white_1000));
        snackbar.show();
    }

    private class mandarRegistroPost extends AsyncTask<String, String, String> {
        final PostHttpSSL consulta = new PostHttpSSL();
        final String url = "https://www.servidor-gastos.example/REGISTRODEGASTOS/REPOSITORES/02-App/agregar-caja-de-ahorro.php";
        /**
         * Field initializers run when the task is constructed on the UI thread, so the form text
         * is captured before execute and doInBackground never reads views.
         */
        final String txtNombre = edNombre.getText().toString();
        final String txtPorcentaje = edPorcentaje.getText().toString();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = null;
            mProgressDialog = new ProgressDialog(AgregarCajaDeAhorroActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_conectando_con_el_servidor));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user may dismiss the spinner, but the task keeps running and onPostExecute still
            // processes the reply.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... parametros) {

            try {
                // For example, creating "Viajes" at 10 sends id_caja=0, nombre=Viajes and
                // porcentaje=10, plus the user and device ids.
                RequestBody formBody = new FormBody.Builder()
                        .add("id_caja", String.valueOf(id_caja))
                        .add("nombre", txtNombre)
                        .add("porcentaje", txtPorcentaje)
                        .add("id_usuario", String.valueOf(id_usuario))
                        .add("id_dispositivo", String.valueOf(id_dispositivo))
                        .build();
                response = consulta.run(url, formBody);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is ignored; the reply travels through the response field.
            return null;
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            if (response != null) {
                Log.e("response", response);
                mProgressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);

                    String codigo = json.getString("codigo");
                    if (codigo.compareTo("CargaOK") == 0) {
                        //Armo un objeto con los datos de la caja creada y lo guardo en la base de datos dbCajasDeAhorro
                        int id_caja = json.getInt("id_caja");
                        String caja_nombre = json.getString("caja_nombre");
                        String porcentaje = json.getString("porcentaje");
                        String ultima_fecha_actualizacion = json.getString("ultima_fecha_actualizacion");

                        JSONObject fecha_creacion = json.getJSONObject("fecha_creacion");
                        String fecha = fecha_creacion.getString("fecha");
                        String fecha_nombre = fecha_creacion.getString("nombre");
                        // Upsert: an existing row with that id is updated (edit case), otherwise a
                        // new row is created.
                        dbCajasDeAhorro nuevacaja = new Select().from(dbCajasDeAhorro.class).where("id_caja = ?", id_caja).executeSingle();
                        if (nuevacaja == null) {
                            nuevacaja = new dbCajasDeAhorro();
                        }
                        nuevacaja.id_caja = id_caja;
                        nuevacaja.caja_nombre = caja_nombre;
                        nuevacaja.porcentaje = porcentaje;
                        nuevacaja.fecha_creacion = fecha;
                        nuevacaja.fecha_creacion_nombre = fecha_nombre;

                        // When the reply has no modification date, the row keeps whatever
                        // modification values it already had; a new row gets none.
                        if (json.has("fecha_modificacion")) {
                            JSONObject fecha_modificacion = json.getJSONObject("fecha_modificacion"); //Este campo puede no venir
                            String fecha_m = fecha_modificacion.getString("fecha");
                            String fecha_m_nombre = fecha_modificacion.getString("nombre");

                            nuevacaja.fecha_modificacion = fecha_m;
                            nuevacaja.fecha_modificacion_nombre = fecha_m_nombre;
                        }

                        nuevacaja.save();

                        //Actualizo la ultima fecha de actualizacion de mis datos
                        datos.ultima_actualizacion_datos = ultima_fecha_actualizacion;
                        // The sync timestamp is stored only after the box row is saved.
                        datos.save();

                        finish(); //Terminamos la ejecucion del activity
                    }

                    // This check still runs after the success branch, because finish() does not
                    // return early. "CargaOK" shows no toast, "YaExiste" shows the already-exists
                    // message and leaves the form open, and any other code shows the generic
                    // error.
                    if (codigo.compareTo("YaExiste") == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.agregar_caja_de_ahorro_ya_existe), Toast.LENGTH_SHORT).show();
                    } else if (codigo.compareTo("CargaOK") != 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Every key is read before save(), so a malformed reply or a missing key
                    // stores nothing locally.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }

            } else {
                TiempoDeEsperaAgotado();
            }

        }
    }

    /**
     * Reached when no reply was stored, for instance because the request threw; it closes the
     * spinner opened in onPreExecute.
     */
    private void TiempoDeEsperaAgotado() {
        mProgressDialog.dismiss();
        Toast.makeText(getApplicationContext(), getString(R.string.tiempo_de_espera_agotado), Toast.LENGTH_SHORT).show();
    }
}
