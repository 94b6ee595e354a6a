package brimevel;

import java.util.List;

import javax.persistence.EntityManager;

import nescer.system.JpaController;
import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.Inventario;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoCaja;
import brimevel.cli.ent.Clientes;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.com.DBM;
import brimevel.ent.Proveedores;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoPrecio;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.ent.Permisos;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoUsuario;

/** Test helper: the base data the test classes share, made with the program's JPA controllers. */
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

  /** An enabled sales room. */
  public static Almacenes almacen(String descripcion) {
    Almacenes almacen = new Almacenes();
    almacen.setDescripcion(descripcion);
    almacen.setTipo(TipoAlmacen.SALA_DE_VENTAS);
    almacen.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Almacenes.class).create(almacen);
    return almacen;
  }

  /** A unit of measure of one, shown with that many decimals. */
  public static Unidades unidad(String descripcion, int decimales) {
    Unidades unidad = new Unidades();
    unidad.setDescripcion(descripcion);
    unidad.setDecimales(decimales);
    unidad.setUnidades(1.0);
    DBM.getDataBaseManager().getJpaController(Unidades.class).create(unidad);
    return unidad;
  }

  /** An enabled article of a unit of its own ("Unidad " + codigo, two decimals), whose cost and net cost are costo. */
  public static Articulos articulo(String codigo, String descripcion, double costo) {
    return articulo(codigo, descripcion, unidad("Unidad " + codigo, 2), costo, costo);
  }

  /** An enabled article of that unit (null for none) and costs. */
  public static Articulos articulo(String codigo, String descripcion, Unidades unidad, Double costo, Double costoNeto) {
    Articulos articulo = new Articulos();
    articulo.setCodigo(codigo);
    articulo.setDescripcion(descripcion);
    articulo.setUnidad(unidad);
    articulo.setCosto(costo);
    articulo.setCostoNeto(costoNeto);
    articulo.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Articulos.class).create(articulo);
    return articulo;
  }

  /**
   * An enabled document of that type that asks no reason on voids, with its id from DBM as the
   * Documentos screen takes it; correlativo 0 means numbers typed by hand.
   */
  public static Documentos documento(String descripcion, TipoDocumento tipo, long correlativo) {
    return documento(descripcion, tipo, correlativo, null);
  }

  /** As above, of that serie (null for none). */
  public static Documentos documento(String descripcion, TipoDocumento tipo, long correlativo, String serie) {
    Documentos documento = new Documentos(DBM.getInstance().getIdDocumento(), descripcion);
    documento.setSerie(serie);
    documento.setCorrelativo(correlativo);
    documento.setTipo(tipo);
    documento.setMotivoA(TipoOpcion.NO);
    documento.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Documentos.class).create(documento);
    return documento;
  }

  /** The stock row of the product in the warehouse as stored, or null without one. */
  public static Inventario inventario(Almacenes almacen, Productos producto) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      List<Inventario> list = em.createQuery("SELECT i FROM Inventario i WHERE i.idalmacen = :a AND i.idproducto = :p",
          Inventario.class).setParameter("a", almacen).setParameter("p", producto).getResultList();
      return list.isEmpty() ? null : list.get(0);
    } finally {
      em.close();
    }
  }

  /** The stock of the product in the warehouse as stored (0 without a row). */
  public static double stock(Almacenes almacen, Productos producto) {
    Inventario inventario = inventario(almacen, producto);
    return inventario == null ? 0 : inventario.getCantidad();
  }

  /** The row of that class and id as stored now, or null. */
  public static <T> T find(Class<T> type, Object id) {
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      return em.find(type, id);
    } finally {
      em.close();
    }
  }

  /** An enabled cash desk of that type. */
  public static Cajas caja(String descripcion, TipoCaja tipo) {
    Cajas caja = new Cajas();
    caja.setDescripcion(descripcion);
    caja.setTipo(tipo);
    caja.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Cajas.class).create(caja);
    return caja;
  }

  /** An enabled client of NIT CF, with those days and limit of credit (null for none). */
  public static Clientes cliente(String nombre, Integer dias, Double limite) {
    Clientes cliente = new Clientes();
    cliente.setNit("CF");
    cliente.setNombre(nombre);
    cliente.setDiasCredito(dias);
    cliente.setLimiteCredito(limite);
    cliente.setEstado(TipoEstadoC.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Clientes.class).create(cliente);
    return cliente;
  }

  /** An enabled supplier. */
  public static Proveedores proveedor(String nombre) {
    Proveedores proveedor = new Proveedores();
    proveedor.setNombre(nombre);
    proveedor.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Proveedores.class).create(proveedor);
    return proveedor;
  }

  /**
   * An enabled direct price of its own, assigned to the product with that value as its
   * predetermined one, from that minimum quantity (null for none).
   */
  public static void precio(Productos producto, String descripcion, double valor, Double cantidadMin) {
    Precios precio = new Precios();
    precio.setDescripcion(descripcion);
    precio.setTipo(TipoPrecio.DIRECTO);
    precio.setValor(valor);
    precio.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Precios.class).create(precio);
    AsignacionPrecios asignacion = new AsignacionPrecios(producto);
    asignacion.setPrecio(precio);
    asignacion.setValor(valor, 2);
    asignacion.setCantidadMin(cantidadMin);
    asignacion.setPredeterminado(true);
    DBM.getDataBaseManager().getJpaController(AsignacionPrecios.class).create(asignacion);
  }
}
