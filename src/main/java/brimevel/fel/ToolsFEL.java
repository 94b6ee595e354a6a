package brimevel.fel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import brimevel.SBSesion;
import brimevel.alm.ent.DetalleOperacion;
import brimevel.alm.ent.OperacionesAlmacen;
import brimevel.cli.ent.Clientes;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.ent.Devoluciones;
import brimevel.prd.ent.Productos;
import brimevel.prd.ent.Servicios;
import brimevel.prd.ent.SubProductos;
import brimevel.prd.ent.Unidades;
import brimevel.stm.SistemaSTM;
import brimevel.stm.ent.Empresas;
import brimevel.stm.ent.Impuestos;
import brimevel.stm.ent.Propiedades;
import brimevel.stm.enu.TipoDTE;
import brimevel.stm.enu.TipoGrupo;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.stm.fel.CertificadorFEL;
import brimevel.stm.fel.DatosCertificacion;
import brimevel.stm.fel.UrlsFEL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Electronic invoice (FEL) helpers. Builds the SAT DTE of a sale or of a credit note, hands it to
 * the web service of the company's certifier and stores the authorization on the operation; also
 * annuls, queries and exports certified sales, and puts together the phrases of a document.
 *
 * The FEL service is the server that tells, for each NIT, its certifiers, credentials and
 * certifier addresses. Its address is the setting urlfel (Propiedades, group SISTEMA); without it
 * those lookups give nothing. It answers JSON whose keys carry the names of the fields of
 * CertificadorFEL, DatosCertificacion and UrlsFEL.
 */
public class ToolsFEL {

    // XML names of the SAT DTE schema and its complements. They name the schemas; nothing is
    // fetched from them.
    private static final String NS_DTE = "http://www.sat.gob.gt/dte/fel/0.2.0";
    private static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String NS_CFC = "http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0";
    private static final String NS_CNO = "http://www.sat.gob.gt/face2/ComplementoReferenciaNota/0.1.0";
    private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
    // Milliseconds the FEL service has to accept a connection and to answer.
    private static final int TIMEOUT = 30000;

    private ToolsFEL() {
    }

