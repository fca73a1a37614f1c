/*
 * Records a spending entry: the user fills in a date, amount, product, place and savings box, and
 * the entry is posted to a backend. Product and place suggestions and the box names come from
 * local ActiveAndroid tables. Pressing the floating button checks connectivity, confirms every
 * field is filled and turns the chosen box name into its id_caja. An AsyncTask then posts the
 * fields plus the stored user and device ids through PostHttpSSL. It reads the JSON "codigo"
 * reply: "CargaOK" closes the screen, any other code shows an error toast, and a null reply shows
 * the timeout message.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbLugares;
import com.selmenix.mycashflow.BaseDeDatos.dbProductos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.selmenix.mycashflow.utilidades.InternetConexion;
import com.selmenix.mycashflow.utilidades.SpaceTokenizer;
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

/**
 * Implements OnDateSetListener so the picker opened by elegir_fecha_dialog sends the chosen date
 * back through onDateSet.
 */
public class GastarDineroActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /* ------------------------------------------------------------------------------------------------
     * declaración de objetos
     * ------------------------------------------------------------------------------------------------*/
    dbDatos                         datos;
    /**
     * Single stored user row, read in onCreate; only its id_usuario is used, copied into a field.
     */
    dbUsuario                       datosUsuario;
    /**
     * Box loaded once in setearVariables and shown as the initial choice; when it is null,
     * elegir_caja_dialog shows a toast instead of a list.
     */
    dbCajasDeAhorro                 cajaDefecto;
    Toolbar                         mToolbar;
    CoordinatorLayout               coordinatorLayout;
    ProgressDialog                  mProgressDialog;
    EditText                        edElegirFecha;
    EditText                        edMonto;
    EditText                        edCaja;
    FloatingActionButton            btnContinuar;
    MultiAutoCompleteTextView       autoCompleteProducto;
    MultiAutoCompleteTextView       autoCompleteLugar;

    /**
     * Suggestion lists filled by poblarProductos; the ArrayAdapters are built on them, so they
     * must exist before the adapters are created.
     */
    ArrayList<String>               PRODUCTOS;
    ArrayList<String>               LUGARES;


    /* ------------------------------------------------------------------------------------------------
     * declaración de variables
     * ------------------------------------------------------------------------------------------------*/
    String                  response = null;
    /**
     * Copied from the stored rows in onCreate and sent with every post.
     */
    int                     id_usuario;
    int                     id_dispositivo;
    /**
     * Stays 0 until comprobarFormulario resolves the selected box name; doInBackground reads it
     * when building the form.
     */
    int                     caja_destino = 0;
    int                     habilitar_distribucion   = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gastar_dinero);

        /* ------------------------------------------------------------------------------------------------
         * se setean los valores de la actividad
         * ------------------------------------------------------------------------------------------------*/
        int color_status            = R.color.activity_retirar_dinero_status;
        int colorToolbar            = R.color.activity_retirar_dinero_toolbar;
        String titulo               = getString(R.string.activity_retirar_dinero);

        /* ------------------------------------------------------------------------------------------------
         * se setea el Toolbar y la barra de estados
         * ------------------------------------------------------------------------------------------------*/
        setearVariables();

        /* set the title for the toolbar */
        mToolbar.setTitle(titulo);


        /* ------------------------------------------------------------------------------------------------
         * se setean los colores dependiendo la version de Android para la barra de estados
         * ------------------------------------------------------------------------------------------------*/
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour can only be set from API 21 on, so older devices keep the
            // theme's default; the layout flags let content draw under the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(ContextCompat.getColor(GastarDineroActivity.this, color_status));
            mToolbar.setBackground(new ColorDrawable(getResources().getColor(colorToolbar)));
        }

        /* ------------------------------------------------------------------------------------------------
         * se setea la acción back del Toolbar
         * ------------------------------------------------------------------------------------------------*/
        setSupportActionBar(mToolbar);
        // After setSupportActionBar the action bar exists, and the up arrow it shows arrives as
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* ------------------------------------------------------------------------------------------------
        * se traen los datos del usuario
        * ------------------------------------------------------------------------------------------------*/
        datosUsuario  = new Select().from(dbUsuario.class).executeSingle();
        // executeSingle takes one row from each table; the ids are copied into fields so the
        // background task can send them without reading the database again.
        datos         = new Select().from(dbDatos.class).executeSingle();

        id_usuario = datosUsuario.id_usuario;
        id_dispositivo = datos.id_dispositivo;
    }

    /* ------------------------------------------------------------------------------------------------
     * función para setear los valores de la actividad
     * ------------------------------------------------------------------------------------------------*/
    private void setearVariables(){
        // Runs after setContentView, because every findViewById here needs the inflated layout;
        // mToolbar must be set before onCreate sets its title.
        mToolbar                    = (Toolbar) findViewById(R.id.main_toolbar);

        edElegirFecha    = (EditText) findViewById(R.id.edElegirFecha);
        // Starts with today's date in the same dd/MM/yyyy shape that onDateSet writes.
        edElegirFecha.setText(fechaActual());

        // Listeners only touches edElegirFecha, so calling it before the other views are looked up
        // is enough.
        Listeners();

        edMonto             = (EditText) findViewById(R.id.edMonto);
        edCaja    = (EditText) findViewById(R.id.edCaja);


        btnContinuar                = (FloatingActionButton) findViewById(R.id.btnContinuar);
        coordinatorLayout           = (CoordinatorLayout) findViewById(R.id.htab_maincontent);


        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ejecutarRegistro();
            }
        });

        // A null key listener blocks keyboard input, so the box can only be picked from the
        // dialog. The focus listener handles the first tap, which only gives focus. The click
        // listener handles later taps on the already focused field.
        edCaja.setKeyListener(null);
        edCaja.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    elegir_caja_dialog();
                }
            }
        });

        edCaja.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                elegir_caja_dialog();
            }
        });

        // Picks one box as the default shown in the field; this query also decides whether the
        // chooser can open at all.
        cajaDefecto = new Select().from(dbCajasDeAhorro.class).orderBy("id_caja ASC").orderBy("orden ASC").executeSingle();
        if (cajaDefecto != null){
            edCaja.setText(cajaDefecto.caja_nombre);
        }

        autoCompleteProducto = (MultiAutoCompleteTextView)findViewById(R.id.autoCompleteProducto);
        autoCompleteLugar    = (MultiAutoCompleteTextView)findViewById(R.id.autoCompleteLugar);

        // Must run before the two adapters below, because they take PRODUCTOS and LUGARES as their
        // data.
        poblarProductos();
        // Adaptador productos
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, PRODUCTOS);
        autoCompleteProducto.setAdapter(adapter);
        // The tokenizer splits the text into tokens, so suggestions apply to each token rather
        // than to the whole field.
        autoCompleteProducto.setTokenizer(new SpaceTokenizer());

        // Adaptador lugar
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, LUGARES);
        autoCompleteLugar.setAdapter(adapter2);
        autoCompleteLugar.setTokenizer(new SpaceTokenizer());

    }


    /* ------------------------------------------------------------------------------------------------
     * función que setea la fecha actual al campo
     * ------------------------------------------------------------------------------------------------*/
    private String fechaActual(){
        Calendar cal = new GregorianCalendar();
        Date date = cal.getTime();

        // Day first, then month, both zero-padded; for example day 5 of month 3 becomes "05/03/"
        // followed by the four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formatteDate = df.format(date);

        return formatteDate;
    }

    /* ------------------------------------------------------------------------------------------------
     * función para setear los listeners
     * ------------------------------------------------------------------------------------------------*/
    private void Listeners(){
        // Same keyboard-less pattern as the box field: focus handles the first tap and the click
        // listener handles later ones.
        edElegirFecha.setKeyListener(null);
        edElegirFecha.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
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
    }

    /* ------------------------------------------------------------------------------------------------
     * función para setear la acción de la flecha back
     * ------------------------------------------------------------------------------------------------*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled here and acts as back; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ------------------------------------------------------------------------------------------------
     * función para acceder a los valores del calendario
     * ------------------------------------------------------------------------------------------------*/
    private void elegir_fecha_dialog(){
        // The picker always opens on today, not on the date already in the field.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.vibrate(true);
        dpd.setAccentColor(Color.parseColor("#f44336"));
        // Shown with the platform fragment manager under a fixed tag.
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // The picker gives a zero-based month, as Calendar does; for example day 7 of September
        // arrives as monthOfYear 8, becomes 9, and the text is "07/09/" plus the year.
        monthOfYear = monthOfYear + 1;

        String dia_nombre = String.valueOf(dayOfMonth);

        // Pads one-digit days and months with a leading zero so the text keeps the dd/MM/yyyy
        // shape from fechaActual.
        if (dayOfMonth < 10 ){
            dia_nombre = "0" + dia_nombre;
        }

        String mes_nombre = String.valueOf(monthOfYear);

        if (monthOfYear < 10 ){
            mes_nombre = "0" + mes_nombre;
        }

        String date = dia_nombre + "/" + mes_nombre + "/" + year;

        edElegirFecha.setText(date);
    }

    private void poblarProductos(){

        // The lists are rebuilt on each call, so repeated calls do not add duplicate entries.
        PRODUCTOS = new ArrayList<String>();

        // The same "gasto" value filters products by producto_tipo and places by lugar_tipo.
        String producto_tipo = "gasto";

        List<dbProductos> dataProductos = new Select().from(dbProductos.class).where("producto_tipo = ? ",producto_tipo).execute();
        for (dbProductos producto : dataProductos) {
            String producto_nombre = producto.producto_nombre;

            PRODUCTOS.add(producto_nombre);
        }

        LUGARES = new ArrayList<String>();


        // Places come from their own table under the same type filter, and their names fill
        // LUGARES in query order.
        List<dbLugares> dataLugares = new Select().from(dbLugares.class).where("lugar_tipo = ? ",producto_tipo).execute();
        for (dbLugares lugar : dataLugares) {
            String lugar_nombre = lugar.lugar_nombre;

            LUGARES.add(lugar_nombre);
        }

    }

    private void elegir_caja_dialog(){

        // Availability depends on cajaDefecto, which is loaded only once, so boxes added later do
        // not enable the dialog until the screen is recreated.
        if (cajaDefecto != null ){

                List<String> listItems = new ArrayList<>();
                // Lists every box ordered by orden alone; item positions in the dialog follow this
                // order.
                List<dbCajasDeAhorro> lista_cajas = new Select().from(dbCajasDeAhorro.class).orderBy("orden ASC").execute();
                for (dbCajasDeAhorro i : lista_cajas) {

                    listItems.add(i.caja_nombre);
                }
                // Declared final so the click listener can index it with the tapped position.
                final CharSequence[] opciones = listItems.toArray(new CharSequence[listItems.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

                builder.setTitle(getString(R.string.elegi_caja));
                builder.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the name is stored; comprobarFormulario looks up the box id by this
                        // name before sending.
                        edCaja.setText(opciones[which]);
                    }
                });

                builder.show();

        }
        else
        {
            Toast.makeText(getApplicationContext(), "No hay cajas de ahorro", Toast.LENGTH_SHORT).show();
        }
    }


    public void ejecutarRegistro() {
        // When offline, the snackbar's retry button calls this method again, so the check repeats
        // on every retry.
        if(InternetConexion.isOnline(this)){
            if (comprobarFormulario()) {
                // A new task is created on each submission, because an AsyncTask instance can only
                // be executed once.
                new mandarRegistroPost().execute();
            }
        }
        else
        {
            mostrarSnackbar(getString(R.string.registro_conexion_internet), getString(R.string.btn_reintentar),"Registrarse");
        }
    }

    private boolean comprobarFormulario(){
        boolean revisar             = false;

        // All five fields must be non-empty; the amount is sent exactly as typed, with no numeric
        // check.
        if(!edMonto.getText().toString().isEmpty() && !autoCompleteProducto.getText().toString().isEmpty() && !autoCompleteLugar.getText().toString().isEmpty() && !edCaja.getText().toString().isEmpty() && !edElegirFecha.getText().toString().isEmpty()){
            revisar = true;

            // Turns the displayed box name back into a row; if two boxes share a name,
            // executeSingle returns just one of them.
            dbCajasDeAhorro analizar_caja = new Select().from(dbCajasDeAhorro.class).where("caja_nombre = ?", edCaja.getText().toString()).executeSingle();
            // Set here on the UI thread before the task starts, so doInBackground sends this id.
            caja_destino = analizar_caja.id_caja;
        }
        else{
            Toast.makeText(getApplicationContext(), "Completá todos los campos", Toast.LENGTH_SHORT).show();
        }


        return revisar;
    }

    /**
     * The snackbar stays until dismissed or its action is tapped; accion picks what the button
     * does, and only "Registrarse" retries the submission.
     */
    private void mostrarSnackbar(String mensaje, String boton, final String accion){
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, mensaje, Snackbar.LENGTH_INDEFINITE)
                .setAction(boton, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (accion.compareTo("Registrarse")==0){
                            ejecutarRegistro();
                        }
                    }
                });


        snackbar.setActionTextColor(getResources().getColor(R.color.md_cyan_500));

        View snackbarView = snackbar.getView();
        // snackbar_text is the message view inside the Design library's snackbar layout; it is
        // coloured separately from the action text.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.md_white_1000));
        snackbar.show();

    }

    /**
     * Reached whenever response is still null, which includes requests that failed with an
     * exception, not only slow ones.
     */
    private void TiempoDeEsperaAgotado(){
        mProgressDialog.dismiss();
        Toast.makeText(getApplicationContext(), getString(R.string.tiempo_de_espera_agotado) , Toast.LENGTH_SHORT).show();
    }

    private class mandarRegistroPost extends AsyncTask<String, String, String> {
        /**
         * These field initializers run when the task is created in ejecutarRegistro, so the form
         * text is captured on the UI thread before the background work starts.
         */
        final PostHttpSSL consulta = new PostHttpSSL();
        final String url = "https://www.app-backend.example/REGISTRODEGASTOS/REPOSITORES/02-App/gastar-dinero.php";

        final String txtMonto = edMonto.getText().toString();
        final String txtProducto= autoCompleteProducto.getText().toString();
        final String txtLugar= autoCompleteLugar.getText().toString();
        final String txtFecha= edElegirFecha.getText().toString();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any reply from an earlier submission so onPostExecute cannot act on a stale
            // response.
            response = null;
            mProgressDialog = new ProgressDialog(GastarDineroActivity.this);
            mProgressDialog.setTitle(getString(R.string.progress_conectando_con_el_servidor));
            mProgressDialog.setMessage(getString(R.string.progress_registrando_mensaje));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling only dismisses the dialog; the task keeps running, and its result is
            // still handled in onPostExecute.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();

        }

        @Override
        protected String doInBackground(String... local) {
            try {
                // Builds a form-encoded body; the field names are the keys the backend reads, and
                // the numeric ids are sent as text.
                RequestBody formBody = new FormBody.Builder()
                        .add("caja_destino", String.valueOf(caja_destino))
                        .add("monto", txtMonto)
                        .add("producto", txtProducto)
                        .add("lugar", txtLugar)
                        .add("fecha", txtFecha)
                        .add("id_usuario", String.valueOf(id_usuario))
                        .add("id_dispositivo", String.valueOf(id_dispositivo))
                        .build();

                // The reply goes into the outer response field instead of being returned; any
                // exception leaves it null, which onPostExecute treats as a timeout.
                response = consulta.run(url, formBody);
            } catch (IOException ex) {
                ex.printStackTrace();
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

                    // A reply without "codigo", or one that is not JSON, throws JSONException and
                    // ends in the same error toast as an unknown code.
                    String codigo = data.getString("codigo");

                    if (codigo.compareTo("CargaOK")==0)  {
                        // Only an exact "CargaOK" closes the screen and returns to the previous
                        // one; the form stays open for any other outcome.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_servidor), Toast.LENGTH_SHORT).show();
                }
            }
            else{
                TiempoDeEsperaAgotado();
            }
        }
    }
}
