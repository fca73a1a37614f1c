/*
 * Deletes one savings box, passed as an id_caja extra, first on the server and then locally.
 * onCreate loads the box row and shows its name. Continuar opens a confirmation dialog; its
 * positive button calls ejecutarBorrarCaja, which either shows a retry snackbar when offline or
 * runs mandarBorrarCaja. The task posts the user, device and box ids and stores the reply in the
 * shared response field. On "BorradoOK" the box and its money-flow rows are removed, the sync
 * timestamp is updated and the screen closes.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbFlujoDeDinero;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.InternetConexion;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrarCajaDeAhorroActivity extends AppCompatActivity {

    Toolbar mToolbar;
    TextView txtNombreCaja;
    dbDatos datos;
    dbUsuario datosUsuario;
    Button btnContinuar;
    Button btnSalir;
    ProgressDialog mProgressDialog;
    /**
     * Filled by doInBackground and read by onPostExecute; reset to null before each attempt so
     * null means no reply arrived.
     */
    String response = null;
    private CoordinatorLayout coordinatorLayout;
    int id_usuario;
    int id_dispositivo;
    /**
     * Stays 0 when the extra is missing; the lookup in onCreate uses whatever value ends up here.
     */
    int id_caja = 0;
    dbCajasDeAhorro cajaSeleccionada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrar_caja_de_ahorro);
        int color_status = R.color.activity_borrar_status;
        // Binds the views before the name lookup below writes into txtNombreCaja.
        setearVariables();

        //SI VIENE COMO PARAMETRO UNA CAJA, ES LA QUE QUEREMOS BORRAR
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            id_caja = bundle.getInt("id_caja");
        }

        //SETEANDO EL COLOR DE LA BARRA DE ESTADO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, color_status));
        }

        mToolbar.setTitle(getString(R.string.activity_borrar_caja_de_ahorro));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  //muestra la flecha del toolbar para volver para atras
        datosUsuario = new Select().from(dbUsuario.class).executeSingle();
        datos = new Select().from(dbDatos.class).executeSingle();
        // Expects a row with this id; only its name is shown, and the request sends just the id.
        cajaSeleccionada = new Select().from(dbCajasDeAhorro.class).where("id_caja = ?", id_caja).executeSingle();
        id_usuario = datosUsuario.id_usuario;
        id_dispositivo = datos.id_dispositivo;

        txtNombreCaja.setText(cajaSeleccionada.caja_nombre);
    }

    private void setearVariables() {
        mToolbar = findViewById(R.id.main_toolbar);
        datos = new Select().from(dbDatos.class).executeSingle();
        coordinatorLayout = findViewById(R.id.RegistrocoordinatorLayout);
        txtNombreCaja = findViewById(R.id.txtNombreCaja);

        btnContinuar = findViewById(R.id.btnContinuar);
        btnSalir = findViewById(R.id.btnSalir);


        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No request is sent until the user confirms in the dialog.
                preguntarBorrar();
            }
        });

        btnSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without contacting the server. The home arrow calls the default
                // onBackPressed, which also just finishes, since it is not overridden here.
                finish();
            }
        });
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

    private void preguntarBorrar() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.estas_seguro))
                .setMessage(getString(R.string.borrar_caja_msg))
                .setPositiveButton(getString(R.string.btn_continuar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ejecutarBorrarCaja();
                    }
                })
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    // AlertDialog buttons dismiss the dialog by themselves, so cancelling needs no
                    // code.
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }


    public void ejecutarBorrarCaja() {
        // When offline nothing is deleted, neither remotely nor locally; the snackbar can repeat
        // the attempt.
        if (InternetConexion.isOnline(this)) {
            new mandarBorrarCaja().execute();
        } else {
            mostrarSnackbar(getString(R.string.registro_conexion_internet), getString(R.string.btn_reintentar), "Borrar");
        }
    }

    private void mostrarSnackbar(String mensaje, String boton, final String accion) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (accion.compareTo("Borrar") == 0) {
                            ejecutarBorrarCaja();
                        }
                    }
                });

        snackbar.setActionTextColor(getResources().getColor(R.color.md_cyan_500));
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_white_1000));
        snackbar.show();
    }

    private class mandarBorrarCaja extends AsyncTask<String, String, String> {
        final PostHttpSSL consulta = new PostHttpSSL();
        final String url = "https://www.servidor-gastos.example/REGISTRODEGASTOS/REPOSITORES/02-App/borrar-caja-de-ahorro.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = null;
            mProgressDialog = new ProgressDialog(BorrarCajaDeAhorroActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_conectando_con_el_servidor));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Unlike the add screen, the spinner cannot be dismissed, so it blocks the screen
            // until onPostExecute or the timeout path closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... parametros) {

            try {
                // For example, deleting box 7 posts id_usuario, id_dispositivo and id_caja=7.
                RequestBody formBody = new FormBody.Builder()
                        .add("id_usuario", String.valueOf(id_usuario))
                        .add("id_dispositivo", String.valueOf(id_dispositivo))
                        .add("id_caja", String.valueOf(id_caja))
                        .build();
                response = consulta.run(url, formBody);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is ignored; the reply is read from the response field.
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
                    // Only "BorradoOK" changes local data; any other code leaves every table
                    // untouched and shows the generic error.
                    if (codigo.compareTo("BorradoOK") == 0) {
                        //Borro la caja de la base de datos
                        new Delete().from(dbCajasDeAhorro.class).where("id_caja = ?", id_caja).execute();
                        new Delete().from(dbFlujoDeDinero.class).where("id_caja = ?", id_caja).execute();

                        //Actualizo la ultima fecha de actualizacion de mis datos
                        String ultima_fecha_actualizacion = json.getString("ultima_fecha_actualizacion");
                        datos.ultima_actualizacion_datos = ultima_fecha_actualizacion;
                        datos.save();

                        Toast.makeText(getApplicationContext(), getString(R.string.la_caja_se_borro_correctamente), Toast.LENGTH_SHORT).show();
                        finish(); //Terminamos la ejecucion del activity
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }

            } else {
                // Runs when no reply was stored, for instance after the request threw.
                TiempoDeEsperaAgotado();
            }
        }
    }

    /**
     * Dismisses the spinner from onPreExecute and reports the timeout; the confirmation flow can
     * then be started again.
     */
    private void TiempoDeEsperaAgotado() {
        mProgressDialog.dismiss();
        Toast.makeText(getApplicationContext(), getString(R.string.tiempo_de_espera_agotado), Toast.LENGTH_SHORT).show();
    }

}
