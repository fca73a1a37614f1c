/*
 * Lets the user move money from one savings box to another by posting a transfer to a server. The
 * source box id arrives in the launching intent, and its row fills in the amount field with the
 * box's full balance. The destination box is picked by name from a dialog and defaults to the
 * first other box by `orden`. On submit, `ejecutarRegistro` checks connectivity, then the form,
 * then the balance. It then starts `mandarRegistroPost`, which reads the activity fields filled by
 * those checks and closes the screen when the server answers `CargaOK`.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbProductos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.InternetConexion;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TranferenciaDineroActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    /**
     * Written by the background POST and read in `onPostExecute`; null there means the request
     * failed or never got a reply.
     */
    String response = null;
    ProgressDialog mProgressDialog;

    EditText edElegirFecha,edMonto,edCaja;
    Switch switchHabilitar;
    Toolbar mToolbar;
    FloatingActionButton btnContinuar;
    CoordinatorLayout coordinatorLayout;

    ArrayList<String> PRODUCTOS;

    /**
     * Set in `onCreate` (origin) and `comprobarFormulario` (destination), and both are sent as
     * form fields by `mandarRegistroPost`.
     */
    String caja_destino_str,caja_origen_str;
    /**
     * `caja_destino` and `habilitar_distribucion` are only meaningful after `comprobarFormulario`
     * has returned true; `id_caja` stays 0 when the intent carries no extras.
     */
    int caja_destino=0,id_caja=0,habilitar_distribucion=0,id_usuario,id_dispositivo;

    /**
     * `cajaDefecto` doubles as a flag: null means no box other than the origin existed when the
     * screen was built.
     */
    dbCajasDeAhorro cajaSeleccionada,cajaDefecto;
    dbUsuario datosUsuario;
    dbDatos datos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tranferencia_dinero);

        int color_status=R.color.md_blue_700;
        /*Coloreo la barra de estado cuando se inicia la actividad*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, color_status));
        }

        String titulo=getString(R.string.activity_transferir_dinero);

        /*Obtengo los datos de la caja de dinero seleccionada*/
        Bundle bundle = getIntent().getExtras();
        // Without extras the lookup below runs with id 0.
        if (bundle != null) {
            id_caja = bundle.getInt("id_caja");
        }

        // Must succeed before `setearVariables`, which reads this row's name and balance.
        cajaSeleccionada = new Select().from(dbCajasDeAhorro.class).where("id_caja = ?",id_caja).executeSingle();

        caja_origen_str=cajaSeleccionada.caja_nombre;
        // Must run before the toolbar calls below, because `mToolbar` is only assigned inside it.
        setearVariables();

        mToolbar.setTitle(titulo);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        datosUsuario = new Select().from(dbUsuario.class).executeSingle();
        datos = new Select().from(dbDatos.class).executeSingle();

        id_usuario=datosUsuario.id_usuario;
        id_dispositivo=datos.id_dispositivo;
    }
    public void onBackPressed(){
        // Back and the toolbar's home button both reopen the source box's detail screen with the
        // same id, instead of popping the stack.
        Intent act = new Intent(getApplicationContext(), FichaCajaDeDinero2Activity.class);
        act.putExtra("id_caja", id_caja);
        startActivity(act);
        finish();
    }
    private void setearVariables() {
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        edElegirFecha = (EditText) findViewById(R.id.edElegirFecha);
        // Today's date is the default, so a transfer can be sent without opening the picker.
        edElegirFecha.setText(fechaActual());
        Listeners();

        switchHabilitar= (Switch) findViewById(R.id.switchHabilitar);
        edMonto= (EditText) findViewById(R.id.edMonto);
        edCaja= (EditText) findViewById(R.id.edCaja);
        btnContinuar= (FloatingActionButton) findViewById(R.id.btnContinuar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.htab_maincontent);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ejecutarRegistro();
            }
        });

        // The amount starts at the box's whole balance; `comprobarMonto` rejects anything above
        // it.
        edMonto.setText(cajaSeleccionada.suma_caja);

        // With no key listener the field cannot be typed into. The focus listener catches the
        // first tap and the click listener catches later taps once the field already has focus, so
        // every tap opens the picker.
        edCaja.setKeyListener(null);
        edCaja.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    elegir_caja_dialog();
            }
        });
        edCaja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elegir_caja_dialog();
            }
        });
         // Picks the lowest-`orden` box whose name differs from the source, so the destination
         // never defaults to the origin itself.
         cajaDefecto= new Select().from(dbCajasDeAhorro.class).where("caja_nombre != ?",caja_origen_str).orderBy("orden ASC").executeSingle();
        if(cajaDefecto!=null) edCaja.setText(cajaDefecto.caja_nombre);
    }
    private String fechaActual() {
        Calendar cal = new GregorianCalendar();
        Date date = cal.getTime();
        // Zero-padded day/month/year, the same shape `onDateSet` produces, e.g. day 7 of month 9
        // gives "07/09/" followed by the year.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formatteDate = df.format(date);
        return formatteDate;
    }
    private void Listeners() {
        // Same non-editable, focus-plus-click pattern as the destination field, here opening the
        // date picker.
        edElegirFecha.setKeyListener(null);
        edElegirFecha.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    elegir_fecha_dialog();
            }
        });
        edElegirFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elegir_fecha_dialog();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    private void elegir_fecha_dialog(){
        // The picker always opens at today, not at the date already shown in the field.
        Calendar now = Calendar.getInstance();

        // The activity itself is passed as listener, so the chosen date comes back through
        // `onDateSet`.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                TranferenciaDineroActivity.this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.vibrate(true);
        dpd.setAccentColor(Color.parseColor("#2196F3"));
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker reports months from 0, so 1 is added; e.g. year Y, month 8, day 7 becomes
        // "07/09/Y".
        monthOfYear=monthOfYear+1;
        String dia_nombre,mes_nombre;
        dia_nombre=String.valueOf(dayOfMonth);
        if(dayOfMonth<10){dia_nombre="0"+dia_nombre;}

        mes_nombre=String.valueOf(monthOfYear);
        if(monthOfYear<10){mes_nombre="0"+mes_nombre;}

        String date = dia_nombre + "/" +
                mes_nombre + "/" + year;
        edElegirFecha.setText(date);
    }
    private void poblarProductos() {
        PRODUCTOS=new ArrayList<String>();
        String producto_tipo="ingreso";
        List<dbProductos> dataProductos = new Select().from(dbProductos.class).where("producto_tipo = ? ", producto_tipo).execute();
        for (dbProductos producto : dataProductos) {
            String producto_nombre = producto.producto_nombre;
            PRODUCTOS.add(producto_nombre);
        }
    }
    private void elegir_caja_dialog(){
        // Falls back to the toast when no other box existed at creation time.
        if (cajaDefecto!=null){
            List<String> listItems = new ArrayList<String>();
            List<dbCajasDeAhorro> lista_cajas= new Select().from(dbCajasDeAhorro.class).orderBy("orden ASC").execute();
            for(dbCajasDeAhorro i: lista_cajas){
                String nombre=i.caja_nombre;
                // Boxes are matched by name, so the source is left out of the choices by comparing
                // names, not ids.
                if(nombre.compareTo(cajaSeleccionada.caja_nombre)!=0){
                    listItems.add(i.caja_nombre);
                }
            }
            final CharSequence[] opciones= listItems.toArray(new CharSequence[listItems.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setTitle(getString(R.string.elegi_caja));
            builder.setItems(opciones, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the name is stored here; `comprobarFormulario` later resolves it back
                    // to a box row and id.
                    edCaja.setText(opciones[which]);
                }
            });
            builder.show();
        }else{
            Toast.makeText(getApplicationContext(), "No hay cajas de dinero", Toast.LENGTH_SHORT).show();
        }
    }

    /*Datos por POST*/
    /*Conexion con el servidor*/
    private class mandarRegistroPost extends AsyncTask<String, String, String> {

        final PostHttpSSL consulta = new PostHttpSSL();
        final String url = "https://www.cashflow-app.example/REGISTRODEGASTOS/REPOSITORES/02-App/transferir-dinero.php";
        /**
         * These initializers run when the task is constructed on the UI thread, capturing the
         * amount and date typed at the moment of the click.
         */
        final String txtMonto = edMonto.getText().toString();
        final String txtFecha = edElegirFecha.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the shared field keeps a reply from an earlier attempt from being read as
            // this one's.
            response = null;
            mProgressDialog = new ProgressDialog(TranferenciaDineroActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_conectando_con_el_servidor));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog can be cancelled by the user, but the request keeps running and
            // `onPostExecute` still handles its result.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... local) {
            try {
                // The ids and names sent here come from activity fields set in `onCreate` and
                // `comprobarFormulario`.
                RequestBody formBody = new FormBody.Builder()
                        .add("caja_origen", String.valueOf(id_caja))
                        .add("caja_destino", String.valueOf(caja_destino))
                        .add("caja_origen_str", caja_origen_str)
                        .add("caja_destino_str", caja_destino_str)
                        .add("monto", txtMonto)
                        .add("fecha", txtFecha)
                        .add("habilitar_distribucion", String.valueOf(habilitar_distribucion))
                        .add("id_usuario", String.valueOf(id_usuario))
                        .add("id_dispositivo", String.valueOf(id_dispositivo))
                        .build();

                response = consulta.run(url, formBody);

            } catch (IOException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result travels through the `response` field, not the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String cod) {
            super.onPostExecute(cod);
            if (response!=null){
                Log.e("response",response);
                mProgressDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    // Only `codigo` equal to `CargaOK` counts as success and closes the screen.
                    // Any other code, a body that is not JSON, or a missing `codigo` key, which
                    // makes `getString` throw `JSONException`, all show the server error toast.
                    if(obj.getString("codigo").compareTo("CargaOK")==0){
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }
            }
            else{
                TiempoDeEsperaAgotado();
            }

        }

    }

    public void ejecutarRegistro(){
        // Checks run in order and stop at the first failure: connectivity, then non-empty fields,
        // then the amount against the balance. `comprobarFormulario` also fills the destination
        // fields the task sends.
        if(InternetConexion.isOnline(TranferenciaDineroActivity.this)){
            if(comprobarFormulario()){
                if(comprobarMonto()){
                    new mandarRegistroPost().execute();
                }
            }
        }
        else{
            // The snackbar stays until acted on, and its button calls this method again to retry.
            mostrarSnackbar(getString(R.string.registro_conexion_internet),getString(R.string.btn_reintentar),"Registrarse");
        }
    }
    private boolean comprobarFormulario(){
        if(!edMonto.getText().toString().isEmpty() && !edCaja.getText().toString().isEmpty() && !edElegirFecha.getText().toString().isEmpty()){
            // Looks up the destination by the name shown in the field and takes its id from that
            // row.
            dbCajasDeAhorro analizar_caja = new Select().from(dbCajasDeAhorro.class).where("caja_nombre = ?",edCaja.getText().toString()).executeSingle();

            caja_destino=analizar_caja.id_caja;
            caja_destino_str=analizar_caja.caja_nombre;
            // The switch is sent to the server as 1 or 0.
            if(switchHabilitar.isChecked())
                habilitar_distribucion=1;
            else
                habilitar_distribucion=0;

            return true;
        }else{
            Toast.makeText(getApplicationContext(), "Completá todos los campos", Toast.LENGTH_SHORT).show();
        }
        return false;
    }
    private boolean comprobarMonto(){
        String monto_ingresado=edMonto.getText().toString();
        String monto_total_caja=cajaSeleccionada.suma_caja;

        Double monto_ingresado_numero=0.0;
        Double monto_total_caja_numero=0.0;

        try{
            // If a parse throws, the values not yet parsed keep 0.0. If the balance cannot be
            // read, any positive amount is then refused.
            monto_ingresado_numero=Double.parseDouble(monto_ingresado);
            monto_total_caja_numero=Double.parseDouble(monto_total_caja);
        }catch (NumberFormatException | NullPointerException e){}

        // Only an amount strictly greater than the balance is refused, e.g. "150" against "100".
        // An amount equal to the whole balance passes.
        if(monto_ingresado_numero>monto_total_caja_numero){
            Toast.makeText(getApplicationContext(), "Dinero insuficiente", Toast.LENGTH_SHORT).show();
        }else{
            return true;
        }
        return false;
    }

    private void mostrarSnackbar(String mensaje,String boton,final String accion){
        Snackbar snackbar = Snackbar.make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The `accion` string chooses what the retry button does, and only
                        // `Registrarse` is handled.
                        if(accion.compareTo("Registrarse")==0){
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

    private void TiempoDeEsperaAgotado(){
        // Closes the progress dialog opened in `onPreExecute`, which `onPostExecute` leaves open
        // when there is no reply.
        mProgressDialog.dismiss();
        Toast.makeText(getApplicationContext(), getString(R.string.tiempo_de_espera_agotado), Toast.LENGTH_SHORT).show();
    }
}
