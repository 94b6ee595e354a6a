/*
 * Loads the system-wide settings rows of the Propiedades table into one lazily built singleton.
 * Any missing row is created with a default, and the load also derives feature flags from table
 * counts, a tax factor and this database code's id ranges. Typed getters parse each row's text,
 * with a fallback while it is null, and setters change only the in-memory entities until saveData
 * merges them. The load runs once, from the constructor, needs DBM ready first, and hands derived
 * values to SistemaSTM. actionCommand maps a component's name to the window or task it opens and
 * passes unknown names to the session's plugins.
 */
package brimevel;

import java.awt.Color;
import java.awt.Image;
import java.beans.PropertyVetoException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import nescer.system.JpaController;
import nescer.system.SystemDataManager;
import nescer.system.bns.MenuData;
import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.system.frm.AboutForm;
import nescer.system.utl.NsrTools;
import nescer.table.frm.InternalForm;
import nescer.table.frm.ListDetailForm;
import nescer.table.frm.ListForm;
import nescer.table.frm.SpanForm;
import nescer.table.mod.DynamicComboModel;
import nescer.table.mod.DynamicTableModel;
import nescer.table.mod.ListTableModel;
import nescer.table.utl.FileChooserCellEditor;
import nescer.table.utl.PrinterJobCellEditor;
import nescer.table.utl.SearchCellEditor;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.AsignacionCajas;
import brimevel.alm.ent.Cajas;
import brimevel.alm.ent.Traspasos;
import brimevel.alm.enu.TipoAlmacen;
import brimevel.alm.enu.TipoCaja;
import brimevel.alm.enu.TipoOperacion;
import brimevel.alm.tbm.ReadAlmacenesTableModel;
import brimevel.cli.ent.Clientes;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.cli.tbm.SearchClientesTableModel;
import brimevel.cli.tbm.SearchLocalidadesTableModel;
import brimevel.com.DBM;
import brimevel.ent.Bancos;
import brimevel.ent.Costos;
import brimevel.ent.DetalleComision;
import brimevel.ent.Entidades;
import brimevel.ent.Gastos;
import brimevel.ent.MovBanco;
import brimevel.ent.MovCaja;
import brimevel.ent.NotasCreditoP;
import brimevel.ent.NotasDebitoC;
import brimevel.ent.NotasDebitoP;
import brimevel.ent.PreciosAlmacen;
import brimevel.ent.Proveedores;
import brimevel.ent.UnidadesEntrega;
import brimevel.enu.TipoCosto;
import brimevel.enu.TipoDespacho;
import brimevel.enu.TipoGasto;
import brimevel.enu.TipoMoneda;
import brimevel.enu.TipoPago;
import brimevel.enu.TipoPais;
import brimevel.enu.TipoProceso;
import brimevel.enu.TipoProduccion;
import brimevel.enu.TipoTema;
import brimevel.fel.TipoAfiliacion;
import brimevel.frm.BusquedaForm;
import brimevel.frm.BusquedaRapidaForm;
import brimevel.frm.CajaVentaForm;
import brimevel.frm.CombosForm;
import brimevel.frm.ComprasForm;
import brimevel.frm.ConciliacionForm;
import brimevel.frm.CorteForm;
import brimevel.frm.CuentasForm;
import brimevel.frm.DespachoForm;
import brimevel.frm.EntregasForm;
import brimevel.frm.InformesForm;
import brimevel.frm.MainForm;
import brimevel.frm.MovSerieForm;
import brimevel.frm.NotasCreditoCForm;
import brimevel.frm.OperacionCajaForm;
import brimevel.frm.OperacionesForm;
import brimevel.frm.OrdenesForm;
import brimevel.frm.PedidosForm;
import brimevel.frm.ProcesoForm;
import brimevel.frm.ProduccionForm;
import brimevel.frm.ReportesForm;
import brimevel.frm.VentasForm;
import brimevel.imp.ExportForm;
import brimevel.imp.ImportForm;
import brimevel.plugins.mod.PluginForm;
import brimevel.prd.SistemaPRD;
import brimevel.prd.ent.Articulos;
import brimevel.prd.ent.Categorias;
import brimevel.prd.ent.Clasificaciones;
import brimevel.prd.ent.Combos;
import brimevel.prd.ent.Derivados;
import brimevel.prd.ent.Familias;
import brimevel.prd.ent.Insumos;
import brimevel.prd.ent.Marcas;
import brimevel.prd.ent.Precios;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.prd.ent.SubProductos;
import brimevel.prd.ent.Unidades;
import brimevel.prd.enu.TipoPrecio;
import brimevel.prd.enu.TipoSerie;
import brimevel.prd.enu.TipoUnidades;
import brimevel.spm.ArticuloSpanModel;
import brimevel.spm.DerivadoSpanModel;
import brimevel.spm.NotasCliSpanModel;
import brimevel.spm.NotasProSpanModel;
import brimevel.spm.PropiedadesSpanModel;
import brimevel.spm.ServicioSpanModel;
import brimevel.spm.UsuarioSpanModel;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ctr.PropiedadesJpaController;
import brimevel.stm.ent.Certificadores;
import brimevel.stm.ent.Comisiones;
import brimevel.stm.ent.DatosVarios;
import brimevel.stm.ent.Documentos;
import brimevel.stm.ent.Empresas;
import brimevel.stm.ent.GrupoUsuarios;
import brimevel.stm.ent.Impuestos;
import brimevel.stm.ent.Indicadores;
import brimevel.stm.ent.Monedas;
import brimevel.stm.ent.Propiedades;
import brimevel.stm.ent.Terminales;
import brimevel.stm.ent.TiposClientes;
import brimevel.stm.ent.Usuarios;
import brimevel.stm.ent.Vendedores;
import brimevel.stm.enu.TipoAgrupacion;
import brimevel.stm.enu.TipoBusqueda;
import brimevel.stm.enu.TipoDTE;
import brimevel.stm.enu.TipoDatos;
import brimevel.stm.enu.TipoDocumento;
import brimevel.stm.enu.TipoExistencia;
import brimevel.stm.enu.TipoGrupo;
import brimevel.stm.enu.TipoImpuesto;
import brimevel.stm.enu.TipoIndicador;
import brimevel.stm.enu.TipoMetodoCosto;
import brimevel.stm.enu.TipoOrdenDet;
import brimevel.stm.enu.TipoPropiedad;
import brimevel.stm.enu.TipoRegimen;
import brimevel.stm.enu.TipoUsuario;
import brimevel.stm.enu.TipoValidacion;
import brimevel.stm.tbm.EmpresasTableModel;
import brimevel.stm.tbm.FrasesTableModel;
import brimevel.tbm.ArticulosTableModel;
import brimevel.tbm.AsignacionCajasTableModel;
import brimevel.tbm.AsignacionClientesTableModel;
import brimevel.tbm.AsignacionCostosTableModel;
import brimevel.tbm.AsignacionDocsTableModel;
import brimevel.tbm.AsignacionPreciosATableModel;
import brimevel.tbm.AsignacionPreciosTableModel;
import brimevel.tbm.CuentasCTableModel;
import brimevel.tbm.CuentasPTableModel;
import brimevel.tbm.DatosClientesTableModel;
import brimevel.tbm.DatosVariosTableModel;
import brimevel.tbm.DepartamentosTableModel;
import brimevel.tbm.DerivadosTableModel;
import brimevel.tbm.DocumentosTableModel;
import brimevel.tbm.ImpresorasTableModel;
import brimevel.tbm.InventarioTableModel;
import brimevel.tbm.ListProductosTableModel;
import brimevel.tbm.MonedasTableModel;
import brimevel.tbm.MunicipiosTableModel;
import brimevel.tbm.PermisosGrupoTableModel;
import brimevel.tbm.PermisosRepTableModel;
import brimevel.tbm.ReadArticulosTableModel;
import brimevel.tbm.ReadProductosTableModel;
import brimevel.tbm.ReadUsuariosTableModel;
import brimevel.tbm.ReadVendedoresTableModel;
import brimevel.tbm.SearchDocumentosTableModel;
import brimevel.tbm.ServiciosTableModel;
import brimevel.tbm.StockAlmacenTableModel;
import brimevel.tbm.UsuariosDocsTableModel;
import brimevel.tbm.UsuariosTableModel;
import brimevel.utl.Tools;

/**
 * Holds the system-wide Propiedades rows as live entities and reads them with typed fallbacks. The
 * counts loaded at start time, such as whether vendors or derived products exist, are not
 * refreshed later. It also dispatches every menu and button command by component name.
 */
public class Sistema extends SystemDataManager {

    /**
     * Shown in the About box and compared with the stored database version. getSTVersion drops the
     * dots and reads the rest as one integer, so every part must stay numeric or that parse
     * throws.
     */
    public static final String VERSION = "26.03.231";
    /**
     * The schema update level this build expects. A stored dbupdate lower than this makes
     * isDBUpdate return false.
     */
    private static final Integer DB_UPDATE = 9;
    /**
     * Read from the system properties once, when the class loads, so a later change to user.dir
     * does not move this path or any path built from it. It ends with a separator, so a file name
     * can be appended directly.
     */
    public static final String ROOT_PATH = System.getProperty("user.dir") + System.getProperty("file.separator");
    /**
     * Every path below except the templates pair sits under this Settings folder of the working
     * directory and ends in a separator. For example, a working directory /app gives
     * /app/Settings/ on a system whose separator is a slash.
     */
    public static final String SETTINGS_PATH = System.getProperty("user.dir")+System.getProperty("file.separator")+"Settings"+System.getProperty("file.separator");
    /**
     * Built by appending to SETTINGS_PATH, so it relies on that constant being set first. Static
     * fields initialize in declaration order, and SETTINGS_PATH is declared above.
     */
    public static final String SOURCE_PATH = SETTINGS_PATH+"Source"+System.getProperty("file.separator");
    public static final String SCRIPTS_PATH = SETTINGS_PATH+"Scripts"+System.getProperty("file.separator");
    public static final String USERS_PATH = SETTINGS_PATH+"Users"+System.getProperty("file.separator");
    /**
     * Returned by getPathInformes whenever no custom report path is stored, which is the state of
     * a freshly created pathinformes row.
     */
    public static final String INFORMES_PATH = SETTINGS_PATH+"Informes"+System.getProperty("file.separator");
    /**
     * Unlike the Settings paths above, these two have no trailing separator, so callers must add
     * one before appending a file name.
     */
    public static final String TEMPLATES_PATH = System.getProperty("user.dir")+System.getProperty("file.separator")+"templates";
    /**
     * Adds a separator before its own folder name because TEMPLATES_PATH has none at its end. The
     * result again has no trailing separator.
     */
    public static final String TEMPLATES_REP_PATH = TEMPLATES_PATH+System.getProperty("file.separator")+"reportes";
    /**
     * Declared after the templates pair but built from SETTINGS_PATH, so it has the trailing
     * separator of the Settings paths.
     */
    public static final String PRINTERS_PATH = SETTINGS_PATH+"Impresoras"+System.getProperty("file.separator");

    /**
     * Assigned only by getInstance and never cleared here, so the settings are read from the
     * database once per run. A change made directly in the table is not seen until the next start.
     */
    private static Sistema instance;
    /**
     * Each Propiedades field below holds either the entity whose description matched in
     * setPropiedades or the default built there. Getters read its valor text, setters overwrite
     * it, and saveData merges most of them. A field stays null only if loading failed before its
     * default was created, and then its getters throw.
     */
    private Propiedades empresa;
    /**
     * Backs the price-decimals getter and setter, stored as plain integer text such as "2".
     */
    private Propiedades decimalesp;
    /**
     * Backs the quantity-decimals getter. Its value at load also feeds isdecimales, which is not
     * recomputed when this changes.
     */
    private Propiedades decimalesc;
    /**
     * Rounding step for prices, kept as Double text. The default row holds "0", which is read back
     * as 0.0.
     */
    private Propiedades redondeop;
    /**
     * The row described "version". saveData never merges it, and only the server's load path edits
     * it, and then writes it at once.
     */
    private Propiedades dbversion;
    private Propiedades metodocosto;
    private Propiedades pathimgpro;
    private Propiedades agruparp;
    /**
     * The row described "dbupdate". It is read or created only during the load, and saveData
     * leaves it alone, so isDBUpdate reflects the level found at start time.
     */
    private Propiedades dbupdate;
    /**
     * This field and the next four hold display labels stored under detdescrip, famdescrip,
     * codbdescrip, catdescrip and cladescrip. The forms in actionCommand use some of them as
     * window titles and column headers.
     */
    private Propiedades detalle;
    private Propiedades familia;
    private Propiedades codbar;
    private Propiedades categoria;
    private Propiedades clase;
    private Propiedades existencia;
    private Propiedades series;
    private Propiedades busqueda;
    private Propiedades regimen;
    private Propiedades despacho;
    private Propiedades bonificacion;
    private Propiedades costoneto;
    private Propiedades iva;
    private Propiedades packs;
    /**
     * Comma-separated text of up to three parts. It is split into remotehost, webservice and
     * codigotab only during the load, so setServerRemoto changes none of those three.
     */
    private Propiedades serveremoto;
    private Propiedades precioineg;
    /**
     * Null in the default row, which makes getPathInformes return INFORMES_PATH.
     */
    private Propiedades pathinformes;
    private Propiedades fechaven;
    private Propiedades ordendet;
    private Propiedades produccion;
    private Propiedades validacion;
    private Propiedades preciolista;
    private Propiedades unidades;
    /**
     * Two formulas joined by a comma, minimum first. It is null by default, so both formula
     * getters then use their built-in formulas.
     */
    private Propiedades formulastock;
    private Propiedades recuperarop;
    private Propiedades detallecombo;
    /**
     * Kept as plain Integers parsed from their rows rather than as entities. Each is null when its
     * row is missing, and setIdRanges then leaves the id ranges unset.
     */
    private Integer codigodb;
    private Integer maxter;
    private Integer maxreg;
    /**
     * The four range fields are filled only by setIdRanges, called from the load or from
     * setDBSincro. They are null until then.
     */
    private Integer maxid;
    private Integer minid;
    private Integer maxappid;
    private Integer minappid;
    /**
     * The three remote-connection parts split out of serveremoto at load. All three stay null
     * while serveremoto has no value, and codigotab also stays null when the text has fewer than
     * three parts.
     */
    private String webservice;
    private String codigotab;
    private String remotehost;
    /**
     * These flags are set once at load, from the Unidades sum, the highest numeric article code
     * and row counts in other tables. Adding or removing such rows later does not change them
     * until the next start.
     */
    private boolean isdecimales;
    private boolean iscanumeric;
    private boolean isderivados;
    private boolean isUpdate;
    private boolean isprecios;
    private boolean iscolimp;
    private boolean isvendedores;
    private boolean ismonedas;
    private boolean iscoltpc;
    /**
     * factoriva has no getter in this class. It leaves this class only through
     * SistemaSTM.setFactorIVA during the load.
     */
    private BigDecimal bigiva;
    private BigDecimal factoriva;

    /**
     * Version read from the database before the server raised it. It stays 0 when no version row
     * existed.
     */
    private int oldversion;
    /**
     * Fixed size of each database code's application id block. MINID is its base; see the
     * calculation at the end of setPropiedades.
     */
    public static final int MAXREG = 14000000;
    /**
     * Base of the application id blocks. For any code of 1 or above, the lowest id from
     * setIdRanges is at least MINID + 1, so MINID itself is never handed out.
     */
    public static final int MINID = 2000000000;
    
    /**
     * Building the singleton reads the Propiedades table and may write to it. The database manager
     * in DBM must already be set up before the first getInstance call.
     */
    private Sistema() {
        // setPropiedades is private and called only here, so this class offers no way to reload
        // the settings once the singleton exists.
        setPropiedades();
    }

    /**
     * Lazy creation has no locking. Whichever thread calls this first runs the whole database load
     * in setPropiedades.
     */
    public static Sistema getInstance() {
        if (instance == null) {
            // instance is assigned only after the constructor, and with it the whole database
            // load, has returned.
            instance = new Sistema();
        }
        return instance;
    }

    public Integer getMinIdDB() {
        // Lowest database id of this code's block. For example, code 3 with maxter 2 and maxreg
        // 500000 owns 2000001 to 3000000. It is null when codigodb, maxter or maxreg was missing.
        return minid;
    }

    public Integer getMaxIdDB() {
        // Inclusive upper end of the same block, equal to codigodb*maxter*maxreg.
        return maxid;
    }

    public Integer getMinAppID(){
        // Lowest application id for this code. For code 3 it is 2028000001, one above the end of
        // code 2's block.
        return minappid;
    }

    public Integer getMaxAppID(){
        // Highest application id for this code: MINID plus codigodb times MAXREG, so 2042000000
        // for code 3.
        return maxappid;
    }
    
    /**
     * Returns "" rather than null when no company name is stored.
     */
    public String getNombreEmpresa() {
        // A freshly created database stores this row as a DATO with no value, so the "" branch is
        // what the first run sees until a name is saved.
        if (empresa.getValor() != null) {
            return empresa.getValor();
        } else {
            return "";
        }
    }

    public void setNombreEmpresa(String empresa) {
        // Changes only the held entity. The name reaches the table when saveData merges it.
        this.empresa.setValor(empresa);
    }

    /**
     * The default of 2 applies only when the value is null. Non-numeric text throws
     * NumberFormatException.
     */
    public int getDecimalesPre() {
        if (decimalesp.getValor() != null) {
            // A stored "3" gives 3. Text such as "3.0" or " 3" is rejected by parseInt and throws.
            return Integer.parseInt(decimalesp.getValor());
        } else {
            return 2;
        }
    }

    /**
     * The argument must be non-null. Only the in-memory value changes until saveData runs, and
     * SistemaSTM keeps the value it got at load.
     */
    public void setDecimalesPre(Integer decimales) {
        this.decimalesp.setValor(decimales.toString());
    }

    /**
     * Returned as a short. A stored value outside the short range or not numeric throws.
     */
    public short getDecimalesCan() {
        if (decimalesc.getValor() != null) {
            // The default row created at load stores "0", so a new database gets the same 0 as the
            // null branch.
            return Short.parseShort(decimalesc.getValor());
        } else {
            return 0;
        }
    }

    public void setDecimalesCan(Integer decimales) {
        // The argument must be non-null. The new value does not reach SistemaSTM, which received
        // getDecimalesCan once at load.
        this.decimalesc.setValor(decimales.toString());
    }

    /**
     * The value is stored as Double.toString text, so 0.5 round-trips as "0.5". A null value means
     * no rounding, shown as 0.0.
     */
    public Double getRedondeoPrecio() {
        if (redondeop.getValor() != null) {
            // Double.valueOf accepts the stored default "0" as 0.0, and also forms such as "0.05"
            // or "1.0E-4". Other text throws NumberFormatException.
            return Double.valueOf(redondeop.getValor());
        }else{
            return 0.0;
        }
    }

