/*
 * Sustituto de ActiveAndroid (ningún registro lo sirve): réplica pequeña escrita a partir de lo que
 * llama la app. La aplicación que nombra AndroidManifest.xml: al arrancar abre la base de datos.
 */
package com.activeandroid.app;

import com.activeandroid.Model;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Model.abrir(this);
    }
}
