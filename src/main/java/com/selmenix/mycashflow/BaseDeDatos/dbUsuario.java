/*
 * Maps one dbUsuario row through ActiveAndroid, with each @Column field as a column and
 * persistence from Model. id_facebook is a long, giving it a 64-bit range where the other ids are
 * int, and province and city are stored as int values.
 */
package com.selmenix.mycashflow.BaseDeDatos;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "dbUsuario")
public class dbUsuario extends Model {
    @Column
    public int id_usuario;
    @Column
    public long id_facebook;
    @Column
    public String usuario_foto;
    @Column
    public String usuario_foto_redimensionada;
    @Column
    public String usuarioNombre;
    @Column
    public String usuarioApellido;
    @Column
    public String usuarioEmail;
    @Column
    public String usuarioSexo;
    @Column
    public String usuarioNacimiento;
    @Column
    public int administrador;
    @Column
    public int usuarioProvincia;
    @Column
    public int usuarioCiudad;
}
