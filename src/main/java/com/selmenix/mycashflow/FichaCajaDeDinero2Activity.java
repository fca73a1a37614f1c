/*
 * Shows the detail screen for one money box. onCreate reads id_caja from the launching intent,
 * loads the matching dbCajasDeAhorro row through ActiveAndroid, and prepararTablas fills a tabbed
 * ViewPager and the collapsing header with the box name. setupViewPager builds ten period tabs
 * that all receive the same id_caja, so that field must be set before prepararTablas runs. The
 * toolbar title appears only while the app bar is fully collapsed. The menu and the floating
 * button pass id_caja on to the edit, delete and transfer screens, and back navigation always
 * reopens CajasDeDineroActivity.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.Adapters.ViewPagerAdapter;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.Fragments.Fragment_ficha_caja_de_dinero_dia;

public class FichaCajaDeDinero2Activity extends AppCompatActivity {
    /**
     * Row loaded in onCreate. prepararTablas reads its caja_nombre, so it must be non-null by
     * then, which needs an id_caja extra that matches a stored row.
     */
    dbCajasDeAhorro cajaSeleccionada;
    ActionBar actionBar;
    TabLayout tabLayout;
    /**
     * Key of the shown box. It stays 0 when the intent carries no extras, and it is passed to
     * every tab fragment and to each screen launched from here.
     */
    int id_caja;
    ProgressBar progress_main;
    ProgressDialog mProgressDialog;
    TextView txtNombre;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout appBar;
    CoordinatorLayout htab_maincontent;
    FloatingActionButton btnTransferir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ficha_caja_de_dinero2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Shows the up arrow, whose click arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            id_caja = bundle.getInt("id_caja");
            // Looks up the row whose id_caja column equals the extra.
            cajaSeleccionada = new Select().from(dbCajasDeAhorro.class).where("id_caja = ?", id_caja).executeSingle();

        }
        // Looked up before prepararTablas because that method writes the box name into it.
        txtNombre = (TextView) findViewById(R.id.txtNombre);

        prepararTablas();

        // From Lollipop on, the layout extends under a transparent status bar so the collapsing
        // header can reach the top edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        btnTransferir = (FloatingActionButton) findViewById(R.id.btnTransferir);
        btnTransferir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), TranferenciaDineroActivity.class);
                i.putExtra("id_caja", id_caja);
                startActivity(i);
                // finish keeps this screen out of the back stack beneath the transfer screen.
                finish();
            }
        });

    }

    private void prepararTablas() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.htab_viewpager);
        setupViewPager(viewPager);
        htab_maincontent = (CoordinatorLayout) findViewById(R.id.htab_maincontent);

        tabLayout = (TabLayout) findViewById(R.id.htab_tabs);
        // Tabs are built from the adapter's pages, so setupViewPager has to run first.
        tabLayout.setupWithViewPager(viewPager);
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        tab.select();
        final String titulo = cajaSeleccionada.caja_nombre;
        txtNombre.setText(titulo);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.htab_collapse_toolbar);
        collapsingToolbarLayout.setTitleEnabled(false);
        appBar = (AppBarLayout) findViewById(R.id.htab_appbar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            boolean isShow = false;
            // -1 marks the range as not yet read. It is fetched from the app bar on the first
            // callback and reused afterwards.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {


                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when expanded down to minus the total scroll range
                // when collapsed, so a zero sum means fully collapsed. With a range of 300, an
                // offset of -300 shows the name and -299 clears it.
                if (scrollRange + verticalOffset == 0) {
                    actionBar.setTitle(titulo);
                    isShow = true;
                } else {
                    actionBar.setTitle("");
                    isShow = false;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ficha_caja_de_ahorro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed so it reaches the same list screen as the
                // back key.
                onBackPressed();
                return true;
            case R.id.btnEditar:
                // The edit and delete screens are started without finishing this one, so it stays
                // in the back stack beneath them.
                Intent i = new Intent(getApplicationContext(), AgregarCajaDeAhorroActivity.class);
                i.putExtra("id_caja", id_caja);
                startActivity(i);
                return true;
            case R.id.btnBorrar:
                Intent ii = new Intent(getApplicationContext(), BorrarCajaDeAhorroActivity.class);
                ii.putExtra("id_caja", id_caja);
                startActivity(ii);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("Todo", "todo", id_caja), getString(R.string.ficha_dias_todo));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("Hoy", "dia", id_caja), getString(R.string.ficha_dias_hoy));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("Ayer", "dia", id_caja), getString(R.string.ficha_dias_ayer));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("Antes de ayer", "dia", id_caja), getString(R.string.ficha_dias_antes_de_ayer));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("Esta semana", "semana", id_caja), getString(R.string.ficha_dias_esta_semana));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("La semana pasada", "semana", id_caja), getString(R.string.ficha_dias_la_semana_pasada));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("Hace 2 semanas", "semana", id_caja), getString(R.string.ficha_dias_hace_2_semanas));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("Este mes", "mes", id_caja), getString(R.string.ficha_dias_este_mes));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("El mes pasado", "mes", id_caja), getString(R.string.ficha_dias_el_mes_pasado));
        adapter.addFrag(new Fragment_ficha_caja_de_dinero_dia("Hace 2 meses", "mes", id_caja), getString(R.string.ficha_dias_hace_2_meses));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: it always starts CajasDeDineroActivity and finishes
        // this screen rather than just popping it.
        Intent i = new Intent(getApplicationContext(), CajasDeDineroActivity.class);
        startActivity(i);
        finish();
    }
}