    /**
     * Certifies the DTE of a saved sale or return (credit note) whose document has a DTE type.
     * On success the authorization, certifier, certification date and phrases are stored on the
     * operation, with the document and number it carries. A failure shows a message and gives
     * false; the operation is left as it was, to be certified again.
     */
    public static boolean certificarDTE(OperacionesAlmacen operacion) {
        Empresas empresa = operacion.getAlmacen().getEmpresa();
        WebServiceFEL wsfel = getWebService(empresa);
        if (wsfel == null) {
            return false;
        }
        TipoDTE tipodte = operacion.getDocumento().getTipoDTE();
        if (tipodte == TipoDTE.FCAM && operacion.getFechaTmp() == null) {
            JOptionPane.showMessageDialog(null, "La Factura Cambiaria debe contener una Fecha de Pago.", "Certificación", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (tipodte == TipoDTE.NCRE && (operacion.getAutorizacionOrigen() == null || operacion.getFechaTmp() == null)) {
            JOptionPane.showMessageDialog(null, "La Venta Origen no tiene Certificación.", "Certificación", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // The UUID is the document's identifier at the certifier. It is stored before sending, so
        // a certification whose answer was lost can still be looked up by it.
        if (operacion.getUUID() == null) {
            operacion.setUUID(UUID.randomUUID().toString().toUpperCase());
            setUUID(operacion);
        }
        List<DetalleOperacion> detallelist = getDetalleList(operacion);
        Clientes cliente = getCliente(operacion);
        // A credit note carries no phrases.
        List<String> fraseslist = new ArrayList<>();
        if (tipodte != TipoDTE.NCRE) {
            fraseslist = getFrases(empresa, cliente, detallelist);
        }
        Document dte = getDocumentoDTE(operacion, empresa, cliente, detallelist, fraseslist);
        if (dte == null) {
            return false;
        }
        CertificacionFEL certificacion = wsfel.certificaDocumento(operacion, dte);
        if (certificacion == null) {
            JOptionPane.showMessageDialog(null, "No se pudo certificar " + operacion + " con el Certificador " + empresa.getCertificador().getNombre() + ".", "Certificación", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        operacion.setAutorizacion(certificacion.getAutorizacion());
        operacion.setCertificador(certificacion.getCertificador());
        operacion.setFechaFEL(certificacion.getFecha());
        operacion.setFrases(fraseslist.isEmpty() ? null : String.join(",", fraseslist));
        DBM.getDataBaseManager().getJpaController(OperacionesAlmacen.class).edit(operacion);
        return true;
    }

    /**
     * For a sale that was sent (it has a UUID) but has no authorization: asks the certifier
     * whether it certified it after all, and if so stores the authorization on the sale. False
     * when the certifier does not have it or cannot be asked, in which case the sale is still to
     * be certified.
     */
    public static boolean actualizarDTE(Ventas venta) {
        Empresas empresa = venta.getAlmacen().getEmpresa();
        WebServiceFEL wsfel = getWebService(empresa);
        if (wsfel == null) {
            return false;
        }
        Document documento = wsfel.getDTE("INTERNALID", venta.getUUID(), venta.getFecha());
        if (documento == null) {
            return false;
        }
        CertificacionFEL certificacion = wsfel.getCertificacion(documento);
        if (certificacion == null) {
            return false;
        }
        venta.setAutorizacion(certificacion.getAutorizacion());
        venta.setCertificador(certificacion.getCertificador());
        venta.setFechaFEL(certificacion.getFecha());
        if (venta.getFrases() == null) {
            List<String> fraseslist = getFrases(empresa, venta.getCliente(), getDetalleList(venta));
            venta.setFrases(fraseslist.isEmpty() ? null : String.join(",", fraseslist));
        }
        DBM.getDataBaseManager().getJpaController(OperacionesAlmacen.class).edit(venta);
        return true;
    }

    /**
     * Annuls the certified DTE of a sale at its certifier, after asking for the reason, which is
     * also kept in the sale's notasop. Null when the sale was not certified or the annulment
     * failed.
     */
    public static CertificacionFEL anularDTE(Ventas venta) {
        if (venta.getAutorizacion() == null) {
            return null;
        }
        WebServiceFEL wsfel = getWebService(venta.getAlmacen().getEmpresa());
        if (wsfel == null) {
            return null;
        }
        // The SAT needs a reason. The sale is annulled whatever is answered here, so a blank or
        // dismissed answer gives a reason of its own.
        String motivo = JOptionPane.showInputDialog(null, "Motivo de la Anulación:", "Anulación", JOptionPane.QUESTION_MESSAGE);
        if (motivo == null || motivo.trim().isEmpty()) {
            motivo = "Anulación de venta";
        }
        venta.setNotasOp(motivo.trim());
        CertificacionFEL certificacion = wsfel.anulaDocumento(venta);
        if (certificacion == null) {
            JOptionPane.showMessageDialog(null, "No se pudo anular " + venta + " en el Certificador.", "Anulación", JOptionPane.ERROR_MESSAGE);
        }
        return certificacion;
    }

    /**
     * Gets the certified XML of a sale from its certifier and saves it where the user chooses.
     * False when the certifier does not give it or nothing was saved.
     */
    public static boolean consultarDTE(Ventas venta) {
        WebServiceFEL wsfel = getWebService(venta.getAlmacen().getEmpresa());
        if (wsfel == null) {
            return false;
        }
        Document documento = wsfel.getDTE("AUTHNUMBER", venta.getAutorizacion(), venta.getFechaFEL());
        if (documento == null) {
            return false;
        }
        JFileChooser archivo = new JFileChooser();
        archivo.setFileFilter(new FileNameExtensionFilter("Documentos XML", "xml"));
        archivo.setSelectedFile(new File(venta.getAutorizacion() + ".xml"));
        if (archivo.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return false;
        }
        try {
            Files.write(archivo.getSelectedFile().toPath(), wsfel.DocumentToString(documento).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ex) {
            Logger.getLogger(ToolsFEL.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Phrase codes ("tipo-escenario", as Frases.toString gives them) of a document: the company's,
     * then those of the client type's tax or, when the client type has none, those of the taxes of
     * the products sold. Each code appears once.
     */
    public static List<String> getFrases(Empresas empresa, Clientes cliente, List<DetalleOperacion> detallelist) {
        List<String> fraseslist = new ArrayList<>();
        if (empresa != null) {
            addFrases(fraseslist, empresa.getFrases());
        }
        Impuestos impuesto = getImpuestoCliente(cliente);
        if (impuesto != null) {
            addFrases(fraseslist, impuesto.getFrases());
        } else if (detallelist != null) {
            for (DetalleOperacion detalle : detallelist) {
                if (detalle.getProducto().getImpuesto() != null) {
                    addFrases(fraseslist, detalle.getProducto().getImpuesto().getFrases());
                }
            }
        }
        return fraseslist;
    }

    /**
     * Descriptions of the comma-separated phrase codes, one a line, for printing. Codes without
     * an enabled phrase are left out.
     */
    public static String getDescripFrases(String frases) {
        StringBuilder texto = new StringBuilder();
        if (frases == null) {
            return texto.toString();
        }
        for (String codigo : frases.split(",")) {
            String descripcion = SBSesion.getInstance().getDescripcionFrase(codigo.trim());
            if (descripcion != null) {
                if (texto.length() > 0) {
                    texto.append("\n");
                }
                texto.append(descripcion);
            }
        }
        return texto.toString();
    }

    /**
     * The certifiers the FEL service lists for a NIT; empty without the service's address.
     */
    public static List<CertificadorFEL> getCertificadoresFEL(String nit) throws IOException {
        String respuesta = getServicio("certificadores?nit=" + URLEncoder.encode(nit, StandardCharsets.UTF_8));
        List<CertificadorFEL> certlist = null;
        if (respuesta != null) {
            certlist = new Gson().fromJson(respuesta, new TypeToken<List<CertificadorFEL>>() { }.getType());
        }
        return certlist != null ? certlist : new ArrayList<>();
    }

    /**
     * The id of the pending change of the company's credentials at the FEL service
     * ({"idasignacion": 12}), or 0 when there is none or no service address.
     */
    public static int getStatusEmisor(String nit, String certificador) throws IOException {
        String respuesta = getServicio("emisores/estado?nit=" + URLEncoder.encode(nit, StandardCharsets.UTF_8)
                + "&certificador=" + URLEncoder.encode(certificador, StandardCharsets.UTF_8));
        if (respuesta == null) {
            return 0;
        }
        JsonObject result = new Gson().fromJson(respuesta, JsonObject.class);
        if (result == null || result.get("idasignacion") == null || result.get("idasignacion").isJsonNull()) {
            return 0;
        }
        return result.get("idasignacion").getAsInt();
    }

    /**
     * Marks a change of credentials as taken (estado 1) at the FEL service.
     */
    public static void updateStatusEmisor(int idasg, int estado) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("idasignacion", idasg);
        json.addProperty("estado", estado);
        postServicio("emisores/estado", json.toString());
    }

    /**
     * The company's credentials with its certifier, from the FEL service; fechacrt is written
     * "yyyy-MM-dd HH:mm:ss". Null without the service's address.
     */
    public static DatosCertificacion getDatosCertificacion(String nit, String certificador) throws IOException {
        String respuesta = getServicio("emisores/datos?nit=" + URLEncoder.encode(nit, StandardCharsets.UTF_8)
                + "&certificador=" + URLEncoder.encode(certificador, StandardCharsets.UTF_8));
        if (respuesta == null) {
            return null;
        }
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        return gson.fromJson(respuesta, DatosCertificacion.class);
    }

    /**
     * The addresses of the certifier's services for the company, from the FEL service. Null
     * without the service's address.
     */
    public static UrlsFEL getUrlsFEL(String nit, String certificador) throws IOException {
        String respuesta = getServicio("urls?nit=" + URLEncoder.encode(nit, StandardCharsets.UTF_8)
                + "&certificador=" + URLEncoder.encode(certificador, StandardCharsets.UTF_8));
        if (respuesta == null) {
            return null;
        }
        return new Gson().fromJson(respuesta, UrlsFEL.class);
    }

    /**
     * A FEL setting kept in Propiedades (group SISTEMA), which Sistema does not load: montocf,
     * urlfel, felarchivos, urlfelse (INFILE's login for its outside services). Null when it is not
     * there.
     */
    public static String getPropiedad(String descripcion) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT p FROM Propiedades p WHERE p.descripcion = :descripcion AND p.grupo = :grupo ORDER BY p.idpropiedad", Propiedades.class);
            qr.setParameter("descripcion", descripcion);
            qr.setParameter("grupo", TipoGrupo.SISTEMA.getValue());
            List<Propiedades> resultlist = qr.getResultList();
            if (!resultlist.isEmpty()) {
                return resultlist.get(0).getValor();
            }
        } catch (Exception ex) {
            Logger.getLogger(ToolsFEL.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            em.close();
        }
        return null;
    }

    /**
     * The web service of the company's certifier. Shows why and gives null when the company has
     * no certifier, its addresses were not loaded or the certifier has no client here.
     */
    private static WebServiceFEL getWebService(Empresas empresa) {
        if (empresa == null || empresa.getCertificador() == null) {
            JOptionPane.showMessageDialog(null, "La empresa no tiene un Certificador FEL asignado.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        UrlsFEL urls = SBSesion.getInstance().getUrlsFEL(empresa);
        if (urls == null) {
            JOptionPane.showMessageDialog(null, "No se tienen las direcciones del Certificador " + empresa.getCertificador() + ",\nrevise la conexión con el servicio FEL.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        switch (empresa.getCertificador().getTipo()) {
            case MEGAPRINT:
                return new WebServiceMP(empresa, urls);
            case INFILE:
                return new WebServiceIF(empresa, urls);
            case DIGIFACT:
                return new WebServiceDF(empresa, urls);
            case G4S:
                return new WebServiceG4(empresa, urls);
            case TOTALDOC:
                return new WebServiceTD(empresa, urls);
            default:
                JOptionPane.showMessageDialog(null, "El Certificador " + empresa.getCertificador() + " no está disponible.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return null;
        }
    }

    /**
     * The SAT DTE (GTDocumento) of the operation: issuer, receiver, phrases, items with their
     * taxes, totals and, for a bill of exchange or a credit note, its complement.
     */
    private static Document getDocumentoDTE(OperacionesAlmacen operacion, Empresas empresa, Clientes cliente,
            List<DetalleOperacion> detallelist, List<String> fraseslist) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document documento = factory.newDocumentBuilder().newDocument();
            documento.setXmlStandalone(true);
            TipoDTE tipodte = operacion.getDocumento().getTipoDTE();

            Element eroot = documento.createElementNS(NS_DTE, "dte:GTDocumento");
            eroot.setAttributeNS(NS_XMLNS, "xmlns:dte", NS_DTE);
            eroot.setAttributeNS(NS_XMLNS, "xmlns:ds", NS_DS);
            eroot.setAttribute("Version", "0.1");
            documento.appendChild(eroot);
            Element sat = addElement(documento, eroot, "SAT", null);
            sat.setAttribute("ClaseDocumento", "dte");
            Element dte = addElement(documento, sat, "DTE", null);
            dte.setAttribute("ID", "DatosCertificados");
            Element emision = addElement(documento, dte, "DatosEmision", null);
            emision.setAttribute("ID", "DatosEmision");

            //-- Datos Generales --//
            Element element = addElement(documento, emision, "DatosGenerales", null);
            element.setAttribute("Tipo", tipodte.toString());
            element.setAttribute("FechaHoraEmision", getFechaEmision(operacion));
            element.setAttribute("CodigoMoneda", operacion.getMoneda() != null ? operacion.getMoneda().getCodigo() : "GTQ");

            //-- Emisor --//
            element = addElement(documento, emision, "Emisor", null);
            element.setAttribute("NITEmisor", getNIT(empresa.getNit()));
            element.setAttribute("NombreEmisor", empresa.getNombre());
            element.setAttribute("CodigoEstablecimiento", empresa.getCodigo() != null ? empresa.getCodigo().toString() : "1");
            element.setAttribute("NombreComercial", getTexto(empresa.getNombreComercial(), empresa.getNombre()));
            element.setAttribute("CorreoEmisor", getTexto(empresa.getEmail(), ""));
            element.setAttribute("AfiliacionIVA", getTexto(empresa.getAfiliacionIVA(), TipoAfiliacion.GEN.toString()));
            addDireccion(documento, element, "DireccionEmisor", empresa.getDireccion(), empresa);

            //-- Receptor: consumidor final without a client --//
            String idreceptor = getIdReceptor(cliente);
            element = addElement(documento, emision, "Receptor", null);
            element.setAttribute("IDReceptor", idreceptor);
            element.setAttribute("NombreReceptor", cliente != null ? cliente.getNombre() : "CONSUMIDOR FINAL");
            element.setAttribute("CorreoReceptor", cliente != null ? getTexto(cliente.getEmail(), "") : "");
            // Ids longer than 10 characters are a CUI, as on the sale screen.
            if (idreceptor.length() > 10) {
                element.setAttribute("TipoEspecial", "CUI");
            }
            addDireccion(documento, element, "DireccionReceptor", cliente != null ? cliente.getDireccion() : null, empresa);

            //-- Frases --//
            if (!fraseslist.isEmpty()) {
                Element frases = addElement(documento, emision, "Frases", null);
                for (String codigo : fraseslist) {
                    String[] valores = codigo.split("-");
                    element = addElement(documento, frases, "Frase", null);
                    element.setAttribute("TipoFrase", valores[0].trim());
                    element.setAttribute("CodigoEscenario", valores.length > 1 ? valores[1].trim() : "");
                }
            }

            //-- Items --//
            // Amounts: Precio = Cantidad x PrecioUnitario (list price), Total = Precio - Descuento,
            // the line amount of the sale. The tax is taken out of the Total with the IVA factor
            // of the system (iva/(1+iva)); exempt lines (tax of value 0) keep the whole Total as
            // taxable. A small taxpayer's invoice carries no taxes.
            boolean conimpuestos = tipodte != TipoDTE.FPEQ;
            Impuestos impuestocli = getImpuestoCliente(cliente);
            BigDecimal grantotal = BigDecimal.ZERO;
            BigDecimal totalimpuesto = BigDecimal.ZERO;
            Element items = addElement(documento, emision, "Items", null);
            int linea = 0;
            for (DetalleOperacion detalle : detallelist) {
                // The parts of a combo are not invoiced, as they are not printed.
                if (detalle.getProducto() instanceof SubProductos) {
                    continue;
                }
                linea++;
                Productos producto = detalle.getDerivado() != null ? detalle.getDerivado() : detalle.getProducto();
                BigDecimal cantidad = getDecimal(detalle.getCantidad());
                BigDecimal descuento = getDecimal(detalle.getDescuento());
                BigDecimal preciouni = getDecimal(detalle.getPrecio()).add(descuento);
                BigDecimal precio = cantidad.multiply(preciouni);
                BigDecimal descuentolin = cantidad.multiply(descuento);
                BigDecimal total = precio.subtract(descuentolin);
                String descripcion = producto.getDescripcion();
                if (detalle.getObservaciones() != null && !detalle.getObservaciones().trim().isEmpty()) {
                    descripcion += " " + detalle.getObservaciones().trim();
                }

                Element item = addElement(documento, items, "Item", null);
                item.setAttribute("NumeroLinea", String.valueOf(linea));
                item.setAttribute("BienOServicio", detalle.getProducto() instanceof Servicios ? "S" : "B");
                addElement(documento, item, "Cantidad", getNumero(cantidad));
                addElement(documento, item, "UnidadMedida", getUnidadMedida(detalle));
                addElement(documento, item, "Descripcion", descripcion);
                addElement(documento, item, "PrecioUnitario", getNumero(preciouni));
                addElement(documento, item, "Precio", getNumero(precio));
                addElement(documento, item, "Descuento", getNumero(descuentolin));
                if (conimpuestos) {
                    Impuestos impuesto = impuestocli != null ? impuestocli : detalle.getProducto().getImpuesto();
                    BigDecimal montoimpuesto = BigDecimal.ZERO;
                    if (impuesto == null || impuesto.getValor() == null || impuesto.getValor() != 0) {
                        montoimpuesto = total.multiply(SistemaSTM.getInstance().getFactorIVA()).setScale(6, RoundingMode.HALF_EVEN);
                    }
                    Element impuestos = addElement(documento, item, "Impuestos", null);
                    element = addElement(documento, impuestos, "Impuesto", null);
                    addElement(documento, element, "NombreCorto", "IVA");
                    addElement(documento, element, "CodigoUnidadGravable", impuesto != null ? impuesto.getCodigoUG().toString() : "1");
                    addElement(documento, element, "MontoGravable", getNumero(total.subtract(montoimpuesto)));
                    addElement(documento, element, "MontoImpuesto", getNumero(montoimpuesto));
                    totalimpuesto = totalimpuesto.add(montoimpuesto);
                }
                addElement(documento, item, "Total", getNumero(total));
                grantotal = grantotal.add(total);
            }

            //-- Totales --//
            Element totales = addElement(documento, emision, "Totales", null);
            if (conimpuestos) {
                Element impuestos = addElement(documento, totales, "TotalImpuestos", null);
                element = addElement(documento, impuestos, "TotalImpuesto", null);
                element.setAttribute("NombreCorto", "IVA");
                element.setAttribute("TotalMontoImpuesto", getNumero(totalimpuesto));
            }
            addElement(documento, totales, "GranTotal", getNumero(grantotal));

            //-- Complementos --//
            SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
            if (tipodte == TipoDTE.FCAM) {
                // A bill of exchange is paid in one installment on the payment date.
                Element complemento = addComplemento(documento, emision, "Cambiaria", NS_CFC);
                Element abonos = documento.createElementNS(NS_CFC, "cfc:AbonosFacturaCambiaria");
                abonos.setAttributeNS(NS_XMLNS, "xmlns:cfc", NS_CFC);
                abonos.setAttribute("Version", "1");
                complemento.appendChild(abonos);
                Element abono = documento.createElementNS(NS_CFC, "cfc:Abono");
                abonos.appendChild(abono);
                addElement(documento, abono, NS_CFC, "cfc:NumeroAbono", "1");
                addElement(documento, abono, NS_CFC, "cfc:FechaVencimiento", formato.format(operacion.getFechaTmp()));
                addElement(documento, abono, NS_CFC, "cfc:MontoAbono", getNumero(grantotal));
            } else if (tipodte == TipoDTE.NCRE) {
                // The credit note refers to the certified sale it adjusts.
                Element complemento = addComplemento(documento, emision, "Notas", NS_CNO);
                Element referencias = documento.createElementNS(NS_CNO, "cno:ReferenciasNota");
                referencias.setAttributeNS(NS_XMLNS, "xmlns:cno", NS_CNO);
                referencias.setAttribute("Version", "0.0");
                referencias.setAttribute("NumeroAutorizacionDocumentoOrigen", operacion.getAutorizacionOrigen());
                referencias.setAttribute("FechaEmisionDocumentoOrigen", formato.format(operacion.getFechaTmp()));
                referencias.setAttribute("MotivoAjuste", getTexto(operacion.getMotivoAjuste(), "Devolución"));
                complemento.appendChild(referencias);
            }
            return documento;
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(ToolsFEL.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Client of a sale, or of the sale a return belongs to (else of its credit note).
     */
    static Clientes getCliente(OperacionesAlmacen operacion) {
        if (operacion instanceof Ventas) {
            return ((Ventas) operacion).getCliente();
        }
        if (operacion instanceof Devoluciones) {
            Devoluciones devolucion = (Devoluciones) operacion;
            if (devolucion.getVenta() != null) {
                return devolucion.getVenta().getCliente();
            }
            if (devolucion.getNotaCliente() != null) {
                return devolucion.getNotaCliente().getCliente();
            }
        }
        return null;
    }

    /**
     * The receiver's id for the SAT: the client's NIT or CUI without dashes, "CF" (consumidor
     * final) without a client or NIT.
     */
    static String getIdReceptor(Clientes cliente) {
        if (cliente == null || cliente.getNit() == null || cliente.getNit().trim().isEmpty()) {
            return "CF";
        }
        String nit = getNIT(cliente.getNit());
        return "C/F".equals(nit) ? "CF" : nit;
    }

    /**
     * A NIT as the SAT takes it: upper case, without dashes or spaces ("123456-7" gives
     * "1234567").
     */
    static String getNIT(String nit) {
        return nit.replace("-", "").replace(" ", "").trim().toUpperCase();
    }

    /**
     * Emission date and time of the operation's DTE: its date with the time it was created, and
     * never later than now. The annulment repeats it, so it is worked out the same way each time.
     */
    static String getFechaEmision(OperacionesAlmacen operacion) {
        Calendar fecha = Calendar.getInstance();
        if (operacion.getFechaCr() != null) {
            fecha.setTime(operacion.getFechaCr());
        }
        if (operacion.getFecha() != null) {
            Calendar dia = Calendar.getInstance();
            dia.setTime(operacion.getFecha());
            fecha.set(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        }
        Date emision = fecha.getTime();
        if (emision.after(new Date())) {
            emision = new Date();
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(emision);
    }

    /**
     * The stored lines of the operation, in their order.
     */
    private static List<DetalleOperacion> getDetalleList(OperacionesAlmacen operacion) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT d FROM DetalleOperacion d WHERE d.idoperacion = :operacion ORDER BY d.iddetallepk.orden", DetalleOperacion.class);
            qr.setParameter("operacion", operacion);
            return qr.getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Stores the operation's new UUID alone.
     */
    private static void setUUID(OperacionesAlmacen operacion) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            em.getTransaction().begin();
            Query qr = em.createQuery("UPDATE OperacionesAlmacen o SET o.uuid = :uuid WHERE o.idoperacion = :idoperacion");
            qr.setParameter("uuid", operacion.getUUID());
            qr.setParameter("idoperacion", operacion.getIdoperacion());
            qr.executeUpdate();
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * The tax of the client's type, which replaces the tax of every product sold to the client.
     */
    private static Impuestos getImpuestoCliente(Clientes cliente) {
        if (cliente != null && cliente.getTipo() != null) {
            return cliente.getTipo().getImpuesto();
        }
        return null;
    }

    private static void addFrases(List<String> fraseslist, String frases) {
        if (frases == null) {
            return;
        }
        for (String codigo : frases.split(",")) {
            codigo = codigo.trim();
            if (!codigo.isEmpty() && !fraseslist.contains(codigo)) {
                fraseslist.add(codigo);
            }
        }
    }

    /**
     * Unit of the line for the SAT, at most 3 characters: the symbol of the line's unit or of the
     * product's, else "UNI".
     */
    private static String getUnidadMedida(DetalleOperacion detalle) {
        Unidades unidad = detalle.getUnidad() != null ? detalle.getUnidad() : detalle.getProducto().getUnidad();
        if (unidad == null || unidad.getSimbolo() == null || unidad.getSimbolo().trim().isEmpty()) {
            return "UNI";
        }
        String simbolo = unidad.getSimbolo().trim().toUpperCase();
        return simbolo.length() > 3 ? simbolo.substring(0, 3) : simbolo;
    }

    /**
     * An address block of the issuer or the receiver. The receiver's postal code, town, department
     * and country are the issuer's; a receiver without an address is "CIUDAD".
     */
    private static void addDireccion(Document documento, Element parent, String nombre, String direccion, Empresas empresa) {
        Element element = addElement(documento, parent, nombre, null);
        addElement(documento, element, "Direccion", getTexto(direccion, "CIUDAD"));
        addElement(documento, element, "CodigoPostal", getTexto(empresa.getCodigoPostal(), "0"));
        addElement(documento, element, "Municipio", getTexto(empresa.getMunicipio(), ""));
        addElement(documento, element, "Departamento", getTexto(empresa.getDepartamento(), ""));
        addElement(documento, element, "Pais", getTexto(empresa.getPais(), "GT"));
    }

    private static Element addComplemento(Document documento, Element emision, String nombre, String uri) {
        Element complementos = addElement(documento, emision, "Complementos", null);
        Element complemento = addElement(documento, complementos, "Complemento", null);
        complemento.setAttribute("IDComplemento", "1");
        complemento.setAttribute("NombreComplemento", nombre);
        complemento.setAttribute("URIComplemento", uri);
        return complemento;
    }

    private static Element addElement(Document documento, Element parent, String nombre, String texto) {
        return addElement(documento, parent, NS_DTE, "dte:" + nombre, texto);
    }

    private static Element addElement(Document documento, Element parent, String namespace, String nombre, String texto) {
        Element element = documento.createElementNS(namespace, nombre);
        if (texto != null) {
            element.appendChild(documento.createTextNode(texto));
        }
        parent.appendChild(element);
        return element;
    }

    private static String getTexto(String valor, String predeterminado) {
        return (valor == null || valor.trim().isEmpty()) ? predeterminado : valor.trim();
    }

    private static BigDecimal getDecimal(Double valor) {
        return valor != null ? new BigDecimal(valor.toString()) : BigDecimal.ZERO;
    }

    // Plain decimal text without trailing zeros: 12.500000 gives "12.5".
    private static String getNumero(BigDecimal valor) {
        return valor.signum() == 0 ? "0" : valor.stripTrailingZeros().toPlainString();
    }

    /**
     * GETs a path of the FEL service and gives its answer; null when no service address is set.
     * No answer, or an HTTP error, throws IOException.
     */
    private static String getServicio(String ruta) throws IOException {
        String urlfel = getUrlServicio();
        if (urlfel == null) {
            return null;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(urlfel + ruta).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        return getRespuesta(conn);
    }

    /**
     * POSTs JSON to a path of the FEL service; does nothing when no service address is set.
     */
    private static void postServicio(String ruta, String json) throws IOException {
        String urlfel = getUrlServicio();
        if (urlfel == null) {
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(urlfel + ruta).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
            osw.write(json);
            osw.flush();
        }
        getRespuesta(conn);
    }

    private static String getRespuesta(HttpURLConnection conn) throws IOException {
        int codigo = conn.getResponseCode();
        InputStream stream = codigo >= 400 ? conn.getErrorStream() : conn.getInputStream();
        StringBuilder response = new StringBuilder();
        if (stream != null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            }
        }
        if (codigo >= 400) {
            throw new IOException("Servicio FEL, " + conn.getURL() + ": HTTP " + codigo + " " + response);
        }
        return response.toString();
    }

    /**
     * The FEL service's address from the setting urlfel, ending in "/"; null when not set.
     */
    private static String getUrlServicio() {
        String urlfel = getPropiedad("urlfel");
        if (urlfel == null || urlfel.trim().isEmpty()) {
            return null;
        }
        urlfel = urlfel.trim();
        return urlfel.endsWith("/") ? urlfel : urlfel + "/";
    }
}
