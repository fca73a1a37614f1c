/*
 * Checks that, without a network, each screen that sends data shows a warning and sends nothing.
 * conexion toggles the ConnectivityManager's active network through its Robolectric shadow. The
 * login's retry action is tested after the connection returns, and the other screens are tested
 * offline in turn. The last step confirms with enviar that the server holds only what was seeded.
 */
package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selmenix.mycashflow.login.LoginEmailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sin conexión cada pantalla que manda algo avisa, con su reintento, y no manda nada. */
public class SinConexionTest extends Recorrido {

    /**
     * The network info Robolectric reports by default, kept so that conexion(true) can restore it;
     * it stays null until conexion is first called.
     */
    NetworkInfo wifi;

    void conexion(boolean hay) {
        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured only on the first call, because after conexion(false) the active info is null,
        // and re-reading it then would make restoring impossible.
        if (wifi == null) {
            wifi = red.getActiveNetworkInfo();
        }
        shadowOf(red).setActiveNetworkInfo(hay ? wifi : null);
    }

    @Test
    public void elLoginAvisaYReintentaCuandoVuelveLaConexion() throws Exception {
        enviar("01-Login/01-RegistrarUsuario.php", "email", "ana@correo.com", "contrasena", "clave");
        LoginEmailActivity login = abrir(LoginEmailActivity.class);
        escribir(login, R.id.etLoginEmail, "ana@correo.com");
        escribir(login, R.id.etLoginContrasena, "clave");
        conexion(false);
        tocar(login, R.id.btnLoginEmail);
        assertEquals("No hay conexión a internet", texto(login, R.id.snackbar_text));
        assertNull(pedido());

        conexion(true);
        // The snackbar's retry repeats the login now that the network is back; ana has no profile
        // yet, so the profile screen must open.
        tocar(login, R.id.snackbar_action);
        siguiente(com.selmenix.mycashflow.login.RegistroNombreActivity.class);
    }

    @Test
    public void lasPantallasDeDatosAvisanYNoMandan() throws Exception {
        MainActivity principal = iniciarSesion();
        int[] cajas = cajasEnElServidor();
        principal = volverAlPrincipal();
        conexion(false);

        FlujosTest.deslizar(principal);
        // Expects the toast warning and no started screen.
        assertEquals("No hay conexión a internet", ShadowToast.getTextOfLatestToast());
        assertNull(pedido());

        tocar(principal, R.id.btnIngresar);
        IngresarDineroActivity ingresar = siguiente(IngresarDineroActivity.class);
        FlujosTest.cargar(ingresar, "1000", "Sueldo", "Trabajo", "Casa");
        assertEquals("No hay conexión a internet", texto(ingresar, R.id.snackbar_text));
        assertEquals("Reintentar", texto(ingresar, R.id.snackbar_action));
        // The form must stay open with its Reintentar action so that the entered data isn't lost.
        assertFalse(ingresar.isFinishing());
        // cerrar finishes and destroys the screen so that its snackbar cannot be read by the next
        // checks.
        cerrar(ingresar);

        AgregarCajaDeAhorroActivity agregar = abrir(AgregarCajaDeAhorroActivity.class);
        escribir(agregar, R.id.edNombre, "Viajes");
        tocar(agregar, R.id.btnContinuar);
        assertEquals("No hay conexión a internet", texto(agregar, R.id.snackbar_text));

        conexion(true);
        // Back online, the server must hold zero flows and exactly the two boxes from
        // cajasEnElServidor, so neither the income nor "Viajes" was sent.
        assertEquals(0, enviar("02-App/listar-datos.php", "id_usuario", "1").getJSONArray("flujos_de_dinero").length());
        assertEquals(cajas.length, enviar("02-App/listar-datos.php", "id_usuario", "1").getJSONArray("cajas_de_ahorro").length());
    }
}
