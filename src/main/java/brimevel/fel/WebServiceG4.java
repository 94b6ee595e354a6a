/*
 * Implements the certifier-specific calls of WebServiceFEL: customer lookup by NIT or CUI,
 * certification, voiding and retrieval of certified documents. Each network method builds an
 * envelope with one of the private builders and POSTs it to a URL taken from getUrlsFEL(). It then
 * reads the whole reply as UTF-8 text and parses it into a DOM. A reply is judged by the text of
 * Result in the first Response element being "true". For certification, voiding and retrieval, the
 * success data in ResponseData1 is Base64 of UTF-8 XML, which the inherited StringToDocument turns
 * back into a Document. Credentials come from getEmpresa(), and caught exceptions are logged and
 * yield null.
 */
package brimevel.fel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import brimevel.stm.ent.Empresas;
import brimevel.stm.enu.TipoCertificador;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.stm.fel.UrlsFEL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Certifier client that talks SOAP over HTTP POST for taxpayer lookup, certification, voiding and
 * the query of certified documents.
 * Each call sends a UTF-8 envelope, reads the whole reply, and parses it with DOCTYPE declarations
 * rejected.
 */
public class WebServiceG4 extends WebServiceFEL{

    /**
     * The company and URL set are handed to WebServiceFEL, and the methods below read them back
     * through getEmpresa() and getUrlsFEL().
     */
    public WebServiceG4(Empresas empresa, UrlsFEL urls) {
        super(empresa, urls);
    }

