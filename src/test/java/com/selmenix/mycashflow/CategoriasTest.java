/*
 * Checks the categories screen. Each of its four tabs lists the products, places or people taken
 * from flows created on the server, a tap opens that item's detail screen, and a long press on a
 * product renames or deletes it. grilla is the shared way to reach a tab's grid.
 */
package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Las categorías: productos de gasto e ingreso, lugares y gente, con sus fichas. */
public class CategoriasTest extends Recorrido {

    /**
     * Selects the tab first, then asks the pager's adapter for the fragment at that position. A
     * FragmentPagerAdapter hands back the fragment already added, and that fragment's root view is
     * taken as the GridView.
     */
    static GridView grilla(CategoriasDineroActivity categorias, int posicion) {
        TabLayout pestanas = categorias.findViewById(R.id.htab_tabs);
        pestanas.getTabAt(posicion).select();
        esperar();
        ViewPager paginas = categorias.findViewById(R.id.htab_viewpager);
        return (GridView) ((Fragment) paginas.getAdapter().instantiateItem(paginas, posicion)).getView();
    }

    @Test
    public void cadaPestanaMuestraLoSuyoYAbreSuFicha() throws Exception {
        MainActivity principal = iniciarSesion();
        int[] cajas = cajasEnElServidor();
        // The expense supplies the Gastos product Super and the Lugares name Chino. The income,
        // dated yesterday, supplies Sueldo for Ingresos and Trabajo for Gente.
        flujoEnElServidor("gastar-dinero.php", cajas[0], "300", "Super", "Chino", LocalDate.now());
        flujoEnElServidor("ingresar-dinero.php", cajas[0], "1000", "Sueldo", "Trabajo", LocalDate.now().minusDays(1));
        principal = volverAlPrincipal();
        menuLateral(principal, R.id.btnCategorias);
        CategoriasDineroActivity categorias = siguiente(CategoriasDineroActivity.class);

        TabLayout pestanas = categorias.findViewById(R.id.htab_tabs);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < pestanas.getTabCount(); i++) {
            titulos.add(pestanas.getTabAt(i).getText().toString());
        }
        // Tab titles follow the order in which the activity registers its fragments.
        assertEquals("[Gastos, Ingresos, Lugares, Gente]", titulos.toString());
        assertEquals("[Super]", textos(grilla(categorias, 0)).toString());
        assertEquals("[Sueldo]", textos(grilla(categorias, 1)).toString());
        assertEquals("[Chino]", textos(grilla(categorias, 2)).toString());
        assertEquals("[Trabajo]", textos(grilla(categorias, 3)).toString());

        grilla(categorias, 1).performItemClick(null, 0, 0);
        FichaProducto2Activity producto = siguiente(FichaProducto2Activity.class);
        assertEquals("Sueldo", texto(producto, R.id.txtNombre));
        // The income was dated yesterday, so its $ 1.000,00 is looked for in tab index 2 of the
        // product screen. The place's expense from today is looked for in index 1.
        assertTrue(textos(pestana(producto, R.id.htab_tabs, 2)).contains("$ 1.000,00"));
        grilla(categorias, 2).performItemClick(null, 0, 0);
        FichaLugar2Activity lugar = siguiente(FichaLugar2Activity.class);
        assertEquals("Chino", texto(lugar, R.id.txtNombre));
        assertTrue(textos(pestana(lugar, R.id.htab_tabs, 1)).contains("$ 300,00"));
    }

    @Test
    public void unProductoSeRenombraOSeBorraConUnToqueLargo() throws Exception {
        MainActivity principal = iniciarSesion();
        flujoEnElServidor("gastar-dinero.php", cajasEnElServidor()[0], "300", "Super", "Chino", LocalDate.now());
        principal = volverAlPrincipal();
        menuLateral(principal, R.id.btnCategorias);
        CategoriasDineroActivity categorias = siguiente(CategoriasDineroActivity.class);
        GridView gastos = grilla(categorias, 0);
        // The long-click listener is called directly on the first item, with a null view.
        gastos.getOnItemLongClickListener().onItemLongClick(gastos, null, 0, 0);
        elegir("Editar categoría");
        EditarProductoActivity editar = siguiente(EditarProductoActivity.class);
        assertEquals("Super", texto(editar, R.id.edNombre));
        escribir(editar, R.id.edNombre, "Supermercado");
        tocar(editar, R.id.btnContinuar);
        // Renaming finishes the form, and a freshly opened categories screen must list only the
        // new name.
        assertTrue(editar.isFinishing());
        categorias = abrir(CategoriasDineroActivity.class);
        assertEquals("[Supermercado]", textos(grilla(categorias, 0)).toString());

        // The grid is fetched again from the reopened screen, since the earlier one belongs to the
        // previous activity.
        gastos = grilla(categorias, 0);
        gastos.getOnItemLongClickListener().onItemLongClick(gastos, null, 0, 0);
        elegir("Borrar categoría");
        BorrarProductoActivity borrar = siguiente(BorrarProductoActivity.class);
        assertEquals("Supermercado", texto(borrar, R.id.txtNombreCaja));
        tocar(borrar, R.id.btnContinuar);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        // After the dialog is confirmed, the product must also be gone from the server's productos
        // list.
        assertEquals("Se borró correctamente", ShadowToast.getTextOfLatestToast());
        JSONArray productos = enviar("02-App/listar-datos.php", "id_usuario", "1").getJSONArray("productos");
        assertEquals(0, productos.length());
    }
}
