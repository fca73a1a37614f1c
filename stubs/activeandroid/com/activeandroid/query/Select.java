/*
 * Sustituto de ActiveAndroid (ningún registro lo sirve): réplica pequeña escrita a partir de lo que
 * llama la app. new Select().from(X.class)...execute() lee filas.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

    public From from(Class<? extends Model> tipo) {
        return new From(tipo, false);
    }
}
