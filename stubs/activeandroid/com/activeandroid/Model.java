/*
 * Sustituto de ActiveAndroid (ningún registro lo sirve): réplica pequeña escrita a partir de lo que
 * llama la app, sobre el SQLiteDatabase de Android. Cada modelo es una tabla (@Table) con una
 * columna por campo @Column y su propia clave Id; la tabla se crea al usarla por primera vez.
 * Una fila leída dos veces es el mismo objeto, con sus campos refrescados en cada lectura.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Model {

    private static SQLiteDatabase baseDeDatos;
    private static final Set<String> tablasCreadas = new HashSet<>();
    private static final Map<String, Model> filasVivas = new HashMap<>();

    private Long mId = null;

    /** Abre la base de datos de la aplicación; lo llama com.activeandroid.app.Application. */
    public static synchronized void abrir(Context context) {
        baseDeDatos = context.openOrCreateDatabase("ActiveAndroid.db", Context.MODE_PRIVATE, null);
        tablasCreadas.clear();
        filasVivas.clear();
    }

    /** Inserta la fila la primera vez; después actualiza esa misma fila. */
    public final void save() {
        // In this stub save returns nothing, whereas ActiveAndroid's save returns the row's id.
        synchronized (Model.class) {
            String tabla = tabla(getClass());
            ContentValues valores = new ContentValues();
            for (Field campo : columnas(getClass())) {
                Object valor = valor(campo, this);
                if (valor == null) {
                    valores.putNull(campo.getName());
                } else if (valor instanceof Integer) {
                    valores.put(campo.getName(), (Integer) valor);
                } else if (valor instanceof Long) {
                    valores.put(campo.getName(), (Long) valor);
                } else {
                    // Values other than Integer and Long are stored as text and read back only as
                    // String. ActiveAndroid converts types such as booleans, doubles and dates.
                    valores.put(campo.getName(), valor.toString());
                }
            }
            if (mId == null) {
                mId = baseDeDatos.insert(tabla, null, valores);
                filasVivas.put(tabla + ":" + mId, this);
            } else {
                baseDeDatos.update(tabla, valores, "Id = ?", new String[]{mId.toString()});
            }
        }
    }

    public static synchronized <T extends Model> List<T> leer(Class<? extends Model> tipo, String condicion,
                                                              String[] argumentos, String orden, String limite) {
        String tabla = tabla(tipo);
        List<T> filas = new ArrayList<>();
        Cursor cursor = baseDeDatos.query(tabla, null, condicion, argumentos, null, null, orden, limite);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("Id"));
                Model fila = filasVivas.get(tabla + ":" + id);
                if (fila == null) {
                    fila = tipo.newInstance();
                    fila.mId = id;
                    filasVivas.put(tabla + ":" + id, fila);
                }
                for (Field campo : columnas(tipo)) {
                    int indice = cursor.getColumnIndex(campo.getName());
                    if (campo.getType() == int.class) {
                        campo.setInt(fila, cursor.getInt(indice));
                    } else if (campo.getType() == long.class) {
                        campo.setLong(fila, cursor.getLong(indice));
                    } else {
                        campo.set(fila, cursor.getString(indice));
                    }
                }
                @SuppressWarnings("unchecked")
                T leida = (T) fila;
                filas.add(leida);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return filas;
    }

    /** Borra las filas que cumplen la condición y las olvida. */
    public static synchronized void borrar(Class<? extends Model> tipo, String condicion, String[] argumentos) {
        String tabla = tabla(tipo);
        Cursor cursor = baseDeDatos.query(tabla, new String[]{"Id"}, condicion, argumentos, null, null, null);
        try {
            while (cursor.moveToNext()) {
                filasVivas.remove(tabla + ":" + cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        baseDeDatos.delete(tabla, condicion, argumentos);
    }

    private static String tabla(Class<?> tipo) {
        String tabla = tipo.getAnnotation(Table.class).name();
        if (tablasCreadas.add(tabla)) {
            // This stub creates each table on first use and names columns after their fields.
            // ActiveAndroid creates tables from its models when the database is created, and takes
            // column names from @Column's name.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tabla + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field campo : columnas(tipo)) {
                boolean entero = campo.getType() == int.class || campo.getType() == long.class;
                sql.append(", ").append(campo.getName()).append(entero ? " INTEGER" : " TEXT");
            }
            baseDeDatos.execSQL(sql.append(")").toString());
        }
        return tabla;
    }

    private static List<Field> columnas(Class<?> tipo) {
        List<Field> columnas = new ArrayList<>();
        // Only public fields become columns here. ActiveAndroid also maps non-public annotated
        // fields.
        for (Field campo : tipo.getFields()) {
            if (campo.isAnnotationPresent(Column.class)) {
                columnas.add(campo);
            }
        }
        return columnas;
    }

    private static Object valor(Field campo, Model fila) {
        try {
            return campo.get(fila);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
