/*
 * Runs the second registration step, where a user whose local record exists completes name,
 * surname, birth date, sex and email before reaching the main screen. On creation it reads the
 * single stored user row and prefills and hides every field already holding a usable value, so
 * only missing data is asked for. Date and sex are chosen through dialogs, never typed. Submitting
 * checks connectivity and the form, then posts everything on a background task whose reply is
 * shared through the activity's response field; a success code updates both local rows and opens
 * the main screen.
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
import android.support.v7.view.ContextThemeWrapper;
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
import com.selmenix.mycashflow.utilidades.InternetConexion;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the date picker's listener itself, so onDateSet receives the chosen date and onResume
 * can reattach it to a restored picker.
 */
public class RegistroNombreActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {


    private CoordinatorLayout coordinatorLayout;
    TextView txtRegistroNombreTitulo;
    EditText etNombre;
    EditText etApellido;
    EditText edElegirFecha;
    EditText edElegirSexo;
    EditText etEmail;
    Button btnRegistrarseNombre;

    /**
     * Raw server reply, written by the background task and read after it ends; null means no reply
     * arrived.
     */
    String response = null;
    ProgressDialog mProgressDialog;

    dbUsuario datosUsuario;
    dbDatos datos;
    /**
     * Copied from the stored user row in onCreate and posted so the server knows which account to
     * complete.
     */
    int id_usuario;
    String UsuarioEmail;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Views are looked up and the device row is loaded before the user row is read, because
        // the prefill code below writes into those views.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_registro_nombre);

        setearVariables();

        datosUsuario = new Select().from(dbUsuario.class).executeSingle();
        // Without a local user row there is nothing to complete, so registration restarts at the
        // first step; the return is needed because later lines dereference datosUsuario.
        if (datosUsuario == null){
            startActivity(new Intent(getApplicationContext(), RegistroActivity.class));
            finish();
            return;
        }else {
            String email = datosUsuario.usuarioEmail;
            // A stored value is used only if it is non-null, not "0" and longer than one
            // character; for example "Ana" hides the field and keeps its text so validation passes
            // and it is still posted, while "A" leaves the field visible.
            if (email != null) {
                if (email.compareTo("0") != 0) {
                    if (email.length() > 1) {
                        etEmail.setVisibility(View.GONE);
                        etEmail.setText(email);
                    }
                }
            }

            String nombre = datosUsuario.usuarioNombre;
            if (nombre != null) {
                if (nombre.compareTo("0") != 0) {
                    if (nombre.length() > 1) {
                        etNombre.setVisibility(View.GONE);
                        etNombre.setText(nombre);
                    }
                }
            }

            String apellido = datosUsuario.usuarioApellido;
            if (apellido != null) {
                if (apellido.compareTo("0") != 0) {
                    if (apellido.length() > 1) {
                        etApellido.setVisibility(View.GONE);
                        etApellido.setText(apellido);
                    }
                }
            }

            String nacimiento = datosUsuario.usuarioNacimiento;
            if (nacimiento != null) {
                // Birth date has no length check; any value other than "0" or "--0" counts as
                // filled.
                if ((nacimiento.compareTo("0") != 0) && (nacimiento.compareTo("--0") != 0)) {
                    edElegirFecha.setVisibility(View.GONE);
                    edElegirFecha.setText(nacimiento);
                }
            }

            String sexo = datosUsuario.usuarioSexo;
            if (sexo != null) {
                if (sexo.compareTo("0") != 0) {
                    if (sexo.length() > 1) {
                        edElegirSexo.setVisibility(View.GONE);
                        edElegirSexo.setText(sexo);
                    }
                }
            }
        }

        id_usuario = datosUsuario.id_usuario;

        Listeners();

