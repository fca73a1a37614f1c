/*
 * Shows the detail screen for one place. onCreate reads id_lugar from the intent and loads the
 * matching dbLugares row with ActiveAndroid, then prepararTablas builds ten period tabs and puts
 * the place name in the collapsing header. Every tab fragment receives the same id_lugar, so it
 * has to be read before prepararTablas runs. The name appears in the toolbar only while the app
 * bar is fully collapsed, and on Lollipop and later the status bar is tinted from a color
 * resource.
 */
package com.selmenix.mycashflow;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.Adapters.ViewPagerAdapter;
import com.selmenix.mycashflow.BaseDeDatos.dbLugares;
import com.selmenix.mycashflow.Fragments.Fragment_ficha_lugares_dia;

public class FichaLugar2Activity extends AppCompatActivity {
    /**
     * Must be non-null when prepararTablas reads lugar_nombre, which depends on an id_lugar extra
     * that matches a stored row.
     */
    dbLugares lugarSeleccionado;
    ActionBar actionBar;
    TabLayout tabLayout;
    /**
     * Stays 0 when no extras arrive. It is shared by all ten tab fragments.
     */
    int id_lugar;
    ProgressBar progress_main;
    ProgressDialog mProgressDialog;
    TextView txtNombre;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout appBar;
    CoordinatorLayout htab_maincontent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the product screen, so every view id looked up below must exist
        // in it.
        setContentView(R.layout.activity_ficha_producto2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            id_lugar = bundle.getInt("id_lugar");
            lugarSeleccionado = new Select().from(dbLugares.class).where("id_lugar = ?", id_lugar).executeSingle();
        }
        // Must be found before prepararTablas, which sets its text.
        txtNombre = (TextView) findViewById(R.id.txtNombre);
        prepararTablas();

        // This is a resource id, not a color value. ContextCompat resolves it to the actual color
        // below.
        int color_status = R.color.md_pink_700;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, color_status));
        }
    }

    private void prepararTablas() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.htab_viewpager);
        setupViewPager(viewPager);
        htab_maincontent = (CoordinatorLayout) findViewById(R.id.htab_maincontent);

        tabLayout = (TabLayout) findViewById(R.id.htab_tabs);
        // Tabs come from the adapter's pages, so the adapter is set first.
        tabLayout.setupWithViewPager(viewPager);
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        tab.select();
        final String titulo = lugarSeleccionado.lugar_nombre;
        txtNombre.setText(titulo);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.htab_collapse_toolbar);
        collapsingToolbarLayout.setTitleEnabled(false);
        appBar = (AppBarLayout) findViewById(R.id.htab_appbar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            boolean isShow = false;
            // -1 means the range has not been read yet. The total scroll range is fetched once on
            // the first callback and cached.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {


                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // A zero sum means fully collapsed, since the offset goes from 0 down to minus the
                // range. With a range of 240, an offset of -240 shows the title and any smaller
                // pull clears it.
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

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new Fragment_ficha_lugares_dia("Todo", "todo", id_lugar), getString(R.string.ficha_dias_todo));
        adapter.addFrag(new Fragment_ficha_lugares_dia("Hoy", "dia", id_lugar), getString(R.string.ficha_dias_hoy));
        adapter.addFrag(new Fragment_ficha_lugares_dia("Ayer", "dia", id_lugar), getString(R.string.ficha_dias_ayer));
        adapter.addFrag(new Fragment_ficha_lugares_dia("Antes de ayer", "dia", id_lugar), getString(R.string.ficha_dias_antes_de_ayer));
        adapter.addFrag(new Fragment_ficha_lugares_dia("Esta semana", "semana", id_lugar), getString(R.string.ficha_dias_esta_semana));
        adapter.addFrag(new Fragment_ficha_lugares_dia("La semana pasada", "semana", id_lugar), getString(R.string.ficha_dias_la_semana_pasada));
        adapter.addFrag(new Fragment_ficha_lugares_dia("Hace 2 semanas", "semana", id_lugar), getString(R.string.ficha_dias_hace_2_semanas));
        adapter.addFrag(new Fragment_ficha_lugares_dia("Este mes", "mes", id_lugar), getString(R.string.ficha_dias_este_mes));
        adapter.addFrag(new Fragment_ficha_lugares_dia("El mes pasado", "mes", id_lugar), getString(R.string.ficha_dias_el_mes_pasado));
        adapter.addFrag(new Fragment_ficha_lugares_dia("Hace 2 meses", "mes", id_lugar), getString(R.string.ficha_dias_hace_2_meses));
        viewPager.setAdapter(adapter);
    }

}