    public void setRedondeoPrecio(Double valor){
        // Double.toString may write small values in exponent form, for example 0.0001 as "1.0E-4",
        // which getRedondeoPrecio still reads back through Double.valueOf. A null argument throws.
        this.redondeop.setValor(valor.toString());
    }
    
    /**
     * The stored text is parsed as the enum's integer value. PEPS is the fallback only while the
     * value is null.
     */
    public TipoMetodoCosto getMetodoCosto() {
        if (metodocosto.getValor() != null) {
            // A stored "1" is passed to TipoMetodoCosto.getEnum as 1. The default row holds PEPS's
            // value, so a new database and a null value give the same result.
            return TipoMetodoCosto.getEnum(Integer.parseInt(metodocosto.getValor()));
        } else {
            return TipoMetodoCosto.PEPS;
        }
    }

    public void setMetodoCosto(TipoMetodoCosto tipo) {
        // Stores the enum's integer value as decimal text, the form the getter parses back.
        this.metodocosto.setValor(tipo.getValue()+"");
    }

    public String getPathImgPro() {
        // Checked for null only. The default row stores "", which passes through unchanged and is
        // later turned into null by the Articulos and Derivados screens.
        if (pathimgpro.getValor() == null) {
            return "";
        } else {
            return pathimgpro.getValor();
        }
    }

    public void setPathImgPro(String path) {
        // Storing "" makes those screens get no image path. The new value does not reach
        // SistemaSTM, which received getPathImgPro once at load.
        this.pathimgpro.setValor(path);
    }

    /**
     * Falls back to the Settings/Informes folder under the working directory while no custom path
     * is stored.
     */
    public String getPathInformes() {
        if (pathinformes.getValor() == null) {
            // The default row is created with null, so this fallback applies on every database
            // until a path is stored. A stored "" is returned as is, not replaced.
            return INFORMES_PATH;
        } else {
            return pathinformes.getValor();
        }
    }

    public void setPathInformes(String path) {
        // Passing null brings back the INFORMES_PATH fallback.
        this.pathinformes.setValor(path);
    }

    
    public TipoAgrupacion getAgrupar() {
        if (agruparp.getValor() != null) {
            return TipoAgrupacion.getEnum(Integer.parseInt(agruparp.getValor()));
        } else {
            return TipoAgrupacion.NINGUNO;
        }
    }

    public void setAgrupar(TipoAgrupacion opcion) {
        this.agruparp.setValor(opcion.getValue()+"");
    }

    public String getDetalleDescrip() {
        // The fixed label here matches the default row's "Detalle", so the two branches differ
        // only when a null has been stored.
        if (detalle.getValor() != null) {
            return detalle.getValor();
        } else {
            return "Detalle";
        }
    }

    public void setDetalleDescrip(String descrip){
        this.detalle.setValor(descrip);
    }

    public String getFamiliaDescrip() {
        // Used as the Familias window title and as a column header on the Articulos and Servicios
        // screens.
        if (familia.getValor() != null) {
            return familia.getValor();
        } else {
            return "Familia";
        }
    }

    public void setFamiliaDescrip(String descrip){
        this.familia.setValor(descrip);
    }

    /**
     * No fallback: returns null when no barcode label is configured.
     */
    public String getCodBarDescrip(){
        return codbar.getValor();
    }

    public void setCodBarDescrip(String descrip){
        this.codbar.setValor(descrip);
    }
    
    public String getCategoriaDescrip() {
        // Used as the Categorias window title and as a column header on the Articulos and
        // Servicios screens.
        if (categoria.getValor() != null) {
            return categoria.getValor();
        } else {
            return "Categoria";
        }
    }

    public void setCategoriaDescrip(String descrip){
        this.categoria.setValor(descrip);
    }

    /**
     * Returns null when unset. Articulos uses that null to leave out the classification column.
     */
    public String getClaseDescrip() {
        return clase.getValor();
    }

    /**
     * With a label set, the next Articulos screen adds the classification column, and isColeccion
     * may turn true. Setting null removes both effects.
     */
    public void setClaseDescrip(String descrip){
        this.clase.setValor(descrip);
    }
    
    /**
     * Case-insensitive match on "coleccion" with or without the accent. Uses the default locale
     * for lower-casing.
     */
    public boolean isColeccion() {
        // For example, "Colección" and "COLECCION" match. "Colecciones" and " coleccion" with a
        // leading space do not, because the whole text must equal the word.
        return clase.getValor() != null && (clase.getValor().toLowerCase().equals("coleccion") || clase.getValor().toLowerCase().equals("colección"));
    }

    public TipoExistencia getExistencia() {
        // The default row stores NINGUNA's value, which matches this fallback.
        if (existencia.getValor() != null) {
            return TipoExistencia.getEnum(Integer.parseInt(existencia.getValor()));
        } else {
            return TipoExistencia.NINGUNA;
        }
    }

    public void setExistencia(TipoExistencia value){
        this.existencia.setValor(value.getValue()+"");
    }

    
    public TipoSerie getSeries() {
        // The default row stores NINGUNO's value, so a new database reads NINGUNO whether or not
        // the value is null.
        if (series.getValor() != null) {
            return TipoSerie.getEnum(Integer.parseInt(series.getValor()));
        } else {
            return TipoSerie.NINGUNO;
        }
    }

    public void setSeries(TipoSerie opcion) {
        this.series.setValor(opcion.getValue()+"");
    }

    public TipoBusqueda getTipoBusqueda() {
        // Drives isAsterisco, isLimpiarFiltro and the choice of search dialog in
        // busquedaProductos. The default row stores DINAMICA's value.
        if (busqueda.getValor() != null) {
            return TipoBusqueda.getEnum(Integer.parseInt(busqueda.getValor()));
        } else {
            return TipoBusqueda.DINAMICA;
        }
    }

    public void setTipoBusqueda(TipoBusqueda tipo){
        this.busqueda.setValor(tipo.getValue()+"");
    }

    public TipoRegimen getTipoRegimen() {
        // The default row stores NINGUNO's value, which matches this fallback.
        if (regimen.getValor() != null) {
            return TipoRegimen.getEnum(Integer.parseInt(regimen.getValor()));
        } else {
            return TipoRegimen.NINGUNO;
        }
    }

    public void setTipoRegimen(TipoRegimen tipo){
        this.regimen.setValor(tipo.getValue()+"");
    }

    /**
     * Only DINAMICA_ASTERISCO returns true. This value is passed to the list forms that take a
     * search flag.
     */
    public boolean isAsterisco() {
        return getTipoBusqueda() == TipoBusqueda.DINAMICA_ASTERISCO;
    }

    public boolean isLimpiarFiltro() {
        // DINAMICA is both the null fallback and the default row's value, so a new database
        // returns true here and false from isAsterisco.
        return getTipoBusqueda() == TipoBusqueda.DINAMICA;
    }

    public TipoDespacho getDespacho() {
        // RUTEROS makes the Pedidos command open EntregasForm instead of PedidosForm.
        if (despacho.getValor() != null) {
            return TipoDespacho.getEnum(Integer.parseInt(despacho.getValor()));
        } else {
            return TipoDespacho.NINGUNO;
        }
    }

    public void setDespacho(TipoDespacho tipo){
        this.despacho.setValor(tipo.getValue()+"");
    }

    
    public TipoOpcion getBonificacion() {
        // The default row stores NO's value, which matches this fallback.
        if (bonificacion.getValor() != null) {
            return TipoOpcion.getEnum(Integer.parseInt(bonificacion.getValor()));
        } else {
            return TipoOpcion.NO;
        }
    }

    /**
     * Compares the raw stored text with "1", so only exactly "1" counts. A value such as "01"
     * fails here but may still parse through getBonificacion.
     */
    public boolean isBonificacion() {
        return "1".equals(bonificacion.getValor());
    }

    public void setBonificacion(TipoOpcion opcion) {
        // Afterwards, isBonificacion is true only if the chosen option's integer value is 1.
        this.bonificacion.setValor(opcion.getValue()+"");
    }

    /**
     * The 12 fallback applies only while the value is null. Changing IVA through setIVA does not
     * update getIVAbig or the factor held by SistemaSTM until the next load.
     */
    public Double getIVA() {
        if (iva.getValor() != null) {
            // A stored "12" gives 12.0 and "12.5" gives 12.5. The same text is also read with new
            // BigDecimal at load, which accepts both.
            return Double.parseDouble(iva.getValor());
        } else { //VACIO
            return 12.0; //12%
        }
    }

    public void setIVA(Double valor){
        // Double.toString stores 12.0 as "12.0". At the next load, new BigDecimal("12.0") divided
        // by 100 gives the same 0.12 as "12" does.
        this.iva.setValor(valor.toString());
    }
    
    /**
     * Holds 1+iva/100, for example 1.12 for 12%, as computed at load. It is null if loading failed
     * before that step.
     */
    public BigDecimal getIVAbig(){
        return this.bigiva;
    }
    
    /**
     * Returns null when no pack label is set.
     */
    public String getPacksDescrip(){
        return packs.getValor();
    }

    public void setPacksDescrip(String descrip){
        this.packs.setValor(descrip);
    }
    
    /**
     * Returns the full comma-separated text, not the parsed host.
     */
    public String getServerRemoto(){
        // Both branches yield valor, so a null stored value comes back as null.
        if(serveremoto.getValor() != null){
            return serveremoto.getValor();
        }
        return null;
    }

    public void setServerRemoto(String server){
        // Only the entity's text changes. remotehost, webservice and codigotab keep the parts
        // split at load.
        this.serveremoto.setValor(server);
    }

    public String getWebService(){
        // The second part of serveremoto, or a built-in service name when only a host was given.
        // It is null when serveremoto had no value at load.
        return webservice;
    }

    public String getRemoteHost(){
        // First part of serveremoto, trimmed, as split at load. It is null when serveremoto had no
        // value.
        return remotehost;
    }
    
    public String getCodigoTab(){
        // Third part of serveremoto, trimmed. It is null when the text had fewer than three parts.
        return codigotab;
    }
    
    public TipoOpcion getPrecioInEg(){
        // The default row stores NO's value, which matches this fallback.
        if (precioineg.getValor() != null) {
            return TipoOpcion.getEnum(Integer.parseInt(precioineg.getValor()));
        } else {
            return TipoOpcion.NO;
        }
    }

    /**
     * Same raw "1" comparison as isBonificacion.
     */
    public boolean isPrecioInEg() {
        return "1".equals(precioineg.getValor());
    }

    public void setPrecioInEg(TipoOpcion opcion){
        this.precioineg.setValor(opcion.getValue()+"");
    }
    
    public TipoOpcion getFechaVen(){
        if (fechaven.getValor() != null) {
            return TipoOpcion.getEnum(Integer.parseInt(fechaven.getValor()));
        } else {
            return TipoOpcion.NO;
        }
    }

    public boolean isFechaVen() {
        // True only for the exact text "1". While true, the Inventario screen shows expiry dates.
        return "1".equals(fechaven.getValor());
    }
    
    public void setFechaVen(TipoOpcion opcion){
        this.fechaven.setValor(opcion.getValue()+"");
    }

    public TipoOrdenDet getOrdenDetalle(){
        // The default row stores NINGUNO's value, which matches this fallback.
        if (ordendet.getValor() != null) {
            return TipoOrdenDet.getEnum(Integer.parseInt(ordendet.getValor()));
        } else {
            return TipoOrdenDet.NINGUNO;
        }
    }

    public void setOrdenDetalle(TipoOrdenDet orden){
        this.ordendet.setValor(orden.getValue()+"");
    }
    
    public TipoProduccion getProduccion(){
        // Any value other than NINGUNO lets the Produccion command open its form. NINGUNO, the
        // default, shows a warning instead.
        if (produccion.getValor() != null) {
            return TipoProduccion.getEnum(Integer.parseInt(produccion.getValor()));
        } else {
            return TipoProduccion.NINGUNO;
        }
    }
    
    public void setProduccion(TipoProduccion tipo){
        this.produccion.setValor(tipo.getValue()+"");
    }


    public TipoValidacion getValidacion(){
        // The default row stores NINGUNO's value, which matches this fallback.
        if (validacion.getValor() != null) {
            return TipoValidacion.getEnum(Integer.parseInt(validacion.getValor()));
        } else {
            return TipoValidacion.NINGUNO;
        }      
    }
    
    public void setValidacion(TipoValidacion tipo){
        this.validacion.setValor(tipo.getValue()+"");
    }

    /**
     * Returns the raw two-part text, or null when none has been stored.
     */
    public String getFormulaStock(){
        return formulastock.getValor();
    }

    public void setFormulaStock(String value){
        this.formulastock.setValor(value);
    }
    
    /**
     * The stored text is "min formula, max formula". Parts are not trimmed, so "Cp*Te, Cp*(Te+Ts)"
     * gives "Cp*Te" here and " Cp*(Te+Ts)", with its leading space, as the maximum.
     */
    public String getFormulaStockMin(){
        if(formulastock.getValor() != null){
            // split drops trailing empty strings, so "Cp*Te," yields one element and returns
            // "Cp*Te". An empty stored text yields one empty element, so "" is returned instead of
            // the default.
            String[] stock = formulastock.getValor().split(",");
            return stock[0];
        }else{
            return "Cp*Te";
        }
    }

    /**
     * Uses the default maximum formula when the value is null or has no comma.
     */
    public String getFormulaStockMax(){
        if(formulastock.getValor() != null){
            // For example, "Cp*Te" with no comma gives one element and the default maximum.
            // "Cp*Te,E*2,x" gives "E*2", and any third part is ignored.
            String[] stock = formulastock.getValor().split(",");
            if(stock.length > 1){
                return stock[1];
            }
        }
        return "Cp*(Te+Ts)";
    }

    public TipoOpcion getRecuperarOp(){
        // The default row stores NO's value, which matches this fallback.
        if (recuperarop.getValor() != null) {
            return TipoOpcion.getEnum(Integer.parseInt(recuperarop.getValor()));
        } else {
            return TipoOpcion.NO;
        }
    }

    public boolean isRecuperarOp() {
        return "1".equals(recuperarop.getValor());
    }

    public void setRecuperarOp(TipoOpcion opcion){
        this.recuperarop.setValor(opcion.getValue()+"");
    }

    
    public TipoOpcion getDetalleCombo(){
        // The default row stores NO's value, which matches this fallback.
        if (detallecombo.getValor() != null) {
            return TipoOpcion.getEnum(Integer.parseInt(detallecombo.getValor()));
        } else {
            return TipoOpcion.NO;
        }
    }

    public boolean isDetalleCombo() {
        return "1".equals(detallecombo.getValor());
    }

    public void setDetalleCombo(TipoOpcion opcion){
        this.detallecombo.setValor(opcion.getValue()+"");
    }
    
    /**
     * Null when no codigodb row exists. The codigodb != 1 checks in actionCommand unbox it and
     * would throw in that case.
     */
    public Integer getCodigoDB() {
        return codigodb;
    }

    public Integer getMaxTer() {
        // Null when no maxter row exists. setIdRanges needs it, together with maxreg, to size the
        // id block.
        return maxter;
    }

    public Integer getMaxReg() {
        return maxreg;
    }

    public boolean isDBUpdate(){
        // Reflects only the dbupdate level found at load. Nothing here raises the stored level or
        // resets this flag later.
        return isUpdate;
    }
    
    public boolean isPreciosAlm() {
        // True when PreciosAlmacen had at least one row at load.
        return isprecios;
    }

    public TipoOpcion getPrecioLista(){
        // The default row stores NO's value, which matches this fallback.
        if (preciolista.getValor() != null) {
            return TipoOpcion.getEnum(Integer.parseInt(preciolista.getValor()));
        } else {
            return TipoOpcion.NO;
        }
    }

    public void setPrecioLista(TipoOpcion tipo){
        this.preciolista.setValor(tipo.getValue()+"");
    }

    public TipoUnidades getTipoUnidades(){
        // POR_PRODUCTO and POR_PRECIO decide where the Articulos screen puts the unit column.
        // NINGUNA, the default, leaves it out.
        if(unidades.getValor() != null){
            return TipoUnidades.getEnum(Integer.parseInt(unidades.getValor()));
        }else{
            return TipoUnidades.NINGUNA;
        }
    }

    public void setTipoUnidades(TipoUnidades tipo){
        this.unidades.setValor(tipo.getValue()+"");
    }

    public TipoOpcion getCostoNeto(){
        // The default row stores NO's value, which matches this fallback.
        if (costoneto.getValor() != null) {
            return TipoOpcion.getEnum(Integer.parseInt(costoneto.getValor()));
        } else {
            return TipoOpcion.NO;
        }
    }

    public boolean isCostoNeto(){
        return "1".equals(costoneto.getValor());
    }

    public void setCostoNeto(TipoOpcion opcion){
        this.costoneto.setValor(opcion.getValue()+"");
    }
    
    /**
     * Each call inserts three new rows; existing codigodb, maxter and maxreg rows are not updated.
     * The fields and the id ranges (maxid, minid, maxappid, minappid) change at once. All three
     * arguments must be non-null, because toString is called on each.
     */
    public void setDBSincro(Integer codigodb, Integer maxter, Integer maxreg) {
        // The fields are set and the ranges recomputed before any row is written. If a create
        // throws, the in-memory ranges already use the new values while the table may hold only
        // some of the three rows. For example, codigodb 3, maxter 5 and maxreg 1000000 give ids
        // 10000001 to 15000000 and application ids 2028000001 to 2042000000.
        this.codigodb = codigodb;
        this.maxter = maxter;
        this.maxreg = maxreg;
        setIdRanges();
        // If rows with these descriptions already exist, the table then holds two of each. At the
        // next load, the loop keeps whichever row the query returns last.
        DBM.getDataBaseManager().getJpaController(Propiedades.class)
                .create(new Propiedades(null, "codigodb", codigodb.toString(), TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA));
        DBM.getDataBaseManager().getJpaController(Propiedades.class)
                .create(new Propiedades(null, "maxter", maxter.toString(), TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA));
        DBM.getDataBaseManager().getJpaController(Propiedades.class)
                .create(new Propiedades(null, "maxreg", maxreg.toString(), TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA));
    }

    /** The id ranges of this database code, from codigodb, maxter and maxreg. */
    private void setIdRanges() {
        // With codigodb null, the four range fields keep what they already held, which on the
        // first load is null.
        if (codigodb != null) {
            // Each database code owns a block of maxter*maxreg ids ending at
            // codigodb*maxter*maxreg. For example, codigodb=2, maxter=5 and maxreg=1000000
            // give maxid=10000000 and minid=5000001, and code 1 gets 1..5000000. The block
            // moves only if codigodb, maxter or maxreg changes. All three must be loaded: a
            // null maxter or maxreg here throws while unboxing, and the catch below then
            // swallows the exception, leaving all four range fields null. The product is int
            // arithmetic, so it wraps silently once it passes Integer.MAX_VALUE.
            maxid = codigodb * maxter * maxreg;
            // maxter*maxreg is computed again here as the block size. Subtracting it and adding 1
            // makes the range inclusive at both ends.
            minid = maxid - (maxter * maxreg)+1;
            // The application id range uses the fixed constants rather than the stored maxter
            // and maxreg. Each code gets 14000000 ids above 2000000000. Code 1 gives
            // maxappid=2014000000 and minappid=2000000001; code 2 gives 2028000000 and
            // 2014000001. Only codes up to 10 fit in an int. Code 11 would need 2154000000,
            // which wraps to a negative value.
            maxappid = (codigodb * MAXREG)+MINID;
            // Same inclusive form as minid, but with the fixed block size MAXREG.
            minappid = maxappid - MAXREG+1;
        }
    }

