package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** Las cajas de dinero: agregar, editar, ordenar, borrar y su ficha. */
public class CajasTest extends Recorrido {

    /** Agrega una caja desde la pantalla de cajas; vuelve a la de cajas. */
    static CajasDeDineroActivity agregarCaja(CajasDeDineroActivity cajas, String nombre, String porcentaje) {
        tocar(cajas, R.id.btnAgregar);
        AgregarCajaDeAhorroActivity agregar = siguiente(AgregarCajaDeAhorroActivity.class);
        escribir(agregar, R.id.edNombre, nombre);
        escribir(agregar, R.id.edPorcentaje, porcentaje);
        tocar(agregar, R.id.btnContinuar);
        assertTrue(agregar.isFinishing());
        return abrir(CajasDeDineroActivity.class);
    }

    static void tocarLargoEnLaCaja(CajasDeDineroActivity cajas, int posicion) {
        GridView grilla = cajas.findViewById(R.id.gridView);
        grilla.getOnItemLongClickListener().onItemLongClick(grilla, null, posicion, posicion);
        esperar();
    }

    @Test
    public void agregarYEditarCajasQueLaGrillaMuestra() throws Exception {
        MainActivity principal = iniciarSesion();
        menuLateral(principal, R.id.btnCajasdeAhorro);
        CajasDeDineroActivity cajas = siguiente(CajasDeDineroActivity.class);
        cajas = agregarCaja(cajas, "Casa", "10");
        List<String> grilla = textos(cajas.findViewById(R.id.gridView));
        assertTrue(grilla.toString(), grilla.contains("Casa"));
        assertTrue(grilla.contains("$ 0,00"));
        assertTrue(grilla.contains("(10%) de cada ingreso"));

        tocarLargoEnLaCaja(cajas, 0);
        elegir("Editar");
        AgregarCajaDeAhorroActivity editar = siguiente(AgregarCajaDeAhorroActivity.class);
        assertEquals("Casa", texto(editar, R.id.edNombre));
        escribir(editar, R.id.edNombre, "Hogar");
        tocar(editar, R.id.btnContinuar);
        assertTrue(textos(abrir(CajasDeDineroActivity.class).findViewById(R.id.gridView)).contains("Hogar"));
        assertEquals("Hogar", enviar("02-App/listar-datos.php", "id_usuario", "1").getJSONArray("cajas_de_ahorro").getJSONObject(0).getString("caja_nombre"));
    }

    @Test
    public void unNombreRepetidoMuestraSuAviso() throws Exception {
        MainActivity principal = iniciarSesion();
        menuLateral(principal, R.id.btnCajasdeAhorro);
        CajasDeDineroActivity cajas = agregarCaja(siguiente(CajasDeDineroActivity.class), "Casa", "");
        tocar(cajas, R.id.btnAgregar);
        AgregarCajaDeAhorroActivity agregar = siguiente(AgregarCajaDeAhorroActivity.class);
        escribir(agregar, R.id.edNombre, "Casa");
        tocar(agregar, R.id.btnContinuar);
        assertEquals("Ya tenés una caja con ese nombre", ShadowToast.getTextOfLatestToast());
        assertFalse(agregar.isFinishing());
        assertEquals(1, enviar("02-App/listar-datos.php", "id_usuario", "1").getJSONArray("cajas_de_ahorro").length());
    }

    @Test
    public void arrastrarCambiaElOrdenAquiYEnElServidor() throws Exception {
        MainActivity principal = iniciarSesion();
        menuLateral(principal, R.id.btnCajasdeAhorro);
        CajasDeDineroActivity cajas = agregarCaja(siguiente(CajasDeDineroActivity.class), "Casa", "");
        cajas = agregarCaja(cajas, "Auto", "");
        volverAlPrincipal();
        cajas = abrir(CajasDeDineroActivity.class);
        shadowOf(cajas).clickMenuItem(R.id.btnOrdenar);
        CajasDeDineroDragActivity ordenar = siguiente(CajasDeDineroDragActivity.class);

        RecyclerView lista = ordenar.findViewById(R.id.recycler_view);
        textos(lista);
        ItemTouchHelper arrastre = (ItemTouchHelper) lista.getItemDecorationAt(0);
        Field campo = ItemTouchHelper.class.getDeclaredField("mCallback");
        campo.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) campo.get(arrastre);
        RecyclerView.ViewHolder primera = lista.findViewHolderForAdapterPosition(0);
        callback.onSelectedChanged(primera, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(lista, primera, lista.findViewHolderForAdapterPosition(1));
        callback.clearView(lista, primera);
        List<dbCajasDeAhorro> guardadas = new Select().from(dbCajasDeAhorro.class).orderBy("orden ASC").execute();
        assertEquals("Auto", guardadas.get(0).caja_nombre);

        ordenar.onBackPressed();
        esperar();
        CajasDeDineroActivity otraVez = siguiente(CajasDeDineroActivity.class);
        assertEquals("Auto", ((dbCajasDeAhorro) ((GridView) otraVez.findViewById(R.id.gridView)).getItemAtPosition(0)).caja_nombre);
        JSONArray enElServidor = enviar("02-App/listar-datos.php", "id_usuario", "1").getJSONArray("cajas_de_ahorro");
        for (int i = 0; i < enElServidor.length(); i++) {
            assertEquals(enElServidor.getJSONObject(i).getString("caja_nombre").equals("Auto") ? 0 : 1, enElServidor.getJSONObject(i).getInt("orden"));
        }
    }
}
