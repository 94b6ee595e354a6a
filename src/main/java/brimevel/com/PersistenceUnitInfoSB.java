/*
 * Describes a JPA persistence unit in code so the EclipseLink provider can build it from this
 * object. The constructor fixes the unit name and root URL, fills the managed entity class list
 * and creates an empty property set, in that order. Callers can then append classes with addClass
 * and choose one data source. The JTA and non-JTA setters are mutually exclusive: each clears the
 * other and sets the transaction type to match. Every other answer the provider asks for is a
 * fixed value, such as the schema version, cache mode, validation mode and the thread's class
 * loader.
 */
package brimevel.com;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

import org.eclipse.persistence.jpa.PersistenceProvider;

public class PersistenceUnitInfoSB implements PersistenceUnitInfo {

    /**
     * Reported to the provider as the persistence.xml schema version through
     * getPersistenceXMLSchemaVersion.
     */
    public static final String JPA_VERSION = "2.1";
    private final String persistenceUnitName;
    /**
     * Starts as RESOURCE_LOCAL and stays that way until setJtaDataSource runs; each data source
     * setter overwrites it.
     */
    private PersistenceUnitTransactionType transactionType = PersistenceUnitTransactionType.RESOURCE_LOCAL;
    /**
     * Left non-final because setEntityClass assigns it from the constructor; getManagedClassNames
     * returns this same list, so later addClass calls show up in it.
     */
    private List<String> managedClassNames;
    /**
     * Nothing here adds to this list; it is handed out as is, so it stays empty unless a caller
     * adds to the returned list.
     */
    private final List<String> mappingFileNames = new ArrayList<>();
    /**
     * Created empty by setProperties; getProperties returns this same object, so entries a caller
     * puts into it are what the provider sees.
     */
    private Properties properties; // el diccionario datos de la BD
    /**
     * Both data source fields start null, and after either setter runs at most one of them is
     * non-null.
     */
    private DataSource jtaDataSource;
    private DataSource nonJtaDataSource;
    /**
     * Receives each transformer registered through addTransformer, in call order.
     */
    private final List<ClassTransformer> transformers = new ArrayList<>();
    /**
     * The root URL given to the constructor, passed back unchanged by getPersistenceUnitRootUrl.
     */
    private final URL url;

    /**
     * setEntityClass must run before any addClass call, because it creates the list that addClass
     * appends to.
     */
    public PersistenceUnitInfoSB(URL url) {
        persistenceUnitName = "StarBusinessPU2";
        this.url = url;
        setEntityClass();
        setProperties();
    }

    @Override
    public String getPersistenceUnitName() {
        return persistenceUnitName;
    }

    @Override
    public String getPersistenceProviderClassName() {
        // Names EclipseLink's provider class, so this unit is meant for that implementation.
        return PersistenceProvider.class.getName();
    }

    @Override
    public PersistenceUnitTransactionType getTransactionType() {
        return transactionType;
    }

    public DataSource getJtaDataSource() {
        return jtaDataSource;
    }

    /**
     * Switches the unit to JTA and drops any non-JTA source. For example,
     * setNonJtaDataSource(a).setJtaDataSource(b) ends with jta = b, nonJta = null and type JTA.
     * Returns this, so calls can be chained.
     */
    public PersistenceUnitInfoSB setJtaDataSource(DataSource jtaDataSource) {
        this.jtaDataSource = jtaDataSource;
        nonJtaDataSource = null;
        transactionType = PersistenceUnitTransactionType.JTA;
        return this;
    }

    @Override
    public DataSource getNonJtaDataSource() {
        return nonJtaDataSource;
    }

    /**
     * Mirror of setJtaDataSource: it keeps only the non-JTA source and goes back to
     * RESOURCE_LOCAL, so the last setter called decides the mode.
     */
    public PersistenceUnitInfoSB setNonJtaDataSource(DataSource nonJtaDataSource) {
        this.nonJtaDataSource = nonJtaDataSource;
        jtaDataSource = null;
        transactionType = PersistenceUnitTransactionType.RESOURCE_LOCAL;
        return this;
    }

    @Override
    public List<String> getMappingFileNames() {
        return mappingFileNames;
    }

    @Override
    public List<URL> getJarFileUrls() {
        // No extra JAR files are offered for the provider to scan.
        return Collections.emptyList();
    }

    @Override
    public URL getPersistenceUnitRootUrl() {

        return this.url;
    }

    @Override
    public List<String> getManagedClassNames() {
        return managedClassNames;
    }