    /**
     * False on a client until the server has raised the stored version. It is also false on any
     * machine running an older build than the one that last raised it.
     */
    public boolean isVersion() {
        // Compares the dot-free database version with the dot-free build version. The Integer from
        // getDBVersion is unboxed, so this is a numeric comparison.
        return getDBVersion() == getSTVersion();
    }

    public boolean isDecimales() {
        // Set at load only, from the Unidades sum and decimalesc in setPropiedades.
        return isdecimales;
    }

    public boolean isCodArtNumerico() {
        // True when the highest article code, cast to a number, was above 0 at load.
        return iscanumeric;
    }

    public boolean isDerivados() {
        // True when any Derivados row existed at load.
        return isderivados;
    }

    public boolean isVendedores(){
        // True when at least one enabled Vendedores row existed at load.
        return isvendedores;
    }

    public boolean isMonedas(){
        // True only when two or more enabled currencies existed at load.
        return ismonedas;
    }

    public boolean isColImpuesto(){
        // True when an enabled tax of type NINGUNO existed at load. Adding one on the Impuestos
        // screen does not change it until the next start.
        return iscolimp;
    }

    public boolean isColTipoCliente(){
        // True when any TiposClientes row existed at load.
        return iscoltpc;
    }
    
    public int getOldVersion(){
        // For example, a stored "2500000" read by the server of a newer build gives 2500000 here,
        // while the row itself now holds the build's dot-free number. A client reading the same
        // row also gets 2500000.
        return oldversion;
    }
    
    /**
     * Merges every editable property, changed or not, in one call each. There is no surrounding
     * transaction, so a failure leaves earlier properties saved. Setters before this only change
     * the in-memory entities.
     */
    public void saveData() {
        // The fields keep pointing at the same detached entities after the merges. Later setters
        // therefore keep changing them, and a second saveData writes them again.
        JpaController jpacontroller = new PropiedadesJpaController(DBM.getEntityManagerFactory());
        jpacontroller.edit(empresa);
        jpacontroller.edit(decimalesp);
        jpacontroller.edit(decimalesc);
        //no editar dbversion
        jpacontroller.edit(metodocosto);
        jpacontroller.edit(pathimgpro);
        jpacontroller.edit(agruparp);
        //no tocar dbupdate
        jpacontroller.edit(redondeop);
        jpacontroller.edit(codbar);
        jpacontroller.edit(detalle);
        jpacontroller.edit(familia);
        //no editar DBSincro
        jpacontroller.edit(categoria);
        jpacontroller.edit(clase);
        jpacontroller.edit(existencia);
        jpacontroller.edit(series);
        jpacontroller.edit(busqueda);
        jpacontroller.edit(regimen);
        jpacontroller.edit(despacho);
        jpacontroller.edit(bonificacion);
        jpacontroller.edit(iva);
        jpacontroller.edit(packs);
        jpacontroller.edit(serveremoto);
        jpacontroller.edit(precioineg);
        jpacontroller.edit(pathinformes);
        jpacontroller.edit(fechaven);
        jpacontroller.edit(ordendet);
        jpacontroller.edit(produccion);
        jpacontroller.edit(validacion);
        jpacontroller.edit(preciolista);
        jpacontroller.edit(unidades);
        jpacontroller.edit(costoneto);
        // formulastock is merged even while its value is null, which writes the null back.
        jpacontroller.edit(formulastock);
        jpacontroller.edit(recuperarop);
        jpacontroller.edit(detallecombo);
    }

    public int getSTVersion() {
        // The dots are stripped and the rest is read as one integer, so "26.03.231" gives 2603231.
        // The comparison with the stored version only works if both sides use this same dot-free
        // form.
        int value = Integer.parseInt(VERSION.replace(".", ""));
        return value;
    }

    private int getDBVersion() {
        // Unlike the load in setPropiedades, dots are stripped here before parsing. This throws if
        // dbversion was never loaded or its value is null.
        Integer value = Integer.valueOf(dbversion.getValor().replace(".", ""));
        return value;
    }

