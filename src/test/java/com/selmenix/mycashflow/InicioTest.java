/*
 * Checks what opening the app from the launcher does. It resolves the launcher intent to its
 * activity class and expects the splash screen. It then starts the splash with that same intent,
 * lets its pending work run, and expects the email login to be the next screen it starts.
 */
package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selmenix.mycashflow.login.LoginEmailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** El arranque: lo que muestra la app al abrirla desde el lanzador. */
public class InicioTest extends Recorrido {

    @Test
    public void laPrimeraVezMuestraElSplashYDespuesElLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher entry, so
        // the next line would then fail with a NullPointerException instead of an assertion.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(SplashScreenActivity.class, clase);

        Activity splash = Robolectric.buildActivity(clase, lanzador).setup().get();
        assertNotNull(splash.findViewById(R.id.logo));
        // Runs the splash's queued main-thread messages and AsyncTask work, so the intent it
        // starts is recorded before siguiente reads it.
        esperar();
        LoginEmailActivity login = siguiente(LoginEmailActivity.class);
        assertNotNull(login.findViewById(R.id.btnLoginEmail));
    }
}
