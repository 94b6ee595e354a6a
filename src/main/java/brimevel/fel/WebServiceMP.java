package brimevel.fel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import brimevel.stm.ent.Empresas;
import brimevel.stm.enu.TipoCertificado;
import brimevel.stm.enu.TipoCertificador;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.stm.fel.UrlsFEL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Client for the MEGAPRINT certifier. Every call POSTs a small XML request with the company token
 * as a Bearer authorization and reads an XML answer: tipo_respuesta 0 is success, anything else
 * comes with listado_errores, whose desc_error texts are shown. The DTE is signed in a call of its
 * own (FirmaDocumentoRequest) and the signed XML is then registered or annulled; the XML travels
 * as text inside the xml_dte element.
 */
public class WebServiceMP extends WebServiceFEL {

    // Milliseconds the certifier has to accept a connection and to answer.
    private static final int TIMEOUT = 60000;

    public WebServiceMP(Empresas empresa, UrlsFEL urls) {
        super(empresa, urls);
    }

    @Override
    protected TipoCertificador getTipoCertificador() {
        return TipoCertificador.MEGAPRINT;
    }

    /**
     * RetornaDatosClienteRequest with the NIT (info URL 0) or the CUI (info URL 1). Gives
     * "id;nombre;direccion", "error:text" when the certifier refused the id, or null.
     */
    @Override
    protected String getDatosCliente(String tipoid, String docid) {
        String data = null;
        try {
            String url;
            String campo;
            if ("nit".equals(tipoid.toLowerCase())) {
                url = getUrlsFEL().getUrlInfo(0);
                campo = "nit";
            } else {
                url = getUrlsFEL().getUrlInfo(1);
                campo = "cui";
            }
            Document respuesta = enviar(url, getRequest("RetornaDatosClienteRequest", null, campo, docid, false), "cliente");
            if (isAceptado(respuesta)) {
                String id = getTexto(respuesta, campo);
                String nombre = getTexto(respuesta, "nombre");
                String direccion = getTexto(respuesta, "direccion");
                if (id != null && nombre != null) {
                    data = id + ";" + nombre + ";" + (direccion != null ? direccion : "");
                }
            } else {
                data = "error:" + getErrores(respuesta, "No se obtuvieron datos...");
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        }
        return data;
    }

    /**
     * RetornaXMLRequest to the info URL, with the authorization in uuid (AUTHNUMBER) or the
     * identifier the DTE was sent under in id (INTERNALID); gives the certified XML, or null. A
     * refused query by authorization shows the certifier's errors.
     */
    @Override
    protected Document getDTE(String tipo, String uuid, Date date) {
        try {
            boolean flagaut = "AUTHNUMBER".equals(tipo.toUpperCase());
            Document respuesta = enviar(getUrlsFEL().getUrlInfo(), getRequest("RetornaXMLRequest", null, flagaut ? "uuid" : "id", uuid, false), "consulta");
            String xmlcert = getTexto(respuesta, "xml_dte");
            if (isAceptado(respuesta) && xmlcert != null) {
                return StringToDocument(xmlcert);
            }
            if (flagaut) {
                JOptionPane.showMessageDialog(null, getErrores(respuesta, "Error al consultar documento..."), "Aviso", JOptionPane.ERROR_MESSAGE);
            } else {
                Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, "respuesta: {0}", DocumentToString(respuesta));
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * FirmaDocumentoRequest to the signing URL; gives the signed XML, or null after showing the
     * certifier's errors.
     */
    @Override
    protected String firmarDTE(String uuid, String xmldte, String comp) {
        try {
            Document respuesta = enviar(getUrlsFEL().getUrlFirma(), getRequest("FirmaDocumentoRequest", uuid, "xml_dte", xmldte, true), "firma");
            if (isAceptado(respuesta)) {
                return getTexto(respuesta, "xml_dte");
            }
            JOptionPane.showMessageDialog(null, getErrores(respuesta, "Error al firmar documento..."), "Error en Firma", JOptionPane.ERROR_MESSAGE);
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * RegistraDocumentoXMLRequest with the signed DTE to the registration URL; gives the certified
     * XML, or null after showing the certifier's errors.
     */
    @Override
    protected Document certificarDTE(String uuid, String xmldte) {
        try {
            Document respuesta = enviar(getUrlsFEL().getUrlRegistro(), getRequest("RegistraDocumentoXMLRequest", uuid, "xml_dte", xmldte, true), "registra");
            String xmlcert = getTexto(respuesta, "xml_dte");
            if (isAceptado(respuesta) && xmlcert != null) {
                return StringToDocument(xmlcert);
            }
            JOptionPane.showMessageDialog(null, getErrores(respuesta, "Error al certificar documento..."), "Error en Certificación", JOptionPane.ERROR_MESSAGE);
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * AnulaDocumentoXMLRequest with the signed annulment to the annulment URL. The authorization
     * kept is the uuid the certifier answers with; the date is the certification date of the
     * annulment XML it sends back.
     */
    @Override
    protected CertificacionFEL anularDTE(String autorizacion, String uuid, Date fechafel, String xmldte) {
        try {
            Document respuesta = enviar(getUrlsFEL().getUrlAnulacion(), getRequest("AnulaDocumentoXMLRequest", uuid, "xml_dte", xmldte, true), "anula");
            String xmlcert = getTexto(respuesta, "xml_dte");
            if (!isAceptado(respuesta) || xmlcert == null) {
                JOptionPane.showMessageDialog(null, getErrores(respuesta, "Error al anular documento..."), "Error en Anulación", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            CertificacionFEL certificacion = null;
            String uuidr = getTexto(respuesta, "uuid");
            Document docdte = StringToDocument(xmlcert);
            NodeList nodos = docdte != null ? docdte.getElementsByTagName("dte:Certificacion") : null;
            if (nodos != null && nodos.getLength() > 0) {
                Element element = (Element) nodos.item(0);
                certificacion = new CertificacionFEL();
                certificacion.setCertificador(getEmpresa().getCertificador());
                String data = element.getElementsByTagName("dte:FechaHoraCertificacion").item(0).getTextContent();
                Date fecha;
                if (data.contains(".")) {
                    fecha = format2.parse(data);
                } else if (data.contains("-06:00")) {
                    fecha = format1.parse(data);
                } else {
                    fecha = format3.parse(data);
                }
                certificacion.setFecha(fecha);
                certificacion.setAutorizacion(uuidr);
            }
            return certificacion;
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | ParserConfigurationException | SAXException | ParseException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Builds &lt;nombre id="id"&gt;&lt;campo&gt;valor&lt;/campo&gt;&lt;/nombre&gt;; the id attribute only when given.
     * With cdata the value goes in a CDATA section (an XML document). When isFileReq holds it is
     * also kept as nombre.
     */
    private String getRequest(String nombre, String id, String campo, String valor, boolean cdata) throws ParserConfigurationException {
        Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        documento.setXmlStandalone(true);
        Element eroot = documento.createElement(nombre);
        if (id != null) {
            eroot.setAttribute("id", id);
        }
        documento.appendChild(eroot);
        Element element = documento.createElement(campo);
        if (cdata) {
            element.appendChild(documento.createCDATASection(valor));
        } else {
            element.appendChild(documento.createTextNode(valor));
        }
        eroot.appendChild(element);
        if (isFileReq()) {
            DocumentToFile(documento, nombre);
        }
        return DocumentToString(documento);
    }

    /**
     * POSTs the request to the address and parses the answer, read from the error stream for HTTP
     * codes of 400 and above so the certifier's errors still come through. When isFileRes holds
     * the answer is kept as nombre_response.
     */
    private Document enviar(String direccion, String request, String nombre) throws IOException, ParserConfigurationException, SAXException {
        URL url = new URL(direccion);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
            disableCertificateValidation(conn);
        }
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
        conn.setRequestProperty("Authorization", "Bearer " + getEmpresa().getToken());
        conn.setDoOutput(true);
        conn.setDoInput(true);
        try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
            osw.write(request);
            osw.flush();
        }
        InputStreamReader reader;
        if (conn.getResponseCode() >= 400) {
            reader = new InputStreamReader(errorStream(conn), "UTF-8");
        } else {
            reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
        }
        StringBuilder buf = new StringBuilder();
        char[] cbuf = new char[2048];
        int num;
        try {
            while (-1 != (num = reader.read(cbuf))) {
                buf.append(cbuf, 0, num);
            }
        } finally {
            reader.close();
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(buf.toString())));
        if (isFileRes()) {
            DocumentToFile(doc, nombre + "_response");
        }
        return doc;
    }

    private boolean isAceptado(Document respuesta) {
        return "0".equals(getTexto(respuesta, "tipo_respuesta"));
    }

    /**
     * The desc_error texts of the answer, one a line, or the given text when there are none.
     */
    private String getErrores(Document respuesta, String mensaje) {
        NodeList nodos = respuesta.getElementsByTagName("desc_error");
        if (nodos.getLength() == 0) {
            Logger.getLogger(WebServiceMP.class.getName()).log(Level.SEVERE, "respuesta: {0}", DocumentToString(respuesta));
            return mensaje;
        }
        StringBuilder errores = new StringBuilder();
        for (int index = 0; index < nodos.getLength(); index++) {
            if (index > 0) {
                errores.append("\n");
            }
            errores.append(nodos.item(index).getTextContent().trim());
        }
        return errores.toString();
    }

    /**
     * Text of the first element of that name in the answer, trimmed; null when there is none or
     * it is empty.
     */
    private String getTexto(Document respuesta, String nombre) {
        NodeList nodos = respuesta.getElementsByTagName(nombre);
        if (nodos.getLength() == 0) {
            return null;
        }
        String texto = nodos.item(0).getTextContent().trim();
        return texto.isEmpty() ? null : texto;
    }
}
