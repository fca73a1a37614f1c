/*
 * Runs the main screen and the money-flow forms end to end. It covers the period tabs,
 * pull-to-refresh, incomes and expenses, transfers between boxes with and without percentage
 * distribution, a server refusal, rotating tabbed screens, leaving during a download and deleting
 * a flow. Amounts are compared as the formatted texts the lists show, so a header such as Hoy,
 * balance, in, out is checked whole. CajasTest reuses the static deslizar.
 */
package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.MultiAutoCompleteTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** La pantalla principal y los flujos de dinero: ingresos, gastos, transferencias y borrarlos. */
public class FlujosTest extends Recorrido {

    @Test
    public void lasPestanasListanSuPeriodoYRefrescarBajaLoNuevo() throws Exception {
        MainActivity principal = iniciarSesion();
        int[] cajas = cajasEnElServidor();
        // Today has 1000 in and 250.5 out. The 80 expense is dated yesterday, so it belongs only
        // to the Ayer tab.
        flujoEnElServidor("ingresar-dinero.php", cajas[0], "1000", "Sueldo", "Trabajo", LocalDate.now());
        flujoEnElServidor("gastar-dinero.php", cajas[0], "250.5", "Super", "Chino", LocalDate.now());
        flujoEnElServidor("gastar-dinero.php", cajas[0], "80", "Nafta", "YPF", LocalDate.now().minusDays(1));

        principal = volverAlPrincipal();
        TabLayout pestanas = principal.findViewById(R.id.tabanim_tabs);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < pestanas.getTabCount(); i++) {
            titulos.add(pestanas.getTabAt(i).getText().toString());
        }
        assertEquals("[Todo, Hoy, Ayer, Antes de ayer, Esta semana, La semana pasada, Hace 2 semanas, Este mes, El mes pasado, Hace 2 meses]", titulos.toString());
        List<String> hoy = textos(pestana(principal, R.id.tabanim_tabs, 1));
        // Worked Hoy header: balance 1000 - 250.50 = 749.50, then total in and total out, in the
        // comma-decimal format.
        assertEquals("[Hoy, $ 749,50, $ 1.000,00, $ 250,50]", hoy.subList(0, 4).toString());
        assertTrue(hoy.contains("Sueldo"));
        assertFalse(hoy.contains("Nafta"));
        assertTrue(textos(pestana(principal, R.id.tabanim_tabs, 2)).contains("Nafta"));

        // A flow created only on the server shows up after a swipe, which leads to a new
        // MainActivity instance.
        flujoEnElServidor("ingresar-dinero.php", cajas[0], "5", "Propina", "Bar", LocalDate.now());
        deslizar(principal);
        principal = siguiente(MainActivity.class);
        assertTrue(textos(pestana(principal, R.id.tabanim_tabs, 1)).contains("Propina"));

