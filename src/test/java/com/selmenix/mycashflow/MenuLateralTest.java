/*
 * Exercises the drawer's logout, recommend and donations options after a real login through
 * iniciarSesion. menuLateral finds the drawer fragment in MainActivity, clicks the option by id
 * and waits for background work.
 */
package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbCajasDeAhorro;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbFlujoDeDinero;
import com.selmenix.mycashflow.BaseDeDatos.dbLugares;
import com.selmenix.mycashflow.BaseDeDatos.dbProductos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.login.LoginEmailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Cerrar sesión, recomendar la app y donaciones, desde el menú lateral. */
public class MenuLateralTest extends Recorrido {

    @Test
    public void cerrarSesionVaciaLasTablasYVuelveAlLogin() throws Exception {
        MainActivity principal = iniciarSesion();
        // Puts a 300 expense in the first box on the server, dated today, so the local tables hold
        // rows before logout.
        flujoEnElServidor("gastar-dinero.php", cajasEnElServidor()[0], "300", "Super", "Chino", LocalDate.now());
        // Reopening the main screen downloads the changed data, so the tables checked below are
        // populated.
        principal = volverAlPrincipal();
        menuLateral(principal, R.id.btnCerrarSesion);
        assertEquals("¡Chau Ana", ShadowToast.getTextOfLatestToast());
        // executeSingle returns null only when a table is empty, so all six tables must have been
        // cleared.
        for (Class<? extends com.activeandroid.Model> tabla : java.util.List.of(dbDatos.class, dbUsuario.class,
                dbCajasDeAhorro.class, dbFlujoDeDinero.class, dbProductos.class, dbLugares.class)) {
            assertNull(new Select().from(tabla).executeSingle());
        }
        // Logout goes back through the splash, which must then route to login because no session
        // is left.
        siguiente(SplashScreenActivity.class);
        siguiente(LoginEmailActivity.class);
    }

    @Test
    public void recomendarAbreElSelectorParaCompartir() throws Exception {
        menuLateral(iniciarSesion(), R.id.btnRecomendar);
        Intent selector = pedido();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT; the subject and type are
        // checked on that inner intent.
        Intent compartir = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Te recomiendo My Cash Flow", compartir.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text/plain", compartir.getType());
    }

    @Test
    public void donacionesAbreSuPantalla() throws Exception {
        menuLateral(iniciarSesion(), R.id.btnDonaciones);
        DonacionesActivity donaciones = siguiente(DonacionesActivity.class);
        assertEquals("Donaciones", donaciones.getSupportActionBar().getTitle());
    }
}