    /**
     * Runs once, from the constructor, in a fixed order: reset the fields, read the SISTEMA rows,
     * create the missing ones and compute the count flags. It then computes the tax factor, hands
     * values to SistemaPRD and SistemaSTM, and sets the id ranges. A failure at any step skips
     * every later one.
     */
    private void setPropiedades() {
        // This EntityManager serves only the queries. Every write goes through a JpaController
        // instead, either the manager's own or a new PropiedadesJpaController.
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Collects the default rows built for missing properties, so they are created together
            // after all checks.
            List<Propiedades> propiedadeslist = new ArrayList<>();
            // Every field is reset before the rows are read. A property missing from the database
            // is then null, which the blocks after the loop detect. isUpdate starts true and is
            // cleared only by an outdated or missing dbupdate row.
            isUpdate = true;
            codigotab = null;
            webservice = null;
            remotehost = null;
            empresa = null;
            decimalesp = null;
            decimalesc = null;
            redondeop = null;
            dbversion = null;
            metodocosto = null;
            pathimgpro = null;
            pathinformes = null;
            agruparp = null;
            dbupdate = null;
            detalle = null;
            familia = null;
            codbar = null;
            categoria = null;
            clase = null;
            existencia = null;
            series = null;
            busqueda = null;
            regimen = null;
            despacho = null;
            bonificacion = null;
            iva = null;
            packs = null;
            serveremoto = null;
            precioineg = null;
            fechaven = null;
            ordendet = null;
            produccion = null;
            validacion = null;
            codigodb = null;
            maxter = null;
            maxreg = null;
            preciolista = null;
            unidades = null;
            costoneto = null;
            formulastock = null;
            recuperarop = null;
            detallecombo = null;
            // oldversion is reset as well, and only a version row found in the loop sets it again.
            oldversion = 0;

            // Only rows in the SISTEMA group are read. A property of the same description stored
            // under another group is ignored and gets a duplicate created below.
            Query qr = em.createQuery("SELECT p FROM Propiedades p WHERE p.grupo = :grupo", Propiedades.class);
            // The parameter is the enum's integer value, so grupo is compared with the stored
            // number, not with the enum name.
            qr.setParameter("grupo", TipoGrupo.SISTEMA.getValue());
            // The query has no ORDER BY, so when two rows share a description, the database
            // decides which one comes last and wins.
            List<Propiedades> resultlist = qr.getResultList();

            for (Propiedades propiedad : resultlist) {
                // Descriptions are matched exactly and case-sensitively. Unknown descriptions and
                // "nsrtkn" are skipped. If two rows share a description, the one that comes last
                // in the result list wins.
                switch (propiedad.getDescripcion()) {
                    // Each case keeps the matched entity itself, not a copy of its text, so
                    // setters and saveData act on the very row read here.
                    case "empresa":
                        empresa = propiedad;
                        break;
                    case "version":
                        // dbversion is assigned before parsing, so it stays set even if the parse
                        // below throws, while oldversion then stays 0.
                        dbversion = propiedad;
                        // The stored version is parsed here with no dots removed, so it must be
                        // plain digits. A value holding dots throws, and the catch at the end of
                        // the method aborts loading.
                        int value = Integer.parseInt(dbversion.getValor());
                        // A stored "2500000" sets oldversion to 2500000 on every machine. On a
                        // server running a newer build, the condition below then holds and the row
                        // is raised.
                        oldversion = value;
                        // Only the server raises the stored version, and only to a newer build,
                        // never down to an older one. oldversion keeps the value read before the
                        // raise. Clients leave the row untouched, so getDBVersion on a client can
                        // stay below getSTVersion until the server has run.
                        if (DBM.getDataBaseManager().isServer() && getSTVersion() > value) { //solo servidor actualice
                            // This change is written at once through the manager's controller,
                            // unlike the other properties, which wait for saveData.
                            dbversion.setValor(VERSION.replace(".", ""));
                            DBM.getDataBaseManager().getJpaController(Propiedades.class).edit(dbversion);
                        }
                        break;
                    case "dbupdate":
                        dbupdate = propiedad;
                        // Reuses the local value from the version case. A stored "7" clears
                        // isUpdate, while "9" or "12" keeps it. Text that is not an integer throws
                        // and ends the load.
                        value = Integer.parseInt(dbupdate.getValor());
                        // Any stored level below DB_UPDATE clears isUpdate. Since isUpdate is
                        // reset to true at the start of this method, it stays true only when the
                        // stored level is current or higher.
                        if (value < DB_UPDATE)
                            isUpdate = false;
                        break;
                    case "decimalesp":
                        decimalesp = propiedad;
                        break;
                    case "decimalesc":
                        decimalesc = propiedad;
                        break;
                    case "metodocosto":
                        metodocosto = propiedad;
                        break;
                    case "pathimgpro":
                        pathimgpro = propiedad;
                        break;
                    case "pathinformes":
                        pathinformes = propiedad;
                        break;
                    case "agruparp":
                        agruparp = propiedad;
                        break;
                    case "redondeop":
                        redondeop = propiedad;
                        break;
                    // The label rows use descriptions that differ from the field names: detdescrip
                    // fills detalle, famdescrip fills familia, codbdescrip fills codbar,
                    // catdescrip fills categoria and cladescrip fills clase.
                    case "detdescrip":
                        detalle = propiedad;
                        break;
                    case "famdescrip":
                        familia = propiedad;
                        break;
                    case "codbdescrip":
                        codbar = propiedad;
                        break;
                    case "catdescrip":
                        categoria = propiedad;
                        break;
                    case "cladescrip":
                        clase = propiedad;
                        break;
                    case "existencia":
                        existencia = propiedad;
                        break;
                    case "series":
                        series = propiedad;
                        break;
                    case "busqueda":
                        busqueda = propiedad;
                        break;
                    case "regimen":
                        regimen = propiedad;
                        break;
                    case "despacho":
                        despacho = propiedad;
                        break;
                    case "bonificacion":
                        bonificacion = propiedad;
                        break;
                    case "iva":
                        iva = propiedad;
                        break;
                    case "packdescrip":
                        // packdescrip likewise fills the packs field, not a field of the same
                        // name.
                        packs = propiedad;
                        break;
                    case "serveremoto":
                        serveremoto = propiedad;
                        // When serveremoto is null, remotehost, webservice and codigotab all stay
                        // null. Callers of getRemoteHost, getWebService and getCodigoTab must
                        // allow for that.
                        if(serveremoto.getValor() != null){
                            webservice = "wsstarbusiness";
                            // serveremoto holds up to three comma-separated parts: host, web
                            // service name, then tab code, each trimmed. For example "hostA, svc,
                            // T1" sets remotehost "hostA", webservice "svc" and codigotab "T1".
                            // With only a host, the default web service name set above stays and
                            // codigotab stays null. split always returns at least one element, so
                            // remotehost is always set when the value is non-null.
                            String[] values = serveremoto.getValor().split(",");
                            if(values.length >= 1){
                                remotehost = values[0].trim();
                            }
                            if(values.length >= 2){
                                webservice = values[1].trim();
                            }
                            if(values.length >= 3){
                                codigotab = values[2].trim();
                            }
                        }
                        break;
                    case "precioineg":
                        precioineg = propiedad;
                        break;
                    case "fechaven":
                        fechaven = propiedad;
                        break;
                    case "ordendet":
                        ordendet = propiedad;
                        break;
                    case "produccion":
                        produccion = propiedad;
                        break;
                    case "validacion":
                        validacion = propiedad;
                        break;
                    // codigodb, maxter and maxreg are kept as plain Integers, not as Propiedades.
                    // That is why saveData cannot write them back and setDBSincro inserts them as
                    // new rows.
                    case "codigodb":
                        // Only this case and the next two keep a converted value instead of the
                        // entity, so the row itself is not kept after this.
                        codigodb = NsrTools.convertInteger(propiedad.getValor());
                        break;
                    case "maxter":
                        maxter = NsrTools.convertInteger(propiedad.getValor());
                        break;
                    case "maxreg":
                        maxreg = NsrTools.convertInteger(propiedad.getValor());
                        break;
                    case "preciolista":
                        preciolista = propiedad;
                        break;
                    case "unidades":
                        unidades = propiedad;
                        break;
                    case "costoneto":
                        costoneto = propiedad;
                        break;
                    case "formulastock":
                        formulastock = propiedad;
                        break;
                    case "recuperarop":
                        recuperarop = propiedad;
                        break;
                    case "detallecombo":
                        detallecombo = propiedad;
                        break;
                    case "nsrtkn":
                        break;
                    default:
                        break;
                }
            }

            // Each missing property is built here with its default value and persisted in a single
            // pass after all checks. The getters use their own fallback only while a value is
            // null, and some of those fallbacks differ from the default stored here. For example,
            // agruparp is stored as TipoOpcion.SI, while getAgrupar falls back to NINGUNO.
            if (empresa == null) {
                // Created as a DATO with no value, so getNombreEmpresa returns "" until a name is
                // saved.
                empresa = new Propiedades(null, "empresa", null, TipoPropiedad.DATO, TipoGrupo.SISTEMA);
                propiedadeslist.add(empresa);
            }
            if (decimalesp == null) {
                // Stored as "2", the same as the getter's null fallback.
                decimalesp = new Propiedades(null, "decimalesp", "2", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(decimalesp);
            }
            if (decimalesc == null) {
                // Stored as "0". getDecimalesCan reads it as 0, so the isdecimales check below
                // then depends only on the units.
                decimalesc = new Propiedades(null, "decimalesc", "0", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(decimalesc);
            }
            if (dbversion == null) {
                // A database with no version row starts at "21". On the server it is raised at
                // once to the current build number, for example "26.03.231" becomes "2603231".
                // Clients store "21" as it is.
                dbversion = new Propiedades(null, "version", "21", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                if (DBM.getDataBaseManager().isServer() && getSTVersion() > 21) {
                    dbversion.setValor(VERSION.replace(".", ""));
                }
                propiedadeslist.add(dbversion);
            }
            if (dbupdate == null) {
                // DB_UPDATE.toString() gives "9" for a brand-new database.
                dbupdate = new Propiedades(null, "dbupdate", DB_UPDATE.toString(), TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                // This block has to run after the dbversion block. A non-null id means the version
                // row was read from an existing database, not built just above. An existing
                // database that lacks the dbupdate row is stored at level 0 and flagged as needing
                // the update. A brand-new database is stored at DB_UPDATE and keeps isUpdate true.
                if(dbversion.getIdpropiedad() != null){
                    dbupdate.setValor("0");
                    isUpdate = false;
                }
                propiedadeslist.add(dbupdate);
            }
            if (metodocosto == null) {
                metodocosto = new Propiedades(null, "metodocosto", TipoMetodoCosto.PEPS.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(metodocosto);
            }
            if (pathimgpro == null) {
                // Stored as "" rather than null, and getPathImgPro returns it unchanged.
                pathimgpro = new Propiedades(null, "pathimgpro", "", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(pathimgpro);
            }
            if (agruparp == null) {
                agruparp = new Propiedades(null, "agruparp", TipoOpcion.SI.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(agruparp);
            }
            if (redondeop == null) {
                // Stored as "0", which getRedondeoPrecio reads as 0.0.
                redondeop = new Propiedades(null, "redondeop", "0", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(redondeop);
            }
            if (detalle == null) {
                detalle = new Propiedades(null, "detdescrip", "Detalle", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(detalle);
            }
            if (familia == null) {
                familia = new Propiedades(null, "famdescrip", "Familia", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(familia);
            }
            if (codbar == null) {
                // Left null, so getCodBarDescrip returns null until a label is stored.
                codbar = new Propiedades(null, "codbdescrip", null, TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(codbar);
            }
            if (categoria == null) {
                categoria = new Propiedades(null, "catdescrip", "Categoria", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(categoria);
            }
            if (clase == null) {
                // Left null, so the Articulos screen leaves out the classification column and
                // isColeccion is false.
                clase = new Propiedades(null, "cladescrip", null, TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(clase);
            }
            if (existencia == null) {
                existencia = new Propiedades(null, "existencia", TipoExistencia.NINGUNA.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(existencia);
            }
            if (series == null) {
                series = new Propiedades(null, "series", TipoSerie.NINGUNO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(series);
            }
            if (busqueda == null) {
                // Stores DINAMICA's value, so isLimpiarFiltro is true on a new database.
                busqueda = new Propiedades(null, "busqueda", TipoBusqueda.DINAMICA.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(busqueda);
            }
            if (regimen == null) {
                regimen = new Propiedades(null, "regimen", TipoRegimen.NINGUNO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(regimen);
            }
            if (despacho == null) {
                despacho = new Propiedades(null, "despacho", TipoDespacho.NINGUNO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(despacho);
            }
            if (bonificacion == null) {
                bonificacion = new Propiedades(null, "bonificacion", TipoOpcion.NO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(bonificacion);
            }
            if (iva == null) {
                // Stored as "12", which the tax step below turns into a bigiva of 1.12.
                iva = new Propiedades(null, "iva", "12", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(iva);
            }
            if (packs == null) {
                // Left null, and getPacksDescrip has no fallback.
                packs = new Propiedades(null, "packdescrip", null, TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(packs);
            }
            if (serveremoto == null) {
                // A DATO with no value, so remotehost, webservice and codigotab stay null on a new
                // database.
                serveremoto = new Propiedades(null, "serveremoto", null, TipoPropiedad.DATO, TipoGrupo.SISTEMA);
                propiedadeslist.add(serveremoto);
            }
            if (precioineg == null) {
                precioineg = new Propiedades(null, "precioineg", TipoOpcion.NO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(precioineg);
            }
            if (pathinformes == null) {
                // Left null, so getPathInformes falls back to INFORMES_PATH.
                pathinformes = new Propiedades(null, "pathinformes", null, TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(pathinformes);
            }
            if (fechaven == null) {
                fechaven = new Propiedades(null, "fechaven", TipoOpcion.NO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(fechaven);
            }
            if (ordendet == null) {
                ordendet = new Propiedades(null, "ordendet", TipoOrdenDet.NINGUNO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(ordendet);
            }
            if (produccion == null) {
                produccion = new Propiedades(null, "produccion", TipoProduccion.NINGUNO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(produccion);
            }
            if (validacion == null) {
                validacion = new Propiedades(null, "validacion", TipoValidacion.NINGUNO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(validacion);
            }
            if (preciolista == null) {
                preciolista = new Propiedades(null, "preciolista", TipoOpcion.NO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(preciolista);
            }
            if (unidades == null) {
                unidades = new Propiedades(null, "unidades", TipoUnidades.NINGUNA.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(unidades);
            }
            if (costoneto == null) {
                costoneto = new Propiedades(null, "costoneto", TipoOpcion.NO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(costoneto);
            }
            if (formulastock == null) {
                // Left null, so both formula getters use their built-in formulas "Cp*Te" and
                // "Cp*(Te+Ts)".
                formulastock = new Propiedades(null, "formulastock", null, TipoPropiedad.DATO, TipoGrupo.SISTEMA);
                propiedadeslist.add(formulastock);
            }
            if (recuperarop == null) {
                recuperarop = new Propiedades(null, "recuperarop", TipoOpcion.NO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(recuperarop);
            }
            if (detallecombo == null) {
                detallecombo = new Propiedades(null, "detallecombo", TipoOpcion.NO.getValue()+"", TipoPropiedad.CONSTANTE, TipoGrupo.SISTEMA);
                propiedadeslist.add(detallecombo);
            }
            
            // The new rows are created one by one with a separate controller. A failure partway
            // through leaves the earlier ones persisted and throws into the catch below.
            if (!propiedadeslist.isEmpty()) {
                // Runs only when at least one default was built. On a database that already has
                // every row, no write happens here.
                JpaController jpacontroller = new PropiedadesJpaController(DBM.getEntityManagerFactory());
                for (Propiedades newpropiedad : propiedadeslist) {
                    // Rows are created in the order the checks added them, starting with empresa.
                    jpacontroller.create(newpropiedad);
                }
            }

            // Reset before the query, so a null sum leaves it false.
            isdecimales = false;
            // SUM over an empty Unidades table returns null. In that case isdecimales stays false,
            // even when decimalesc is above zero. Otherwise decimal quantities are on when any
            // unit allows decimals or decimalesc is above 0.
            qr = em.createQuery("SELECT SUM(u.decimales) FROM Unidades u");
            // The cast below relies on decimales being an integral attribute, for which JPQL SUM
            // returns Long. For example, two units with decimales 0 and 2 sum to 2 and turn the
            // flag on.
            Object result = qr.getSingleResult();
            if (result != null) {
                Long cant = (Long) result;
                // With a units sum of 0, the flag follows decimalesc: a stored "0" keeps it false
                // and "2" turns it on.
                if (cant > 0 || getDecimalesCan() > 0) {
                    isdecimales = true;
                }
            }

            // Reset before the query, so a null or "0" result leaves it false.
            iscanumeric = false;
            // This is a native query on the productos table, so the table and column names must
            // match the database schema, not the entity names. A result of null (no Articulos
            // rows) or "0" leaves codes flagged as non-numeric.
            qr = em.createNativeQuery("SELECT MAX(CAST(codigo AS UNSIGNED)) FROM productos WHERE DTYPE = ?1");
            // Only rows whose DTYPE column holds "Articulos" count toward the maximum.
            qr.setParameter(1, "Articulos");
            result = qr.getSingleResult();
            // The result is compared through toString because its Java type depends on the JDBC
            // driver. For example, codes "100" and "25" give 100 and set the flag.
            if (result != null && !result.toString().equals("0")) {
                iscanumeric = true;
            }

            qr = em.createQuery("SELECT COUNT(d) FROM Derivados d");
            // JPQL COUNT returns Long, so the cast holds. An empty table gives 0 and a false flag.
            Long count = (Long) qr.getSingleResult();
            isderivados = count > 0;

            qr = em.createQuery("SELECT COUNT(v) FROM Vendedores v WHERE v.estado = :estado");
            // Only enabled sellers count, so a database whose sellers are all disabled reports
            // none.
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            count = (Long) qr.getSingleResult();
            isvendedores = (count > 0);

            qr = em.createQuery("SELECT COUNT(m) FROM Monedas m WHERE m.estado = :estado");
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            count = (Long) qr.getSingleResult();
            // The flag needs more than one enabled currency. A single enabled currency counts as
            // no multi-currency.
            ismonedas = (count > 1);

            // Every row counts, with no estado filter, unlike the Vendedores and Monedas counts.
            qr = em.createQuery("SELECT COUNT(p) FROM PreciosAlmacen p");
            count = (Long) qr.getSingleResult();
            isprecios = (count > 0);

            // Counts enabled taxes of type NINGUNO only. Enabled taxes of other types do not set
            // this flag.
            qr = em.createQuery("SELECT COUNT(i) FROM Impuestos i WHERE i.tipo = :tipo AND i.estado = :estado");
            // Compared with the enum's integer value, the same way as the estado parameter.
            qr.setParameter("tipo", TipoImpuesto.NINGUNO.getValue());
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            count = (Long) qr.getSingleResult();
            iscolimp = count > 0;

            // Every row counts, with no estado filter.
            qr = em.createQuery("SELECT COUNT(t) FROM TiposClientes t");
            count = (Long) qr.getSingleResult();
            iscoltpc = count > 0;

            // new BigDecimal throws on a null or non-numeric iva text. The catch at the end of the
            // method would then log it, and everything after this point would be skipped: the
            // SistemaSTM hand-off and the id ranges. The division by 100 always ends exactly, so
            // it needs no scale or rounding mode.
            bigiva = new BigDecimal(iva.getValor());
            bigiva = bigiva.divide(new BigDecimal("100")); //%
            factoriva = bigiva;
            bigiva = bigiva.add(BigDecimal.ONE); //1+iva
            // factoriva is iva/(1+iva), kept to 12 decimals with HALF_EVEN rounding. It takes the
            // tax share out of a price that already includes tax. With the default "12": bigiva
            // becomes 0.12, then 1.12, and factoriva = 0.12/1.12 = 0.107142857143, so a gross
            // 112.00 holds 12.00 of tax. The order matters: factoriva must copy bigiva before ONE
            // is added, or the ratio would be 1.12/1.12.
            factoriva = factoriva.divide(bigiva, 12, RoundingMode.HALF_EVEN);

            // The shared database manager is passed on after all properties exist. SistemaSTM then
            // receives values derived from them, so reordering these calls would hand it stale or
            // null values.
            setDataBaseManager(DBM.getDataBaseManager());

            // SistemaPRD receives only the manager. None of the settings values are passed to it
            // here.
            SistemaPRD.getInstance().setDataBaseManager(DBM.getDataBaseManager());

            SistemaSTM.getInstance().setDataBaseManager(DBM.getDataBaseManager());
            // getDecimalesCan, getIVA and getDecimalesPre read the entities just loaded or
            // created, so their own fallbacks apply only where a stored value is null.
            SistemaSTM.getInstance().setDecimalesCan(getDecimalesCan());
            SistemaSTM.getInstance().setIVA(getIVA());
            SistemaSTM.getInstance().setDecimalesPre(getDecimalesPre());
            SistemaSTM.getInstance().setFactorIVA(factoriva);
            // Receives the raw path, which is "" by default, not the null that the product screens
            // derive from it.
            SistemaSTM.getInstance().setImgPath(getPathImgPro());
            SistemaSTM.getInstance().setDate();
            // Runs last and needs codigodb, maxter and maxreg from the loop above.
            setIdRanges();
        } catch (Exception ex) {
            // Any failure while loading is only logged. Fields assigned before the failure keep
            // their values and later ones stay null or false. The singleton is still created, so
            // getters can later throw on null properties.
            Logger.getLogger(Sistema.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The EntityManager is closed on every path. Property entities returned from it are
            // detached, which is why saveData merges them through a new controller.
            em.close();
        }
    }


    /**
     * The command name comes from the source component. MenuData also supplies an icon URL and an
     * optional action string. JMenuItem and JButton supply their name and icon. Anything else is
     * converted with toString and has no icon. A null argument throws.
     */
    public void actionCommand(Object object){
        // Set by each branch below from the component's name, or from toString for any other
        // object.
        String comando;
        // Stays null for plain objects, so the windows they open are given a null frame and tab
        // icon.
        Icon icon = null;
        String action = null;
        // Only MenuData carries an action. Commands from menu items or buttons always run with
        // action null.
        if(object instanceof MenuData){
            MenuData mnudata = (MenuData) object;
            comando = mnudata.getName();
            // A new ImageIcon is built from the entry's image location on every command, so the
            // image is read again each time.
            icon = new ImageIcon(mnudata.getURLImg());
            action = mnudata.getAction();
        }else if(object instanceof JMenuItem){
            JMenuItem mitem = (JMenuItem) object;
            comando = mitem.getName();
            // Menu items and buttons pass their own icon, which may be null.
            icon = mitem.getIcon();
        }else if(object instanceof JButton){
            JButton button = (JButton) object;
            comando = button.getName();
            icon = button.getIcon();
        }else{
            // A String passed here becomes the command name itself; for example,
            // "busquedaProductos" reaches the search case.
            comando = object.toString();
        }
        
        // A string switch throws NullPointerException on a null name, so every component that
        // reaches here must have a name set. Names with no matching case fall through to the
        // plugins.
        switch (comando) {
                case "btnExecuteSc": //PROCESAR SCRIPT
                    // The script, backup, restore and synchronization commands are static DBM
                    // calls and open no window here.
                    DBM.executeScript();
                    break;
                case "btnUpload":
                    Tools.UploadOptions();
                    break;
                case "btnDownload":
                    Tools.DownloadOptions();
                    break;
                case "btnDBUpdate": //ACTUALIZAR EXISTENCIAS
                    // ProcesoForm is built with a null parent, and EXISTENCIAS or CERTIFICACION
                    // picks the process it runs.
                    ProcesoForm dbupdatep = new ProcesoForm(null, TipoProceso.EXISTENCIAS, true);
                    dbupdatep.setVisible(true);
                    break;
                case "btnVerificarDTE":
                    ProcesoForm verificardtep = new ProcesoForm(null, TipoProceso.CERTIFICACION, true);
                    verificardtep.setVisible(true);
                    break;
                case "btnBackup": //COPIA SEGURIDAD
                    DBM.generarCopia();
                    break;
                case "btnRestore": //RESTAURAR COPIA SEGURIDAD
                    DBM.restaurarCopia();
                    break;
                case "btnSincro": //SINCRONIZACION (DEFINICION)
                    DBM.Sincronizacion();
                    break;
                case "btnAlmacenes":
                    // isOpen is keyed by form class and name, so the name passed here must match
                    // the setName call below, or a second copy opens.
                    if (!MainForm.getInstance().isOpen(ListForm.class, "Almacenes")) {
                        // Code 1 is the central system. Elsewhere the model is built with the flag
                        // set and the user is told they may only edit records.
                        boolean flag = Sistema.getInstance().getCodigoDB() != 1; //Desactivar delete en Otro Sistema
                        // The notice appears each time the window is opened outside code 1, before
                        // the model is built.
                        if(flag){
                            JOptionPane.showMessageDialog(null, "Solo podrá editar los registros.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                        }
                        DynamicTableModel modelo = new DynamicTableModel(Almacenes.class, DBM.getDataBaseManager(), flag);
                        ListForm almacenes = new ListForm(modelo);
                        // The tipo column lists TipoAlmacen values and the estado column
                        // TipoEstado values. idempresa gets the Empresas rows fetched at this
                        // moment.
                        almacenes.setComboBox(TipoAlmacen.class, "tipo");
                        almacenes.setComboBox(TipoEstado.class, "estado");
                        modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                        almacenes.setComboBox(Tools.getObjectList(Empresas.class), "idempresa"); 
                        almacenes.setName("Almacenes");
                        almacenes.setTitle("Almacenes");
                        // Data is loaded after the combo editors and the estado parameter have
                        // been set.
                        almacenes.cargarDatos();
                        almacenes.setFrameIcon(icon);
                        // addJIF places the list on the desktop as a normal internal frame, unlike
                        // the tab screens below, which hide their title bar.
                        MainForm.getInstance().addJIF(almacenes);
                    }
                    break;
                case "btnAsgDocs":
                    if (!MainForm.getInstance().isOpen(ListForm.class, "AsgDocs")) {
                        // The model is built for Documentos, but its editors also cover the Caja
                        // and Almacen columns. All three combo lists are fetched when the window
                        // opens.
                        AsignacionDocsTableModel model = new AsignacionDocsTableModel(Documentos.class);
                        ListForm asignacion = new ListForm(model);
                        // Here the model loads before the form name and editors are set, the
                        // reverse of the Almacenes order.
                        model.cargarDatos();
                        asignacion.setName("AsgDocs");
                        asignacion.setTitle("Asignación de Documentos");
                        asignacion.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Cajas.class))), "Caja");
                        asignacion.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Documentos.class))), "Documento");
                        asignacion.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Almacenes.class))), "Almacen");
                        asignacion.setFrameIcon(icon);
                        MainForm.getInstance().addJIF(asignacion);
                    }
                    break;
                // No isOpen check, so repeated commands open more Terminales windows.
                case "btnTerminales":
                    DynamicTableModel modeltr = new DynamicTableModel(Terminales.class, DBM.getDataBaseManager());
                    ListForm terminales = new ListForm(modeltr);
                    terminales.setName("Terminales");
                    terminales.setTitle("Definición de Terminales");
                    terminales.setFrameIcon(icon);
                    terminales.cargarDatos();
                    MainForm.getInstance().addJIF(terminales);
                    break;
                case "btnAsgCajas1":
                    if (!MainForm.getInstance().isOpen(ListForm.class, "AsgTerminales")) {
                        // Opened under the name AsgTerminales although the command is
                        // btnAsgCajas1, and the isOpen check uses that same name.
                        DynamicTableModel model = new DynamicTableModel(AsignacionCajas.class, DBM.getDataBaseManager());
                        ListForm asignacion = new ListForm(model);
                        model.cargarDatos();
                        asignacion.setName("AsgTerminales");
                        asignacion.setTitle("Asignación de Terminales");
                        asignacion.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Almacenes.class))), "idalmacen");
                        asignacion.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Cajas.class))), "idcaja");
                        asignacion.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Terminales.class))), "idterminal");
                        asignacion.setFrameIcon(icon);
                        // Given a fixed 700 by 350 size instead of being packed or maximized.
                        asignacion.setSize(700, 350);
                        MainForm.getInstance().addJIF(asignacion);
                    }
                    break;
                case "btnCajas":
                    if (!MainForm.getInstance().isOpen(ListForm.class, "Cajas")) {
                        DynamicTableModel modelo = new DynamicTableModel(Cajas.class, DBM.getDataBaseManager());
                        ListForm cajas = new ListForm(modelo);
                        cajas.setComboBox(TipoCaja.class, "tipo");
                        cajas.setComboBox(TipoEstado.class, "estado");
                        modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                        cajas.setName("Cajas");
                        cajas.setTitle("Definición de Cajas");
                        cajas.cargarDatos();
                        cajas.setFrameIcon(icon);
                        MainForm.getInstance().addJIF(cajas);
                    }
                    break;
                case "btnAsgCajas":
                    if (!MainForm.getInstance().isOpen(ListDetailForm.class, "AsgCajas")) {
                        // ReadAlmacenesTableModel lists the warehouses as masters.
                        // AsignacionCajasTableModel holds the rows of the selected one, linked on
                        // idalmacen by setFields.
                        ReadAlmacenesTableModel modelo = new ReadAlmacenesTableModel(DBM.getDataBaseManager());
                        AsignacionCajasTableModel modeloDet = new AsignacionCajasTableModel();
                        ListDetailForm asgcajas = new ListDetailForm("Almacenes", "Cajas", 1);
                        asgcajas.setName("AsgCajas");
                        asgcajas.setTitle("Asignación de Cajas");
                        asgcajas.setFields("idalmacen", "idalmacen");
                        asgcajas.setDatos(modelo);
                        asgcajas.setDetalle(modeloDet);
                        asgcajas.setEditor(2, new DefaultCellEditor(new JComboBox(Tools.getObjectList(Cajas.class))), "Caja");
                        asgcajas.setEditor(2, new DefaultCellEditor(new JComboBox(Tools.getObjectList(Terminales.class))), "Terminal");
                        asgcajas.cargarDatos();
                        // Turning off maximize, iconify and close marks this as a tab screen. The
                        // plugin branch at the end of the switch tests the same three flags to
                        // choose between a tab and a desktop frame.
                        asgcajas.setMaximizable(false);
                        asgcajas.setIconifiable(false);
                        asgcajas.setClosable(false);
                        ((BasicInternalFrameUI) asgcajas.getUI()).setNorthPane(null);
                        // Just before this, the title bar was removed through a cast to
                        // BasicInternalFrameUI, which needs a look and feel whose internal frame
                        // UI extends that class. The tab now carries the title and icon.
                        MainForm.getInstance().getXTabbedPane().addTab(asgcajas.getTitle(), icon, asgcajas);
                        asgcajas.setFrameIcon(icon);
                        // pack sizes the frame from its contents before it is shown and maximized
                        // inside the tab.
                        asgcajas.pack();
                        asgcajas.setVisible(true);
                        try {
                            asgcajas.setMaximum(true);
                            // addTab appends, so the new form is always at the last index.
                            // setMaximum can be vetoed, which lands in the catch and skips
                            // selecting the tab.
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            // The veto text is shown in a dialog here, while other screens log it
                            // instead.
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnAsgPrecios":
                    if (!MainForm.getInstance().isOpen(ListForm.class, "AsgPrecios")) {
                        DynamicTableModel model = new DynamicTableModel(PreciosAlmacen.class, DBM.getDataBaseManager());
                        ListForm asignacion = new ListForm(model);
                        model.cargarDatos();
                        asignacion.setName("AsgPrecios");
                        asignacion.setTitle("Precios por Almacen");
                        asignacion.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Precios.class))), "idprecio");
                        asignacion.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Almacenes.class))), "idalmacen");
                        asignacion.setFrameIcon(icon);
                        asignacion.setSize(700, 350);
                        MainForm.getInstance().addJIF(asignacion);
                    }
                    break;
                case "btnAsgUsuDocs":
                    if (!MainForm.getInstance().isOpen(ListDetailForm.class, "AsgUsuDocs")) {
                        // Users form the master list and their document assignments the detail,
                        // linked on idusuario.
                        ReadUsuariosTableModel modelo = new ReadUsuariosTableModel();
                        UsuariosDocsTableModel modeloDet = new UsuariosDocsTableModel();
                        ListDetailForm asgdocs = new ListDetailForm("Usuarios", "Documentos", 1);
                        asgdocs.setName("AsgUsuDocs");
                        asgdocs.setTitle("Asignación de Documentos");
                        asgdocs.setFields("idusuario", "idusuario");
                        asgdocs.setDatos(modelo);
                        asgdocs.setDetalle(modeloDet);
                        SearchDocumentosTableModel docs = new SearchDocumentosTableModel();
                        docs.setModelName("SearchDocs");
                        // The Documento column gets a search popup of 300 by 200, whose list is
                        // loaded once, when this screen opens.
                        SearchCellEditor editord = new SearchCellEditor(docs, 0);
                        editord.setSize(300, 200);
                        docs.cargarDatos();
                        asgdocs.setEditor(2, editord, "Documento");
                        asgdocs.cargarDatos();
                        asgdocs.setMaximizable(false);
                        asgdocs.setIconifiable(false);
                        asgdocs.setClosable(false);
                        ((BasicInternalFrameUI) asgdocs.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(asgdocs.getTitle(), icon, asgdocs);
                        asgdocs.setFrameIcon(icon);
                        asgdocs.pack();
                        asgdocs.setVisible(true);
                        try {
                            asgdocs.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnAsgClientes":
                    if (!MainForm.getInstance().isOpen(ListDetailForm.class, "AsgClientes")) {
                        ReadVendedoresTableModel modelo = new ReadVendedoresTableModel();
                        AsignacionClientesTableModel modeloDet = new AsignacionClientesTableModel();
                        ListDetailForm asgclientes = new ListDetailForm("Vendedores", "Clientes", 1);
                        // The clients search model is given the DBM manager, and its 280 by 200
                        // popup fills the Nombre column of each assignment.
                        SearchClientesTableModel clientes = new SearchClientesTableModel(DBM.getDataBaseManager());
                        clientes.setModelName("SearchClientes");
                        SearchCellEditor editorc = new SearchCellEditor(clientes, 1);
                        editorc.setSize(280, 200);
                        clientes.cargarDatos();
                        asgclientes.setName("AsgClientes");
                        asgclientes.setTitle("Asignación de Clientes");
                        // Sellers are the masters here, linked to their clients on idvendedor.
                        asgclientes.setFields("idvendedor", "idvendedor");
                        asgclientes.setDatos(modelo);
                        asgclientes.setDetalle(modeloDet);
                        asgclientes.setEditor(2, editorc, "Nombre");
                        asgclientes.cargarDatos();
                        asgclientes.setMaximizable(false);
                        asgclientes.setIconifiable(false);
                        asgclientes.setClosable(false);
                        ((BasicInternalFrameUI) asgclientes.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(asgclientes.getTitle(), icon, asgclientes);
                        asgclientes.setFrameIcon(icon);
                        asgclientes.pack();
                        asgclientes.setVisible(true);
                        try {
                            asgclientes.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnAsgCostos":
                    if (!MainForm.getInstance().isOpen(ListDetailForm.class, "AsgCostos")) {
                        // Only Articulos products are listed as masters, each with its cost
                        // assignments.
                        ReadProductosTableModel modelo = new ReadProductosTableModel(Articulos.class);
                        AsignacionCostosTableModel modeloDet = new AsignacionCostosTableModel();
                        ListDetailForm asignacioncostos = new ListDetailForm("Productos", "Costos", 1);
                        asignacioncostos.setName("AsgCostos");
                        asignacioncostos.setTitle("Asignacion de Costos");
                        asignacioncostos.setFields("idproducto", "idproducto");
                        asignacioncostos.setDatos(modelo);
                        asignacioncostos.setDetalle(modeloDet);
                        // The cost column offers the Costos rows under the heading Descripción.
                        asignacioncostos.setComboBox(2, Costos.class, "Descripción");
                        asignacioncostos.cargarDatos();
                        asignacioncostos.setFrameIcon(icon);
                        // Unlike the other master-detail screens with selectors, this one opens on
                        // the desktop, not as a tab.
                        MainForm.getInstance().addJIF(asignacioncostos);
                    }
                    break;
                case "btnProveedores":
                    {
                        // There is no isOpen check, so each command adds another Proveedores tab.
                        DynamicTableModel modelo = new DynamicTableModel(Proveedores.class, DBM.getDataBaseManager());
                        ListForm proveedores = new ListForm(modelo, Sistema.getInstance().isAsterisco());
                        proveedores.setName("Proveedores");
                        proveedores.setTitle("Proveedores");
                        proveedores.setComboBox(TipoEstado.class, "estado");
                        modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                        proveedores.cargarDatos();
                        proveedores.setMaximizable(false);
                        proveedores.setIconifiable(false);
                        proveedores.setClosable(false);
                        ((BasicInternalFrameUI) proveedores.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(proveedores.getTitle(), icon, proveedores);
                        proveedores.setFrameIcon(icon);
                        proveedores.setVisible(true);
                        try {
                            proveedores.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    break;
                case "btnBancos":
                    // Master-data screens like this one open only on the central database, code 1.
                    // Other databases get a notice instead.
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListForm.class, "Bancos")) {
                            // The model is built on Entidades although the window is named Bancos.
                            // The CuentasBc screen below uses the Bancos entity and picks an
                            // Entidades row for each account.
                            DynamicTableModel model = new DynamicTableModel(Entidades.class, DBM.getDataBaseManager());
                            ListForm bancos = new ListForm(model);
                            bancos.setComboBox(TipoEstado.class, "estado");
                            model.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            bancos.setName("Bancos");
                            bancos.setTitle("Entidades Bancarias");
                            bancos.cargarDatos();
                            bancos.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(bancos);
                        }
                    }
                    break;
                case "btnEmpresas":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        // There is no isOpen check here, so each command on code 1 adds another
                        // Empresas tab.
                        EmpresasTableModel modeloem = new EmpresasTableModel(DBM.getDataBaseManager());
                        ListForm empresas = new ListForm(modeloem);
                        empresas.setName("Empresas");
                        empresas.setTitle("Empresas");
                        empresas.setComboBox(TipoEstado.class, "estado");
                        empresas.setComboBox(TipoPais.class, "pais");
                        empresas.setComboBox(TipoAfiliacion.class, "afiliacioniva");
                        // idcertificador offers the Certificadores rows fetched at this moment.
                        empresas.setComboBox(Tools.getObjectList(Certificadores.class), "idcertificador");
                        modeloem.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                        empresas.cargarDatos();
                        empresas.setMaximizable(false);
                        empresas.setIconifiable(false);
                        empresas.setClosable(false);
                        ((BasicInternalFrameUI) empresas.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(empresas.getTitle(), icon, empresas);
                        empresas.setFrameIcon(icon);
                        empresas.setVisible(true);
                        try {
                            empresas.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    break;
                case "btnEntrada":
                    if (!MainForm.getInstance().isOpen(OperacionesForm.class, "Entrada")) {
                        // ENTRADA, SALIDA and CONCILIACION select the operation of the same
                        // OperacionesForm class. The transfer screen builds it from the Traspasos
                        // class instead.
                        OperacionesForm ingreso = new OperacionesForm(TipoOperacion.ENTRADA);
                        // The form's name gets a "_bsq" suffix while the isOpen check uses
                        // "Entrada". The check does not match this form's name.
                        ingreso.setName("Entrada_bsq");
                        ingreso.setTitle("Entrada a Invetario");
                        ingreso.setMaximizable(false);
                        ingreso.setIconifiable(false);
                        ingreso.setClosable(false);
                        ((BasicInternalFrameUI) ingreso.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(ingreso.getTitle(), icon, ingreso);
                        ingreso.setFrameIcon(icon);
                        ingreso.pack();
                        ingreso.setVisible(true);
                        try {
                            ingreso.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnSalida":
                    if (!MainForm.getInstance().isOpen(OperacionesForm.class, "Salida")) {
                        OperacionesForm egreso = new OperacionesForm(TipoOperacion.SALIDA);
                        egreso.setName("Salida_bsq");
                        egreso.setTitle("Salida de Invetario");
                        egreso.setMaximizable(false);
                        egreso.setIconifiable(false);
                        egreso.setClosable(false);
                        ((BasicInternalFrameUI) egreso.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(egreso.getTitle(), icon, egreso);
                        egreso.setFrameIcon(icon);
                        egreso.pack();
                        egreso.setVisible(true);
                        try {
                            egreso.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnCompras":
                    if (!MainForm.getInstance().isOpen(ComprasForm.class, "Compras")) {
                        ComprasForm compras = new ComprasForm();
                        compras.setName("Compras_bsq");
                        compras.setTitle("Compras");
                        compras.setMaximizable(false);
                        compras.setIconifiable(false);
                        compras.setClosable(false);
                        ((BasicInternalFrameUI) compras.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(compras.getTitle(), icon, compras);
                        compras.setFrameIcon(icon);
                        compras.pack();
                        compras.setVisible(true);
                        try {
                            compras.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                // No isOpen check here, so each command adds another sales tab.
                case "btnVentas":
                    VentasForm ventas = new VentasForm();
                    ventas.setName("Ventas_bsq");
                    ventas.setTitle("Ventas");
                    ventas.setMaximizable(false);
                    ventas.setIconifiable(false);
                    ventas.setClosable(false);
                    ((BasicInternalFrameUI) ventas.getUI()).setNorthPane(null);
                    MainForm.getInstance().getXTabbedPane().addTab(ventas.getTitle(), icon, ventas);
                    ventas.setFrameIcon(icon);
                    ventas.pack();
                    // The action has the form "cargarCotizacion,<id>", for example
                    // "cargarCotizacion,42", which loads quotation 42 before the tab is shown. A
                    // missing id or a non-numeric id throws. Any other first part is ignored.
                    if(action != null){
                        // split keeps any further parts, and they are ignored, so
                        // "cargarCotizacion,42,x" still loads 42.
                        String[] sdata = action.split(",");
                        if(sdata[0].equals("cargarCotizacion")){
                            ventas.cargarCotizacion(Integer.parseInt(sdata[1]));
                        }
                    }
                    ventas.setVisible(true);
                    try {
                        ventas.setMaximum(true);
                        MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                    } catch (PropertyVetoException ex) {
                        JOptionPane.showMessageDialog(null, ex.toString());
                    }
                    break;
                case "btnCaja":
                    {
                        // There is no isOpen check, so each command adds another Caja de Ventas
                        // tab.
                        CajaVentaForm caja = new CajaVentaForm();
                        caja.setName("Caja");
                        caja.setTitle("Caja de Ventas");
                        caja.setMaximizable(false);
                        caja.setIconifiable(false);
                        caja.setClosable(false);
                        ((BasicInternalFrameUI) caja.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(caja.getTitle(), icon, caja);
                        caja.setFrameIcon(icon);
                        caja.pack();
                        caja.setVisible(true);
                        try {
                            caja.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnNotasD1":
                    if (!MainForm.getInstance().isOpen(SpanForm.class, "NotasD1")) {
                        // Built on NotasDebitoC through NotasCliSpanModel. The D2 and C2 screens
                        // use NotasProSpanModel on NotasDebitoP and NotasCreditoP.
                        NotasCliSpanModel modelo = new NotasCliSpanModel(NotasDebitoC.class);
                        SpanForm notasform = new SpanForm(modelo);
                        // D1 and D2 share the title Notas de Débito but not the name, so isOpen
                        // tells them apart.
                        notasform.setName("NotasD1");
                        notasform.setTitle("Notas de Débito");
                        notasform.cargarDatos();
                        notasform.setFrameIcon(icon);
                        MainForm.getInstance().addJIF(notasform);
                    }
                    break;
                case "btnNotasC1":
                    {
                        // The C1 credit notes use their own form, and with no isOpen check each
                        // command adds another tab.
                        NotasCreditoCForm operaciondn = new NotasCreditoCForm();
                        operaciondn.setName("NotasC1_bsq");
                        operaciondn.setTitle("Notas de Crédito");
                        operaciondn.setMaximizable(false);
                        operaciondn.setIconifiable(false);
                        operaciondn.setClosable(false);
                        ((BasicInternalFrameUI) operaciondn.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(operaciondn.getTitle(), icon, operaciondn);
                        operaciondn.setFrameIcon(icon);
                        operaciondn.pack();
                        operaciondn.setVisible(true);
                        try {
                            operaciondn.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnNotasD2":
                    if (!MainForm.getInstance().isOpen(SpanForm.class, "NotasD2")) {
                        NotasProSpanModel modelo = new NotasProSpanModel(NotasDebitoP.class);
                        SpanForm notasform = new SpanForm(modelo);
                        notasform.setName("NotasD2");
                        notasform.setTitle("Notas de Débito");
                        notasform.cargarDatos();
                        notasform.setFrameIcon(icon);
                        MainForm.getInstance().addJIF(notasform);
                    }
                    break;
                case "btnNotasC2":
                    if (!MainForm.getInstance().isOpen(SpanForm.class, "NotasC2")) {
                        NotasProSpanModel modelo = new NotasProSpanModel(NotasCreditoP.class);
                        SpanForm notasform = new SpanForm(modelo);
                        notasform.setName("NotasC2");
                        notasform.setTitle("Notas de Crédito");
                        notasform.cargarDatos();
                        notasform.setFrameIcon(icon);
                        MainForm.getInstance().addJIF(notasform);
                    }
                    break;
                case "btnPedidos":
                    // Route-based dispatch uses the deliveries form. Every other dispatch type
                    // gets the regular orders form.
                    if(getInstance().getDespacho() == TipoDespacho.RUTEROS){
                        // Both branches name the form Pedidos and neither checks isOpen, so each
                        // command adds another tab of the chosen kind.
                        EntregasForm pedidos = new EntregasForm();
                        pedidos.setName("Pedidos");
                        pedidos.setTitle("Pedidos");
                        pedidos.setMaximizable(false);
                        pedidos.setIconifiable(false);
                        pedidos.setClosable(false);
                        ((BasicInternalFrameUI) pedidos.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(pedidos.getTitle(), icon, pedidos);
                        pedidos.setFrameIcon(icon);
                        pedidos.pack();
                        pedidos.setVisible(true);
                        try {
                            pedidos.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }else{
                        PedidosForm pedidos = new PedidosForm();
                        pedidos.setName("Pedidos");
                        pedidos.setTitle("Pedidos");
                        pedidos.setMaximizable(false);
                        pedidos.setIconifiable(false);
                        pedidos.setClosable(false);
                        ((BasicInternalFrameUI) pedidos.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(pedidos.getTitle(), icon, pedidos);
                        pedidos.setFrameIcon(icon);
                        pedidos.pack();
                        pedidos.setVisible(true);
                        try {
                            pedidos.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                    
                case "btnOrdenS":
                    {
                        // There is no isOpen check, so each command adds another Orden de Servicio
                        // tab.
                        OrdenesForm orden = new OrdenesForm();
                        orden.setName("OrdenS");
                        orden.setTitle("Orden de Servicio");
                        orden.setMaximizable(false);
                        orden.setIconifiable(false);
                        orden.setClosable(false);
                        ((BasicInternalFrameUI) orden.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(orden.getTitle(), icon, orden);
                        orden.setFrameIcon(icon);
                        orden.pack();
                        orden.setVisible(true);
                        try {
                            orden.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnReportes":                    
                    {
                        ReportesForm reportes = new ReportesForm();
                        reportes.setName("Reportes_bsq");
                        reportes.setTitle("Reportes");        
                        // setVisible runs both before and after pack. setSelected comes before
                        // setMaximum, so the frame holds focus when it is maximized.
                        reportes.setVisible(true);                        
                        reportes.setMaximizable(false);
                        reportes.setIconifiable(false);
                        reportes.setClosable(false);  
                        reportes.setFrameIcon(icon);
                        ((BasicInternalFrameUI) reportes.getUI()).setNorthPane(null);                       
                        MainForm.getInstance().getXTabbedPane().addTab(reportes.getTitle(), icon, reportes);                                                                                     
                        reportes.pack();
                        reportes.setVisible(true);                      
                        try {
                            reportes.setSelected(true);
                            reportes.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                        }  
                    }
                    break;
                case "btnInformes":
                    {
                        // Same sequence as Reportes, also without an isOpen check.
                        InformesForm informes = new InformesForm();
                        informes.setName("Informes");
                        informes.setTitle("Informes");        
                        informes.setVisible(true);                        
                        informes.setMaximizable(false);
                        informes.setIconifiable(false);
                        informes.setClosable(false);
                        informes.setFrameIcon(icon);
                        ((BasicInternalFrameUI) informes.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(informes.getTitle(), icon, informes);                                                                                     
                        informes.pack();
                        informes.setVisible(true);
                        try {
                            informes.setSelected(true);
                            informes.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                        }  
                    }    
                    break;
                case "btnIngresos1":
                    if (!MainForm.getInstance().isOpen(OperacionCajaForm.class, "MovCajaI")) {
                        // MovCaja with INGRESO. The four cash and bank screens differ only in
                        // entity, TipoPago and name, so each of them can be open once.
                        OperacionCajaForm ingreso = new OperacionCajaForm(MovCaja.class, TipoPago.INGRESO);
                        ingreso.setName("MovCajaI");
                        ingreso.setTitle("Ingresos a Caja");
                        ingreso.setMaximizable(false);
                        ingreso.setIconifiable(false);
                        ingreso.setClosable(false);
                        ((BasicInternalFrameUI) ingreso.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(ingreso.getTitle(), icon, ingreso);
                        ingreso.setFrameIcon(icon);
                        ingreso.pack();
                        ingreso.setVisible(true);
                        try {
                            ingreso.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnIngresos2":
                    if (!MainForm.getInstance().isOpen(OperacionCajaForm.class, "MovBancoI")) {
                        OperacionCajaForm ingreso = new OperacionCajaForm(MovBanco.class, TipoPago.INGRESO);
                        ingreso.setName("MovBancoI");
                        ingreso.setTitle("Ingresos a Bancos");
                        ingreso.setMaximizable(false);
                        ingreso.setIconifiable(false);
                        ingreso.setClosable(false);
                        ((BasicInternalFrameUI) ingreso.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(ingreso.getTitle(), icon, ingreso);
                        ingreso.setFrameIcon(icon);
                        ingreso.pack();
                        ingreso.setVisible(true);
                        try {
                            ingreso.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;

                case "btnMonedas":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListForm.class, "Monedas")) {
                            // The combos here are attached after cargarDatos, using the column
                            // headings Código and Estado.
                            MonedasTableModel modelo = new MonedasTableModel();
                            ListForm monedas = new ListForm(modelo);
                            monedas.setName("Monedas");
                            monedas.setTitle("Definición de Monedas");
                            monedas.cargarDatos();
                            monedas.setComboBox(TipoMoneda.class, "Código");
                            monedas.setComboBox(TipoEstado.class, "Estado");
                            monedas.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(monedas);
                        }
                    }
                    break;
                    
                case "btnUsuarios":    
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{                    
                        // There is no isOpen check, so each command on code 1 opens another
                        // Usuarios window.
                        UsuariosTableModel modeloUsuarios = new UsuariosTableModel();
                        ListForm usuarios = new ListForm(modeloUsuarios);
                        usuarios.setName("Usuarios");
                        usuarios.setTitle("Usuarios");
                        usuarios.setComboBox(TipoEstado.class, "Estado");
                        // Grupo offers the GrupoUsuarios rows fetched at this moment.
                        usuarios.setComboBox(Tools.getObjectList(GrupoUsuarios.class), "Grupo");
                        // The Estado combo box is set twice with the same enum.
                        usuarios.setComboBox(TipoEstado.class, "Estado");
                        usuarios.setPasswordChar("Clave");
                        usuarios.cargarDatos();
                        usuarios.setFrameIcon(icon);
                        MainForm.getInstance().addJIF(usuarios);
                    }
                    break;
                case "btnUsuario":                
                    // Does nothing when no user is logged in.
                    if (SBSesion.getInstance().getUsuario() != null) {
                        // Checks for a SpanForm named Usuario, the name set below.
                        if (!MainForm.getInstance().isOpen(SpanForm.class, "Usuario")) {
                            // The model is built on the user currently held by the session.
                            UsuarioSpanModel modelo = new UsuarioSpanModel(SBSesion.getInstance().getUsuario());
                            SpanForm usuario = new SpanForm(modelo);
                            usuario.setName("Usuario");
                            usuario.setTitle("Edición de Usuario");
                            usuario.setFrameIcon(icon);
                            usuario.setSize(400, 200);
                            MainForm.getInstance().addJIF(usuario);
                        }
                    }
                    break;
                case "btnTiposC":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListForm.class, "TiposC")) {
                            DynamicTableModel modelo = new DynamicTableModel(TiposClientes.class, DBM.getDataBaseManager());
                            ListForm tiposc = new ListForm(modelo);
                            tiposc.setName("TiposC");
                            tiposc.setTitle("Tipos de Clientes");
                            // Each client type is tied to a tax chosen from the Impuestos rows
                            // fetched at this moment.
                            tiposc.setComboBox(Tools.getObjectList(Impuestos.class), "idimpuesto");
                            tiposc.cargarDatos();
                            tiposc.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(tiposc);
                        }
                    }
                    break;
                case "btnCategorias":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListForm.class, "Categorias")) {
                            DynamicTableModel modelo = new DynamicTableModel(Categorias.class, DBM.getDataBaseManager());
                            ListForm categorias = new ListForm(modelo);
                            categorias.setName("Categorias");
                            // The title is the configured category label, "Categoria" by default.
                            categorias.setTitle(Sistema.getInstance().getCategoriaDescrip());
                            categorias.cargarDatos();
                            categorias.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(categorias);
                        }
                    }
                    break;
                case "btnClases":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListForm.class, "Clases")) {
                            DynamicTableModel modelo = new DynamicTableModel(Clasificaciones.class, DBM.getDataBaseManager());
                            ListForm clases = new ListForm(modelo);
                            clases.setName("Clases");
                            // The title is the classification label, which is null when none is
                            // configured.
                            clases.setTitle(Sistema.getInstance().getClaseDescrip());
                            clases.cargarDatos();
                            clases.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(clases);
                        }
                    }
                    break;
                case "btnCombos":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(CombosForm.class, "Combos")) {
                            // The form gets a search editor over Familias, one over Combos
                            // products, and combo boxes for Precios and TipoEstado.
                            CombosForm combos = new CombosForm();
                            ListProductosTableModel modelopro = new ListProductosTableModel(Combos.class);
                            SearchCellEditor editorpro = new SearchCellEditor(modelopro, 1);
                            // Each search editor's model is loaded once here, when the screen
                            // opens.
                            modelopro.cargarDatos();
                            ListTableModel familias = new ListTableModel(Familias.class, DBM.getDataBaseManager());
                            familias.setModelName("SearchFamilias");
                            SearchCellEditor editorfam = new SearchCellEditor(familias, 1);
                            editorfam.setSize(250, 200);
                            familias.cargarDatos();
                            combos.setName("Combos");
                            combos.setTitle("Combos");
                            combos.setEditor(1, editorfam, "Familia");
                            combos.setComboBox(2, Precios.class, "Descripción");
                            combos.setEditor(3, editorpro, "Descripción");
                            combos.setComboBox(1, TipoEstado.class, "Estado");
                            combos.cargarDatos();
                            combos.setMaximizable(false);
                            combos.setIconifiable(false);
                            combos.setClosable(false);
                            ((BasicInternalFrameUI) combos.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(combos.getTitle(), icon, combos);
                            combos.setFrameIcon(icon);
                            combos.setVisible(true);
                            try {
                                combos.setMaximum(true); //Maximized the window
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                    break;
                case "btnComisiones":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListDetailForm.class, "Comisiones")) {
                            DynamicTableModel modelocom = new DynamicTableModel(Comisiones.class, DBM.getDataBaseManager());
                            // The detail model uses the extra constructor flags, and both models
                            // name their id keys. Without setIdKey, neither id would be set here.
                            DynamicTableModel modelodet = new DynamicTableModel(DetalleComision.class, true, DBM.getDataBaseManager(), false);
                            modelocom.setIdKey("idcomision");
                            modelodet.setIdKey("iddetalle");
                            // Comisiones are the masters and DetalleComision rows the details.
                            // Each detail picks a family, category or product through the three
                            // search editors below.
                            ListDetailForm comisiones = new ListDetailForm("Comisiones", "Detalle", 1);
                            comisiones.setName("Comisiones");
                            comisiones.setTitle("Comisiones");
                            comisiones.setDatos(modelocom);
                            comisiones.setDetalle(modelodet);
                            ListTableModel familias = new ListTableModel(Familias.class, DBM.getDataBaseManager());
                            familias.setModelName("SearchFamilias");
                            SearchCellEditor editorfam = new SearchCellEditor(familias, 1);
                            editorfam.setSize(250, 200);
                            familias.cargarDatos();
                            ListTableModel categorias = new ListTableModel(Categorias.class, DBM.getDataBaseManager());
                            categorias.setModelName("SearchCategorias");
                            SearchCellEditor editorcat = new SearchCellEditor(categorias, 1);
                            editorcat.setSize(250, 200);
                            categorias.cargarDatos();
                            // The articles search model is built with true, unlike the Derivados
                            // screen, which uses the no-argument constructor.
                            ReadArticulosTableModel productos = new ReadArticulosTableModel(true);
                            SearchCellEditor editorpro = new SearchCellEditor(productos, 1);
                            editorpro.setSize(250, 200);
                            productos.cargarDatos();
                            comisiones.setEditor(2, editorfam, "idfamilia");
                            comisiones.setEditor(2, editorcat, "idcategoria");
                            comisiones.setEditor(2, editorpro, "idproducto");
                            // Master and detail are linked on idcomision.
                            comisiones.setFields("idcomision", "idcomision");
                            comisiones.cargarDatos();
                            comisiones.setFrameIcon(icon);
                            // setVisible comes before addJIF here, as it does for Localidades.
                            comisiones.setVisible(true);
                            MainForm.getInstance().addJIF(comisiones);
                        }
                    }
                    break;
                case "btnEgresos1":
                    if (!MainForm.getInstance().isOpen(OperacionCajaForm.class, "MovCajaE")) {
                        OperacionCajaForm egreso = new OperacionCajaForm(MovCaja.class, TipoPago.EGRESO);
                        egreso.setName("MovCajaE");
                        egreso.setTitle("Egresos de Caja");
                        egreso.setMaximizable(false);
                        egreso.setIconifiable(false);
                        egreso.setClosable(false);
                        ((BasicInternalFrameUI) egreso.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(egreso.getTitle(), icon, egreso);
                        egreso.setFrameIcon(icon);
                        egreso.pack();
                        egreso.setVisible(true);
                        try {
                            egreso.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnEgresos2":
                    if (!MainForm.getInstance().isOpen(OperacionCajaForm.class, "MovBancoE")) {
                        OperacionCajaForm egreso = new OperacionCajaForm(MovBanco.class, TipoPago.EGRESO);
                        egreso.setName("MovBancoE");
                        egreso.setTitle("Egresos de Banco");
                        egreso.setMaximizable(false);
                        egreso.setIconifiable(false);
                        egreso.setClosable(false);
                        ((BasicInternalFrameUI) egreso.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(egreso.getTitle(), icon, egreso);
                        egreso.setFrameIcon(icon);
                        egreso.pack();
                        egreso.setVisible(true);
                        try {
                            egreso.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnPermisos1":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListDetailForm.class, "PermisosRep")) {
                            // User groups are the masters and their report permissions the
                            // details.
                            ListDetailForm grupos = new ListDetailForm("Grupos de Usuario", "Reportes", 1);
                            PermisosRepTableModel modeloPermisos = new PermisosRepTableModel();
                            grupos.setName("PermisosRep");
                            grupos.setTitle("Reportes por Grupo");
                            grupos.setChangeRow(true);
                            DynamicTableModel modelo = new DynamicTableModel(GrupoUsuarios.class, DBM.getDataBaseManager());
                            // The group list is read-only here, while the Grupos screen builds the
                            // same model editable.
                            modelo.setReadOnly(true);
                            grupos.setDatos(modelo);
                            grupos.setDetalle(modeloPermisos, true);
                            grupos.setFields("idgrupo", "idgrupo");
                            grupos.cargarDatos();
                            grupos.setMaximizable(false);
                            grupos.setIconifiable(false);
                            grupos.setClosable(false);
                            ((BasicInternalFrameUI) grupos.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(grupos.getTitle(), icon, grupos);
                            grupos.setFrameIcon(icon);
                            grupos.setVisible(true);
                            try {
                                grupos.setMaximum(true);
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                    break;
                case "btnGrupos":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListDetailForm.class, "Grupos")) {
                            ListDetailForm grupos = new ListDetailForm("Grupos de Usuario", "Permisos", 1);
                            PermisosGrupoTableModel modeloPermisos = new PermisosGrupoTableModel();
                            grupos.setName("Grupos");
                            grupos.setTitle("Grupos de Usuario");
                            grupos.setChangeRow(true);
                            // The group list is editable here, with a TipoUsuario combo on its
                            // tipo column, and the details are the group's permissions.
                            grupos.setDatos(new DynamicTableModel(GrupoUsuarios.class, DBM.getDataBaseManager()));
                            grupos.setDetalle(modeloPermisos, true);
                            grupos.setComboBox(1, TipoUsuario.class, "tipo");
                            grupos.setFields("idgrupo", "idgrupo");
                            grupos.cargarDatos();
                            grupos.setMaximizable(false);
                            grupos.setIconifiable(false);
                            grupos.setClosable(false);
                            ((BasicInternalFrameUI) grupos.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(grupos.getTitle(), icon, grupos);
                            grupos.setFrameIcon(icon);
                            grupos.setVisible(true);
                            try {
                                grupos.setMaximum(true);
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                    break;
                case "btnVendedores":    
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{          
                        // There is no isOpen check, so each command on code 1 opens another
                        // Vendedores window.
                        DynamicTableModel modelovd = new DynamicTableModel(Vendedores.class, DBM.getDataBaseManager());
                        ListForm vendedores = new ListForm(modelovd);  
                        vendedores.setComboBox(Tools.getObjectList(Usuarios.class), "idusuario");
                        vendedores.setComboBox(Tools.getObjectList(Comisiones.class), "idcomision");
                        vendedores.setComboBox(TipoEstado.class, "estado");
                        modelovd.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                        // endetalle gets a TipoOpcion combo and a NO parameter, the same pattern
                        // as estado.
                        vendedores.setComboBox(TipoOpcion.class, "endetalle");
                        modelovd.setParameterField("endetalle", TipoOpcion.NO.getValue());
                        vendedores.setName("Vendedores");
                        vendedores.setTitle("Definición de Vendedores");
                        vendedores.cargarDatos();
                        vendedores.setFrameIcon(icon);
                        MainForm.getInstance().addJIF(vendedores);
                    }          
                    break;
                case "btnDatosVarios":    
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{ 
                        // There is no isOpen check, so each command on code 1 opens another Datos
                        // Varios window.
                        DatosVariosTableModel modeldv = new DatosVariosTableModel();
                        ListForm datosvr = new ListForm(modeldv);
                        modeldv.cargarDatos();
                        datosvr.setName("DatosVarios");
                        datosvr.setTitle("Datos Varios");  
                        datosvr.setComboBox(TipoDatos.class, "tipo");
                        // Only the clients, sales and purchases groups can be chosen for
                        // miscellaneous data.
                        DynamicComboModel combomodel = new DynamicComboModel();
                        combomodel.addData(TipoGrupo.CLIENTES);
                        combomodel.addData(TipoGrupo.VENTAS);  
                        combomodel.addData(TipoGrupo.COMPRAS);  
                        datosvr.setComboBox(combomodel, "grupo");
                        datosvr.setComboBox(TipoEstado.class, "estado");
                        modeldv.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                        datosvr.setFrameIcon(icon);
                        MainForm.getInstance().addJIF(datosvr);
                    }              
                    break;                     
                case "btnConciliacion":  
                    if(!MainForm.getInstance().isOpen(OperacionesForm.class, "Conciliacion")){
                        OperacionesForm conciliacion = new OperacionesForm(TipoOperacion.CONCILIACION);
                        conciliacion.setName("Conciliacion");
                        conciliacion.setTitle("Conciliación de Inventario");
                        conciliacion.setMaximizable(false);
                        conciliacion.setIconifiable(false);
                        conciliacion.setClosable(false);
                        ((BasicInternalFrameUI) conciliacion.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(conciliacion.getTitle(), icon, conciliacion);
                        conciliacion.setFrameIcon(icon);
                        conciliacion.pack();
                        conciliacion.setVisible(true);
                        try {
                            conciliacion.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnConciliacionBc":  
                    if(!MainForm.getInstance().isOpen(ConciliacionForm.class,"ConciliacionBc")){
                        // A separate ConciliacionForm, named ConciliacionBc, handles the bank
                        // reconciliation.
                        ConciliacionForm conciliacion = new ConciliacionForm();
                        conciliacion.setName("ConciliacionBc");
                        conciliacion.setTitle("Conciliacion Bancos");
                        conciliacion.setMaximizable(false);
                        conciliacion.setIconifiable(false);
                        conciliacion.setClosable(false);
                        ((BasicInternalFrameUI) conciliacion.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(conciliacion.getTitle(), icon, conciliacion);
                        conciliacion.setFrameIcon(icon);
                        conciliacion.pack();
                        conciliacion.setVisible(true);
                        try {
                            conciliacion.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }
                    }
                    break;
                case "btnCuentasBc":
                    if (Sistema.getInstance().getCodigoDB() != 1) {
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        if (!MainForm.getInstance().isOpen(ListForm.class, "CuentasBc")) {
                            // Accounts use the Bancos entity, each linked to an Entidades row
                            // through the identidad combo.
                            DynamicTableModel modelo = new DynamicTableModel(Bancos.class, DBM.getDataBaseManager());
                            ListForm cuentas = new ListForm(modelo);
                            cuentas.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Entidades.class))), "identidad");
                            cuentas.setComboBox(TipoEstado.class, "estado");
                            modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            cuentas.setName("CuentasBc");
                            cuentas.setTitle("Definición de Cuentas");
                            cuentas.cargarDatos();
                            cuentas.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(cuentas);
                        }
                    }
                    break;                                    
                case "btnCuentasCr1": //CUENTAS POR PAGAR
                    if(!MainForm.getInstance().isOpen(CuentasForm.class, "CuentasCr1")){      
                        // CuentasForm takes its table model: CuentasPTableModel here and
                        // CuentasCTableModel for btnCuentasCr2.
                        CuentasForm cuentasp = new CuentasForm(new CuentasPTableModel());
                        cuentasp.setName("CuentasCr1");
                        cuentasp.setTitle("Cuentas Por Pagar");
                        cuentasp.setMaximizable(false);
                        cuentasp.setIconifiable(false);
                        cuentasp.setClosable(false);
                        ((BasicInternalFrameUI) cuentasp.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(cuentasp.getTitle(), icon, cuentasp);
                        cuentasp.setFrameIcon(icon);
                        cuentasp.pack();
                        cuentasp.setVisible(true);
                        try {
                            cuentasp.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }  
                    }
                    break;
                case "btnCuentasCr2": //CUENTAS POR COBRAR
                    if(!MainForm.getInstance().isOpen(CuentasForm.class, "CuentasCr2")){      
                        CuentasForm cuentasc = new CuentasForm(new CuentasCTableModel());
                        cuentasc.setName("CuentasCr2");
                        cuentasc.setTitle("Cuentas por Cobrar");
                        cuentasc.setMaximizable(false);
                        cuentasc.setIconifiable(false);
                        cuentasc.setClosable(false);
                        ((BasicInternalFrameUI) cuentasc.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(cuentasc.getTitle(), icon, cuentasc);
                        cuentasc.setFrameIcon(icon);
                        cuentasc.pack();
                        cuentasc.setVisible(true);
                        try {
                            cuentasc.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }  
                    }
                    break;
                case "btnIndicadores":    
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{ 
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Indicadores")){             
                            DynamicTableModel modelo = new DynamicTableModel(Indicadores.class, DBM.getDataBaseManager());
                            ListForm indicadores = new ListForm(modelo);
                            indicadores.setName("Indicadores");
                            indicadores.setTitle("Indicadores");
                            indicadores.setComboBox(TipoIndicador.class, "tipo");
                            indicadores.setComboBox(TipoEstado.class, "estado");
                            indicadores.cargarDatos();
                            indicadores.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(indicadores);
                        }
                    }              
                    break;
                case "btnFamilias":                
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{  
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Familias")){                 
                            DynamicTableModel modelo = new DynamicTableModel(Familias.class, DBM.getDataBaseManager());
                            ListForm familias = new ListForm(modelo);
                            familias.setName("Familias");
                            // The title follows the configured family label, "Familia" by default.
                            familias.setTitle(Sistema.getInstance().getFamiliaDescrip());
                            familias.cargarDatos();
                            familias.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(familias);
                        }
                    }
                    break;
                case "btnClientes":           
                    {
                        // There is no isOpen check, so each command adds another Clientes tab.
                        DynamicTableModel modelocli = new DynamicTableModel(Clientes.class, DBM.getDataBaseManager());
                        DatosClientesTableModel modelodatos = new DatosClientesTableModel();
                        ListDetailForm clientes = new ListDetailForm("Clientes", "Otros Datos", 3);
                        clientes.setName("Clientes");
                        clientes.setTitle("Clientes");
                        clientes.setFields("idcliente", "idcliente");
                        clientes.setDatos(modelocli, Sistema.getInstance().isAsterisco());
                        clientes.setDetalle(modelodatos);
                        SearchLocalidadesTableModel locs = new SearchLocalidadesTableModel(DBM.getDataBaseManager());
                        locs.setModelName("SearchLocs");
                        SearchCellEditor editord = new SearchCellEditor(locs, 1);
                        editord.setSize(300, 200);
                        locs.cargarDatos();
                        clientes.setEditor(1, editord, "idlocalidad");
                        // Detail rows pick a Dato from the DatosVarios rows. The master has a
                        // search editor for idlocalidad and a combo for idtipo.
                        clientes.setEditor(2, new DefaultCellEditor(new JComboBox(Tools.getObjectList(DatosVarios.class))), "Dato");
                        clientes.setEditor(1, new DefaultCellEditor(new JComboBox(Tools.getObjectList(TiposClientes.class))), "idtipo");
                        // Client state uses TipoEstadoC rather than the TipoEstado used elsewhere.
                        clientes.setComboBox(1, TipoEstadoC.class, "estado");
                        modelocli.setParameterField("estado", TipoEstadoC.HABILITADO.getValue());
                        clientes.cargarDatos();
                        clientes.setMaximizable(false);
                        clientes.setIconifiable(false);
                        clientes.setClosable(false);
                        ((BasicInternalFrameUI) clientes.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(clientes.getTitle(), icon, clientes);
                        clientes.setFrameIcon(icon);
                        clientes.setVisible(true);
                        try {
                            clientes.setMaximum(true);
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }                
                    break;
                case "btnUnidades":  
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{              
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Unidades")){                  
                            DynamicTableModel modelo = new DynamicTableModel(Unidades.class, DBM.getDataBaseManager());
                            ListForm umedida = new ListForm(modelo);
                            umedida.setName("Unidades");
                            umedida.setTitle("Unidades de Medida");
                            umedida.cargarDatos();
                            umedida.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(umedida);
                        }
                    }
                    break;
                case "btnUnidadesE":  
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{              
                        if(!MainForm.getInstance().isOpen(ListForm.class, "UnidadesE")){                  
                            // Unlike Unidades, this screen adds a TipoEstado combo for estado.
                            DynamicTableModel modelo = new DynamicTableModel(UnidadesEntrega.class, DBM.getDataBaseManager());
                            ListForm uentrega = new ListForm(modelo);
                            uentrega.setName("UnidadesE");
                            uentrega.setTitle("Unidades de Entrega");
                            uentrega.setComboBox(TipoEstado.class, "estado");
                            uentrega.cargarDatos();
                            uentrega.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(uentrega);
                        }
                    }
                    break;
                case "btnLocalidades":      
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{                             
                        // The isOpen check looks for a ListForm while a ListDetailForm is opened.
                        // The check does not match this form's class.
                        if (!MainForm.getInstance().isOpen(ListForm.class, "Localidades")) {
                            DepartamentosTableModel departamentos = new DepartamentosTableModel();
                            MunicipiosTableModel municipios = new MunicipiosTableModel();
                            ListDetailForm localidades = new ListDetailForm("Departamentos", "Municipios", 1);
                            localidades.setName("Localidades");
                            localidades.setTitle("Localidades");
                            localidades.setDatos(departamentos);
                            localidades.setDetalle(municipios);
                            // Links the departamento's idlocalidad to the municipio's idraiz. It
                            // is the only master-detail link in this method whose two field names
                            // differ.
                            localidades.setFields("idlocalidad", "idraiz");
                            localidades.cargarDatos();
                            localidades.setFrameIcon(icon);
                            localidades.setVisible(true);
                            MainForm.getInstance().addJIF(localidades);
                        }
                    }
                    break;                    
                case "btnImpuestos":                            
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{                 
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Impuestos")){                                
                            // Enabled taxes of type NINGUNO created here set iscolimp only at the
                            // next start.
                            DynamicTableModel modelo = new DynamicTableModel(Impuestos.class, DBM.getDataBaseManager());
                            ListForm impuestos = new ListForm(modelo);
                            impuestos.setName("Impuestos");
                            impuestos.setTitle("Definición de Impuestos");
                            impuestos.setComboBox(TipoImpuesto.class, "tipo");
                            impuestos.setComboBox(TipoEstado.class, "estado");
                            impuestos.cargarDatos();
                            impuestos.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(impuestos);
                        }
                    }
                    break;
                case "btnAcerca":                
                    {
                        // The splash image is loaded from the classpath root under /img.
                        Image image = new ImageIcon(StarBusiness.class.getResource("/img/Splash.jpg")).getImage();
                        // AboutForm gets a null parent and true. It then gets the image with a
                        // black color and a text position of 30 by 300.
                        AboutForm acercaform = new AboutForm(null, true);
                        acercaform.setImage(image, Color.BLACK);
                        acercaform.setTextLocation(30, 300);
                        // With plugins loaded, the about box lists them as "name: version",
                        // separated by ", ". Otherwise it shows the product line text.
                        if(SBSesion.getInstance().getPluginsList() != null && !SBSesion.getInstance().getPluginsList().isEmpty()){ 
                            String plugins = "";
                            // For example, two plugins A at 1.0 and B at 2.0 give "A: 1.0, B:
                            // 2.0". The separator is added before every entry except the first.
                            for(PluginForm plugin : SBSesion.getInstance().getPluginsList()){
                                if(!plugins.isEmpty()){
                                    plugins += ", ";
                                }
                                plugins += plugin.getPluginName()+": "+plugin.getVersion();
                            }
                            acercaform.setText("Versión "+getInstance().VERSION, plugins, "www.vendor.example, soporte@vendor.example", "VENDOR 2024");
                        }else{
                            acercaform.setText("Versión "+getInstance().VERSION, "STARBUSINESS", "www.vendor.example, soporte@vendor.example", "VENDOR 2022");
                        }
                        acercaform.setVisible(true);
                    }
                    break;
                case "btnAyuda":             
                    {
                        // The selected frame is cast to InternalForm, so any other frame type
                        // selected on the desktop throws here. With no selected frame, nothing
                        // happens.
                        InternalForm activo = (InternalForm) MainForm.getInstance().getJPFrames().getSelectedFrame();
                        // The names "Propiedades" and "Precios" match the names given to those
                        // screens below. The help text describes the variables allowed in the
                        // stock formula and the price formula.
                        if (activo != null && "Propiedades".equals(activo.getName())) {
                            String descrip;
                            descrip = "Variables Formula Stock Almacen: \n    Ct = Consumo total\n    Cp = Consumo promedio\n    Cmx = Consumo maximo\n    Cmn = Consumo minimo\n    E = Existencia\n    f = Frecuencia (Dias que hubo consumo)\n    t = Dias calculados\n    Te = Tiempo de entrega (Dias que tarda el Proveedor)\n    Ts = Tiempo de solicitud (Dias para realizar una Orden de Compra)\n    Formula 1 se asigna a Stock Minimo, Formula 2 se asigna a Stock Maximo\n    Ej.   Cp*Te, Cp*(Te+Ts)\n";
                            JOptionPane.showMessageDialog(null, descrip, "Ayuda Propiedades", JOptionPane.QUESTION_MESSAGE);
                        } else if (activo != null && "Precios".equals(activo.getName())) {
                            String descrip;
                            descrip = "Variables Formula Precio: \n    Precio Tipo DESCUENTO\n    c = Cantidad\n    f = Filas\n    p = Precio\n    pmn = Precio menor\n    ||  Operador Logico OR(O)\n    &&  Operador Logico AND(Y)\n    ==  Operador de Compración igual a\n    <  Operador de Compración menor que\n    >  Operador de Compración mayor que\n    Formula condicional, Ej. (c==2) && (f==2)";
                            JOptionPane.showMessageDialog(null, descrip, "Ayuda Precios", JOptionPane.QUESTION_MESSAGE);
                        } else if (activo != null) {
                            // Any other InternalForm handles help itself, through its evento
                            // method with "Ayuda".
                            activo.evento("Ayuda");
                        }
                    }
                    break;
                case "btnPropiedades":                              
                    // This is the screen whose name the help command checks for.
                    if(!MainForm.getInstance().isOpen(SpanForm.class, "Propiedades")) {                          
                        PropiedadesSpanModel modelo = new PropiedadesSpanModel();
                        SpanForm propiedades = new SpanForm(modelo);
                        modelo.cargarDatos();
                        propiedades.setName("Propiedades");
                        propiedades.setTitle("Propiedades del Sistema");
                        propiedades.setFrameIcon(icon);
                        // Opened at a fixed 800 by 575 size on the desktop.
                        propiedades.setSize(800, 575);
                        MainForm.getInstance().addJIF(propiedades);
                    }
                    break;
                case "btnTema":
                    // The input dialog lists every TipoTema value and returns the chosen element,
                    // so the cast to TipoTema holds.
                    TipoTema[] themes = TipoTema.values();
                    TipoTema theme = (TipoTema) JOptionPane.showInputDialog(
                        null,
                        "Seleccione una opcion",
                        "Temas",
                        JOptionPane.INFORMATION_MESSAGE,
                        null,
                        themes,
                        null);
                    // Cancelling the dialog returns null and leaves the theme unchanged. A chosen
                    // theme is saved in the session and applies only after a restart.
                    if (theme != null) {
                        SBSesion.getInstance().setTheme(theme);
                        JOptionPane.showMessageDialog(null, "Es necesario reiniciar StarBusiness para cambiar la Apariencia.", "Aviso", JOptionPane.WARNING_MESSAGE);
                    }
                    break;
                case "busquedaProductos":
                    // Also reached when the plain string "busquedaProductos" is passed as the
                    // command.
                    busquedaProductos();
                    break;
                case "btnSalir": //SALIR DEL SISTEMA
                    // The log entry is written before deleteSesion, because it reads the user and
                    // terminal from the session that is about to be deleted. System.exit does not
                    // return, so the break after it is never reached.
                    SistemaSTM.getInstance().guardarBitacora(SBSesion.getInstance().getUsuario(), SBSesion.getInstance().getTerminal(), null, null, "Cierre de Sesión");            
                    SBSesion.getInstance().deleteSesion();
                    System.exit(0);
                    break;                
                case "btnImportar": //IMPORTAR DATOS                   
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ImportForm.class, "Importar")) {
                            ImportForm importar = new ImportForm();
                            importar.setName("Importar");
                            importar.setTitle("Importación de Datos");
                            importar.setMaximizable(false);
                            importar.setIconifiable(false);
                            importar.setClosable(false);
                            ((BasicInternalFrameUI) importar.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(importar.getTitle(), icon, importar);
                            importar.setFrameIcon(icon);
                            importar.pack();
                            importar.setVisible(true);
                            try {
                                importar.setMaximum(true); //Maximized the window
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                JOptionPane.showMessageDialog(null, ex.toString());
                            }  
                        }
                    }
                    break;
                case "btnExportar": //EXPORTAR DATOS
                    // Checks for an ExportForm named "Exportar", the form opened below.
                    if(!MainForm.getInstance().isOpen(ExportForm.class, "Exportar")) {
                        // Unlike Importar, export is not limited to code 1.
                        ExportForm exportar = new ExportForm(); 
                        exportar.setName("Exportar");
                        exportar.setTitle("Exportación de Datos");
                        exportar.setMaximizable(false);
                        exportar.setIconifiable(false);
                        exportar.setClosable(false);
                        ((BasicInternalFrameUI) exportar.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(exportar.getTitle(), icon, exportar);
                        exportar.setFrameIcon(icon);
                        exportar.pack();
                        exportar.setVisible(true);
                        try {
                            exportar.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }  
                    }
                    break;
                case "btnImpresora":    //ASIGNAR IMPRESORA                        
                    // The printers window gets no name, and there is no isOpen check, so every
                    // command opens a new one.
                    ImpresorasTableModel modelPrinters = new ImpresorasTableModel();
                    ListForm impresoras = new ListForm(modelPrinters);
                    modelPrinters.cargarDatos();
                    impresoras.setTitle("Asignacion de Impresoras");
                    // The Documento column offers the list that Tools returns for "docs".
                    impresoras.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList("docs"))), "Documento");   
                    // Print layout files may be .jasper or .xdco here. The Documentos screen
                    // accepts .jasper only.
                    impresoras.setEditor(new FileChooserCellEditor(new FileNameExtensionFilter("Archivos de Impresión", "jasper", "xdco")), "Doco");
                    // The Impresora column is edited through PrinterJobCellEditor.
                    impresoras.setEditor(new PrinterJobCellEditor(), "Impresora");                                    
                    impresoras.setVisible(true); 
                    impresoras.setFrameIcon(icon); 
                    MainForm.getInstance().addJIF(impresoras);
                    break;
                case "btnStock":    //STOCK ALMACEN     
                    if(!MainForm.getInstance().isOpen(ListDetailForm.class, "Stock")){           
                        // Articulos products are the masters, and their per-warehouse stock rows
                        // are the detail, linked on idproducto.
                        ReadProductosTableModel modelo = new ReadProductosTableModel(Articulos.class);
                        StockAlmacenTableModel modeloStock = new StockAlmacenTableModel();
                        ListDetailForm stockalmacen = new ListDetailForm("Productos", "Stock Almacen", 1);
                        stockalmacen.setName("Stock");
                        stockalmacen.setTitle("Stock Almacen");
                        stockalmacen.setFields("idproducto","idproducto");
                        stockalmacen.setDatos(modelo);
                        stockalmacen.setDetalle(modeloStock);
                        // Almacen gets a combo and Proveedor a combo editor, both filled with rows
                        // fetched at this moment.
                        stockalmacen.setComboBox(2, Tools.getObjectList(Almacenes.class), "Almacen");
                        stockalmacen.setEditor(2, new DefaultCellEditor(new JComboBox(Tools.getObjectList(Proveedores.class))), "Proveedor");
                        stockalmacen.cargarDatos();
                        stockalmacen.setMaximizable(false);
                        stockalmacen.setIconifiable(false);
                        stockalmacen.setClosable(false);
                        ((BasicInternalFrameUI) stockalmacen.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(stockalmacen.getTitle(), icon, stockalmacen);
                        stockalmacen.setFrameIcon(icon);
                        stockalmacen.pack();
                        stockalmacen.setVisible(true);
                        try {
                            stockalmacen.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }          
                    }
                    break;
                case "btnProduccion":    //PRODUCCION                         
                    // Production opens only after a production type other than NINGUNO is
                    // configured.
                    if(Sistema.getInstance().getProduccion() != TipoProduccion.NINGUNO){
                        if(!MainForm.getInstance().isOpen(ProduccionForm.class, "Produccion")){
                            ProduccionForm produccion = new ProduccionForm();
                            produccion.setName("Produccion");
                            produccion.setTitle("Producción");
                            produccion.setMaximizable(false);
                            produccion.setIconifiable(false);
                            produccion.setClosable(false);
                            ((BasicInternalFrameUI) produccion.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(produccion.getTitle(), icon, produccion);
                            produccion.setFrameIcon(icon);
                            produccion.pack();
                            produccion.setVisible(true);
                            try {
                                produccion.setMaximum(true); //Maximized the window
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                JOptionPane.showMessageDialog(null, ex.toString());
                            }
                        }
                    }else{
                        JOptionPane.showMessageDialog(null, "No se ha definido el Tipo de Producción", "Aviso", JOptionPane.WARNING_MESSAGE);
                    }
                    break;
                case "btnPrecios":         
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Precios")){                        
                            // Price types get tipo and estado combos, an idraiz combo listing the
                            // Precios rows, and editors for idtipoc and idmoneda.
                            DynamicTableModel preciosModel = new DynamicTableModel(Precios.class, DBM.getDataBaseManager());                                    
                            ListForm precios = new ListForm(preciosModel);   
                            precios.setName("Precios");
                            precios.setTitle("Precios");
                            precios.setComboBox(TipoPrecio.class, "tipo");
                            precios.setComboBox(TipoEstado.class, "estado");
                            precios.setComboBox(Tools.getObjectList(Precios.class), "idraiz");  
                            preciosModel.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            precios.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(TiposClientes.class))), "idtipoc");   
                            precios.setEditor(new DefaultCellEditor(new JComboBox(Tools.getObjectList(Monedas.class))), "idmoneda");
                            precios.cargarDatos();
                            precios.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(precios);       
                        }
                    }
                    break;
                case "btnCostos":                           
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Costos")){   
                            DynamicTableModel modelo = new DynamicTableModel(Costos.class, DBM.getDataBaseManager());
                            ListForm costos = new ListForm(modelo);
                            costos.setName("Costos");
                            costos.setTitle("Definición de Costos");
                            costos.setComboBox(TipoCosto.class, "tipo");
                            costos.cargarDatos();
                            costos.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(costos);
                        }
                    }
                    break;
                case "btnInsumos":                           
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Insumos")){   
                            // Insumos use a Familias search editor like the product screens, plus
                            // combos for unit and tax.
                            DynamicTableModel modelo = new DynamicTableModel(Insumos.class, DBM.getDataBaseManager());
                            ListForm insumos = new ListForm(modelo, Sistema.getInstance().isAsterisco());
                            ListTableModel familias = new ListTableModel(Familias.class, DBM.getDataBaseManager());     
                            familias.setModelName("SearchFamilias");
                            SearchCellEditor editorFam = new SearchCellEditor(familias, 1);
                            editorFam.setSize(250, 200);
                            familias.cargarDatos();
                            insumos.setComboBox(TipoEstado.class, "estado");
                            modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            insumos.setEditor(editorFam, "idfamilia");
                            insumos.setComboBox(Tools.getObjectList(Unidades.class), "idunidad");
                            insumos.setComboBox(Tools.getObjectList(Impuestos.class), "idimpuesto");
                            insumos.setName("Insumos");
                            insumos.setTitle("Insumos");       
                            insumos.cargarDatos();
                            insumos.setMaximizable(false);
                            insumos.setIconifiable(false);
                            insumos.setClosable(false);
                            ((BasicInternalFrameUI) insumos.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(insumos.getTitle(), icon, insumos);
                            insumos.setFrameIcon(icon);
                            insumos.pack();
                            insumos.setVisible(true);
                            try {
                                insumos.setMaximum(true); //Maximized the window
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                JOptionPane.showMessageDialog(null, ex.toString());
                            }       
                        }
                    }
                    break;
                case "btnArticulos":
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListDetailForm.class, "Articulos")){
                            ArticulosTableModel modelo = new ArticulosTableModel();
                            AsignacionPreciosATableModel modeloDet = new AsignacionPreciosATableModel();
                            String pathimage = Sistema.getInstance().getPathImgPro();
                            // An empty image path becomes null before it reaches the form.
                            if(pathimage.isEmpty()){
                                pathimage = null;
                            }
                            ListDetailForm articulos = new ListDetailForm("Articulos", "Precios", 4, pathimage);    
                            // ArticuloSpanModel is attached as the object model. Derivados and
                            // Servicios attach their own span models.
                            articulos.setObjectModel(new ArticuloSpanModel());
                            ListTableModel familias = new ListTableModel(Familias.class, DBM.getDataBaseManager());     
                            ListTableModel marcas = new ListTableModel(Marcas.class, DBM.getDataBaseManager());     
                            ListTableModel categorias = new ListTableModel(Categorias.class, DBM.getDataBaseManager());     
                            articulos.setAddData(true);
                            familias.setModelName("SearchFamilias");
                            marcas.setModelName("SearchMarcas");
                            categorias.setModelName("SearchCategorias");
                            SearchCellEditor editorFam = new SearchCellEditor(familias, 1);
                            SearchCellEditor editorMar = new SearchCellEditor(marcas, 1);
                            SearchCellEditor editorCat = new SearchCellEditor(categorias, 1);
                            editorFam.setSize(250, 200);
                            editorMar.setSize(250, 200);
                            editorCat.setSize(250, 200);
                            familias.cargarDatos();
                            marcas.cargarDatos();
                            categorias.cargarDatos();
                            articulos.setName("Articulos");
                            articulos.setTitle("Articulos");
                            articulos.setFields("idproducto","idproducto");
                            articulos.setDatos(modelo, Sistema.getInstance().isAsterisco());
                            articulos.setEditor(1, editorFam, Sistema.getInstance().getFamiliaDescrip());
                            articulos.setEditor(1, editorMar, "Marca");
                            articulos.setEditor(1, editorCat, Sistema.getInstance().getCategoriaDescrip());
                            // The classification column appears only when a classification label
                            // is configured.
                            if(Sistema.getInstance().getClaseDescrip() != null){
                                ListTableModel clases = new ListTableModel(Clasificaciones.class, DBM.getDataBaseManager());
                                clases.setModelName("SearchClases");
                                SearchCellEditor editorCla = new SearchCellEditor(clases, 1);
                                editorCla.setSize(250, 200);
                                clases.cargarDatos();
                                articulos.setEditor(1, editorCla, Sistema.getInstance().getClaseDescrip());
                            }
                            articulos.setDetalle(modeloDet); 
                            // The tax combo goes on the product table in every case; only the unit
                            // column depends on TipoUnidades.
                            articulos.setComboBox(1, Tools.getObjectList(Impuestos.class), "Impuesto");
                            // Units attach to the product table for POR_PRODUCTO, to the price
                            // detail for POR_PRECIO, and are left out for any other unit type.
                            if(Sistema.getInstance().getTipoUnidades() == TipoUnidades.POR_PRODUCTO){
                                articulos.setComboBox(1, Tools.getObjectList(Unidades.class), "Unidad Medida");
                            }else if(Sistema.getInstance().getTipoUnidades() == TipoUnidades.POR_PRECIO){
                                articulos.setComboBox(2, Tools.getObjectList(Unidades.class), "UMedida");
                            }
                            // The price detail's Descripción column lists the Precios rows.
                            articulos.setComboBox(2, Tools.getObjectList(Precios.class), "Descripción");
                            articulos.setComboBox(1, TipoEstado.class, "estado");
                            modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            // Both the Articulos and Derivados detail models set "preo" to false.
                            modeloDet.setParameterField("preo", false);
                            articulos.cargarDatos();
                            articulos.setMaximizable(false);
                            articulos.setIconifiable(false);
                            articulos.setClosable(false);
                            ((BasicInternalFrameUI) articulos.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(articulos.getTitle(), icon, articulos);
                            articulos.setFrameIcon(icon);
                            articulos.setVisible(true);        
                            try {
                                articulos.setMaximum(true); //Maximized the window
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                            }                                                                     
                        } 
                    }
                    break;
                case "btnMarcas":                           
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Marcas")){                        
                            DynamicTableModel modelo = new DynamicTableModel(Marcas.class, DBM.getDataBaseManager());
                            ListForm marcas = new ListForm(modelo);
                            marcas.setName("Marcas");
                            marcas.setTitle("Marcas");
                            marcas.cargarDatos();
                            marcas.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(marcas);
                        }
                    }
                    break;
                case "btnSubProductos":                           
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        // Checks for SubProducto, the same name set below.
                        if(!MainForm.getInstance().isOpen(ListForm.class, "SubProducto")){                        
                            DynamicTableModel modelo = new DynamicTableModel(SubProductos.class, DBM.getDataBaseManager());
                            ListForm subproductos = new ListForm(modelo, Sistema.getInstance().isAsterisco());
                            ListTableModel familias = new ListTableModel(Familias.class, DBM.getDataBaseManager());     
                            familias.setModelName("SearchFamilias");
                            // This search editor is built without the column argument the other
                            // search editors take.
                            SearchCellEditor editorFam = new SearchCellEditor(familias);
                            editorFam.setSize(250, 200);
                            familias.cargarDatos();
                            // The estado parameter is set without a matching combo box on this
                            // screen.
                            modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            subproductos.setEditor(editorFam, "idfamilia");
                            subproductos.setComboBox(Tools.getObjectList(Unidades.class), "idunidad");
                            subproductos.setName("SubProducto");
                            subproductos.setTitle("Sub-Productos");
                            subproductos.cargarDatos();
                            subproductos.setMaximizable(false);
                            subproductos.setIconifiable(false);
                            subproductos.setClosable(false);
                            ((BasicInternalFrameUI) subproductos.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(subproductos.getTitle(), icon, subproductos);
                            subproductos.setFrameIcon(icon);
                            subproductos.pack();
                            subproductos.setVisible(true);                        
                            try {
                                subproductos.setMaximum(true); //Maximized the window
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                JOptionPane.showMessageDialog(null, ex.toString());
                            }
                        }
                    }
                    break;
                case "btnSeries":                    
                    {
                        // There is no isOpen check and no pack: the form is shown and then added
                        // as a tab, selected and maximized.
                        MovSerieForm movserie = new MovSerieForm();
                        movserie.setName("KardexSerie");
                        movserie.setTitle("Kardex Serie");        
                        movserie.setVisible(true);                        
                        movserie.setMaximizable(false);
                        movserie.setIconifiable(false);
                        movserie.setClosable(false);         
                        movserie.setFrameIcon(icon);
                        ((BasicInternalFrameUI) movserie.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(movserie.getTitle(), icon, movserie);           
                        try {
                            movserie.setSelected(true);
                            movserie.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                        }  
                    }
                    break;
                case "btnTraspasos":                                   
                    if(!MainForm.getInstance().isOpen(OperacionesForm.class, "Traspaso")) {                        
                        // Built from the Traspasos class rather than from an operation type. Its
                        // _bsq name follows the same pattern as Entrada.
                        OperacionesForm traspaso = new OperacionesForm(Traspasos.class);
                        traspaso.setName("Traspaso_bsq");
                        traspaso.setTitle("Traslado de Invetario");
                        traspaso.setMaximizable(false);
                        traspaso.setIconifiable(false);
                        traspaso.setClosable(false);
                        ((BasicInternalFrameUI) traspaso.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(traspaso.getTitle(), icon, traspaso);
                        traspaso.setFrameIcon(icon);
                        traspaso.pack();
                        traspaso.setVisible(true);                      
                        try {
                            traspaso.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        } 
                    }
                    break;    
                case "btnDerivados":     
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListDetailForm.class, "Derivados")){                        
                            DerivadosTableModel modelo = new DerivadosTableModel();
                            // AsignacionPreciosTableModel is shared by Derivados and Servicios,
                            // which pass different entity classes.
                            AsignacionPreciosTableModel modeloDet = new AsignacionPreciosTableModel(Derivados.class);    
                            String pathimage = Sistema.getInstance().getPathImgPro();
                            if(pathimage.isEmpty()){
                                pathimage = null;
                            }
                            ListDetailForm derivados = new ListDetailForm("Derivados", "Precios", 4, pathimage);  
                            derivados.setObjectModel(new DerivadoSpanModel());
                            // The Producto Base column searches articles through a 400 by 200
                            // popup.
                            ReadArticulosTableModel artic = new ReadArticulosTableModel();
                            SearchCellEditor editorArt = new SearchCellEditor(artic, 1);
                            editorArt.setSize(400, 200);
                            artic.cargarDatos();
                            derivados.setName("Derivados");
                            derivados.setTitle("Derivados");
                            derivados.setFields("idproducto","idproducto");
                            derivados.setDatos(modelo, Sistema.getInstance().isAsterisco()); 
                            derivados.setEditor(1, editorArt, "Producto Base");
                            derivados.setDetalle(modeloDet);
                            derivados.setComboBox(1, Tools.getObjectList(Unidades.class), "Unidad Medida"); 
                            derivados.setComboBox(2, Precios.class, "Descripción");              
                            derivados.setComboBox(1, TipoEstado.class, "estado");            
                            modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            modeloDet.setParameterField("preo", false);           
                            derivados.cargarDatos();
                            derivados.setMaximizable(false);
                            derivados.setIconifiable(false);
                            derivados.setClosable(false);         
                            ((BasicInternalFrameUI) derivados.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(derivados.getTitle(), icon, derivados);
                            derivados.setFrameIcon(icon);
                            derivados.setVisible(true);                        
                            try {
                                derivados.setMaximum(true); //Maximized the window
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                            }      
                        }
                    }
                    break;
                case "btnServicios":      
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListDetailForm.class, "Servicios")){     
                            ServiciosTableModel modelo = new ServiciosTableModel();
                            AsignacionPreciosTableModel modeloDet = new AsignacionPreciosTableModel(Servicios.class);    
                            // Servicios gets no image path argument, unlike Articulos and
                            // Derivados.
                            ListDetailForm servicios = new ListDetailForm("Servicios", "Precios", 3);  
                            servicios.setObjectModel(new ServicioSpanModel());
                            ListTableModel familias = new ListTableModel(Familias.class, DBM.getDataBaseManager());     
                            familias.setModelName("SearchFamilias");
                            SearchCellEditor editorFam = new SearchCellEditor(familias, 1);
                            editorFam.setSize(250, 200);
                            familias.cargarDatos();
                            ListTableModel categorias = new ListTableModel(Categorias.class, DBM.getDataBaseManager());     
                            categorias.setModelName("SearchCategorias");
                            SearchCellEditor editorCat = new SearchCellEditor(categorias, 1);
                            editorCat.setSize(250, 200);
                            categorias.cargarDatos();
                            servicios.setName("Servicios");
                            servicios.setTitle("Servicios");
                            servicios.setFields("idproducto","idproducto");
                            servicios.setDatos(modelo, Sistema.getInstance().isAsterisco()); 
                            servicios.setDetalle(modeloDet); 
                            // getFamiliaDescrip and getCategoriaDescrip fall back to fixed labels
                            // and never return null, so these editors are always added.
                            if(Sistema.getInstance().getFamiliaDescrip() != null){
                                servicios.setEditor(1, editorFam, Sistema.getInstance().getFamiliaDescrip());
                            }
                            if(Sistema.getInstance().getCategoriaDescrip() != null){
                                servicios.setEditor(1, editorCat, Sistema.getInstance().getCategoriaDescrip());
                            }
                            servicios.setComboBox(1, Tools.getObjectList(Impuestos.class),"Impuesto");
                            servicios.setComboBox(2, Precios.class, "Descripción");
                            servicios.setComboBox(1, TipoEstado.class, "Estado");
                            modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            modeloDet.setParameterField("preo", false);
                            servicios.cargarDatos();
                            servicios.setMaximizable(false);
                            servicios.setIconifiable(false);
                            servicios.setClosable(false);
                            ((BasicInternalFrameUI) servicios.getUI()).setNorthPane(null);
                            MainForm.getInstance().getXTabbedPane().addTab(servicios.getTitle(), icon, servicios);
                            servicios.setFrameIcon(icon);
                            servicios.setVisible(true);                        
                            try {
                                servicios.setMaximum(true); //Maximized the window
                                MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                            } catch (PropertyVetoException ex) {
                                Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                            }  
                        }
                    }
                    break;
                case "btnFrases":           
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Frases")){              
                            // FrasesTableModel takes the DBM manager directly.
                            FrasesTableModel modelo = new FrasesTableModel(DBM.getDataBaseManager());
                            ListForm frases = new ListForm(modelo);
                            frases.setName("Frases");
                            frases.setTitle("Definición de Frases");   
                            frases.setComboBox(TipoEstado.class, "estado");
                            frases.cargarDatos();
                            frases.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(frases);
                        }
                    }        
                    break;
                case "btnGastos":
                    if(Sistema.getInstance().getCodigoDB() != 1){
                        JOptionPane.showMessageDialog(null, "Opción disponible solo en Sistema Central.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    }else{
                        if(!MainForm.getInstance().isOpen(ListForm.class, "Gastos")){              
                            DynamicTableModel modelo = new DynamicTableModel(Gastos.class, DBM.getDataBaseManager());
                            ListForm gastos = new ListForm(modelo);
                            gastos.setComboBox(TipoGasto.class, "tipo");   
                            gastos.setComboBox(TipoEstado.class, "estado");
                            modelo.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                            gastos.setName("Gastos");
                            gastos.setTitle("Definición de Gastos");
                            gastos.cargarDatos();
                            gastos.setFrameIcon(icon);
                            MainForm.getInstance().addJIF(gastos);   
                        }
                    }     
                    break;
                case "btnCorte": //CORTE DE CAJA
                    if(!MainForm.getInstance().isOpen(CorteForm.class, "CorteCaja")) {
                        CorteForm cortecaja = new CorteForm();
                        cortecaja.setName("CorteCaja");
                        cortecaja.setTitle("Corte de Caja");        
                        // Shown before it is configured and added as a tab, like Reportes, and
                        // never packed.
                        cortecaja.setVisible(true);                        
                        cortecaja.setMaximizable(false);
                        cortecaja.setIconifiable(false);
                        cortecaja.setClosable(false);
                        ((BasicInternalFrameUI) cortecaja.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(cortecaja.getTitle(), icon, cortecaja);                                                                                     
                        cortecaja.setFrameIcon(icon);
                        try {
                            cortecaja.setSelected(true);
                            cortecaja.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                        }  
                    }              
                    break;
                case "btnInventario":    
                    if(!MainForm.getInstance().isOpen(ListForm.class, "Inventario")){           
                        // The title is set after cargarDatos and before addTab, so the tab shows
                        // whichever title was set last.
                        InventarioTableModel modelo = new InventarioTableModel();
                        ListForm inventario = new ListForm(modelo);            
                        inventario.setName("Inventario");
                        inventario.cargarDatos();   
                        inventario.setTitle("Ubicación");
                        // When expiry dates are tracked, the title and a date chooser replace the
                        // default location view.
                        if(Sistema.getInstance().isFechaVen()){
                            inventario.setTitle("Fechas Vencimiento");               
                            inventario.setDateChooser("Fecha Vencimiento");
                        }                                 
                        inventario.setMaximizable(false);
                        inventario.setIconifiable(false);
                        inventario.setClosable(false);
                        ((BasicInternalFrameUI) inventario.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(inventario.getTitle(), icon, inventario);
                        inventario.setFrameIcon(icon);
                        inventario.pack();
                        inventario.setVisible(true);                        
                        try {
                            inventario.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }          
                    }
                    break;              
                case "btnDespacho":                    
                    {
                        // There is no isOpen check, so each command adds another Entrega de
                        // Productos tab.
                        DespachoForm despachof = new DespachoForm();
                        despachof.setName("Despacho");
                        despachof.setTitle("Entrega de Productos");        
                        despachof.setMaximizable(false);
                        despachof.setIconifiable(false);
                        despachof.setClosable(false);
                        ((BasicInternalFrameUI) despachof.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(despachof.getTitle(), icon, despachof);
                        despachof.setFrameIcon(icon);
                        despachof.pack();
                        despachof.setVisible(true);
                        try {
                            despachof.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            JOptionPane.showMessageDialog(null, ex.toString());
                        }     
                    }
                    break;
                case "btnDocumentos":   
                    {
                        // There is no isOpen check, so each command adds another Documentos tab.
                        DocumentosTableModel modeldc = new DocumentosTableModel();
                        ListForm documentos = new ListForm(modeldc);
                        modeldc.cargarDatos();    
                        documentos.setName("Documentos");
                        documentos.setTitle("Documentos");
                        documentos.setComboBox(TipoDTE.class, "tipodte");
                        documentos.setComboBox(TipoDocumento.class, "tipo");
                        documentos.setComboBox(TipoEstado.class, "estado");
                        // motivoa gets a TipoOpcion combo and a NO parameter, like endetalle on
                        // Vendedores.
                        documentos.setComboBox(TipoOpcion.class, "motivoa"); 
                        modeldc.setParameterField("estado", TipoEstado.HABILITADO.getValue());
                        modeldc.setParameterField("motivoa", TipoOpcion.NO.getValue());
                        documentos.setEditor(new FileChooserCellEditor(new FileNameExtensionFilter("Archivos de Impresión", "jasper")), "doco"); 
                        documentos.setMaximizable(false);
                        documentos.setIconifiable(false);
                        documentos.setClosable(false);         
                        ((BasicInternalFrameUI) documentos.getUI()).setNorthPane(null);
                        MainForm.getInstance().getXTabbedPane().addTab(documentos.getTitle(), icon, documentos);
                        documentos.setFrameIcon(icon);
                        documentos.setVisible(true);                        
                        try {
                            documentos.setMaximum(true); //Maximized the window
                            MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                        } catch (PropertyVetoException ex) {
                            Logger.getLogger(MainForm.class.getName()).log(Level.SEVERE, null, ex);
                        }  
                    }
                    break;                     
                // Each plugin is asked for a form for this command. Forms with no maximize, close
                // or iconify become tabs, and the loop goes on, so later plugins may add more
                // tabs. The first form that has any of those controls goes on the desktop and
                // stops the loop. An empty plugin list does nothing, and only a null list shows
                // the notice.
                default: //PROCESAR PLUGINS
                    if(SBSesion.getInstance().getPluginsList() != null){
                        // Plugins are asked in list order, and each gets this Sistema, the session
                        // and the command name.
                        for(PluginForm plugin : SBSesion.getInstance().getPluginsList()){                    
                            InternalForm plugform = plugin.getInternalForm(Sistema.getInstance(), SBSesion.getInstance(), comando);
                            // A null form means this plugin does not handle the command, and the
                            // next plugin is asked.
                            if(plugform != null){
                                if (!plugform.isMaximizable() && !plugform.isClosable() && !plugform.isIconifiable()) {
                                    ((BasicInternalFrameUI) plugform.getUI()).setNorthPane(null);
                                    MainForm.getInstance().getXTabbedPane().addTab(plugform.getTitle(), icon, plugform);
                                    plugform.setFrameIcon(icon);
                                    plugform.pack();
                                    plugform.setVisible(true);
                                    try {
                                        plugform.setMaximum(true); //Maximized the window
                                        MainForm.getInstance().getXTabbedPane().setSelectedIndex(MainForm.getInstance().getXTabbedPane().getTabCount() - 1);
                                    } catch (PropertyVetoException ex) {
                                        JOptionPane.showMessageDialog(null, ex.toString());
                                    } 
                                }else{
                                    plugform.setVisible(true);
                                    plugform.setFrameIcon(icon);
                                    MainForm.getInstance().addJIF(plugform);   
                                    // This break leaves only the for loop; the break after the
                                    // loop then ends the switch.
                                    break;
                                }
                            } 
                        }
                    }else{
                        JOptionPane.showMessageDialog(null, "Opción en desarrollo");
                    }
                    break;
            }
    }

    /**
     * The search type decides between the quick description search and the full search dialog.
     * Each dialog is disposed once setVisible returns.
     */
    public void busquedaProductos()
    {
        // DESCRIPCION_F1 opens the quick search over Productos. Every other search type opens the
        // full search form.
        if (getInstance().getTipoBusqueda() == TipoBusqueda.DESCRIPCION_F1) {
            // Built with a null parent and null for the two remaining arguments.
            BusquedaRapidaForm busquedarap = new BusquedaRapidaForm(null, Productos.class, null, null);
            // Passing null to setLocationRelativeTo centers the dialog on the screen.
            busquedarap.setLocationRelativeTo(null);
            busquedarap.setVisible(true);
            busquedarap.dispose();
        } else {
            BusquedaForm busquedap = new BusquedaForm(null);                
            busquedap.setLocationRelativeTo(null);
            busquedap.setVisible(true);
            busquedap.dispose();
        }
    }
}
