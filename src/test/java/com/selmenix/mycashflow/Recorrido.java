package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;
import servidor.ServidorMyCashFlow;

/** Lo común de las pruebas: el servidor sustituto y los pasos de un usuario por la app. */
@RunWith(RobolectricTestRunner.class)
public abstract class Recorrido {

    static final String RUTA = "https://servidor.example/REGISTRODEGASTOS/REPOSITORES/";
    HttpServer servidor;

    @Before
    public void arrancarServidor() throws Exception {
        servidor = ServidorMyCashFlow.iniciar(0);
        System.setProperty("servidor", "http://127.0.0.1:" + servidor.getAddress().getPort());
    }

    @After
    public void pararServidor() {
        servidor.stop(0);
        System.clearProperty("servidor");
    }

    /** Espera a que terminen las AsyncTask (en hilos reales) y a que el hilo principal quede libre. */
    static void esperar() {
        ThreadPoolExecutor hilos = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long limite = System.currentTimeMillis() + 20000;
        int libres = 0;
        while (libres < 3 && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean libre = hilos.getActiveCount() == 0 && hilos.getQueue().isEmpty();
            libres = libre ? libres + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T abrir(Class<T> clase) {
        return Robolectric.buildActivity(clase).setup().get();
    }

    /** Abre la pantalla que la app pidió por último Intent, que tiene que ser de la clase dada. */
    static <T extends Activity> T siguiente(Class<T> clase) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        T pantalla = Robolectric.buildActivity(clase, intent).setup().get();
        esperar();
        return pantalla;
    }

    /** El Intent que la app pidió por último, o null. */
    static Intent pedido() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void escribir(Activity pantalla, int id, String texto) {
        ((TextView) pantalla.findViewById(id)).setText(texto);
    }

    static String texto(Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    static void tocar(Activity pantalla, int id) {
        pantalla.findViewById(id).performClick();
        esperar();
    }

    static AlertDialog dialogo() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return dialogo instanceof AlertDialog && dialogo.isShowing() ? (AlertDialog) dialogo : null;
    }

    /** Elige la opción de la lista del último diálogo que dice el texto dado. */
    static void elegir(String opcion) {
        ListView lista = dialogo().getListView();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (lista.getAdapter().getItem(i).toString().equals(opcion)) {
                lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
                esperar();
                return;
            }
        }
        throw new AssertionError("No está la opción " + opcion);
    }

    /** Manda un formulario al servidor con la clase de la app; devuelve su respuesta. */
    static JSONObject enviar(String endpoint, String... campos) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < campos.length; i += 2) {
            form.add(campos[i], campos[i + 1]);
        }
        return new JSONObject(new PostHttpSSL().run(RUTA + endpoint, form.build()));
    }
}
