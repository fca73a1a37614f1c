/*
 * Sustituto de ActiveAndroid (ningún registro lo sirve): réplica pequeña escrita a partir de lo que
 * llama la app. new Delete().from(X.class)...execute() borra filas.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {

    public From from(Class<? extends Model> tipo) {
        return new From(tipo, true);
    }
}
