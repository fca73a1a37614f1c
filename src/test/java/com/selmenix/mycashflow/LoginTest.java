/*
 * Covers registration, profile completion, login and routing from the splash, driven through the
 * screens against the substitute server that Recorrido starts before each test. Server state is
 * seeded with enviar, which posts directly and bypasses the UI. The test then types with escribir
 * and taps with tocar, which waits for background work to finish. The results are read from the
 * next started intent, the latest dialog, the snackbar or the latest toast. A null from pedido
 * proves no screen was started, and several tests confirm afterwards with enviar that nothing
 * reached the server.
 */
package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.login.LoginEmailActivity;
import com.selmenix.mycashflow.login.RegistroActivity;
import com.selmenix.mycashflow.login.RegistroNombreActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registro, perfil, login y a dónde lleva el arranque después. */
public class LoginTest extends Recorrido {

    /** Desde el login, Juan se registra; devuelve la pantalla del perfil. */
    static RegistroNombreActivity registrarse() {
        LoginEmailActivity login = abrir(LoginEmailActivity.class);
        tocar(login, R.id.btnSosNuevo);
        // siguiente asserts that the started intent targets RegistroActivity and opens it with
        // that intent, so a wrong route fails here rather than later.
        RegistroActivity registro = siguiente(RegistroActivity.class);
        escribir(registro, R.id.etEmail, "juan@correo.com");
        escribir(registro, R.id.etContrasena, "secreta");
        escribir(registro, R.id.etContrasena2, "secreta");
        tocar(registro, R.id.btnRegistrarse);
        return siguiente(RegistroNombreActivity.class);
    }

    @Test
    public void registrarseCompletarElPerfilYLlegarAlPrincipal() {
        RegistroNombreActivity perfil = registrarse();
        escribir(perfil, R.id.etNombre, "Juan");
        escribir(perfil, R.id.etApellido, "Gómez");
        tocar(perfil, R.id.edElegirFecha);
        // The tag must match the one the screen used when it showed the picker; otherwise
        // findFragmentByTag returns null and the next line fails.
        DatePickerDialog selector = (DatePickerDialog) perfil.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Pressing the library's OK button accepts the date already selected in the picker, so no
        // particular date is chosen.
        selector.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        esperar();
        tocar(perfil, R.id.edElegirSexo);
        // Picks from the list of the latest showing AlertDialog; an AssertionError is thrown if no
        // item reads "Hombre".
        elegir("Hombre");
        tocar(perfil, R.id.btnRegistrarseNombre);

        // principal follows repeated restarts of MainActivity and returns the last one, so the
        // drawer checked is the one showing the downloaded profile.
        MainActivity principal = principal();
        NavigationDrawerFragment menu = (NavigationDrawerFragment) principal.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // textos lays the drawer out at 1080x4000 and collects only visible TextView texts, so
        // hidden views don't count.
        assertTrue(textos(menu.getView()).contains("Juan Gómez"));
        assertTrue(textos(menu.getView()).contains("juan@correo.com"));
    }

    @Test
    public void elRegistroRechazaDatosMalosSinMandarNada() throws Exception {
        // Seeds an existing account so that the last case hits the duplicate-email rejection.
        enviar("01-Login/01-RegistrarUsuario.php", "email", "ana@correo.com", "contrasena", "clave");
        RegistroActivity registro = abrir(RegistroActivity.class);
        // Each row holds the email, the password, the repeated password and the expected dialog
        // title. For example, row two gives "clave" and "otra", so it expects "Las contraseñas no
        // son iguales".
        String[][] casos = {
                {"", "clave", "clave", "Revisá los datos ingresados"},
                {"luis@correo.com", "clave", "otra", "Las contraseñas no son iguales"},
                {"luis@correo", "clave", "clave", "El email no es válido"},
                {"ana@correo.com", "clave", "clave", "El email ya existe"},
        };
        for (String[] caso : casos) {
            escribir(registro, R.id.etEmail, caso[0]);
            escribir(registro, R.id.etContrasena, caso[1]);
            escribir(registro, R.id.etContrasena2, caso[2]);
            tocar(registro, R.id.btnRegistrarse);
            assertEquals(caso[3], tituloDelDialogo());
            // Dismissing matters because dialogo only returns the latest dialog while it is
            // showing; a dialog left open would let the next case read a stale title.
            dialogo().dismiss();
            assertNull(pedido());
        }
        // luis was never registered, so a login that fails with datosIncorrectos proves no
        // rejected attempt created the account.
        assertEquals("datosIncorrectos", enviar("01-Login/03-LoguearUsuario.php", "email", "luis@correo.com", "contrasena", "clave").getString("codigo"));
    }