    /**
     * Returning false lets the provider also manage annotated classes it finds under the root URL,
     * beyond the names in the list.
     */
    @Override
    public boolean excludeUnlistedClasses() {
        return false;
    }

    @Override
    public SharedCacheMode getSharedCacheMode() {
        // UNSPECIFIED leaves second-level caching to the provider's own default.
        return SharedCacheMode.UNSPECIFIED;
    }

    @Override
    public ValidationMode getValidationMode() {
        // AUTO makes the provider apply Bean Validation only when a validation provider is on the
        // classpath.
        return ValidationMode.AUTO;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String getPersistenceXMLSchemaVersion() {
        return JPA_VERSION;
    }

    @Override
    public ClassLoader getClassLoader() {
        // Read fresh on each call, so the result depends on which thread asks and what its context
        // loader is at that moment.
        return Thread.currentThread().getContextClassLoader();
    }

    @Override
    public void addTransformer(ClassTransformer transformer) {
        transformers.add(transformer);
    }

    @Override
    public ClassLoader getNewTempClassLoader() {
        return null;
    }

    /**
     * Appends in the given order without removing duplicates, so a name already added by
     * setEntityClass ends up listed twice. A null argument makes addAll throw
     * NullPointerException.
     */
    public void addClass(List<String> sclass) {
        this.managedClassNames.addAll(sclass);
    }

    /**
     * Assigns a new list, so calling it again would discard anything addClass added. It fills 93
     * fully qualified names, grouped by package: 17, 8, 12, 16 and 40.
     */
    private void setEntityClass() {
        this.managedClassNames = new ArrayList<>();
        this.managedClassNames.add("brimevel.stm.ent.Bitacora");
        this.managedClassNames.add("brimevel.stm.ent.Certificadores");
        this.managedClassNames.add("brimevel.stm.ent.Comisiones");
        this.managedClassNames.add("brimevel.stm.ent.DatosVarios");
        this.managedClassNames.add("brimevel.stm.ent.Documentos");
        this.managedClassNames.add("brimevel.stm.ent.Empresas");
        this.managedClassNames.add("brimevel.stm.ent.GrupoUsuarios");
        this.managedClassNames.add("brimevel.stm.ent.Impuestos");
        this.managedClassNames.add("brimevel.stm.ent.Frases");
        this.managedClassNames.add("brimevel.stm.ent.Indicadores");
        this.managedClassNames.add("brimevel.stm.ent.Monedas");
        this.managedClassNames.add("brimevel.stm.ent.Permisos");
        this.managedClassNames.add("brimevel.stm.ent.Propiedades");
        this.managedClassNames.add("brimevel.stm.ent.Terminales");
        this.managedClassNames.add("brimevel.stm.ent.TiposClientes");
        this.managedClassNames.add("brimevel.stm.ent.Usuarios");
        this.managedClassNames.add("brimevel.stm.ent.Vendedores");

        // Names are plain strings; nothing here checks that each class exists or is an entity, so
        // a misspelled or moved class only shows up when the provider loads the list.
        this.managedClassNames.add("brimevel.cli.ent.Clientes");
        this.managedClassNames.add("brimevel.cli.ent.Cotizaciones");
        this.managedClassNames.add("brimevel.cli.ent.CuentaClientes");
        this.managedClassNames.add("brimevel.cli.ent.DatosClientes");
        this.managedClassNames.add("brimevel.cli.ent.DetalleCotizacion");
        this.managedClassNames.add("brimevel.cli.ent.Localidades");
        this.managedClassNames.add("brimevel.cli.ent.Ventas");
        this.managedClassNames.add("brimevel.cli.ent.VentasCredito");

        this.managedClassNames.add("brimevel.alm.ent.Almacenes");
        this.managedClassNames.add("brimevel.alm.ent.AsignacionCajas");
        this.managedClassNames.add("brimevel.alm.ent.Cajas");
        this.managedClassNames.add("brimevel.alm.ent.DatosOperacion");
        this.managedClassNames.add("brimevel.alm.ent.DetalleOperacion");
        this.managedClassNames.add("brimevel.alm.ent.DetalleConciliacion");
        this.managedClassNames.add("brimevel.alm.ent.Inventario");
        this.managedClassNames.add("brimevel.alm.ent.OperacionesAlmacen");
        this.managedClassNames.add("brimevel.alm.ent.OperacionesCaja");
        this.managedClassNames.add("brimevel.alm.ent.Produccion");
        this.managedClassNames.add("brimevel.alm.ent.Traspasos");
        // This entry sits in the warehouse group but uses the brimevel.ent package, so the
        // grouping here does not follow package names.
        this.managedClassNames.add("brimevel.ent.StockAlmacen");

        this.managedClassNames.add("brimevel.prd.ent.Articulos");
        this.managedClassNames.add("brimevel.prd.ent.AsignacionPrecios");
        this.managedClassNames.add("brimevel.prd.ent.Categorias");
        this.managedClassNames.add("brimevel.prd.ent.Clasificaciones");
        this.managedClassNames.add("brimevel.prd.ent.Combos");
        this.managedClassNames.add("brimevel.prd.ent.Derivados");
        this.managedClassNames.add("brimevel.prd.ent.DetalleCombo");
        this.managedClassNames.add("brimevel.prd.ent.Familias");
        this.managedClassNames.add("brimevel.prd.ent.Insumos");
        this.managedClassNames.add("brimevel.prd.ent.Marcas");
        this.managedClassNames.add("brimevel.prd.ent.Precios");
        this.managedClassNames.add("brimevel.prd.ent.Productos");
        this.managedClassNames.add("brimevel.prd.ent.Servicios");
        this.managedClassNames.add("brimevel.prd.ent.Series");
        this.managedClassNames.add("brimevel.prd.ent.SubProductos");
        this.managedClassNames.add("brimevel.prd.ent.Unidades");

        // The last and largest group: 40 classes from the brimevel.ent package.
        this.managedClassNames.add("brimevel.ent.ArqueoCorteCaja");
        this.managedClassNames.add("brimevel.ent.AsignacionClientes");
        this.managedClassNames.add("brimevel.ent.AsignacionCostos");
        this.managedClassNames.add("brimevel.ent.AsignacionDocs");
        this.managedClassNames.add("brimevel.ent.Bancos");
        this.managedClassNames.add("brimevel.ent.ChequesC");
        this.managedClassNames.add("brimevel.ent.Compras");
        this.managedClassNames.add("brimevel.ent.ComprasCredito");
        this.managedClassNames.add("brimevel.ent.ConteoInventario");
        this.managedClassNames.add("brimevel.ent.Costos");
        this.managedClassNames.add("brimevel.ent.CostosCompra");
        this.managedClassNames.add("brimevel.ent.CuentaProveedores");
        this.managedClassNames.add("brimevel.ent.Despachos");
        this.managedClassNames.add("brimevel.ent.DetalleComision");
        this.managedClassNames.add("brimevel.ent.DetalleConteo");
        this.managedClassNames.add("brimevel.ent.DetalleDespacho");
        this.managedClassNames.add("brimevel.ent.DetalleEntrega");
        this.managedClassNames.add("brimevel.ent.DetalleOrdenCompra");
        this.managedClassNames.add("brimevel.ent.Devoluciones");
        this.managedClassNames.add("brimevel.ent.DocumentosPago");
        this.managedClassNames.add("brimevel.ent.Entidades");
        this.managedClassNames.add("brimevel.ent.Entregas");
        this.managedClassNames.add("brimevel.ent.Gastos");
        this.managedClassNames.add("brimevel.ent.MovBanco");
        this.managedClassNames.add("brimevel.ent.MovCaja");
        this.managedClassNames.add("brimevel.ent.MovCuentaC");
        this.managedClassNames.add("brimevel.ent.MovCuentaP");
        this.managedClassNames.add("brimevel.ent.MovGasto");
        this.managedClassNames.add("brimevel.ent.MovSerie");
        this.managedClassNames.add("brimevel.ent.NotasCreditoC");
        this.managedClassNames.add("brimevel.ent.NotasCreditoP");
        this.managedClassNames.add("brimevel.ent.NotasDebitoC");
        this.managedClassNames.add("brimevel.ent.NotasDebitoP");
        this.managedClassNames.add("brimevel.ent.OrdenesCompra");
        this.managedClassNames.add("brimevel.ent.OrdenesServicio");
        this.managedClassNames.add("brimevel.ent.Proveedores");
        this.managedClassNames.add("brimevel.ent.TarjetasC");
        this.managedClassNames.add("brimevel.ent.UnidadesEntrega");
        this.managedClassNames.add("brimevel.ent.UsuariosDocs");
        this.managedClassNames.add("brimevel.ent.PreciosAlmacen");

    }

    /**
     * Leaves the property set empty, so connection or provider settings must be put into the
     * object returned by getProperties before the provider reads it.
     */
    private void setProperties() {
        this.properties = new Properties();

    }

}
