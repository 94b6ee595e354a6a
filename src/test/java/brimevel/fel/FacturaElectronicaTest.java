package brimevel.fel;

import static brimevel.frm.CajaTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import nescer.system.JpaController;
import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.table.frm.DialogSpanForm;
import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;

import brimevel.AdministracionTest;
import brimevel.SBSesion;
import brimevel.Sistema;
import brimevel.TestData;
import brimevel.TestStart;
import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Cajas;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoCaja;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Ventas;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.com.DBM;
import brimevel.ent.AsignacionDocs;
import brimevel.ent.UsuariosDocs;
import brimevel.frm.CajaTest;
import brimevel.frm.PagoForm;
import brimevel.frm.ProcesoForm;
import brimevel.prd.ent.Articulos;
import brimevel.spm.CajaVentaSpanModel;
import brimevel.spm.VentaSpanModel;
import brimevel.stm.ent.Certificadores;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Empresas;
import brimevel.stm.ent.Propiedades;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.enu.TipoCertificado;
import brimevel.stm.enu.TipoCertificador;
import brimevel.stm.enu.TipoDTE;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoGrupo;
import brimevel.stm.enu.TipoPropiedad;
import brimevel.stm.enu.TipoRegimen;
import brimevel.stm.enu.TipoUsuario;

import standin.fel.FelServer;

