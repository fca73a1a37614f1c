package com.selmenix.mycashflow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmenix.mycashflow.login.LoginEmailActivity;
import com.selmenix.mycashflow.tasks.PostHttpSSL;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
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

    /** Cambia el servidor por uno que contesta siempre el texto dado, con error 500. */
    void servidorQueContesta(String cuerpo) throws Exception {
        servidor.stop(0);
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(500, bytes.length);
            intercambio.getResponseBody().write(bytes);
            intercambio.close();
        });
        servidor.start();
        System.setProperty("servidor", "http://127.0.0.1:" + servidor.getAddress().getPort());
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

    /** Las pantallas que abrió la prueba y siguen abiertas. */
    static final List<ActivityController<? extends Activity>> abiertas = new ArrayList<>();

    /** Al terminar, cierra las pantallas que quedaron, como al salir de la app, y con ellas sus Snackbar. */
    @After
    public void cerrarPantallas() {
        while (!abiertas.isEmpty()) {
            cerrar(abiertas.get(0).get());
        }
    }

    /** El usuario deja la pantalla: se cierra y se va lo que mostraba, como su Snackbar. */
    static void cerrar(Activity pantalla) {
        for (ActivityController<? extends Activity> controlador : abiertas) {
            if (controlador.get() == pantalla) {
                abiertas.remove(controlador);
                pantalla.finish();
                controlador.pause().stop().destroy();
                esperar();
                return;
            }
        }
    }

    static <T extends Activity> T abrir(Class<T> clase) {
        return mostrar(Robolectric.buildActivity(clase));
    }

    private static <T extends Activity> T mostrar(ActivityController<T> controlador) {
        abiertas.add(controlador);
        return controlador.setup().get();
    }

    /** Abre la pantalla que la app pidió por último Intent, que tiene que ser de la clase dada. */
    static <T extends Activity> T siguiente(Class<T> clase) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        T pantalla = mostrar(Robolectric.buildActivity(clase, intent));
        esperar();
        return pantalla;
    }

    /** El Intent que la app pidió por último, o null. */
    static Intent pedido() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Abre la pantalla principal que se pidió y las que ella misma vuelve a abrir al bajar los datos. */
    static MainActivity principal() {
        MainActivity principal = siguiente(MainActivity.class);
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName()
                .equals(MainActivity.class.getName())) {
            principal = siguiente(MainActivity.class);
        }
        return principal;
    }

    /** Vuelve a la pantalla principal, que baja los datos si cambiaron en el servidor. */
    static MainActivity volverAlPrincipal() {
        MainActivity principal = abrir(MainActivity.class);
        esperar();
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            principal = siguiente(MainActivity.class);
        }
        return principal;
    }

    /** Toca una opción del menú lateral de la pantalla principal. */
    static void menuLateral(MainActivity principal, int id) {
        Fragment menu = principal.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        menu.getView().findViewById(id).performClick();
        esperar();
    }

    /** Registra a Ana en el servidor, con su perfil, e inicia sesión en la app; devuelve la pantalla principal. */
    MainActivity iniciarSesion() throws Exception {
        int id = enviar("01-Login/01-RegistrarUsuario.php", "email", "ana@correo.com", "contrasena", "clave").getInt("id_usuario");
        enviar("01-Login/02-RegistrarUsuarioPaso2.php", "id_usuario", String.valueOf(id), "email", "ana@correo.com",
                "nombre", "Ana", "apellido", "Pérez", "fecha_nacimiento", "03/05/1990", "sexo", "Mujer");
        loguear("ana@correo.com", "clave");
        return principal();
    }

    /** Mantiene apretado un item de la lista hasta que cuenta como toque largo. */
    static void tocarLargo(RecyclerView lista, int posicion) {
        textos(lista);
        View item = lista.findViewHolderForAdapterPosition(posicion).itemView;
        float x = item.getLeft() + 5;
        float y = item.getTop() + 5;
        long inicio = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        esperar();
    }

    /** La lista de flujos del fragmento de la pestaña elegida. */
    static RecyclerView pestana(android.support.v7.app.AppCompatActivity pantalla, int tabLayout, int posicion) {
        TabLayout pestanas = pantalla.findViewById(tabLayout);
        pestanas.getTabAt(posicion).select();
        esperar();
        ViewPager paginas = pantalla.findViewById(tabLayout == R.id.tabanim_tabs ? R.id.tabanim_viewpager : R.id.htab_viewpager);
        Fragment fragmento = (Fragment) paginas.getAdapter().instantiateItem(paginas, posicion);
        return fragmento.getView().findViewById(R.id.drawerList);
    }

    /** Crea en el servidor las cajas Casa (sin porcentaje) y Ahorro (10 %); devuelve sus id. */
    static int[] cajasEnElServidor() throws Exception {
        return new int[]{
                enviar("02-App/agregar-caja-de-ahorro.php", "id_caja", "0", "nombre", "Casa", "porcentaje", "0", "id_usuario", "1").getInt("id_caja"),
                enviar("02-App/agregar-caja-de-ahorro.php", "id_caja", "0", "nombre", "Ahorro", "porcentaje", "10", "id_usuario", "1").getInt("id_caja")};
    }

    /** Un ingreso o gasto mandado directo al servidor, en la fecha dada. */
    static void flujoEnElServidor(String endpoint, int caja, String monto, String producto, String lugar, LocalDate fecha) throws Exception {
        enviar("02-App/" + endpoint, "caja_destino", String.valueOf(caja), "monto", monto, "producto", producto, "lugar", lugar,
                "fecha", fecha.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), "habilitar_distribucion", "0");
    }

    /** Escribe el email y la contraseña en el login y lo toca. */
    static LoginEmailActivity loguear(String email, String clave) {
        LoginEmailActivity login = abrir(LoginEmailActivity.class);
        escribir(login, R.id.etLoginEmail, email);
        escribir(login, R.id.etLoginContrasena, clave);
        tocar(login, R.id.btnLoginEmail);
        return login;
    }

    /** Los textos que muestra una vista y todo lo que tiene adentro, ya medida y ubicada. */
    static List<String> textos(View vista) {
        vista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        vista.layout(0, 0, 1080, 4000);
        List<String> textos = new ArrayList<>();
        juntarTextos(vista, textos);
        return textos;
    }

    private static void juntarTextos(View vista, List<String> textos) {
        if (vista instanceof TextView && vista.getVisibility() == View.VISIBLE) {
            textos.add(((TextView) vista).getText().toString());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                juntarTextos(((ViewGroup) vista).getChildAt(i), textos);
            }
        }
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

    /** El título del último diálogo, o null si no hay uno abierto. */
    static String tituloDelDialogo() {
        return dialogo() == null ? null : ((TextView) dialogo().findViewById(R.id.alertTitle)).getText().toString();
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
