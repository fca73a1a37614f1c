/*
 * Sustituto de ActiveAndroid (ningún registro lo sirve): réplica pequeña escrita a partir de lo que
 * llama la app. Junta las condiciones (where, unidas con AND) y el orden de una consulta.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> tipo;
    private final boolean borrar;
    private final List<String> condiciones = new ArrayList<>();
    private final List<String> argumentos = new ArrayList<>();
    private String orden;

    From(Class<? extends Model> tipo, boolean borrar) {
        this.tipo = tipo;
        this.borrar = borrar;
    }

    public From where(String clausula, Object... args) {
        condiciones.add("(" + clausula + ")");
        for (Object arg : args) {
            argumentos.add(String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orden) {
        this.orden = orden;
        return this;
    }

    /** Las filas que cumplen las condiciones; con Delete, las borra y devuelve null. */
    public <T extends Model> List<T> execute() {
        if (borrar) {
            Model.borrar(tipo, condicion(), argumentos());
            return null;
        }
        return Model.leer(tipo, condicion(), argumentos(), orden, null);
    }

    /** La primera fila, o null. */
    public <T extends Model> T executeSingle() {
        List<T> filas = Model.leer(tipo, condicion(), argumentos(), orden, "1");
        return filas.isEmpty() ? null : filas.get(0);
    }

    private String condicion() {
        return condiciones.isEmpty() ? null : String.join(" AND ", condiciones);
    }

    private String[] argumentos() {
        return argumentos.toArray(new String[0]);
    }
}
