/*
 * Drives the money-box screens end to end through the Recorrido helpers: adding and renaming
 * boxes, refusing a repeated name, reordering by drag, deleting a box with its flows, and the box
 * detail screen. Cases check both the screen and what 02-App/listar-datos.php returns for user 1.
 * agregarCaja and tocarLargoEnLaCaja are static because FlujosTest reuses them.
 */
package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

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
        // The add form must finish after Continuar. The grid is then reopened with abrir and that
        // new instance is returned, so callers must go on with the returned activity, not the one
        // they passed in.
        assertTrue(agregar.isFinishing());
        return abrir(CajasDeDineroActivity.class);
    }

    static void tocarLargoEnLaCaja(CajasDeDineroActivity cajas, String nombre) {
        GridView grilla = cajas.findViewById(R.id.gridView);
        // Linear scan over the grid's adapter items until caja_nombre matches. The name must be
        // present, because the loop stops only on a match.
        int posicion = 0;
        while (!((dbCajasDeAhorro) grilla.getItemAtPosition(posicion)).caja_nombre.equals(nombre)) {
            posicion++;
        }
        // Calls the grid's long-click listener directly with a null view, passing the found index
        // as both position and id. It then waits so a following elegir can pick from what the long
        // press opens.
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
        // The grid is read as plain texts: the name, the zero balance formatted as $ 0,00, and the
        // percent line built from the 10 entered.
        assertTrue(grilla.toString(), grilla.contains("Casa"));
        assertTrue(grilla.contains("$ 0,00"));
        assertTrue(grilla.contains("(10%) de cada ingreso"));

        tocarLargoEnLaCaja(cajas, "Casa");
        // Editar reopens the add form prefilled with the current name, so saving it renames the
        // box instead of adding one.
        elegir("Editar");
        AgregarCajaDeAhorroActivity editar = siguiente(AgregarCajaDeAhorroActivity.class);
        assertEquals("Casa", texto(editar, R.id.edNombre));
        escribir(editar, R.id.edNombre, "Hogar");
        tocar(editar, R.id.btnContinuar);
        assertTrue(textos(abrir(CajasDeDineroActivity.class).findViewById(R.id.gridView)).contains("Hogar"));
        // The rename must reach the server too: the first listed box is expected to be named
        // Hogar.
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
        // The duplicate is refused on the form itself. The toast shows, the form stays open and
        // the server still lists a single box.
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
        // The drag is driven without touch events. The ItemTouchHelper, taken as the list's first
        // decoration, has its private mCallback read by reflection, and its callbacks are called
        // in the order a real drag takes: select, move, release.
        ItemTouchHelper arrastre = (ItemTouchHelper) lista.getItemDecorationAt(0);
        Field campo = ItemTouchHelper.class.getDeclaredField("mCallback");
        campo.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) campo.get(arrastre);
        RecyclerView.ViewHolder primera = lista.findViewHolderForAdapterPosition(0);
        callback.onSelectedChanged(primera, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(lista, primera, lista.findViewHolderForAdapterPosition(1));
        callback.clearView(lista, primera);
        // clearView must already have stored the new order locally. Casa was added before Auto,
        // and after moving row 0 onto row 1, sorting by orden ascending puts Auto first.
        List<dbCajasDeAhorro> guardadas = new Select().from(dbCajasDeAhorro.class).orderBy("orden ASC").execute();
        assertEquals("Auto", guardadas.get(0).caja_nombre);

        // Leaving the drag screen returns to the box grid, which must show Auto first.
        ordenar.onBackPressed();
        esperar();
        CajasDeDineroActivity otraVez = siguiente(CajasDeDineroActivity.class);
        assertEquals("Auto", ((dbCajasDeAhorro) ((GridView) otraVez.findViewById(R.id.gridView)).getItemAtPosition(0)).caja_nombre);
        JSONArray enElServidor = enviar("02-App/listar-datos.php", "id_usuario", "1").getJSONArray("cajas_de_ahorro");
        for (int i = 0; i < enElServidor.length(); i++) {
            // On the server, Auto must have orden 0 and every other box orden 1.
            assertEquals(enElServidor.getJSONObject(i).getString("caja_nombre").equals("Auto") ? 0 : 1, enElServidor.getJSONObject(i).getInt("orden"));
        }
    }

    @Test
    public void ordenarVuelveALasCajasSinCajasOConUnaRespuestaDeError() throws Exception {
        iniciarSesion();
        // The toast count is saved so the first pass can check that leaving the drag screen with
        // no boxes shows no toast.
        int avisos = ShadowToast.shownToastCount();
        abrir(CajasDeDineroDragActivity.class).onBackPressed();
        esperar();
        siguiente(CajasDeDineroActivity.class);
        assertEquals(avisos, ShadowToast.shownToastCount());

        cajasEnElServidor();
        volverAlPrincipal();
        // A JSON error code and a non-JSON HTML body must give the same error toast, and in both
        // cases the app still goes back to the grid.
        for (String respuesta : new String[]{"{\"codigo\":\"ErrorDeOrden\"}", "<html>Error interno</html>"}) {
            servidorQueContesta(respuesta);
            abrir(CajasDeDineroDragActivity.class).onBackPressed();
            esperar();
            assertEquals("El servidor respondió con un error", ShadowToast.getTextOfLatestToast());
            siguiente(CajasDeDineroActivity.class);
        }
    }

    @Test
    public void borrarUnaCajaLaSacaDeLaGrillaYSusFlujosTambien() throws Exception {
        MainActivity principal = iniciarSesion();
        // ids[1] is the box named Ahorro. The Regalo income of 70 is put there, so deleting that
        // box must remove the flow too.
        int[] ids = cajasEnElServidor();
        flujoEnElServidor("ingresar-dinero.php", ids[1], "70", "Regalo", "Casa de la abuela", LocalDate.now());
        volverAlPrincipal();
        CajasDeDineroActivity cajas = abrir(CajasDeDineroActivity.class);
        tocarLargoEnLaCaja(cajas, "Ahorro");
        elegir("Borrar");
        BorrarCajaDeAhorroActivity borrar = siguiente(BorrarCajaDeAhorroActivity.class);
        assertEquals("Ahorro", texto(borrar, R.id.txtNombreCaja));
        tocar(borrar, R.id.btnContinuar);
        // Deleting needs confirmation: the positive button of the dialog opened by Continuar
        // performs it.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        assertEquals("La caja se borró correctamente", ShadowToast.getTextOfLatestToast());
        assertFalse(textos(abrir(CajasDeDineroActivity.class).findViewById(R.id.gridView)).contains("Ahorro"));

        principal = volverAlPrincipal();
        assertFalse(textos(pestana(principal, R.id.tabanim_tabs, 1)).contains("Regalo"));
        abrir(SplashScreenActivity.class);
        esperar();
        principal = principal();
        shadowOf(principal).clickMenuItem(R.id.btnActualizar);
        FlujosTest.deslizar(principal);
        principal = principal();
        assertFalse(textos(pestana(principal, R.id.tabanim_tabs, 0)).contains("Regalo"));
        assertEquals(0, enviar("02-App/listar-datos.php", "id_usuario", "1").getJSONArray("flujos_de_dinero").length());
    }

    @Test
    public void laFichaDeUnaCajaMuestraSusFlujosYSuMenuLaEditaOBorra() throws Exception {
        MainActivity principal = iniciarSesion();
        int[] ids = cajasEnElServidor();
        flujoEnElServidor("ingresar-dinero.php", ids[0], "500", "Sueldo", "Trabajo", LocalDate.now());
        flujoEnElServidor("gastar-dinero.php", ids[1], "20", "Kiosco", "Esquina", LocalDate.now());
        enviar("02-App/transferir-dinero.php", "caja_origen", String.valueOf(ids[0]), "caja_destino", String.valueOf(ids[1]),
                "monto", "100", "fecha", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        volverAlPrincipal();
        CajasDeDineroActivity cajas = abrir(CajasDeDineroActivity.class);
        ((GridView) cajas.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        FichaCajaDeDinero2Activity ficha = siguiente(FichaCajaDeDinero2Activity.class);
        // Grid position 0 is Casa, as the detail screen's name confirms.
        assertEquals("Casa", texto(ficha, R.id.txtNombre));
        List<String> hoy = textos(pestana(ficha, R.id.htab_tabs, 1));
        // Casa's Hoy header: 500 in and the 100 transfer out, so the balance is 500 - 100 = 400.
        // The Kiosco expense belongs to Ahorro and must not appear.
        assertEquals("[Hoy, $ 400,00, $ 500,00, $ 100,00]", hoy.subList(0, 4).toString());
        assertTrue(hoy.containsAll(List.of("Sueldo", "De Casa a Ahorro")));
        assertFalse(hoy.contains("Kiosco"));

        // The detail menu's Editar and Borrar open the same edit and delete forms as the grid's
        // long press, prefilled with this box.
        shadowOf(ficha).clickMenuItem(R.id.btnEditar);
        assertEquals("Casa", texto(siguiente(AgregarCajaDeAhorroActivity.class), R.id.edNombre));
        shadowOf(ficha).clickMenuItem(R.id.btnBorrar);
        assertEquals("Casa", texto(siguiente(BorrarCajaDeAhorroActivity.class), R.id.txtNombreCaja));
    }
}