        // Unlike the field checks, any non-null name other than "0" appears on its own line in the
        // greeting, even a one-character one.
        if (datosUsuario.usuarioNombre != null && datosUsuario.usuarioNombre.compareTo("0") != 0)
            txtRegistroNombreTitulo.setText(getString(R.string.registro_bienvenido) +"\r\n" + datosUsuario.usuarioNombre + "!");
        else
            txtRegistroNombreTitulo.setText(getString(R.string.registro_bienvenido)+"!");
    }

    private void setearVariables(){
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.RegistrocoordinatorLayout);
        txtRegistroNombreTitulo = (TextView) findViewById(R.id.txtRegistroNombreTitulo);
        etNombre = (EditText) findViewById(R.id.etNombre);
        etApellido = (EditText) findViewById(R.id.etApellido);
        edElegirFecha = (EditText) findViewById(R.id.edElegirFecha);
        edElegirSexo = (EditText) findViewById(R.id.edElegirSexo);
        etEmail = (EditText) findViewById(R.id.etEmail);

        btnRegistrarseNombre = (Button) findViewById(R.id.btnRegistrarseNombre);

        // Takes the single stored device row, or an unsaved new instance when none exists, so
        // datos is never null when the background task reads id_dispositivo or the success path
        // saves it.
        datos = new Select().from(dbDatos.class).executeSingle();
        if (datos == null)
            datos = new dbDatos();
    }

    private void Listeners(){
        // With no key listener the field cannot be typed into; focus covers the first tap and the
        // click listener covers later taps while the field already has focus, both opening the
        // picker.
        edElegirFecha.setKeyListener(null);
        //Muestra el calendario para elegir fecha al recibir el foco
        edElegirFecha.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    elegir_fecha_dialog();
                }
            }
        });
        edElegirFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elegir_fecha_dialog();
            }
        });

        // Same pattern as the date field, so sex can only be one of the two dialog options.
        edElegirSexo.setKeyListener(null);
        //Muestra el dialogo para elegir el sexo al recibir el foco
        edElegirSexo.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    elegir_sexo_dialog();
                }
            }
        });
        edElegirSexo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elegir_sexo_dialog();
            }
        });

        //listener de boton de registro
        btnRegistrarseNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ejecutarRegistro();
            }
        });
    }

    @Override
    public void onBackPressed() {
        mostrarSnackbarCamposBlancos();
    }

    //Muestra un dialogo de seleccion para el sexo.
    private void elegir_sexo_dialog(){
        final CharSequence [] sexos = new CharSequence[] {  getString(R.string.registro_hombre), getString(R.string.registro_mujer)};

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(getString(R.string.registro_sexo));
        builder.setItems(sexos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped item, 0 or 1, matching the array order.
                edElegirSexo.setText(sexos[which]);
            }
        });
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A picker restored after the activity is recreated keeps a stale listener; finding it by
        // the same tag used in show and setting this activity again lets the chosen date still
        // reach onDateSet.
        DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag("Datepickerdialog");
        if (dpd != null) dpd.setOnDateSetListener(this);
    }

    //Muestra un dialogo de seleccion para la fecha.
    private void elegir_fecha_dialog(){
        Calendar now = Calendar.getInstance();
        // Opens on today's date, so the user scrolls back to the birth year.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.vibrate(true);
        dpd.setAccentColor(Color.parseColor("#03A9F4"));
        dpd.setTitle(getString(R.string.registro_fecha_nacimiento));
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker reports months starting at 0, so one is added before formatting.
        monthOfYear++;
        String dia_nombre = String.valueOf(dayOfMonth);
        if (dayOfMonth < 10)
            dia_nombre = "0" + dia_nombre;
        String mes_nombre = String.valueOf(monthOfYear);
        if (monthOfYear < 10)
            mes_nombre = "0" + mes_nombre;
        // Gives day/month/year with two-digit day and month; for example year 1990, monthOfYear 2,
        // day 5 becomes 05/03/1990.
        String date = dia_nombre + "/" + mes_nombre + "/" + year;

        edElegirFecha.setText(date);
    }


    private void mostrarSnackbarCamposBlancos() {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, getString(R.string.registro_completa_todos_los_campos), Snackbar.LENGTH_SHORT);
        TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_red_300));
        snackbar.show();
    }

    /**
     * Shows an indefinite snackbar with one action; the tap reruns registration only when accion
     * equals "Registrarse", the one value this class passes, and any other value gives a button
     * that runs nothing.
     */
    private void mostrarSnackbar(String mensaje, String boton, final String accion){
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (accion.compareTo("Registrarse") == 0)
                            ejecutarRegistro();
                    }
                });

        // Changing action button text color
        snackbar.setActionTextColor(getResources().getColor(R.color.md_cyan_500));

        // Changing message text color
        TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_white_1000));

        snackbar.show();
    }

    public void ejecutarRegistro() {
        // Connectivity is checked before the form, so an offline user sees the retry snackbar even
        // with blank fields; its retry runs this method again.
        if(InternetConexion.isOnline(RegistroNombreActivity.this)){
            if (comprobarFormulario()){
                //ejecutar los post
                new mandarRegistroPost().execute();
            }
        }else {
            mostrarSnackbar(getString(R.string.registro_conexion_internet), getString(R.string.btn_reintentar), "Registrarse");
        }
    }

    /**
     * Email is not part of the check, and fields hidden in onCreate already hold text, so they
     * always pass.
     */
    private boolean comprobarFormulario(){
        boolean pasar = false;
        if (!etNombre.getText().toString().isEmpty() && !etApellido.getText().toString().isEmpty()
                && !edElegirFecha.getText().toString().isEmpty() && !edElegirSexo.getText().toString().isEmpty()){
            pasar = true;
        }else {
            mostrarSnackbarCamposBlancos();
        }

        return pasar;
    }


    //<editor-fold desc="Mandar Registro">
    private class mandarRegistroPost extends AsyncTask<String, String, String> {
        /**
         * These initializers run when the task is constructed on the UI thread, so the form values
         * sent are those at the moment of tapping, not of the later network call.
         */
        final PostHttpSSL consulta = new PostHttpSSL();
        String access_token = getResources().getString(R.string.access_token);
        final String url = "https://www.gastos-app.example/REGISTRODEGASTOS/REPOSITORES/01-Login/02-RegistrarUsuarioPaso2.php?access_token=" + access_token;

        final String postNombre = etNombre.getText().toString();
        final String postEmail = etEmail.getText().toString();
        final String postApellido = etApellido.getText().toString();
        final String postFecha = edElegirFecha.getText().toString();
        final String postSexo = edElegirSexo.getText().toString();
        final String estadistica_accion = "Completó el registro";
        final String estadistica_codigo = "RegistroCompleatado";
        final String estadistica_plataforma = getResources().getString(R.string.plataforma);
        final int versionCode = 3;
        final String versionName = "1.3";
        /**
         * Read from the device row loaded in setearVariables, or from the new instance's default
         * when none was stored.
         */
        final int id_dispositivo = datos.id_dispositivo;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any reply from an earlier attempt so a failed retry cannot be mistaken for
            // success.
            response = null;
            mProgressDialog = new ProgressDialog(RegistroNombreActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_guardando));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The spinner cannot be dismissed by the user; it closes only on the paths in
            // onPostExecute or TiempoDeEsperaAgotado.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                RequestBody formBody = new FormBody.Builder()
                        .add("id_usuario", String.valueOf(id_usuario))
                        .add("email", postEmail)
                        .add("nombre", postNombre)
                        .add("apellido", postApellido)
                        .add("fecha_nacimiento", postFecha)
                        .add("sexo", postSexo)
                        .add("estadistica_accion", estadistica_accion)
                        .add("estadistica_codigo", estadistica_codigo)
                        .add("plataforma", estadistica_plataforma)
                        .add("version_code", String.valueOf(versionCode))
                        .add("version_name", versionName)
                        .add("id_dispositivo", String.valueOf(id_dispositivo))
                        .build();
                // The reply is stored in the shared field rather than returned; any exception
                // leaves it null, which onPostExecute treats as no reply.
                response = consulta.run(url, formBody);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always null; onPostExecute reads response instead of its argument.
            return null;
        }

        @Override
        protected void onPostExecute(String cod) {
            super.onPostExecute(cod);
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws JSONException if a key is missing, sending any incomplete
                    // reply to the catch below.
                    String codigo = json.getString("codigo");
                    if (codigo.compareTo("RegistroNombreOK") == 0) {
                        //actualizar la informacion del usuario
                        datosUsuario.usuarioEmail = json.getString("email");
                        datosUsuario.usuarioNombre = json.getString("nombre");
                        datosUsuario.usuarioApellido = json.getString("apellido");
                        datosUsuario.usuarioSexo =  json.getString("sexo");
                        datosUsuario.usuarioNacimiento = json.getString("nacimiento");
                        datosUsuario.save();
                        //actualizar el estado de MandarARegistroNombre
                        datos.MandarARegistroNombre = 0;
                        datos.save();
                        //ejecutar la actividad principal
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        // finish removes this screen, since back is blocked here and should not
                        // return to it.
                        finish();
                    } else {
                        // Any other code keeps the user on this screen with the form intact so
                        // they can submit again.
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }
                    mProgressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null reply covers both network timeouts and any exception caught in
                // doInBackground.
                TiempoDeEsperaAgotado();
            }
        }
    }
    //</editor-fold>

    private void TiempoDeEsperaAgotado(){
        // Must run only after onPreExecute has created the dialog, which holds here because only
        // onPostExecute calls it.
        mProgressDialog.dismiss();
        Toast.makeText(this, getString(R.string.tiempo_de_espera_agotado), Toast.LENGTH_SHORT).show();
    }


}
