/*
 * Lists the user's money boxes in a grid, read from the local ActiveAndroid table sorted by the
 * "orden" column, and sends each gesture to another screen. A tap opens the box's detail screen. A
 * long press offers transfer, edit or delete for that box. The floating button opens the add
 * screen, and a menu item opens the reorder screen. The same list is stored in lista_cajas and
 * handed to the adapter, so grid positions index it directly. The grid is rebuilt in onCreate and
 * again in onResume, so changes made on other screens show up when this one comes back to the
 * front.
 */
package com.selmenix.mycashflow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.Adapters.GridViewAdapterCajasdeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;

import java.util.List;

public class CajasDeDineroActivity extends AppCompatActivity {

    Toolbar mToolbar;
    FloatingActionButton btnAgregar;

    private GridView gridView;
    private GridViewAdapterCajasdeAhorro gridAdapter;

    /**
     * Replaced on every prepararGrid call, so the click listeners always read from the list the
     * current adapter was built from.
     */
    private List<dbCajasDeAhorro> lista_cajas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cajas_de_dinero);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mToolbar.setTitle(getString(R.string.cajas_de_dinero));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gridView = (GridView) findViewById(R.id.gridView);

        prepararGrid();

        btnAgregar = (FloatingActionButton) findViewById(R.id.btnAgregar);
        btnAgregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), AgregarCajaDeAhorroActivity.class);
                startActivity(intent);
                // Closing the grid here means it is not kept on the back stack while the add
                // screen is open.
                finish();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The position maps straight into lista_cajas because the adapter shows that same
                // list in the same order; the extra carries the box's own id_caja, not the adapter
                // row id.
                int id_caja = lista_cajas.get(position).id_caja;

                Intent intent = new Intent(getApplicationContext(), FichaCajaDeDinero2Activity.class);
                intent.putExtra("id_caja", id_caja);
                startActivity(intent);
                finish();
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                int id_caja = lista_cajas.get(position).id_caja;

                opciones(id_caja);

                // Returning true consumes the long press so the plain item click does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cajas_de_dinero, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

        // Querying again on every resume picks up rows added, edited or reordered while another
        // screen was in front.
        prepararGrid();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean devolver;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                devolver = true;
                break;
            case R.id.btnOrdenar:

                Intent intent = new Intent(getApplicationContext(), CajasDeDineroDragActivity.class);
                // Unlike the other navigations, this one does not call finish(), so the grid stays
                // alive behind the reorder screen.
                startActivity(intent);

                devolver = true;
                break;
            default:
                devolver = super.onOptionsItemSelected(item);
        }

        return devolver;
    }

    private void prepararGrid() {

        // Sorting by "orden" gives the user-defined sequence, and the reorder screen sorts the
        // same way.
        lista_cajas = new Select().from(dbCajasDeAhorro.class)
                .orderBy("orden ASC")
                .execute();

        gridAdapter = new GridViewAdapterCajasdeAhorro(this, R.layout.gridview_cajas_de_ahorro, lista_cajas);
        gridView.setAdapter(gridAdapter);

    }
    /**
     * Builds a three-item chooser for one box and opens the matching screen with id_caja as an
     * extra, replacing this activity.
     */
    private void opciones(final int id_caja) {

        final CharSequence[] opciones = {
                getString(R.string.opcion_transferencia_caja),
                getString(R.string.opcion_editar_caja),
                getString(R.string.opcion_borrar_caja)
        };

        // The ContextThemeWrapper applies the AlertDialogCustom style to the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new
                ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which indexes opciones, and the chosen label is compared with the same string
                // resources; compareTo returning 0 means the labels are equal, so exactly one
                // branch runs as long as the three strings differ.
                String opcion_elegida = (String) opciones[which];

                if(opcion_elegida.compareTo(getString(R.string.opcion_transferencia_caja)) == 0) {

                    Intent intent = new Intent(getApplicationContext(), TranferenciaDineroActivity.class);
                    intent.putExtra("id_caja", id_caja);
                    startActivity(intent);
                    finish();
                }

                if(opcion_elegida.compareTo(getString(R.string.opcion_editar_caja)) == 0) {

                    Intent intent = new Intent(getApplicationContext(), AgregarCajaDeAhorroActivity.class);
                    intent.putExtra("id_caja", id_caja);
                    startActivity(intent);
                    finish();
                }

                if(opcion_elegida.compareTo(getString(R.string.opcion_borrar_caja)) == 0) {

                    Intent intent = new Intent(getApplicationContext(), BorrarCajaDeAhorroActivity.class);
                    intent.putExtra("id_caja", id_caja);
                    startActivity(intent);
                    finish();
                }
            }
        });
        builder.show();
    }

}