    /**
     * Looks up a customer. It returns "id;name;" on success, "error:" followed by the service text
     * on a refused lookup, or null when the reply has no Response element or a checked exception
     * is caught. tipoid is compared case-insensitively with "nit", and any other value is treated
     * as a CUI lookup. Example: a NIT reply with NIT 1234567 and nombre CLIENTE yields
     * "1234567;CLIENTE;", trailing separator included.
     */
    @Override
    protected String getDatosCliente(String tipoid, String docid) {
        String data = null;
        try {
            URL url;
            String sdocxml;
            
            // The NIT and CUI lookups use different info URLs (index 0 and 1) and different
            // envelopes, so this branch picks both together.
            if ("nit".equals(tipoid.toLowerCase())) {
                url = new URL(getUrlsFEL().getUrlInfo(0));
                sdocxml = getNitRequest(getEmpresa(), docid);
            } else {
                url = new URL(getUrlsFEL().getUrlInfo(1));
                sdocxml = getCuiRequest(getEmpresa(), docid);
            }

            // Request setup is the same in each network method of this class: a POST with a UTF-8
            // SOAP body, with output enabled so the envelope can be written.
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.5.5 (Java/12.0.1)");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            
            // Closing the writer completes the request body before getResponseCode sends it and
            // waits for the status.
            try (OutputStreamWriter osw = 
                    new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {                
                    osw.write(sdocxml);
                    osw.flush();
            } 
            
            InputStreamReader reader;
            // For status 400 or above the body is read from errorStream(conn), so a SOAP fault
            // reply still reaches the parser below; getInputStream would throw IOException for
            // such a status.
            if (conn.getResponseCode() >= 400) {
                reader = new InputStreamReader(errorStream(conn),"UTF-8");
            } else {
                reader = new InputStreamReader(conn.getInputStream(),"UTF-8");
            }    
            
            // Reads up to 2048 chars at a time until read returns -1. Only num chars are appended
            // because the last read usually fills the buffer only partly.
            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[2048];
            int num;
            try (InputStreamReader r = reader) {
                while (-1 != (num=r.read(cbuf))) {
                        buf.append(cbuf, 0, num);
                }
            }
            
            // SOAP responses never carry a DOCTYPE; rejecting it blocks external entities
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(buf.toString())));
            
            // Only the first Response element counts. Each item(0) below is dereferenced as it
            // comes, so a reply lacking Result, NIT, nombre or the error text raises
            // NullPointerException, which is not among the caught exceptions.
            NodeList nodos = doc.getElementsByTagName("Response");
            if (nodos.getLength() > 0) {
                Element element = (Element) nodos.item(0);
                // data first holds the Result text, and every branch below replaces it with the
                // final answer.
                data = element.getElementsByTagName("Result").item(0).getTextContent();
                if ("true".equals(data)) {
                    // estado stays false for NIT lookups, so only a CUI reply can produce the
                    // deceased-person error.
                    boolean estado = false;
                    String nit;
                    String nombre;
                    if ("nit".equals(tipoid.toLowerCase())) {
                        nit = element.getElementsByTagName("NIT").item(0).getTextContent();
                        nombre = element.getElementsByTagName("nombre").item(0).getTextContent();
                    } else {
                        // A CUI reply carries its data as JSON text in ResponseData1 with the keys
                        // CUI, nombre and fallecido. The CUI value fills the nit slot of the
                        // result.
                        nodos = doc.getElementsByTagName("ResponseData");
                        element = (Element) nodos.item(0);
                        data = element.getElementsByTagName("ResponseData1").item(0).getTextContent();
                        
                        JsonObject datajsn = new JsonParser().parse(data).getAsJsonObject();
                        
                        nit = datajsn.get("CUI").getAsString();
                        nombre = datajsn.get("nombre").getAsString();
                        estado = datajsn.get("fallecido").getAsBoolean();
                    }

                    if (estado) {
                        data ="error:Persona Fallecida";
                    } else {
                        data = nit + ";" + nombre + ";";
                    }

                } else {
                    // The refusal text is in an error element for NIT replies and in Description
                    // for CUI replies.
                    if ("nit".equals(tipoid.toLowerCase())) {
                        data = "error:" + element.getElementsByTagName("error").item(0).getTextContent();
                    } else {
                        data = "error:" + element.getElementsByTagName("Description").item(0).getTextContent();
                    }
                }             
            }            
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        }        
        return data;
    }

    /**
     * Asks the info URL for a certified document with GET_DOCUMENT: Data2 carries the
     * authorization or the uuid, Data3 the kind of query (AUTHNUMBER or INTERNALID). Returns the
     * certified XML, or null when the service did not find it or on a caught exception; a query
     * by authorization shows the service's reason.
     */
    @Override
    protected Document getDTE(String tipo, String uuid, Date date) {
        try {
            URL url = new URL(getUrlsFEL().getUrlInfo());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.5.5 (Java/12.0.1)");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // uuid goes to Data2 and the uppercased tipo to Data3, so the caller may pass the kind
            // of query in any case.
            String sdocxml = getRequestTransaction(getEmpresa(), "GET_DOCUMENT", uuid, tipo.toUpperCase());

            try (OutputStreamWriter osw =
                    new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                    osw.write(sdocxml);
                    osw.flush();
            }

            InputStreamReader reader;
            if (conn.getResponseCode() >= 400) {
                reader = new InputStreamReader(errorStream(conn),"UTF-8");
            } else {
                reader = new InputStreamReader(conn.getInputStream(),"UTF-8");
            }

            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[2048];
            int num;
            try (InputStreamReader r = reader) {
                while (-1 != (num=r.read(cbuf))) {
                    buf.append(cbuf, 0, num);
                }
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(buf.toString())));

            NodeList nodos = doc.getElementsByTagName("Response");
            if (nodos.getLength() > 0) {
                Element element = (Element) nodos.item(0);
                String data = element.getElementsByTagName("Result").item(0).getTextContent();
                // ResponseData1 holds the certified XML as Base64 of its UTF-8 bytes; decoding it
                // and passing it to StringToDocument gives the returned Document.
                if ("true".equals(data)) {
                    nodos = doc.getElementsByTagName("ResponseData");
                    element = (Element) nodos.item(0);
                    data = element.getElementsByTagName("ResponseData1").item(0).getTextContent();
                    data = new String(Base64.getDecoder().decode(data), "UTF-8");
                    return StringToDocument(data);
                } else if ("AUTHNUMBER".equals(tipo.toUpperCase())) {
                    data = element.getElementsByTagName("Description").item(0).getTextContent();
                    JOptionPane.showMessageDialog(null, data, "Aviso", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            }
            // Reached when there is no Response element or a non-AUTHNUMBER query failed; the raw
            // reply is logged before null is returned.
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, "respuesta: {0}", buf.toString());
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    protected String firmarDTE(String uuid, String xmldte, String comp) {
        return null;
    }

    /**
     * Certifies a DTE. The XML text is Base64-encoded from its UTF-8 bytes and sent as
     * POST_DOCUMENT_SAT, with the uuid in Data3, to the registration URL; the certified XML in the
     * reply comes back as a Document. It returns null when the service refuses (after a modal
     * dialog with its Description), when the reply has no Response element, or when a checked
     * exception is caught.
     */
    @Override
    protected Document certificarDTE(String uuid, String xmldte) {        
        try {
            URL url = new URL(getUrlsFEL().getUrlRegistro());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.5.5 (Java/12.0.1)");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            
            // The DTE travels as one Base64 string in Data2 rather than as nested elements of the
            // envelope.
            String xml64 = Base64.getEncoder().encodeToString(xmldte.getBytes("UTF-8"));            
            String sdocxml = getRequestTransaction(getEmpresa(), "POST_DOCUMENT_SAT", xml64, uuid);
            
            try (OutputStreamWriter osw = 
                    new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {                
                    osw.write(sdocxml);
                    osw.flush();
            }
            
            InputStreamReader reader;
            if (conn.getResponseCode() >= 400) {
                reader = new InputStreamReader(errorStream(conn),"UTF-8");
            } else {
                reader = new InputStreamReader(conn.getInputStream(),"UTF-8");
            }    
            
            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[2048];
            int num;
            try (InputStreamReader r = reader) {
                while (-1 != (num=r.read(cbuf))) {
                    buf.append(cbuf, 0, num);
                }
            }
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(buf.toString())));

            // The parsed reply is saved as registra_response before Result is checked, so refused
            // certifications are also written when isFileRes() is on.
            if (isFileRes()) {
                DocumentToFile(doc, "registra_response");
            }
            
            NodeList nodos = doc.getElementsByTagName("Response");
            if (nodos.getLength() > 0) {
                Element element = (Element) nodos.item(0);
                String data = element.getElementsByTagName("Result").item(0).getTextContent();
                if ("true".equals(data)) {
                    nodos = doc.getElementsByTagName("ResponseData");
                    element = (Element) nodos.item(0);
                    data = element.getElementsByTagName("ResponseData1").item(0).getTextContent();
                    data = new String(Base64.getDecoder().decode(data), "UTF-8");
                    return StringToDocument(data);
                } else {
                    data = element.getElementsByTagName("Description").item(0).getTextContent();
                    // The dialog is modal with no parent and blocks this thread until it is
                    // closed; in a headless environment showMessageDialog throws
                    // HeadlessException, which is not caught here.
                    JOptionPane.showMessageDialog(null, data, "Error en Certificación", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            }
            // With no Response element the result is null and nothing is logged.
            return null;
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
            return null;            
        } catch (UnsupportedEncodingException | ProtocolException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (IOException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Voids a DTE. The void request XML is Base64-encoded and sent as VOID_DOCUMENT to the
     * registration URL. On success, a CertificacionFEL is built from the certified document in the
     * reply, holding the company's certifier and the certification time. It returns null when the
     * service refuses (after a dialog), when the decoded document lacks dte:Certificacion, or when
     * the reply has no Response element (the raw reply is then logged). It also returns null on a
     * caught exception, including an unparsable date.
     */
    @Override
    protected CertificacionFEL anularDTE(String autorizacion, String uuid, Date fechafel, String xmldte) {
        try {
            URL url = new URL(getUrlsFEL().getUrlRegistro());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            conn.setRequestProperty("User-Agent", "Apache-HttpClient/4.5.5 (Java/12.0.1)");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            
            String xml64 = Base64.getEncoder().encodeToString(xmldte.getBytes("UTF-8"));            
            // A void carries VOID_DOCUMENT in Data1 and "XML" in Data3 instead of the uuid.
            String sdocxml = getRequestTransaction(getEmpresa(), "VOID_DOCUMENT", xml64, "XML");
        
            try (OutputStreamWriter osw = 
                    new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {                
                    osw.write(sdocxml);
                    osw.flush();
            }
            
            InputStreamReader reader;
            if (conn.getResponseCode() >= 400) {
                reader = new InputStreamReader(errorStream(conn),"UTF-8");
            } else {
                reader = new InputStreamReader(conn.getInputStream(),"UTF-8");
            }    
            
            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[2048];
            int num;
            try (InputStreamReader r = reader) {
                while (-1 != (num=r.read(cbuf))) {
                    buf.append(cbuf, 0, num);
                }
            }
            
            String data;
            CertificacionFEL certificacion = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(buf.toString())));

            NodeList nodos = doc.getElementsByTagName("Response");
            if (nodos.getLength() > 0) {
                Element element = (Element) nodos.item(0);
                data = element.getElementsByTagName("Result").item(0).getTextContent();
                if ("true".equals(data)) {
                    nodos = doc.getElementsByTagName("Request");
                    element = (Element) nodos.item(0);               
                    // The authorization recorded on the result is this Id, read back from the
                    // Request element of the reply.
                    String uuidr = element.getElementsByTagName("Id").item(0).getTextContent();
                    
                    nodos = doc.getElementsByTagName("ResponseData");
                    element = (Element) nodos.item(0);
                    data = element.getElementsByTagName("ResponseData1").item(0).getTextContent();
                    data = new String(Base64.getDecoder().decode(data), "UTF-8");
                    Document docdte = StringToDocument(data);
                   
                    // Elements are matched by the qualified name with its dte: prefix, so a
                    // document that uses another prefix finds nothing and the method returns null.
                    nodos = docdte.getElementsByTagName("dte:Certificacion");
                    if (nodos.getLength() > 0) {
                        element = (Element) nodos.item(0);
                        certificacion = new CertificacionFEL();
                        certificacion.setCertificador(getEmpresa().getCertificador());
                        data = element.getElementsByTagName("dte:FechaHoraCertificacion").item(0).getTextContent();
                        Date fecha;
                        // The format is picked from the text itself: a value containing '.' goes
                        // to format2, otherwise one containing "-06:00" goes to format1 and
                        // anything else to format3. A ParseException from any of them is caught
                        // below and gives null.
                        if (data.contains(".")) { 
                            fecha = format2.parse(data);            
                        } else {
                            if (data.contains("-06:00")) {
                                fecha = format1.parse(data);            
                            } else {
                                fecha = format3.parse(data);            
                            }
                        }
                        certificacion.setFecha(fecha);
                        certificacion.setAutorizacion(uuidr);
                    }
                } else {
                    data = element.getElementsByTagName("Description").item(0).getTextContent();
                    JOptionPane.showMessageDialog(null, data, "Error en Certificación", JOptionPane.ERROR_MESSAGE);
                }
                // This is returned as null too, on refusal or when no dte:Certificacion element
                // exists.
                return certificacion;
            } else {           
                Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, "respuesta: {0}", buf.toString());
            }
            
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | ParseException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Builds the envelope used for certification, voiding and the document query, with the
     * operation in Data1 and its data in Data2 and Data3 (for a DTE, its Base64 text in Data2).
     * Returns null only if a DocumentBuilder cannot be created.
     */
    private String getRequestTransaction(Empresas empresa, String data1, String data2, String data3) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document documento = builder.newDocument();

            // createElement takes "soap:Envelope" as a plain name and the xmlns declarations are
            // ordinary attributes, so the prefixes only take effect in the serialized text.
            Element eroot = documento.createElement("soap:Envelope");
            documento.appendChild(eroot);

            documento.getDocumentElement().setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
            documento.getDocumentElement().setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            documento.setXmlVersion("1.0");
            documento.setXmlStandalone(true);

            Element body = documento.createElement("soap:Body");
            documento.getDocumentElement().appendChild(body);
            
            Element request = documento.createElement("RequestTransaction");
            // Once serialized, this xmlns attribute puts RequestTransaction and its unprefixed
            // children in the service's default namespace.
            request.setAttribute("xmlns", "http://www.fact.com.mx/schema/ws");
            body.appendChild(request);
            
            Element element;
            Text txtfel;
            
            // Requestor and User both carry the company's API key, Entity carries its NIT and
            // UserName its user name.
            element = documento.createElement("Requestor");
            txtfel = documento.createTextNode(empresa.getApiKey());
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("Transaction");
            txtfel = documento.createTextNode("SYSTEM_REQUEST");
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("Country");
            txtfel = documento.createTextNode("GT");
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("Entity");
            txtfel = documento.createTextNode(empresa.getNit());
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("User");
            txtfel = documento.createTextNode(empresa.getApiKey());
            element.appendChild(txtfel);
            request.appendChild(element); 
            
            element = documento.createElement("UserName");
            txtfel = documento.createTextNode(empresa.getUsuario());
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("Data1");
            // Data1 selects the operation: VOID_DOCUMENT for voiding, POST_DOCUMENT_SAT for
            // certification, GET_DOCUMENT for the query.
            txtfel = documento.createTextNode(data1);
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("Data2");
            txtfel = documento.createTextNode(data2);
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("Data3");
            // Data3 holds the literal "XML" when voiding, the document uuid when certifying and
            // the kind of query when querying.
            txtfel = documento.createTextNode(data3);
            element.appendChild(txtfel);        
            request.appendChild(element);
            
            // With isFileReq() on, each envelope built here is saved as registra_request,
            // including the Base64 DTE. Certification, voiding and document queries all use this
            // one name.
            if (isFileReq()) {
                DocumentToFile(documento, "registra_request");
            }
                        
            return DocumentToString(documento);

        } catch (ParserConfigurationException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return null;
    }
    
    /**
     * Builds the NIT lookup envelope: a getNIT call in the tempuri.org namespace carrying the NIT
     * to look up, the company's NIT as Entity and its API key as Requestor, with an empty SOAP
     * header. This envelope is not saved to a file. It returns null only if a DocumentBuilder
     * cannot be created.
     */
    private String getNitRequest(Empresas empresa, String nit) {
        try {
            
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document documento = builder.newDocument();

            Element eroot = documento.createElement("SOAP-ENV:Envelope");
            eroot.setAttribute("xmlns:SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
            eroot.setAttribute("xmlns:ns0", "http://tempuri.org/");
            documento.appendChild(eroot);

            documento.setXmlVersion("1.0");
            documento.setXmlStandalone(true);
            
            Element header = documento.createElement("SOAP-ENV:Header");
            documento.getDocumentElement().appendChild(header);
            
            Element body = documento.createElement("SOAP-ENV:Body");
            documento.getDocumentElement().appendChild(body);
            
            Element request = documento.createElement("ns0:getNIT");
            body.appendChild(request);
            
            Element element;
            Text txtfel;
            
            element = documento.createElement("ns0:vNIT");
            txtfel = documento.createTextNode(nit);
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("ns0:Entity");
            txtfel = documento.createTextNode(empresa.getNit());
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("ns0:Requestor");
            txtfel = documento.createTextNode(empresa.getApiKey());
            element.appendChild(txtfel);
            request.appendChild(element);                        
            
            return DocumentToString(documento);
            
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Builds the CUI lookup envelope in the RequestTransaction shape of getRequestTransaction but
     * with an explicit ws: prefix. It puts CONSULTA_CUI in Data1, the CUI in Data2 and an empty
     * Data3. It is saved as cui_request when isFileReq() is on, and it returns null only if a
     * DocumentBuilder cannot be created.
     */
    private String getCuiRequest(Empresas empresa, String cui) {
        try {
            
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document documento = builder.newDocument();

            Element eroot = documento.createElement("SOAP-ENV:Envelope");
            eroot.setAttribute("xmlns:SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
            eroot.setAttribute("xmlns:ws", "http://www.fact.com.mx/schema/ws");
            documento.appendChild(eroot);

            documento.setXmlVersion("1.0");
            documento.setXmlStandalone(true);
            
            Element body = documento.createElement("SOAP-ENV:Body");
            documento.getDocumentElement().appendChild(body);
            
            Element request = documento.createElement("ws:RequestTransaction");
            body.appendChild(request);
            
            Element element;
            Text txtfel;
            
            element = documento.createElement("ws:Requestor");
            txtfel = documento.createTextNode(empresa.getApiKey());
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("ws:Transaction");
            txtfel = documento.createTextNode("SYSTEM_REQUEST");
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("ws:Country");
            txtfel = documento.createTextNode("GT");
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("ws:Entity");
            txtfel = documento.createTextNode(empresa.getNit());
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("ws:User");
            txtfel = documento.createTextNode(empresa.getApiKey());
            element.appendChild(txtfel);
            request.appendChild(element); 
            
            element = documento.createElement("ws:UserName");
            txtfel = documento.createTextNode(empresa.getUsuario());
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("ws:Data1");
            txtfel = documento.createTextNode("CONSULTA_CUI");
            element.appendChild(txtfel);
            request.appendChild(element);
            
            element = documento.createElement("ws:Data2");
            txtfel = documento.createTextNode(cui);
            element.appendChild(txtfel);
            request.appendChild(element);
            
            // Data3 gets no text node, so it is serialized as an empty element.
            element = documento.createElement("ws:Data3");
            request.appendChild(element);
            
            if (isFileReq()) {
                DocumentToFile(documento, "cui_request");
            }
            
            return DocumentToString(documento);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(WebServiceG4.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
 
    @Override
    protected TipoCertificador getTipoCertificador() {
        return TipoCertificador.G4S;
    }
    
    
}
