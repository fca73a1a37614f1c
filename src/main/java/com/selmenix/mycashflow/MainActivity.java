/*
 * Runs the main screen: a toolbar, a navigation drawer showing the stored user's name and email,
 * and a ten-page tabbed pager of period summaries, plus floating buttons that open the income and
 * expense screens. onCreate loads the single stored user row and data row before anything else,
 * because setNavigationDrawer and cerrar_sesion read datosUsuario and Actualizar writes datos. Tab
 * index 1, the today page, works as the home page: onResume, Actualizar and most back presses
 * return to it. Logging out empties the local tables and restarts at the splash screen.
 */
package com.selmenix.mycashflow;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.selmenix.mycashflow.Adapters.ViewPagerAdapter;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbFlujoDeDinero;
import com.selmenix.mycashflow.BaseDeDatos.dbLugares;
import com.selmenix.mycashflow.BaseDeDatos.dbProductos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.Fragments.Fragment_ficha_dias;
import com.selmenix.mycashflow.Fragments.Fragment_ficha_dias_hoy;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MainActivity extends AppCompatActivity
{
    /* Datos y Constantes */
    private Toolbar toolbar;
    TabLayout tabLayout;
    DrawerLayout drawerLayout;
    ActionBar actionBar;
    FloatingActionButton btnIngresar;
    FloatingActionButton btnGastar;
    Boolean navigationDrawerOpen = false;
    /**
     * Set by onBackPressed on the first back press made on tab 1 with the drawer open; a later
     * back press in that same state then leaves the activity.
     */
    Boolean salirDeLaApp = false;

    dbUsuario datosUsuario;
    dbDatos datos;
    /**
     * Copied from the loaded user row in onCreate.
     */
    int id_usuario;

    String ultima_fecha_actualizacion;
    ProgressDialog mProgressDialog;

    String response = null;
    /**
     * Handed only to the today fragment in setupViewPager; it stays true unless the launching
     * intent carries extras.
     */
    boolean actualizar = true;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //RECIBE PARAMETROS DEL OTRO ACTIVITY
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the default true is kept; if extras exist but lack the key,
        // Bundle.getBoolean returns false, so actualizar becomes false.
        if (bundle != null)
        {
            actualizar = bundle.getBoolean("actualizar");
        }

        //TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.tabanim_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //DRAWER
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // setNavigationDrawer later reads views through this fragment's getView(), so the fragment
        // must be set up first.
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //TRAE LOS DATOS DEL USUARIO - SI EL USUARIO FUE REGISTRADO //
        datosUsuario = new Select().from(dbUsuario.class).executeSingle();
        // executeSingle returns the first row or null; the next statement dereferences
        // datosUsuario, so a user row must already exist when this activity starts.
        datos = new Select().from(dbDatos.class).executeSingle();

        //PARA USAR ID DE USUARIO
        id_usuario = datosUsuario.id_usuario;

        // NAVIGATION DRAWER //
        setNavigationDrawer(drawerFragment);

        // PREPARA LA TABLA DE LOS DIAS //
        prepararTablas();

        //ABRE ACTIVITY PARA INGRESAR DINERO//
        btnIngresar = ( FloatingActionButton )findViewById(R.id.btnIngresar);
        btnIngresar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), IngresarDineroActivity.class));
            }
        });

        //ABRE ACTIVITY PARA GASTAR DINERO
        btnGastar = ( FloatingActionButton )findViewById(R.id.btnGastar);
        btnGastar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), GastarDineroActivity.class));
            }
        });

        //ESCONDER BOTONES CUANDO SE ABRE LA NAVEGACION DRAWER//
        final LinearLayout contenedor_botones = (LinearLayout)findViewById(R.id.contenedor_botones);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // onDrawerSlide fires on every movement, while opening and while closing, so the
                // buttons vanish as soon as the drawer moves and stay hidden until onDrawerClosed.
                contenedor_botones.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // Fades the container out with the default duration; the slide callback has
                // usually already set it to GONE by now.
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(contenedor_botones, "alpha", 1.0f, 0.0f);
                alphaAnimation.start();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
               // Visibility must come back first because the slide callbacks left it GONE, and
               // alpha must be reset from 0 because the open fade left it fully transparent.
               contenedor_botones.setVisibility(View.VISIBLE);
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(contenedor_botones, "alpha", 0.0f, 1.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation.start();
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });

        //CUANDO SE INICIA EL DRAWER ESTE ESTA CERRADO//
        drawerLayout.closeDrawer(Gravity.START);
    }

    //////////////////////////////
    // MENU DE OPCIONES
    /////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Only the refresh item is handled here; any other id goes to the superclass, which
        // handles things such as the home button.
        switch(item.getItemId())
        {
            case R.id.btnActualizar:
                Actualizar();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /////////////////////////////
    // ACA SE CONFIGURA LAS TABLA CON LOS DIAS , ETC.
    /////////////////////////////
    private void prepararTablas()
    {
        ViewPager viewPager = (ViewPager) findViewById(R.id.tabanim_viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabanim_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Index 1 is the today page only because it is the second page added in setupViewPager;
        // changing that order changes what every getTabAt(1) call in this class selects.
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        tab.select();
    }

    //////////////////////////////
    // ACA SE ACTUALIZA LOS DATOS
    /////////////////////////////
    private void Actualizar()
    {
        // datos is the row loaded in onCreate, so save() updates that stored row instead of
        // inserting a new one, and the update is persisted before the today tab is reselected.
        datos.ultima_actualizacion_datos = null;
        datos.save();

        TabLayout.Tab tab = tabLayout.getTabAt(1);
        tab.select();
    }

    /////////////////////////////
    // ACA SE CONFIGURA LAS TABLA CON LOS DIAS , ETC.
    /////////////////////////////
    private void setupViewPager(ViewPager viewPager)
    {
        // The order of addFrag calls fixes the tab positions: 0 all, 1 today, 2 yesterday, 3 the
        // day before, 4 to 6 weeks, 7 to 9 months. Each Fragment_ficha_dias gets a label and a
        // second string that is shared by pages covering the same span: dia, semana or mes.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new Fragment_ficha_dias("Todo", "todo"), getString(R.string.ficha_dias_todo));
        // The today page is the only one built with a different class and the only one given the
        // actualizar flag.
        adapter.addFrag(new Fragment_ficha_dias_hoy(actualizar), getString(R.string.ficha_dias_hoy));
        adapter.addFrag(new Fragment_ficha_dias("Ayer", "dia"), getString(R.string.ficha_dias_ayer));
        adapter.addFrag(new Fragment_ficha_dias("Antes de ayer", "dia"), getString(R.string.ficha_dias_antes_de_ayer));
        adapter.addFrag(new Fragment_ficha_dias("Esta semana", "semana"), getString(R.string.ficha_dias_esta_semana));
        adapter.addFrag(new Fragment_ficha_dias("La semana pasada", "semana"), getString(R.string.ficha_dias_la_semana_pasada));
        adapter.addFrag(new Fragment_ficha_dias("Hace 2 semanas", "semana"), getString(R.string.ficha_dias_hace_2_semanas));
        adapter.addFrag(new Fragment_ficha_dias("Este mes", "mes"), getString(R.string.ficha_dias_este_mes));
        adapter.addFrag(new Fragment_ficha_dias("El mes pasado", "mes"), getString(R.string.ficha_dias_el_mes_pasado));
        adapter.addFrag(new Fragment_ficha_dias("Hace 2 meses", "mes"), getString(R.string.ficha_dias_hace_2_meses));
        viewPager.setAdapter(adapter);
    }


    //////////////////////////////
    // NAVIGATION DRAWER CON LOS DATOS DEL USUARIO
    /////////////////////////////
    public void setNavigationDrawer(NavigationDrawerFragment drawerFragment)
    {

        //NOMBRE DEL USUARIO
        TextView menuNombreUsuario = (TextView)drawerFragment.getView().findViewById(R.id.menuNombreUsuario);
        // Name and surname are joined with one space; a null field prints as the text null through
        // string concatenation.
        menuNombreUsuario.setText(datosUsuario.usuarioNombre + " " + datosUsuario.usuarioApellido);

        //EMAIL DEL USUARIO
        TextView menuEmail = (TextView)drawerFragment.getView().findViewById(R.id.menuEmail);
        menuEmail.setText(datosUsuario.usuarioEmail);

        // BOTONES DEL NAVIGATION DRAWER
        //CAJAS DE AHORRO
        LinearLayout btnCajasdeAhorro = (LinearLayout) drawerFragment.getView().findViewById(R.id.btnCajasdeAhorro);
        btnCajasdeAhorro.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), CajasDeDineroActivity.class));

                // Closing the drawer after starting the activity means the main screen comes back
                // with the drawer closed, and onDrawerClosed brings the floating buttons back.
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        //INGRESAR DINERO
        LinearLayout btnIngresarDinero = (LinearLayout) drawerFragment.getView().findViewById(R.id.btnIngresarDinero);
        btnIngresarDinero.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), IngresarDineroActivity.class));

                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        //GASTAR DINERO
        LinearLayout btnGastarDinero= (LinearLayout) drawerFragment.getView().findViewById(R.id.btnGastarDinero);
        btnGastarDinero.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), GastarDineroActivity.class));

                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        //CATEGORIAS
        LinearLayout btnCategorias = (LinearLayout) drawerFragment.getView().findViewById(R.id.btnCategorias);
        btnCategorias.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), CategoriasDineroActivity.class));

                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        //CERRAR SESIÓN
        LinearLayout btnCerrarSesion = (LinearLayout) drawerFragment.getView().findViewById(R.id.btnCerrarSesion);
        btnCerrarSesion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The drawer is not closed here because cerrar_sesion finishes this activity.
                cerrar_sesion();
            }
        });

        //RECOMENDAR AMIGOS
        LinearLayout btnRecomendar = (LinearLayout) drawerFragment.getView().findViewById(R.id.btnRecomendar);
        btnRecomendar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recomendarApp();
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        //DONACIONES
        LinearLayout btnDonaciones= (LinearLayout) drawerFragment.getView().findViewById(R.id.btnDonaciones);
        btnDonaciones.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), DonacionesActivity.class));
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        //VERSION DE LA APP
        TextView menuVersionApp = (TextView) drawerFragment.getView().findViewById(R.id.version);
        // The footer shows the resource text directly followed by 1.3, with no separator added
        // here.
        String versionapp = getString(R.string.my_cash_flow_v1_0_3) + "1.3";
        menuVersionApp.setText(versionapp);

        //TODOS LOS DERECHOS RESERVADOS
        TextView todos_los_derechos = (TextView) drawerFragment.getView().findViewById(R.id.derechos);
        // Gives the current four-digit year, one space, then the rights text.
        String derechos_mostrar = fechaActual() + " " +  getString(R.string._2016_todos_los_derechos_reservados);
        todos_los_derechos.setText(derechos_mostrar);
    }

    //////////////////////////////
    //TOMA LA FECHA DEL CELULAR PARA ASI MOSTRAR EN EL NAVIGATION DRAWER AL FINAL
    /////////////////////////////
    private String fechaActual()
    {
        Calendar cal = new GregorianCalendar();
        Date date = cal.getTime();
        // Pattern yyyy formats the device's current time as a four-digit year, using the default
        // locale and time zone.
        SimpleDateFormat  df = new SimpleDateFormat("yyyy");
        String formatteDate = df.format(date);
        return formatteDate;
    }

    //////////////////////////////
    //MODULO PARA RECOMENDAR EL APP A AMIGOS
    /////////////////////////////

    private void recomendarApp()
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // With this flag the started activity is cleared from the task when the task is reset.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recomendar_app));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomendar_app_cuerpo));

        // createChooser shows the app picker on every share instead of reusing a remembered
        // default.
        startActivity(Intent.createChooser(share, getString(R.string.compartir_noticia)));
    }

    //////////////////////////////
    // CERRAR SESION
    /////////////////////////////
    private void cerrar_sesion()
    {
        // The first name is read before the tables are emptied so the farewell toast can still
        // greet the user.
        String nombre_usuario = datosUsuario.usuarioNombre;

        // Removes every row of the six local tables: data, user, savings boxes, cash flow,
        // products and places.
        new Delete().from(dbDatos.class).execute();
        new Delete().from(dbUsuario.class).execute();
        new Delete().from(dbCajasDeAhorro.class).execute();
        new Delete().from(dbFlujoDeDinero.class).execute();
        new Delete().from(dbProductos.class).execute();
        new Delete().from(dbLugares.class).execute();

        Toast.makeText(this, getString(R.string.chau) + " " + nombre_usuario, Toast.LENGTH_SHORT).show();
        // The splash screen then finds no user or data row and creates fresh ones; finish removes
        // this screen so back cannot return to the logged-out state.
        startActivity(new Intent(getApplicationContext(), SplashScreenActivity.class));
        finish();
    }

    //////////////////////////////
    //PARA MOSTRAR EL EL NAVIGATION DRAWER
    /////////////////////////////
    @Override
    public void onBackPressed()
    {

        // Back steps toward exit in order: any other tab goes to tab 1, then the drawer opens,
        // then a toast asks for confirmation, then the app exits. For example, starting on tab 4
        // with the drawer closed, four presses lead to exit.
        int tab_actual = tabLayout.getSelectedTabPosition();

        if (tab_actual == 1)
        {
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
            {
                if (salirDeLaApp == true)
                {
                    super.onBackPressed();
                }
                else
                {
                    salirDeLaApp = true;
                    Toast.makeText(getApplicationContext(), R.string.confirmar_salida, Toast.LENGTH_SHORT).show();
                }

            }
            else
            {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
        else
        {
            // Off the today tab, back only switches tabs and never reaches the drawer or exit
            // logic.
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            tab.select();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Dia en el que deberia caer al abrirse la app */
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        // Runs after onCreate and on every return from another screen, so the user always lands on
        // today; tabLayout is already set by prepararTablas at this point.
        tab.select();
    }
}
