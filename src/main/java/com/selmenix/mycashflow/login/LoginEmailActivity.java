/*
 * Runs the e-mail login screen. A tap checks connectivity and that both fields are filled, then an
 * AsyncTask posts the credentials with device and app data to the server. The raw reply goes into
 * the activity field response, which onPreExecute clears and onPostExecute parses as JSON; a null
 * reply is handled as a timeout. On the code "RegistroOK" the local user row and the dbDatos row
 * are filled and saved, then the main or name-registration screen opens. The progress dialog
 * opened before the request is dismissed on every outcome path.
 */
package com.selmenix.mycashflow.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.MainActivity;
import com.selmenix.mycashflow.R;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.ComprobarDatosUsuario;
import com.selmenix.mycashflow.utilidades.InternetConexion;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEmailActivity extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;
    EditText etLoginEmail, etLoginContrasena;
    Button btnLoginEmail;
    Button btnSosNuevo;
    ProgressDialog mProgressDialog;
    /**
     * Holds the first dbDatos row loaded in onCreate, or a fresh unsaved one when the table is
     * empty; a successful login writes its flags and device id into it.
     */
    dbDatos datos;

    /**
     * Written by the background task and read in onPostExecute; it stays null when the request
     * throws, and that is how a failed request is detected.
     */
    String response = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Pongo la barra transparente si es Lollipop
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Pongo la barra transparente
            View decorView = getWindow().getDecorView();
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the layout draw behind the status bar,
            // which is then made transparent; setStatusBarColor exists only from Lollipop, hence
            // the version check.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_login_email);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.LogincoordinatorLayout);



        etLoginEmail = (EditText) findViewById(R.id.etLoginEmail);
        etLoginContrasena = (EditText) findViewById(R.id.etLoginContrasena);
        btnLoginEmail = (Button)findViewById(R.id.btnLoginEmail);
        btnSosNuevo = (Button)findViewById(R.id.btnSosNuevo);


        metodosClick();

        datos = new Select().from(dbDatos.class).executeSingle();
        if (datos == null) {
            datos = new dbDatos();
        }

    }



    //*********Desde aqui empiezan los Metodos***********//
    private void metodosClick() {

        btnLoginEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoguearUsuario();
            }
        });

        btnSosNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening registration finishes this screen, so it is not left below
                // RegistroActivity.
                Intent i = new Intent(getApplicationContext(), RegistroActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    private void LoguearUsuario() {
        // Connectivity is checked before the form. When offline the fields are not validated, and
        // an indefinite snackbar offers a retry that calls this method again.
        if(InternetConexion.isOnline(this)){
            if(comprobarformulario()) {
                new mandarLoginPost().execute();
            }
        } else {
            mostrarSnackbar(getString(R.string.registro_conexion_internet),
                    getString(R.string.btn_reintentar),
                    "Loguear");
        }
    }


    private boolean comprobarformulario() {
        // Both fields must be non-empty. The text is not trimmed, so a field holding only spaces
        // passes. On failure a long snackbar with orange text appears and false is returned.
        boolean estado = false;
        if(!etLoginEmail.getText().toString().isEmpty() &&
                !etLoginContrasena.getText().toString().isEmpty()){
            estado = true;
        } else{
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout,
                            getString(R.string.registro_completa_todos_los_campos), Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.md_deep_orange_200));
            snackbar.show();
        }

        return estado;
    }

    /**
     * accion names what the action button reruns. Only "Loguear" is handled; any other value makes
     * the button merely close the snackbar.
     */
    private void mostrarSnackbar(String mensaje, String boton, final String accion) {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(accion.compareTo("Loguear")==0){
                            LoguearUsuario();
                        }
                    }
                });
        // Cambio el color del texto
        snackbar.setActionTextColor(getResources().getColor(R.color.md_cyan_500));
        // Cambio el color del texto
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_white_1000));
        snackbar.show();
    }

    /**
     * Empty override, so the back key does nothing here; the screen is left only by logging in or
     * by the registration button.
     */
    @Override
    public void onBackPressed(){
    }

    private void mostrarDialog(String titulo, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo)
                .setMessage(mensaje);
        builder.setPositiveButton(getString(R.string.btn_aceptar),
                new DialogInterface.OnClickListener() {
                    // No handler is needed; pressing the button closes the dialog by itself.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();
    }


    private void TiempoDeEsperaAgotado(){
        // Runs only when no reply arrived; it closes the progress dialog opened in onPreExecute
        // before showing the toast.
        mProgressDialog.dismiss();
        Toast.makeText(this, getString(R.string.tiempo_de_espera_agotado), Toast.LENGTH_SHORT).show();
    }

    //*********Aqui se loguea*****************//

    private class mandarLoginPost extends AsyncTask<String, String, String> {

        final PostHttpSSL consulta = new PostHttpSSL();
        String access_token = getResources().getString(R.string.access_token);
        /**
         * The access token from the string resources goes in the query string; everything else
         * travels in the form body.
         */
        final String url = "https://www.servidor.example/REGISTRODEGASTOS/REPOSITORES/01-Login/03-LoguearUsuario.php?access_token=" + access_token;


        final String estadistica_accion = "Inició Sesión";
        final String estadistica_codigo = "InicioSesion";
        final String estadistica_plataforma = getResources().getString(R.string.plataforma);

        /**
         * These version values are fixed literals sent with every login, not read from the
         * installed package.
         */
        final int versionCode = 3;
        final String versionName = "1.3";

        /**
         * These field initialisers run when the task is constructed on the UI thread, so the email
         * and password are captured at the moment of the tap, before doInBackground starts.
         */
        final String postEmail = etLoginEmail.getText().toString();
        final String postContrasena = etLoginContrasena.getText().toString();

        final String device = Build.DEVICE;
        final String deviceID = Build.ID;
        final String deviceModel = Build.MODEL;
        final String deviceSerial = Build.SERIAL;
        final String deviceHardware = Build.HARDWARE;
        final long deviceTime = Build.TIME;
        final String deviceProduct = Build.PRODUCT;
        final String deviceManufacturer = Build.MANUFACTURER;
        final String deviceType = Build.TYPE;
        final String release = Build.VERSION.RELEASE;
        final int sdkVersion = Build.VERSION.SDK_INT;

        @Override
        protected void onPreExecute()  {
            super.onPreExecute();
            // Clearing response first matters because the field outlives earlier attempts;
            // otherwise a stale reply would be parsed when this request fails.
            response = null;
            mProgressDialog = new ProgressDialog(LoginEmailActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_login));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... locat) {
            try {

                // Numeric values are turned into text with String.valueOf because the form body
                // takes only strings.
                RequestBody formBody = new FormBody.Builder()
                        .add("email", postEmail)
                        .add("contrasena", postContrasena)
                        .add("estadistica_accion", estadistica_accion)
                        .add("estadistica_codigo", estadistica_codigo)
                        .add("plataforma", estadistica_plataforma)
                        .add("versionCode", String.valueOf(versionCode))
                        .add("versionName", versionName)
                        .add("device", device)
                        .add("device_id", deviceID)
                        .add("device_model", deviceModel)
                        .add("device_serial", deviceSerial)
                        .add("device_hardware", deviceHardware)
                        .add("device_time", String.valueOf(deviceTime))
                        .add("device_product", deviceProduct)
                        .add("device_manufacturer", deviceManufacturer)
                        .add("device_type", deviceType)
                        .add("release", release)
                        .add("sdk_version", String.valueOf(sdkVersion))
                        .build();

                response = consulta.run(url,formBody);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            // The return value is unused; onPostExecute reads the response field instead, which
            // any exception above leaves null.
            return null;
        }

        @Override
        protected void onPostExecute(String cod) {

            super.onPostExecute(cod);

            if(response!=null){
                try {
                    // A reply that is not valid JSON, or that lacks codigo or any key read with a
                    // get method, throws JSONException and ends in the catch below with the
                    // server-error toast.
                    JSONObject mainObject = new JSONObject(response);

                    //Pillo datos del JSON
                    String codigo = mainObject.getString("codigo");

                    //Si el login es erroneo
                    if(codigo.compareTo("datosIncorrectos")==0){
                        mostrarDialog(getString(R.string.login_datos_no_existen),getString(R.string.login_datos_no_existen_mensaje));
                    }

                    //Si el login es correcto mando ir al main activity.
                    if(codigo.compareTo("RegistroOK")==0){

                        //Traigo los datos del web service
                        dbUsuario usuario = new Select().from(dbUsuario.class).executeSingle();
                        if (usuario == null) {
                            usuario = new dbUsuario();
                        }

                        usuario.id_usuario = mainObject.getInt("id_usuario");
                        usuario.administrador = mainObject.getInt("administrador");
                        usuario.usuarioEmail = mainObject.getString("usuario_email");

                        if(mainObject.has("usuario_foto")){
                            usuario.usuario_foto = mainObject.getString("usuario_foto");
                        }

                        if(mainObject.has("usuario_foto_redimensionada")){
                            usuario.usuario_foto_redimensionada = mainObject.getString("usuario_foto_redimensionada");
                        }

                        if(mainObject.has("usuario_nombre")){
                            usuario.usuarioNombre = mainObject.getString("usuario_nombre");
                        }

                        if(mainObject.has("usuario_apellido")){
                            usuario.usuarioApellido = mainObject.getString("usuario_apellido");
                        }
                        
                        if(mainObject.has("usuario_sexo")){
                            usuario.usuarioSexo = mainObject.getString("usuario_sexo");
                        }

                        if(mainObject.has("usuario_nacimiento")){
                            usuario.usuarioNacimiento = mainObject.getString("usuario_nacimiento");
                        }

                        if(mainObject.has("id_facebook")){
                            usuario.id_facebook = mainObject.getLong("id_facebook");
                        }

                        // usuario_ciudad gates both values, so a reply that carries a city must
                        // also carry usuario_provincia, or getInt throws.
                        if(mainObject.has("usuario_ciudad")){
                            usuario.usuarioCiudad = mainObject.getInt("usuario_ciudad");
                            usuario.usuarioProvincia = mainObject.getInt("usuario_provincia");
                        }

                                // The user row is saved before id_dispositivo is read, so a reply
                                // without that key leaves the user stored, datos unchanged and
                                // this screen still open.
                                usuario.save();



                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        //Si le faltan datos le mando a elegir datos
                        if(ComprobarDatosUsuario.analizarDatos()){
                            i = new Intent(getApplicationContext(), RegistroNombreActivity.class);
                            datos.MandarARegistroNombre = 1;
                        }

                        datos.id_dispositivo = mainObject.getInt("id_dispositivo");
                        // The device id and both flags are stored before navigating.
                        datos.MandarALogin = 1;
                        datos.UsuarioInicioSesion = 1;
                        datos.save();
                        startActivity(i);
                        finish();
                    } else if (codigo.compareTo("datosIncorrectos") != 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }
                    // Reached after each branch that did not throw, including after startActivity
                    // and finish, so the dialog is closed before the activity goes away.
                    mProgressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }

            }else{
                TiempoDeEsperaAgotado();
            }

        }

    }


}
