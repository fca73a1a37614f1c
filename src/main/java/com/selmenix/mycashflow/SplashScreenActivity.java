/*
 * Shows a launch screen with a growing logo, makes sure a stored data row exists with its location
 * cleared, then after a fixed wait opens the next screen. onCreate loads or creates the user and
 * data rows before starting BackgroundTask, because the task reads datos on a background thread to
 * pick the target. onPostExecute then starts the chosen activity and closes the splash, and back
 * presses are ignored during the wait.
 */
package com.selmenix.mycashflow;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbDatos;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;
import com.selmenix.mycashflow.login.LoginEmailActivity;
import com.selmenix.mycashflow.login.RegistroNombreActivity;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Duration of wait
     **/
    private static int SPLASH_TIME = 2000; //This is 2 seconds
    /**
     * Sentinel compared in onPostExecute; the user's email is only overwritten and saved when this
     * differs from nada.
     */
    String email = "nada";
    dbUsuario usuario;
    dbDatos datos;
    private ImageView mLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        usuario = new Select().from(dbUsuario.class).executeSingle();
        datos = new Select().from(dbDatos.class).executeSingle();

        if (usuario == null) {
            // A new user object is not saved here; it is only saved in onPostExecute when the
            // email changed.
            usuario = new dbUsuario();
        }

        if (datos == null) {
            datos = new dbDatos();
        }

        // The stored location is reset on every launch, and saving here means a data row exists
        // from the first launch on.
        datos.Latitud = null;
        datos.Longitud = null;
        datos.save();

        /** ANIMACIONES DE IMAGEVIEW **/
        animaciones();

        new BackgroundTask().execute();
    }


    /** ANIMACIONES DE IMAGEVIEW **/
    private void animaciones() {
        /** IMAGENES **/
        mLogo = (ImageView) findViewById(R.id.logo);

        /** PARA HACERLA GRANDE **/
        Animation scale = new ScaleAnimation(.5f, 1.f, .5f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The logo grows from half to full size around its center over the same 2000 ms that
        // BackgroundTask waits, so the growth ends about when the next screen opens.
        scale.setDuration(SPLASH_TIME); // duration in ms

        /** INICIALIZA LAS ANIMACIONES **/
        AnimationSet animSet = new AnimationSet(true);
        animSet.setFillEnabled(true);
        animSet.addAnimation(scale);

        /** START ANIMATION DE LOGO **/
        mLogo.startAnimation(animSet);

    }

    //this is an async task that runs thread on
    //background. It sleeps for 2 seconds and
    //starts the new activity.
    private class BackgroundTask extends AsyncTask {
        Intent intent;

        @Override
        protected Object doInBackground(Object[] params) {
            //sleep the thread for 2 seconds
            try {
                // Sleeping on the background thread keeps the main thread free for the logo
                // animation.
                Thread.sleep(SPLASH_TIME);

                //create an intent that you want to start
                intent = new Intent(SplashScreenActivity.this, MainActivity.class);

                // MainActivity is the default target; MandarALogin 0 sends to login, and
                // MandarARegistroNombre 1 is checked last, so it wins. For example, with both 0
                // and 1 the target is RegistroNombreActivity.
                if (datos.MandarALogin == 0) {
                    intent = new Intent(SplashScreenActivity.this, LoginEmailActivity.class);
                }

                if (datos.MandarARegistroNombre == 1) {
                    intent = new Intent(SplashScreenActivity.this, RegistroNombreActivity.class);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (email.compareTo("nada") != 0) {
                usuario.usuarioEmail = email;
                usuario.save();
            }

            // onPostExecute runs on the main thread; finish removes the splash so back from the
            // next screen does not return here.
            startActivity(intent);
            finish();
        }
    }

    /**
     * The empty body ignores back, so the user cannot leave during the wait.
     */
    public void onBackPressed() {
        //not allowed.
    }
}
