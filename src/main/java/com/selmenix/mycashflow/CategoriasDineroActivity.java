/*
 * Shows the money categories as four swipeable pages under tabs, with a toolbar whose up arrow
 * goes back. onCreate builds a ViewPagerAdapter and registers one fragment per category with its
 * title. It then attaches the adapter to the pager and links the TabLayout, which takes its tab
 * labels from the adapter.
 */
package com.selmenix.mycashflow;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.selmenix.mycashflow.Adapters.ViewPagerAdapter;
import com.selmenix.mycashflow.Fragments.Fragment_categoria_dinero_gasto;
import com.selmenix.mycashflow.Fragments.Fragment_categoria_dinero_gente;
import com.selmenix.mycashflow.Fragments.Fragment_categoria_dinero_ingreso;
import com.selmenix.mycashflow.Fragments.Fragment_categoria_dinero_lugares;

public class CategoriasDineroActivity extends AppCompatActivity {

    Toolbar mToolbar;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorias_dinero);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mToolbar.setTitle(getString(R.string.activity_categorias_dinero));
        setSupportActionBar(mToolbar);
        // The arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.htab_viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The order of these four calls fixes page and tab order: expenses at 0, incomes at 1,
        // places at 2 and people at 3.
        adapter.addFrag(new Fragment_categoria_dinero_gasto(), getString(R.string.categorias_gastos));
        adapter.addFrag(new Fragment_categoria_dinero_ingreso(), getString(R.string.categorias_ingresos));
        adapter.addFrag(new Fragment_categoria_dinero_lugares(), getString(R.string.categorias_lugares));
        adapter.addFrag(new Fragment_categoria_dinero_gente(), getString(R.string.categorias_gente));
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.htab_tabs);
        // Runs after setAdapter, so the tabs are built from the adapter's pages and getPageTitle
        // labels, and selecting a tab moves the pager to that page.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled as the back key; returning true stops further handling of the
                // item.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
