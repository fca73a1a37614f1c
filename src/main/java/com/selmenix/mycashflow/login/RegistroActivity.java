/*
 * Runs the sign-up screen. On a tap it first checks that the device is online. It then checks that
 * the email and both password fields are filled, that the passwords match and that the email has
 * an email shape. If all pass, a background task posts the credentials, fixed version values and
 * device build details as a form over HTTPS. The server's JSON reply picks the outcome: an
 * existing-email dialog, an error toast, or storing the returned user and device ids in the single
 * local dbUsuario and dbDatos rows and opening RegistroNombreActivity. The activity and task share
 * the response field and the progress dialog.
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
import com.selmenix.mycashflow.R;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.InternetConexion;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroActivity extends AppCompatActivity {

    EditText etEmail, etContrasena, etContrasena2;
    Button btnRegistrarse;
    /**
     * Single local settings row loaded in setearVariables. The task reads clave_android from it,
     * and after a successful registration it writes the device id and navigation flags back to it.
     */
    dbDatos datos;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Raw server reply shared between the task's background step and its UI-thread step. It is
     * reset to null in onPreExecute, so a null value after the request means no reply was stored.
     */
    String response = null;
    /**
     * Created in onPreExecute, then dismissed by onPostExecute or TiempoDeEsperaAgotado. Both of
     * those therefore depend on a task having started first.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        //color de la barra de header
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//el contenido se dibuja detras de la barra
            // Transparent, so the layout drawn behind the status bar shows through.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.RegistrocoordinatorLayout);

        // Views must be bound before metodosClicks attaches its listener to btnRegistrarse.
        setearVariables();
        metodosClicks();

    }

    @Override
    public void onBackPressed() {
        // Opens the email login screen explicitly and finishes, so this screen is not left beneath
        // it.
        Intent intent = new Intent(getApplicationContext(), LoginEmailActivity.class);
        startActivity(intent);
        finish();
    }


    private void metodosClicks(){
        btnRegistrarse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ejecutarRegistro();
            }
        });
    }


    private void setearVariables(){
        etEmail = (EditText) findViewById(R.id.etEmail);
        etContrasena = (EditText) findViewById(R.id.etContrasena);
        etContrasena2 = (EditText) findViewById(R.id.etContrasena2);

        btnRegistrarse = (Button) findViewById(R.id.btnRegistrarse);

        //seteo de Variables Generales
        datos  = new Select().from(dbDatos.class).executeSingle();
        // With no stored row, a new unsaved dbDatos is used, and the save after a successful
        // registration stores it.
        if(datos == null){
            datos = new dbDatos();
        }
    }


    public void ejecutarRegistro(){

        //comprobar si hay conexion a internet
        boolean conexion = InternetConexion.isOnline(this);
        // The connection is checked before the form, so an offline user gets the retry snackbar
        // even with empty or invalid fields.
        if(conexion){

            boolean pasa =  comprobarFormulario();
            if(pasa) {

                // A new task is created on every tap because an AsyncTask instance can run only
                // once.
                new mandarRegistroPost().execute();

            }

        }else{
            //si no hay internet
            mostrarSnackbar(getString(R.string.registro_conexion_internet), getString(R.string.btn_reintentar), "Registrarse");
        }

    }





    private boolean comprobarFormulario(){

        boolean pasar = false;

        String email = etEmail.getText().toString();
        String contrasena = etContrasena.getText().toString();
        String contrasena2 = etContrasena2.getText().toString();

        // Checks run in order and only the first failure shows a dialog. Fields are not trimmed,
        // so a single space counts as filled.
        if (  email.isEmpty() || contrasena.isEmpty() || contrasena2.isEmpty() ){
            mostrarDialog(getString(R.string.registro_revisa_los_datos_ingresados), getString(R.string.registro_no_podes_dejar_datos_en_blanco));
        }else if(contrasena.compareTo(contrasena2)!=0) {
            mostrarDialog(getString(R.string.registro_contrasena_no_iguales), getString(R.string.registro_contrasena_no_iguales_mensaje));
        }else if (!email.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+")) {
            mostrarDialog(getString(R.string.registro_email_no_valido), getString(R.string.registro_email_no_valido_mensaje));
        }else{
            pasar = true;
        }

        return pasar;
    }






    private void mostrarSnackbar(String mensaje, String boton, final String accion){
        Snackbar snackbar =  Snackbar.make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the "Registrarse" action retries, and the retry goes back through
                        // the connection and form checks.
                        if (accion.compareTo("Registrarse") == 0)
                            ejecutarRegistro();
                    }
                });

        snackbar.setActionTextColor(getResources().getColor(R.color.md_cyan_500));
        View snackbarView = snackbar.getView();
        // Recolours the message by looking up the snackbar's own text view inside its layout.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_white_1000));
        snackbar.show();

    }





    private void mostrarDialog(String title, String mensaje){
        AlertDialog.Builder dialog = new AlertDialog.Builder(RegistroActivity.this);
        dialog.setTitle(title).setMessage(mensaje).setPositiveButton(getString(R.string.btn_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }



    /**
     * Built like mostrarDialog but with the retry label on its button. The button only closes the
     * dialog.
     */
    private void mostrarDialogEmail(String title, String mensaje){
        AlertDialog.Builder dialog = new AlertDialog.Builder(RegistroActivity.this);
        dialog.setTitle(title).setMessage(mensaje).setPositiveButton(getString(R.string.btn_reintentar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }



    private void TiempoDeEsperaAgotado(){
        // Assumes onPreExecute already created the dialog; this is only called from onPostExecute.
        mProgressDialog.dismiss();
        Toast toast = Toast.makeText(this, getString(R.string.tiempo_de_espera_agotado), Toast.LENGTH_SHORT);
        toast.show();
    }




    private class
    mandarRegistroPost extends AsyncTask<String, String, String> {

        /**
         * All fields are filled in the constructor, which runs on the UI thread when
         * ejecutarRegistro creates the task. The input text and device values are captured there,
         * so doInBackground reads no views.
         */
        final PostHttpSSL consulta;
        final String url;
        final String postEmail, postContrasena;
        final String estadistica_accion,estadistica_codigo;
        final String estadistica_plataforma;
        final int versionCode;
        final String versionName;
        final String device;
        final String deviceID;
        final String deviceModel;
        final String deviceSerial;
        final String deviceHardware;
        final long deviceTime;
        final String deviceProduct;
        final String deviceManufacturer;
        final String deviceType;
        final String release;
        final int sdkVersion;
        final String clave_android;


        private  mandarRegistroPost(){
            consulta = new PostHttpSSL();
            url = "https://www.registro-app.example/REGISTRODEGASTOS/REPOSITORES/01-Login/01-RegistrarUsuario.php";
            postEmail =  etEmail.getText().toString();
            postContrasena = etContrasena.getText().toString();


            estadistica_accion = "Se registró";
            estadistica_codigo = "Registro";
            estadistica_plataforma = getResources().getString(R.string.plataforma);



            // Fixed version values sent as version_code and version_name; they are not read from
            // the installed package.
            versionCode = 3;
            versionName = "1.3";
            device = android.os.Build.DEVICE;
            deviceID = android.os.Build.ID;
            deviceModel = android.os.Build.MODEL;
            deviceSerial =  android.os.Build.SERIAL;
            deviceHardware =android.os.Build.HARDWARE;
            deviceTime =android.os.Build.TIME;
            deviceProduct =android.os.Build.PRODUCT;
            deviceManufacturer = android.os.Build.MANUFACTURER;
            deviceType = android.os.Build.TYPE;
            release = android.os.Build.VERSION.RELEASE;
            sdkVersion = android.os.Build.VERSION.SDK_INT;

            clave_android = datos.clave_android;



            }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //iniciar progress
            //al inicio de la request
            response = null;
            mProgressDialog = new ProgressDialog(RegistroActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_registrando));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Because the dialog is cancelable, back can close it, but the request keeps running
            // and onPostExecute still handles the reply.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();

        }

        @Override
        protected String doInBackground(String... location) {

            try {

                // Credentials come first, then the statistics and device fields. Numeric values
                // are turned into strings because form fields are text.
                RequestBody formBody = new FormBody.Builder()
                        .add("email", postEmail)
                        .add("contrasena",postContrasena)

                        //params
                        .add("estadistica_accion",estadistica_accion)
                        .add("estadistica_codigo",estadistica_codigo)
                        .add("plataforma",estadistica_plataforma)
                        .add("version_code",String.valueOf(versionCode))
                        .add("version_name",versionName)
                        .add("device",device)
                        .add("device_id",deviceID)
                        .add("device_model",deviceModel)
                        .add("device_serial",deviceSerial)
                        .add("device_hardware",deviceHardware)
                        .add("device_time",String.valueOf(deviceTime))
                        .add("device_product",deviceProduct)
                        .add("device_manufacturer",deviceManufacturer)
                        .add("device_type",deviceType)
                        .add("release",release)
                        .add("sdk_version", String.valueOf(sdkVersion))

                        .build();

                // The reply goes into the shared response field rather than the return value.
                // onPostExecute ignores its argument, and any caught exception leaves response
                // null.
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
            // A null response, including any request that threw, is reported as a timeout.
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws JSONException when codigo is absent, and that is handled
                    // below as a server error.
                    String codigo = json.getString("codigo");

                    // Codes are matched exactly. This check and the final else-if together keep
                    // the existing-email case from also showing the error toast.
                    if (codigo.compareTo("emailYaExiste") == 0) {
                        //si el email ya existe
                        mostrarDialogEmail(getString(R.string.registro_email_ya_existe), getString(R.string.registro_email_ya_existe_mensaje));
                    }


                    if (codigo.compareTo("RegistroOK") == 0) {
                        //si se registro exitosamente

                        dbUsuario usuario = new Select().from(dbUsuario.class).executeSingle();
                        // Reuses the one stored user row if present, so a repeat registration
                        // overwrites it instead of adding a second row.
                        if(usuario == null){
                            usuario = new dbUsuario();
                        }
                        usuario.id_usuario = json.getInt("id_usuario");
                        usuario.usuarioEmail = json.getString("usuario_email");
                        usuario.save();

                        //guardo el id_dispositivo en una variable global
                        datos.id_dispositivo = json.getInt("id_dispositivo");
                        // Set to 1 together with the new device id in a single save after success.
                        datos.MandarALogin = 1;
                        datos.MandarARegistroNombre = 1;
                        datos.UsuarioInicioSesion = 1;
                        datos.save();


                        Intent intent = new Intent(getApplicationContext(), RegistroNombreActivity.class);
                        startActivity(intent);
                        // Finishes so back does not return to the filled-in form. The code after
                        // this if-chain still runs and dismisses the dialog.
                        finish();

                    } else if (codigo.compareTo("emailYaExiste") != 0) {
                        // Any other codigo, for example an empty string, lands here as a generic
                        // server error.
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }

                    //para de mostrar la animacion de progress
                    mProgressDialog.dismiss();

                } catch (JSONException e) {
                    // Reached on unparsable JSON or a missing field. If only id_dispositivo is
                    // missing, the user row has already been saved while datos keeps its old
                    // values.
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }

            }else{
                // Dismisses the progress dialog and shows the timeout toast.
                TiempoDeEsperaAgotado();
            }
        }



    }




}
