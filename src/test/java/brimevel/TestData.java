package brimevel;

import nescer.system.JpaController;
import nescer.system.enu.TipoEstado;

import brimevel.com.DBM;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.ent.Permisos;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoUsuario;

/**
 * Test helper: the base data the test classes share, made with the program's JPA controllers as
 * the screens that own it store it.
 */
public final class TestData {

  private TestData() {
  }

  /** A group of users of that type with these permissions, as the Grupos screen stores it. */
  public static GrupoUsuarios grupo(String descripcion, TipoUsuario tipo, String... permisos) {
    JpaController jpa = DBM.getDataBaseManager().getJpaController(Usuarios.class);
    GrupoUsuarios grupo = new GrupoUsuarios(null, descripcion);
    grupo.setTipo(tipo);
    jpa.create(grupo);
    for (String permiso : permisos) {
      Permisos row = new Permisos(null, permiso);
      row.setGrupo(grupo);
      jpa.create(row);
    }
    return grupo;
  }

  /** A user of the group, as the Usuarios screen stores it. */
  public static Usuarios usuario(String usuario, String nombre, String clave, GrupoUsuarios grupo, TipoEstado estado) {
    Usuarios row = new Usuarios();
    row.setUsuario(usuario);
    row.setNombre(nombre);
    row.setClave(clave);
    row.setGrupo(grupo);
    row.setEstado(estado);
    DBM.getDataBaseManager().getJpaController(Usuarios.class).create(row);
    return row;
  }
}