/**
 * Electronic invoices through the stand-in of the FEL data service and the certifiers
 * (standin.fel), started here on free ports: the session takes each company's certifier,
 * credentials and addresses from the data service; Caja de Ventas certifies a charged sale and
 * voids it; btnVerificarDTE finds a sent sale's authorization; the sale screen's NIT lookup fills
 * the client's name; a certifier's refusal reaches the user; Caja de Ventas saves a certified DTE
 * consulted at its certifier. Each for the five certifiers; the sale screen's certification and
 * void, a credit note, and Cargar in Empresas taking the credentials of a certifier just chosen,
 * for one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacturaElectronicaTest {

  /** The emitters of the stand-in's registry (emisores.txt), one per certifier. */
  private static final Object[][] EMISORES = {
    {TipoCertificador.DIGIFACT, "19100019", "DF_19100019", "TKDF-7f3a9c21e4b05d68", "APIDF-19100019"},
    {TipoCertificador.G4S, "19100027", "G4_19100027", "TKG4-2b8e6d14c9a07f35", "APIG4-19100027"},
    {TipoCertificador.INFILE, "19100035", "IF_19100035", "TKIF-9c4d2e71b8a6f053", "APIIF-19100035"},
    {TipoCertificador.TOTALDOC, "19100043", "TD_19100043", "TKTD-5e1f8a36d2c94b07", "APITD-19100043"},
    {TipoCertificador.MEGAPRINT, "19100051", "MP_19100051", "TKMP-3d7b0e59a1f6c284", "APIMP-19100051"},
  };

  private static FelServer fel;
  private static TipoRegimen regimen;
  private static Usuarios usuario;
  private static Cajas caja;
  private static Articulos articulo;
  private static Documentos factura;
  private static final Map<TipoCertificador, Almacenes> ALMACENES = new LinkedHashMap<>();

  @BeforeClass
  public static void start() throws Exception {
    TestStart.start();
    fel = FelServer.iniciar(0, 0);
    propiedad("urlfel", fel.getUrlFEL());
    propiedad("urlfelse", fel.getUrlLoginSE());
    regimen = Sistema.getInstance().getTipoRegimen();
    Sistema.getInstance().setTipoRegimen(TipoRegimen.FEL);

    List<Empresas> empresas = new ArrayList<>();
    for (Object[] emisor : EMISORES) {
      Empresas empresa = new Empresas();
      empresa.setNombre("Empresa " + emisor[0]);
      empresa.setNit((String) emisor[1]);
      empresa.setDireccion("Ciudad");
      empresa.setEstado(TipoEstado.HABILITADO);
      DBM.getDataBaseManager().getJpaController(Empresas.class).create(empresa);
      empresas.add(empresa);
    }
    // The session start: the first time it stores the certifiers the data service lists for
    // each NIT; once the company has its certifier, its credentials and addresses.
    SBSesion.getInstance().setCertificadores();
    JpaController empresasjpa = DBM.getDataBaseManager().getJpaController(Empresas.class);
    for (int index = 0; index < EMISORES.length; index++) {
      TipoCertificador tipo = (TipoCertificador) EMISORES[index][0];
      Certificadores certificador = TestData.find(Certificadores.class, tipo.getValue());
      assertNotNull(tipo.toString(), certificador);
      if (tipo == TipoCertificador.INFILE) {
        // INFILE's login runs over HTTPS with the stand-in's certificate made for the run.
        certificador.setCertificado(TipoCertificado.DESHABILITAR);
        DBM.getDataBaseManager().getJpaController(Certificadores.class).edit(certificador);
      }
      empresas.get(index).setCertificador(certificador);
      empresasjpa.edit(empresas.get(index));
    }
    SBSesion.getInstance().setCertificadores();

    caja = new Cajas();
    caja.setDescripcion("zz Caja FEL");
    caja.setTipo(TipoCaja.CENTRAL);
    caja.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Cajas.class).create(caja);
    factura = new Documentos();
    factura.setIddocumento(DBM.getInstance().getIdDocumento());
    factura.setDescripcion("Factura FEL");
    factura.setSerie("FEL");
    factura.setCorrelativo(1L);
    factura.setTipo(TipoDocumento.VENTA);
    factura.setTipoDTE(TipoDTE.FACT);
    factura.setMotivoA(TipoOpcion.NO);
    factura.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Documentos.class).create(factura);
    AsignacionDocs asignacion = new AsignacionDocs();
    asignacion.setDocumento(factura);
    asignacion.setCaja(caja);
    asignacion.setPredeterminado(true);
    DBM.getDataBaseManager().getJpaController(AsignacionDocs.class).create(asignacion);
    sesion();
    UsuariosDocs asignacionu = new UsuariosDocs();
    asignacionu.setUsuario(usuario);
    asignacionu.setDocumento(factura);
    DBM.getDataBaseManager().getJpaController(UsuariosDocs.class).create(asignacionu);

    brimevel.prd.ent.Unidades unidad = new brimevel.prd.ent.Unidades();
    unidad.setDescripcion("Libra");
    unidad.setSimbolo("lb");
    unidad.setDecimales(2);
    unidad.setUnidades(1.0);
    DBM.getDataBaseManager().getJpaController(brimevel.prd.ent.Unidades.class).create(unidad);
    articulo = new Articulos();
    articulo.setUnidad(unidad);
    articulo.setCodigo("FEL1");
    articulo.setDescripcion("Cafe de altura");
    articulo.setCosto(10.0);
    articulo.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Articulos.class).create(articulo);
    for (int index = 0; index < EMISORES.length; index++) {
      Almacenes almacen = new Almacenes();
      almacen.setDescripcion("Almacen " + EMISORES[index][0]);
      almacen.setTipo(TipoAlmacen.values()[0]);
      almacen.setEmpresa(empresas.get(index));
      almacen.setEstado(TipoEstado.HABILITADO);
      DBM.getDataBaseManager().getJpaController(Almacenes.class).create(almacen);
      ALMACENES.put((TipoCertificador) EMISORES[index][0], almacen);
    }
  }

  @AfterClass
  public static void stop() {
    Sistema.getInstance().setTipoRegimen(regimen);
    SBSesion.getInstance().setCertificadores();
    fel.detener();
  }

  /**
   * The session took each company's credentials from the data service. A sale charged in Caja de
   * Ventas is certified: its authorization is the UUID it was sent under (serie and number read
   * from it), with the time of certification. Voided on the same screen, it is annulled at the
   * certifier and in the program, the reversal carrying the annulment's authorization.
   */
  @Test
  public void a_cobroEnCajaCertificaYAnulaLaVenta() throws Exception {
    for (Object[] emisor : EMISORES) {
      TipoCertificador tipo = (TipoCertificador) emisor[0];
      Empresas empresa = TestData.find(Empresas.class, ALMACENES.get(tipo).getEmpresa().getIdempresa());
      assertEquals(tipo.toString(), emisor[3], empresa.getToken());
      assertEquals(tipo.toString(), emisor[4], empresa.getApiKey());

      long antes = System.currentTimeMillis() / 1000 * 1000;
      Ventas venta = cobrar(ventaEnEspera(tipo, 3, 25));
      assertEquals(tipo.toString(), TipoEstadoOpe.OPERADO, venta.getEstado());
      assertNotNull(tipo.toString(), venta.getAutorizacion());
      if (tipo != TipoCertificador.TOTALDOC) {
        assertEquals(tipo.toString(), venta.getUUID(), venta.getAutorizacion());
      }
      assertEquals(venta.getUUID().substring(0, 8), venta.getSerieFEL());
      assertEquals(Long.valueOf(Long.parseLong(venta.getUUID().replace("-", "").substring(8, 16), 16)), venta.getNumeroFEL());
      assertEquals(tipo.getValue(), venta.getCertificador().getIdcertificador().intValue());
      assertTrue(tipo.toString(), venta.getFechaFEL().getTime() >= antes && venta.getFechaFEL().getTime() <= System.currentTimeMillis());

      Component screen = TestStart.open("btnCaja");
      try {
        CajaVentaSpanModel modelo = (CajaVentaSpanModel) field(screen, "modeloVenta");
        TestStart.edt(() -> {
          modelo.setValueAt(venta.getDocumento(), 0, 1);
          modelo.setValueAt(venta.getNumero(), 0, 2);
        });
        assertEquals(venta, modelo.getVenta());
        TestStart.toolbar("Eliminar");
      } finally {
        close(screen);
      }
      Ventas anulada = TestData.find(Ventas.class, venta.getIdventa());
      assertEquals(tipo.toString(), TipoEstadoOpe.ANULADO, anulada.getEstado());
      assertTrue(tipo.toString(), fel.isAnulado(venta.getAutorizacion()));
      EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
      try {
        List<String> autorizaciones = em.createQuery("SELECT o.autorizacion FROM OperacionesAlmacen o WHERE o.idoperacion <> :id AND o.iddocumento = :documento AND o.numero = :numero", String.class)
            .setParameter("id", venta.getIdventa()).setParameter("documento", venta.getDocumento()).setParameter("numero", venta.getNumero()).getResultList();
        assertEquals(tipo.toString(), 1, autorizaciones.size());
        assertNotNull(tipo.toString(), autorizaciones.get(0));
        assertFalse(tipo.toString(), autorizaciones.get(0).equals(venta.getAutorizacion()));
      } finally {
        em.close();
      }
    }
  }

  /**
   * Sales whose certification answer was lost (sent under their UUID, no authorization kept) get
   * their authorization back from each certifier through btnVerificarDTE.
   */
  @Test
  public void b_verificarDTEGuardaLaAutorizacionDeVentasEnviadas() throws Exception {
    Map<Integer, String> enviadas = new LinkedHashMap<>();
    for (Object[] emisor : EMISORES) {
      Ventas venta = cobrar(ventaEnEspera((TipoCertificador) emisor[0], 1, 40));
      assertNotNull(venta.getAutorizacion());
      enviadas.put(venta.getIdventa(), venta.getAutorizacion());
      EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
      try {
        em.getTransaction().begin();
        em.createQuery("UPDATE OperacionesAlmacen o SET o.autorizacion = NULL, o.fechac = NULL WHERE o.idoperacion = :id")
            .setParameter("id", venta.getIdventa()).executeUpdate();
        em.getTransaction().commit();
      } finally {
        em.close();
      }
      DBM.getEntityManagerFactory().getCache().evictAll();
      assertNull(TestData.find(Ventas.class, venta.getIdventa()).getAutorizacion());
    }
    java.util.concurrent.CountDownLatch terminado = proceso();
    TestStart.open("btnVerificarDTE");
    assertTrue(terminado.await(60, java.util.concurrent.TimeUnit.SECONDS));
    for (Map.Entry<Integer, String> enviada : enviadas.entrySet()) {
      Ventas venta = TestData.find(Ventas.class, enviada.getKey());
      assertEquals(enviada.getValue(), venta.getAutorizacion());
      assertNotNull(venta.getFechaFEL());
    }
  }

  /**
   * A NIT typed on the sale screen that no client has is looked up at the company's certifier,
   * which answers from its taxpayer file: the new client's dialog comes with the name, and the
   * sale gets that client. For INFILE also a CUI, whose lookup logs in over HTTPS first, without
   * its certificate checks turned off leaving the program's other HTTPS connections unchecked.
   */
  @Test
  public void c_consultaDeNitLlenaElNombreDelCliente() throws Exception {
    String[][] consultas = {
      {"DIGIFACT", "34100210", "COMERCIAL LOS ALAMOS, SOCIEDAD ANONIMA"},
      {"G4S", "34100229", "PEREZ LOPEZ, JUAN CARLOS"},
      {"INFILE", "34100237", "FERRETERIA EL CONSTRUCTOR, S.A."},
      {"INFILE", "2501234560101", "RAMIREZ TOC, MARIA ELENA"},
      {"TOTALDOC", "34100245", "GARCIA MENDEZ, ANA LUCIA"},
      {"MEGAPRINT", "34100253", "DISTRIBUIDORA LA CEIBA, S.A."},
    };
    SSLSocketFactory conexiones = HttpsURLConnection.getDefaultSSLSocketFactory();
    Component screen = TestStart.open("btnVentas");
    try {
      VentaSpanModel modelo = (VentaSpanModel) field(screen, "modeloVenta");
      for (String[] consulta : consultas) {
        List<String> nombres = new ArrayList<>();
        TestStart.answer(DialogSpanForm.class, dialog -> {
          nombres.add(((Clientes) ((DialogSpanForm) dialog).getObject()).getNombre());
          ((JButton) field(dialog, "btnAceptar")).doClick();
        });
        TestStart.edt(() -> {
          modelo.setValueAt(TestData.find(Almacenes.class, ALMACENES.get(TipoCertificador.valueOf(consulta[0])).getIdalmacen()), 1, 7);
          modelo.setValueAt(consulta[1], 1, 1);
        });
        assertEquals(consulta[0], Arrays.asList(consulta[2]), nombres);
        assertEquals(consulta[0], consulta[2], modelo.getVenta().getCliente().getNombre());
        assertEquals(consulta[1], modelo.getVenta().getCliente().getNit());
      }
    } finally {
      close(screen);
    }
    assertSame(conexiones, HttpsURLConnection.getDefaultSSLSocketFactory());
  }

  /**
   * With credentials the certifier does not know, the certification of a charged sale is refused
   * and the certifier's own text is shown; the sale keeps no authorization.
   */
  @Test
  public void d_certificacionRechazadaSeMuestraAlUsuario() throws Exception {
    String[] textos = {"Usuario o token no válidos", "Requestor, usuario o entidad no válidos", "Alias o llave de firma no válidos",
      "apiKey no válida", "Token no válido"};
    for (int index = 0; index < EMISORES.length; index++) {
      TipoCertificador tipo = (TipoCertificador) EMISORES[index][0];
      Empresas empresa = TestData.find(Empresas.class, ALMACENES.get(tipo).getEmpresa().getIdempresa());
      empresa.setUsuario("otro_usuario");
      empresa.setToken("token-ajeno");
      empresa.setApiKey("llave-ajena");
      DBM.getDataBaseManager().getJpaController(Empresas.class).edit(empresa);
      try {
        TestStart.MESSAGES.clear();
        Ventas venta = cobrar(ventaEnEspera(tipo, 2, 15));
        assertEquals(TipoEstadoOpe.OPERADO, venta.getEstado());
        assertNull(tipo.toString(), venta.getAutorizacion());
        String textos2 = String.join("\n", TestStart.MESSAGES);
        assertTrue(tipo + ": " + textos2, textos2.contains(textos[index]));
        assertTrue(tipo + ": " + textos2, textos2.contains("No se pudo certificar"));
      } finally {
        empresa.setUsuario((String) EMISORES[index][2]);
        empresa.setToken((String) EMISORES[index][3]);
        empresa.setApiKey((String) EMISORES[index][4]);
        DBM.getDataBaseManager().getJpaController(Empresas.class).edit(empresa);
      }
    }
  }

  /**
   * A sale saved on the sale screen (Ventas), charged through its payment form, is certified;
   * voided on the same screen it is annulled at the certifier.
   */
  @Test
  public void e_ventaCertificadaYAnuladaEnVentas() throws Exception {
    brimevel.prd.ent.Precios precio = new brimevel.prd.ent.Precios();
    precio.setDescripcion("Precio FEL");
    precio.setTipo(brimevel.prd.enu.TipoPrecio.DIRECTO);
    DBM.getDataBaseManager().getJpaController(brimevel.prd.ent.Precios.class).create(precio);
    brimevel.prd.ent.AsignacionPrecios asignacion = new brimevel.prd.ent.AsignacionPrecios(articulo);
    asignacion.setPrecio(precio);
    asignacion.setValor(30.0, 2);
    asignacion.setPredeterminado(true);
    DBM.getDataBaseManager().getJpaController(brimevel.prd.ent.AsignacionPrecios.class).create(asignacion);
    Almacenes almacen = TestData.find(Almacenes.class, ALMACENES.get(TipoCertificador.MEGAPRINT).getIdalmacen());
    Clientes cliente = new Clientes();
    cliente.setNit("34100261");
    cliente.setNombre("HERNANDEZ RUIZ, MARIO");
    cliente.setEstado(TipoEstadoC.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Clientes.class).create(cliente);

    // The sale screen takes the cash desk the document is assigned to in the warehouse.
    AsignacionDocs asignaciond = new AsignacionDocs();
    asignaciond.setDocumento(factura);
    asignaciond.setCaja(caja);
    asignaciond.setAlmacen(almacen);
    DBM.getDataBaseManager().getJpaController(AsignacionDocs.class).create(asignaciond);
    // The user's own seller, taken by default (codigo 0: not asked for); disabled afterwards.
    brimevel.stm.ent.Vendedores vendedor = new brimevel.stm.ent.Vendedores();
    vendedor.setCodigo(0);
    vendedor.setNombre("Vendedor FEL");
    vendedor.setUsuario(usuario);
    vendedor.setEnDetalle(TipoOpcion.NO);
    vendedor.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(brimevel.stm.ent.Vendedores.class).create(vendedor);
    Component screen = TestStart.open("btnVentas");
    try {
      VentaSpanModel modelo = (VentaSpanModel) field(screen, "modeloVenta");
      TestStart.answer(PagoForm.class, dialog -> {
        JFormattedTextField text = (JFormattedTextField) field(dialog, "txtEfectivo");
        text.setText("100");
        text.commitEdit();
        ((JButton) field(dialog, "btnAceptar")).doClick();
      });
      TestStart.edt(() -> {
        modelo.setValueAt(almacen, 1, 7);
        modelo.setValueAt(TestData.find(Documentos.class, factura.getIddocumento()), 0, 1);
        modelo.setValueAt(cliente, 1, 3);
        modelo.asignarTipoBusqueda("codigo");
        modelo.setValueAt(articulo.getCodigo(), 2, 1);
        modelo.setValueAt("2", 2, 4);
      });
      TestStart.toolbar("Guardar");
    } finally {
      close(screen);
      vendedor.setEstado(TipoEstado.DESHABILITADO);
      DBM.getDataBaseManager().getJpaController(brimevel.stm.ent.Vendedores.class).edit(vendedor);
    }
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    Ventas venta;
    try {
      venta = em.createQuery("SELECT v FROM Ventas v WHERE v.idalmacen = :almacen AND v.monto = :monto", Ventas.class)
          .setParameter("almacen", almacen).setParameter("monto", 60.0).getSingleResult();
    } finally {
      em.close();
    }
    assertEquals(TipoEstadoOpe.OPERADO, venta.getEstado());
    assertEquals(venta.getUUID(), venta.getAutorizacion());
    assertNotNull(venta.getFechaFEL());

    screen = TestStart.open("btnVentas");
    try {
      VentaSpanModel modelo = (VentaSpanModel) field(screen, "modeloVenta");
      TestStart.edt(() -> {
        modelo.setValueAt(venta.getDocumento(), 0, 1);
        modelo.setValueAt(venta.getNumero(), 0, 2);
      });
      assertEquals(venta, modelo.getVenta());
      TestStart.toolbar("Eliminar");
    } finally {
      close(screen);
    }
    assertEquals(TipoEstadoOpe.ANULADO, TestData.find(Ventas.class, venta.getIdventa()).getEstado());
    assertTrue(fel.isAnulado(venta.getAutorizacion()));
  }

  /**
   * A return on a certified sale, saved from Notas de Crédito with a credit-note document, is
   * certified as an NCRE referring to the sale's authorization, which the certifier checks.
   */
  @Test
  public void f_notaDeCreditoDeUnaVentaCertificada() throws Exception {
    Ventas venta = cobrar(ventaEnEspera(TipoCertificador.G4S, 4, 20));
    assertNotNull(venta.getAutorizacion());
    Documentos nota = new Documentos();
    nota.setIddocumento(DBM.getInstance().getIdDocumento());
    nota.setDescripcion("Nota de Credito FEL");
    nota.setSerie("FELNC");
    nota.setCorrelativo(1L);
    nota.setTipo(TipoDocumento.NOTA_CREDITO_CL);
    nota.setTipoDTE(TipoDTE.NCRE);
    nota.setMotivoA(TipoOpcion.NO);
    nota.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Documentos.class).create(nota);

    Component screen = TestStart.open("btnNotasC1");
    try {
      brimevel.spm.DevolucionesSpanModel modelo = (brimevel.spm.DevolucionesSpanModel) field(screen, "modeloOperacion");
      javax.swing.table.TableModel detalle = (javax.swing.table.TableModel) field(screen, "modeloDetalle");
      TestStart.edt(() -> {
        modelo.setValueAt(brimevel.enu.TipoDevolucion.DEVOLUCION, 0, 1);
        modelo.setValueAt(nota, 1, 1);
        modelo.setValueAt(venta.getDocumento(), 2, 1);
        modelo.setValueAt(venta.getNumero(), 2, 2);
      });
      assertEquals(1, detalle.getRowCount());
      TestStart.edt(() -> {
        for (int column = 0; column < detalle.getColumnCount(); column++) {
          if ("cantidad".equalsIgnoreCase(detalle.getColumnName(column))) {
            detalle.setValueAt(1, 0, column);
          }
        }
      });
      TestStart.MESSAGES.clear();
      TestStart.toolbar("Guardar");
      assertEquals(new ArrayList<String>(), new ArrayList<>(TestStart.MESSAGES));
    } finally {
      close(screen);
    }
    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
    try {
      brimevel.ent.Devoluciones devolucion = em.createQuery("SELECT d FROM Devoluciones d WHERE d.iddocumento = :documento", brimevel.ent.Devoluciones.class)
          .setParameter("documento", nota).getSingleResult();
      assertNotNull(devolucion.getAutorizacion());
      assertEquals(devolucion.getUUID(), devolucion.getAutorizacion());
      assertNotNull(devolucion.getFechaFEL());
      assertEquals(venta, devolucion.getVenta());
    } finally {
      em.close();
    }
  }

  /**
   * A certified sale loaded in Caja de Ventas is consulted at its certifier by its authorization
   * (Ctrl+F1) and saved as XML where the user chooses: the certified DTE with its certification.
   */
  @Test
  public void g_consultaDelDTECertificadoDesdeCaja() throws Exception {
    for (Object[] emisor : EMISORES) {
      TipoCertificador tipo = (TipoCertificador) emisor[0];
      Ventas venta = cobrar(ventaEnEspera(tipo, 1, 12));
      File archivo = File.createTempFile("dte", ".xml");
      archivo.delete();
      List<String> mensajes = guardarArchivo(archivo);
      Component screen = TestStart.open("btnCaja");
      try {
        CajaVentaSpanModel modelo = (CajaVentaSpanModel) field(screen, "modeloVenta");
        TestStart.edt(() -> {
          modelo.setValueAt(venta.getDocumento(), 0, 1);
          modelo.setValueAt(venta.getNumero(), 0, 2);
          ((nescer.table.frm.InternalForm) screen).evento("CTRL+BUSQUEDA");
        });
      } finally {
        close(screen);
        TestStart.KEEP.remove(javax.swing.JDialog.class);
      }
      assertTrue(tipo + ": " + mensajes, mensajes.contains("Archivo generado correctamente."));
      String xml = new String(java.nio.file.Files.readAllBytes(archivo.toPath()), java.nio.charset.StandardCharsets.UTF_8);
      archivo.delete();
      assertTrue(tipo.toString(), xml.contains(">" + venta.getAutorizacion() + "</dte:NumeroAutorizacion>"));
      assertTrue(tipo.toString(), xml.contains("NITEmisor=\"" + emisor[1] + "\""));
    }
  }

  /**
   * A NIT typed in a sale of a warehouse whose company has no certifier chosen yet is not looked
   * up at a certifier: the new client's dialog comes with the NIT, and the sale gets the client.
   */
  @Test
  public void i_unNitEnUnaEmpresaSinCertificadorAbreElClienteNuevo() throws Exception {
    Empresas empresa = new Empresas();
    empresa.setNombre("Empresa sin certificador");
    empresa.setNit("1234567");
    empresa.setDireccion("Ciudad");
    empresa.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Empresas.class).create(empresa);
    Almacenes almacen = new Almacenes();
    almacen.setDescripcion("Almacen sin certificador");
    almacen.setTipo(TipoAlmacen.values()[0]);
    almacen.setEmpresa(empresa);
    almacen.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Almacenes.class).create(almacen);
    SBSesion.getInstance().setCertificadores();
    Component screen = TestStart.open("btnVentas");
    try {
      VentaSpanModel modelo = (VentaSpanModel) field(screen, "modeloVenta");
      TestStart.answer(DialogSpanForm.class, dialog -> {
        ((Clientes) ((DialogSpanForm) dialog).getObject()).setNombre("Cliente sin certificador");
        ((JButton) field(dialog, "btnAceptar")).doClick();
      });
      TestStart.edt(() -> {
        modelo.setValueAt(TestData.find(Almacenes.class, almacen.getIdalmacen()), 1, 7);
        modelo.setValueAt("98765432", 1, 1);
      });
      assertEquals("98765432", modelo.getVenta().getCliente().getNit());
    } finally {
      close(screen);
    }
  }

  // ---- helpers ----

  /**
   * Answers the dialogs of saving a file, as a person would: Yes to the question, the file in the
   * file chooser, and keeps the texts of the messages, the last of which ends it.
   */
  static List<String> guardarArchivo(File archivo) {
    List<String> mensajes = java.util.Collections.synchronizedList(new ArrayList<>());
    TestStart.KEEP.add(javax.swing.JDialog.class);
    Thread person = new Thread(() -> {
      try {
        for (int i = 0; i < 800 && TestStart.KEEP.contains(javax.swing.JDialog.class); i++) {
          Thread.sleep(25);
          TestStart.edt(() -> {
            for (Window window : Window.getWindows()) {
              if (window instanceof javax.swing.JDialog && window.isShowing()) {
                javax.swing.JFileChooser chooser = TestStart.find((javax.swing.JDialog) window, javax.swing.JFileChooser.class, c -> true);
                javax.swing.JOptionPane pane = TestStart.find((javax.swing.JDialog) window, javax.swing.JOptionPane.class, p -> true);
                if (chooser != null) {
                  chooser.setSelectedFile(archivo);
                  chooser.approveSelection();
                } else if (pane != null) {
                  mensajes.add(String.valueOf(pane.getMessage()));
                  pane.setValue(pane.getOptionType() == javax.swing.JOptionPane.DEFAULT_OPTION ? javax.swing.JOptionPane.OK_OPTION : javax.swing.JOptionPane.YES_OPTION);
                  window.dispose();
                  if (pane.getMessageType() != javax.swing.JOptionPane.QUESTION_MESSAGE) {
                    TestStart.KEEP.remove(javax.swing.JDialog.class);
                  }
                }
              }
            }
          });
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }, "guardarArchivo");
    person.setDaemon(true);
    person.start();
    return mensajes;
  }


  /**
   * A company whose certifier is chosen in Empresas (btnEmpresas) and saved takes its credentials
   * when the list is loaded again with Cargar, in the same session: the FEL column shows it active.
   * Before it is saved, Cargar answered no keeps the change.
   */
  @Test
  public void h_cargarEnEmpresasTomaLasCredencialesDelCertificador() throws Exception {
    Empresas empresa = new Empresas();
    empresa.setNombre("Empresa Cargar");
    empresa.setNit((String) EMISORES[0][1]);
    empresa.setDireccion("Ciudad");
    empresa.setEstado(TipoEstado.HABILITADO);
    DBM.getDataBaseManager().getJpaController(Empresas.class).create(empresa);
    InternalForm screen = (InternalForm) TestStart.openAnew("btnEmpresas");
    try {
      DynamicTableModel model = screen.getModel();
      JTable table = AdministracionTest.master(screen);
      Certificadores certificador = TestData.find(Certificadores.class, TipoCertificador.DIGIFACT.getValue());
      TestStart.edt(() -> model.setValueAt(certificador, AdministracionTest.find(table, "nombre", empresa.getNombre()), model.getColumnIndex("idcertificador")));
      // Cargar asks before it drops the change; answered no, the list keeps it.
      TestStart.answer(JDialog.class, dialog -> "Cancelar".equals(((JDialog) dialog).getTitle()), dialog -> {
        TestStart.find((JDialog) dialog, JOptionPane.class, pane -> true).setValue(JOptionPane.NO_OPTION);
        dialog.dispose();
      });
      TestStart.toolbar("Cargar");
      assertTrue(model.isModified());
      TestStart.toolbar("Guardar");
      TestStart.toolbar("Cargar");
      TestStart.edt(() -> assertEquals("~ACTIVO~", model.getValueAt(AdministracionTest.find(table, "nombre", empresa.getNombre()), model.getColumnIndex("fel"))));
      assertEquals(EMISORES[0][3], TestData.find(Empresas.class, empresa.getIdempresa()).getToken());
    } finally {
      TestStart.close(screen);
    }
  }

  /** Charges the waiting sale in Caja de Ventas, in cash; gives the sale as stored afterwards. */
  static Ventas cobrar(Ventas venta) throws Exception {
    Component screen = TestStart.open("btnCaja");
    try {
      JTable espera = (JTable) field(screen, "tabVentasEspera");
      TestStart.answer(PagoForm.class, dialog -> {
        JFormattedTextField text = (JFormattedTextField) field(dialog, "txtEfectivo");
        text.setText(String.valueOf((int) Math.ceil(venta.getMonto())));
        text.commitEdit();
        ((JButton) field(dialog, "btnAceptar")).doClick();
      });
      TestStart.edt(() -> {
        brimevel.tbm.VentasEsperaTableModel modelo = (brimevel.tbm.VentasEsperaTableModel) espera.getModel();
        for (int row = 0; row < espera.getRowCount(); row++) {
          if (modelo.getVenta(espera.convertRowIndexToModel(row)).getIdventa().equals(venta.getIdventa())) {
            espera.setRowSelectionInterval(row, row);
          }
        }
      });
      TestStart.toolbar("Guardar");
    } finally {
      close(screen);
    }
    return TestData.find(Ventas.class, venta.getIdventa());
  }

  /** A sale of one line to the final consumer, left waiting on the test's cash desk. */
  static Ventas ventaEnEspera(TipoCertificador tipo, double cantidad, double precio) {
    return CajaTest.ventaEnEspera(ALMACENES.get(tipo), caja, articulo, cantidad, precio);
  }

  /** Logs the test's administrator in (the session user). */
  static void sesion() {
    if (usuario == null) {
      usuario = TestData.usuario("usuario_fel", "Administrador FEL", "clave_fel",
          TestData.grupo("Administradores FEL", TipoUsuario.ADMINISTRADOR), TipoEstado.HABILITADO);
    }
    SBSesion.getInstance().setUsuario(usuario);
  }

  /** A Propiedades row of group SISTEMA, as btnPropiedades keeps the FEL settings. */
  static void propiedad(String descripcion, String valor) {
    DBM.getDataBaseManager().getJpaController(Propiedades.class)
        .create(new Propiedades(null, descripcion, valor, TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA));
  }

  /** Runs the next ProcesoForm that opens: Aceptar, and Cerrar once the run is over. */
  static java.util.concurrent.CountDownLatch proceso() {
    java.util.concurrent.CountDownLatch terminado = new java.util.concurrent.CountDownLatch(1);
    TestStart.answer(ProcesoForm.class, dialog -> {
      ((JButton) field(dialog, "btnAceptar")).doClick();
      new Thread(() -> {
        try {
          JButton cerrar = (JButton) field(dialog, "btnCerrar");
          for (int i = 0; i < 600 && !cerrar.isEnabled(); i++) {
            Thread.sleep(50);
          }
          TestStart.edt(() -> cerrar.doClick());
          terminado.countDown();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }, "proceso").start();
    });
    return terminado;
  }

  static void close(Component screen) throws Exception {
    TestStart.edt(() -> {
      if (screen instanceof JInternalFrame) {
        ((JInternalFrame) screen).dispose();
      } else if (screen != null && screen.getParent() != null) {
        Container parent = screen.getParent();
        parent.remove(screen);
      }
    });
  }
}