        deslizar(principal);
        // With nothing new, a second swipe leaves pedido() null. After the Actualizar menu item, a
        // swipe again leads to MainActivity.
        assertNull(pedido());
        shadowOf(principal).clickMenuItem(R.id.btnActualizar);
        deslizar(principal);
        assertEquals(MainActivity.class.getName(), pedido().getComponent().getClassName());
    }

    /** Desliza hacia abajo la lista de Hoy para refrescarla. */
    static void deslizar(MainActivity principal) throws Exception {
        // The refresh layout is the parent of the Hoy list. Its private mListener is read by
        // reflection and onRefresh is called directly, as a finished pull gesture would do.
        SwipeRefreshLayout deslizar = (SwipeRefreshLayout) pestana(principal, R.id.tabanim_tabs, 1).getParent();
        Field oyente = SwipeRefreshLayout.class.getDeclaredField("mListener");
        oyente.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) oyente.get(deslizar)).onRefresh();
        esperar();
    }

    /** Llena y manda el formulario de ingreso o gasto abierto. */
    static void cargar(android.app.Activity formulario, String monto, String producto, String lugar, String caja) {
        escribir(formulario, R.id.edMonto, monto);
        escribir(formulario, R.id.autoCompleteProducto, producto);
        escribir(formulario, R.id.autoCompleteLugar, lugar);
        // Touching the box field opens a choice list, and elegir picks the box by its name.
        tocar(formulario, R.id.edCaja);
        elegir(caja);
        tocar(formulario, R.id.btnContinuar);
    }

    @Test
    public void ingresarDineroDistribuidoEnLasCajas() throws Exception {
        MainActivity principal = iniciarSesion();
        cajasEnElServidor();
        principal = volverAlPrincipal();
        tocar(principal, R.id.btnIngresar);
        IngresarDineroActivity ingresar = siguiente(IngresarDineroActivity.class);
        // The switch turns on distribution, so the income is split by each box's percentage and
        // the rest goes to the chosen box.
        tocar(ingresar, R.id.switchHabilitar);
        cargar(ingresar, "1000", "Sueldo", "Trabajo", "Casa");
        // A complete form finishes itself once saved.
        assertTrue(ingresar.isFinishing());

        principal = volverAlPrincipal();
        List<String> hoy = textos(pestana(principal, R.id.tabanim_tabs, 1));
        // Worked split: Ahorro takes 10% of 1000 = 100, and Casa, the chosen box, keeps 1000 - 100
        // = 900.
        assertTrue(hoy.toString(), hoy.containsAll(List.of("Sueldo", "$ 900,00", "$ 100,00", "Casa", "Ahorro")));
        List<String> grilla = textos(abrir(CajasDeDineroActivity.class).findViewById(R.id.gridView));
        // Each balance must come right after its box's name in the grid texts.
        assertEquals(grilla.indexOf("Casa") + 1, grilla.indexOf("$ 900,00"));
        assertEquals(grilla.indexOf("Ahorro") + 1, grilla.indexOf("$ 100,00"));

        menuLateral(principal, R.id.btnIngresarDinero);
        ingresar = siguiente(IngresarDineroActivity.class);
        MultiAutoCompleteTextView producto = ingresar.findViewById(R.id.autoCompleteProducto);
        // Earlier products are offered again, with Sueldo first. Submitting the form empty must
        // warn and keep it open.
        assertEquals("Sueldo", producto.getAdapter().getItem(0));
        tocar(ingresar, R.id.btnContinuar);
        assertEquals("Completá todos los campos", ShadowToast.getTextOfLatestToast());
        assertFalse(ingresar.isFinishing());
    }

    @Test
    public void gastarDinero() throws Exception {
        MainActivity principal = iniciarSesion();
        cajasEnElServidor();
        principal = volverAlPrincipal();
        tocar(principal, R.id.btnGastar);
        GastarDineroActivity gastar = siguiente(GastarDineroActivity.class);
        cargar(gastar, "300", "Super", "Chino", "Ahorro");
        assertTrue(gastar.isFinishing());

        principal = volverAlPrincipal();
        List<String> hoy = textos(pestana(principal, R.id.tabanim_tabs, 1));
        // One 300 expense on an otherwise empty day gives balance -300, in 0 and out 300, followed
        // by the item's amount, product and box.
        assertEquals("[Hoy, -$ 300,00, $ 0,00, $ 300,00, $ 300,00, Super, Ahorro]", hoy.subList(0, 7).toString());
        gastar = abrir(GastarDineroActivity.class);
        // Super, just spent, is the first product suggestion in a new expense form.
        assertEquals("Super", ((MultiAutoCompleteTextView) gastar.findViewById(R.id.autoCompleteProducto)).getAdapter().getItem(0));
        tocar(gastar, R.id.btnContinuar);
        assertEquals("Completá todos los campos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferirEntreCajasDesdeLaFicha() throws Exception {
        MainActivity principal = iniciarSesion();
        int[] cajas = cajasEnElServidor();
        flujoEnElServidor("ingresar-dinero.php", cajas[0], "1000", "Sueldo", "Trabajo", LocalDate.now());
        volverAlPrincipal();
        CajasDeDineroActivity grilla = abrir(CajasDeDineroActivity.class);
        GridView lista = grilla.findViewById(R.id.gridView);
        lista.performItemClick(null, 0, 0);
        FichaCajaDeDinero2Activity ficha = siguiente(FichaCajaDeDinero2Activity.class);
        tocar(ficha, R.id.btnTransferir);
        TranferenciaDineroActivity transferir = siguiente(TranferenciaDineroActivity.class);
        // Opened from Casa's detail screen, the form is prefilled with Casa's whole balance of
        // 1000 and with Ahorro as the destination.
        assertEquals("1000", texto(transferir, R.id.edMonto));
        assertEquals("Ahorro", texto(transferir, R.id.edCaja));

        // 1000.01 is one cent above the balance, so it is refused and the form stays open; 400
        // then goes through.
        escribir(transferir, R.id.edMonto, "1000.01");
        tocar(transferir, R.id.btnContinuar);
        assertEquals("Dinero insuficiente", ShadowToast.getTextOfLatestToast());
        assertFalse(transferir.isFinishing());
        escribir(transferir, R.id.edMonto, "400");
        tocar(transferir, R.id.btnContinuar);
        assertTrue(transferir.isFinishing());

        volverAlPrincipal();
        grilla = abrir(CajasDeDineroActivity.class);
        List<String> sumas = textos(grilla.findViewById(R.id.gridView));
        // After the transfer, Casa has 1000 - 400 = 600 and Ahorro has 400.
        assertEquals("[Casa, $ 600,00, Ahorro, $ 400,00, (10%) de cada ingreso]", sumas.toString());

        // A new box has a balance of 0, so even a transfer of 1 from it is refused.
        grilla = CajasTest.agregarCaja(grilla, "Viajes", "");
        CajasTest.tocarLargoEnLaCaja(grilla, "Viajes");
        elegir("Transferir dinero");
        transferir = siguiente(TranferenciaDineroActivity.class);
        escribir(transferir, R.id.edMonto, "1");
        tocar(transferir, R.id.btnContinuar);
        assertEquals("Dinero insuficiente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferirDistribuidoEnLasCajasConPorcentaje() throws Exception {
        iniciarSesion();
        int[] cajas = cajasEnElServidor();
        // Adds a third box, Auto, with percentage 0, directly on the server.
        enviar("02-App/agregar-caja-de-ahorro.php", "id_caja", "0", "nombre", "Auto", "porcentaje", "0", "id_usuario", "1");
        flujoEnElServidor("ingresar-dinero.php", cajas[0], "300", "Sueldo", "Trabajo", LocalDate.now());
        volverAlPrincipal();
        CajasDeDineroActivity grilla = abrir(CajasDeDineroActivity.class);
        CajasTest.tocarLargoEnLaCaja(grilla, "Casa");
        elegir("Transferir dinero");
        TranferenciaDineroActivity transferir = siguiente(TranferenciaDineroActivity.class);
        escribir(transferir, R.id.edMonto, "100");
        tocar(transferir, R.id.edCaja);
        elegir("Auto");
        tocar(transferir, R.id.switchHabilitar);
        // With the switch on, the 100 moved from Casa to Auto is distributed: Ahorro takes 10% =
        // 10 and Auto gets 90, while Casa keeps 300 - 100 = 200.
        tocar(transferir, R.id.btnContinuar);
        assertTrue(transferir.isFinishing());

        volverAlPrincipal();
        List<String> sumas = textos(abrir(CajasDeDineroActivity.class).findViewById(R.id.gridView));
        assertEquals("[Casa, $ 200,00, Ahorro, $ 10,00, (10%) de cada ingreso, Auto, $ 90,00]", sumas.toString());
    }

    @Test
    public void unaTransferenciaQueElServidorRechazaLoAvisaYSeQueda() throws Exception {
        iniciarSesion();
        int[] cajas = cajasEnElServidor();
        flujoEnElServidor("ingresar-dinero.php", cajas[0], "300", "Sueldo", "Trabajo", LocalDate.now());
        volverAlPrincipal();
        CajasTest.tocarLargoEnLaCaja(abrir(CajasDeDineroActivity.class), "Casa");
        elegir("Transferir dinero");
        TranferenciaDineroActivity transferir = siguiente(TranferenciaDineroActivity.class);
        assertEquals("Ahorro", texto(transferir, R.id.edCaja));
        // Ahorro, the preselected destination, is deleted on the server while the form is open.
        // The server then refuses the transfer, the error toast shows and the form stays open.
        enviar("02-App/borrar-caja-de-ahorro.php", "id_caja", String.valueOf(cajas[1]));
        escribir(transferir, R.id.edMonto, "100");
        tocar(transferir, R.id.btnContinuar);
        assertEquals("El servidor respondió con un error", ShadowToast.getTextOfLatestToast());
        assertFalse(transferir.isFinishing());
    }

    @Test
    public void alGirarLaPantallaLasPestanasSiguenMostrandoLoSuyo() throws Exception {
        iniciarSesion();
        int[] cajas = cajasEnElServidor();
        flujoEnElServidor("gastar-dinero.php", cajas[0], "300", "Super", "Chino", LocalDate.now());
        volverAlPrincipal();
        JSONObject datos = enviar("02-App/listar-datos.php", "id_usuario", "1");
        // Each row holds the screen class, the intent extra name, its int value, and the TabLayout
        // id whose tab 1 must still list the 300 expense after recreate.
        Object[][] pantallas = {
                {MainActivity.class, "id_caja", 0, R.id.tabanim_tabs},
                {FichaCajaDeDinero2Activity.class, "id_caja", cajas[0], R.id.htab_tabs},
                {FichaProducto2Activity.class, "id_producto", datos.getJSONArray("productos").getJSONObject(0).getInt("id_producto"), R.id.htab_tabs},
                {FichaLugar2Activity.class, "id_lugar", datos.getJSONArray("lugares").getJSONObject(0).getInt("id_lugar"), R.id.htab_tabs}};
        for (Object[] pantalla : pantallas) {
            // The extra is put as an int, so the cast from Object unboxes an Integer.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) pantalla[0]).putExtra((String) pantalla[1], (int) pantalla[2]);
            // setup takes the activity through create, start and resume with this intent.
            ActivityController<? extends Activity> controlador = Robolectric.buildActivity(((Class<?>) pantalla[0]).asSubclass(Activity.class), intent).setup();
            esperar();
            // recreate simulates a configuration change such as rotation and returns the new
            // activity instance, whose tabs are then checked.
            AppCompatActivity girada = (AppCompatActivity) controlador.recreate().get();
            esperar();
            assertTrue(pantalla[0].toString(), textos(pestana(girada, (int) pantalla[3], 1)).contains("$ 300,00"));
        }
    }

    @Test
    public void dejarLaPantallaPrincipalMientrasBajaLosDatosNoLaRompe() throws Exception {
        iniciarSesion();
        cajasEnElServidor();
        List<Runnable> bajadas = new ArrayList<>();
        // AsyncTasks started during setup are queued in bajadas instead of running. The executor
        // is reset right after, so later tasks are not captured.
        ShadowPausedAsyncTask.overrideExecutor(bajadas::add);
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Opening the main screen queues exactly one download.
        assertEquals(1, bajadas.size());
        controlador.pause().stop().destroy();
        // The download is run only after the activity is destroyed, and its result must not start
        // any screen.
        bajadas.get(0).run();
        esperar();
        assertNull(pedido());
    }

    @Test
    public void borrarUnFlujoDesdeLaPantallaPrincipal() throws Exception {
        MainActivity principal = iniciarSesion();
        int[] cajas = cajasEnElServidor();
        flujoEnElServidor("ingresar-dinero.php", cajas[0], "1000", "Sueldo", "Trabajo", LocalDate.now());
        flujoEnElServidor("gastar-dinero.php", cajas[0], "300", "Super", "Chino", LocalDate.now());
        principal = volverAlPrincipal();
        RecyclerView hoy = pestana(principal, R.id.tabanim_tabs, 1);
        // Index 5 is the first flow's product, coming after the header's four texts and that
        // flow's amount, so the expense Super is listed first.
        assertEquals("Super", textos(hoy).get(5));
        tocarLargo(hoy, 1);
        elegir("Borrar flujo");
        BorrarFlujoDineroActivity borrar = siguiente(BorrarFlujoDineroActivity.class);
        assertEquals("Super", texto(borrar, R.id.txtNombreCaja));
        tocar(borrar, R.id.btnContinuar);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        assertEquals("Se borró correctamente", ShadowToast.getTextOfLatestToast());
        // Confirming deletes the flow, shows the toast and finishes the delete form.
        assertTrue(borrar.isFinishing());

        principal = volverAlPrincipal();
        List<String> lista = textos(pestana(principal, R.id.tabanim_tabs, 1));
        assertFalse(lista.contains("Super"));
        // With the expense gone, the header reads balance 1000, in 1000, out 0.
        assertEquals("[Hoy, $ 1.000,00, $ 1.000,00, $ 0,00]", lista.subList(0, 4).toString());
    }
}