    @Test
    public void elRegistroAceptaUnEmailConSubdominioNumerosGuionYMayusculas() {
        RegistroActivity registro = abrir(RegistroActivity.class);
        // Capitals, a subdomain, digits and a hyphen must all pass validation; siguiente fails
        // unless the profile screen is started.
        escribir(registro, R.id.etEmail, "Luis.Gomez@Mail.correo-2.com");
        escribir(registro, R.id.etContrasena, "secreta");
        escribir(registro, R.id.etContrasena2, "secreta");
        tocar(registro, R.id.btnRegistrarse);
        siguiente(RegistroNombreActivity.class);
    }

    @Test
    public void unServidorCaidoOUnaRespuestaRotaNoDejanElProgresoEnPantalla() throws Exception {
        enviar("01-Login/01-RegistrarUsuario.php", "email", "ana@correo.com", "contrasena", "clave");
        RegistroNombreActivity perfil = registrarse();
        escribir(perfil, R.id.etNombre, "Juan");
        escribir(perfil, R.id.etApellido, "Gómez");
        // Fills the date and sex fields directly instead of through their dialogs.
        escribir(perfil, R.id.edElegirFecha, "03/05/1990");
        escribir(perfil, R.id.edElegirSexo, "Hombre");
        // From here on, every request gets a 500 response with an HTML body, and the system
        // property points at the new port.
        servidorQueContesta("<html>Error interno</html>");
        tocar(perfil, R.id.btnRegistrarseNombre);
        // The progress dialog must be gone, not left showing, after the failed request.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("El servidor respondió con un error", ShadowToast.getTextOfLatestToast());

        loguear("ana@correo.com", "clave");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("El servidor respondió con un error", ShadowToast.getTextOfLatestToast());
        assertNull(pedido());

        // With nothing listening on that port, the registration must end with the timeout toast
        // and no progress dialog left open.
        servidor.stop(0);
        RegistroActivity registro = abrir(RegistroActivity.class);
        escribir(registro, R.id.etEmail, "luis@correo.com");
        escribir(registro, R.id.etContrasena, "clave");
        escribir(registro, R.id.etContrasena2, "clave");
        tocar(registro, R.id.btnRegistrarse);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tiempo de espera agotado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elPerfilIncompletoMuestraElAvisoYNoManda() throws Exception {
        RegistroNombreActivity perfil = registrarse();
        escribir(perfil, R.id.etNombre, "Juan");
        tocar(perfil, R.id.btnRegistrarseNombre);

        assertEquals("Completá todos los campos", texto(perfil, R.id.snackbar_text));
        assertNull(pedido());
        // A null usuario_nombre on the server shows that the incomplete profile was never sent.
        assertTrue(enviar("01-Login/03-LoguearUsuario.php", "email", "juan@correo.com", "contrasena", "secreta").isNull("usuario_nombre"));
    }

    @Test
    public void elLoginLlevaAlPrincipalYElArranqueSiguienteTambien() throws Exception {
        // iniciarSesion registers Ana with a full profile and logs in, so the splash opened next
        // must route straight to MainActivity.
        iniciarSesion();
        abrir(SplashScreenActivity.class);
        esperar();
        siguiente(MainActivity.class);
    }

    @Test
    public void sinPerfilElLoginYElArranqueLlevanACompletarlo() throws Exception {
        // Registers an account without the second profile step, so login must route to completing
        // the profile.
        enviar("01-Login/01-RegistrarUsuario.php", "email", "ana@correo.com", "contrasena", "clave");
        loguear("ana@correo.com", "clave");
        siguiente(RegistroNombreActivity.class);
        // executeSingle reads the single local dbDatos row, whose flag must be 1 after this login.
        assertEquals(1, ((dbDatos) new Select().from(dbDatos.class).executeSingle()).MandarARegistroNombre);

        // The splash reads that local state and routes to the profile again, even though no new
        // login happens.
        abrir(SplashScreenActivity.class);
        esperar();
        siguiente(RegistroNombreActivity.class);
    }

    @Test
    public void elLoginRechazaLaContrasenaEquivocadaYLosCamposVacios() throws Exception {
        enviar("01-Login/01-RegistrarUsuario.php", "email", "ana@correo.com", "contrasena", "clave");
        LoginEmailActivity login = abrir(LoginEmailActivity.class);
        tocar(login, R.id.btnLoginEmail);
        assertEquals("Completá todos los campos", texto(login, R.id.snackbar_text));

        // A wrong password must show the "Datos incorrectos" dialog and start no screen.
        loguear("ana@correo.com", "otra");
        assertEquals("Datos incorrectos", tituloDelDialogo());
        assertNull(pedido());
    }
}
