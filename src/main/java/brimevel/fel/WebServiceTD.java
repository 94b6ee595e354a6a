/*
 * Implements the certifier-specific calls of WebServiceFEL for the TOTALDOC certifier. These calls
 * look up a taxpayer or person by id, fetch a certified document, sign, certify and void
 * documents, and build an XML client request. Each network call follows the same steps: build a
 * URL from getUrlsFEL(), open an HttpURLConnection, set a key header from getEmpresa(), write a
 * JSON body wrapped in a "dte" object where there is one, read the whole reply from the normal or
 * error stream, and parse it with Gson. The class keeps no fields of its own; company and URL data
 * come from the superclass. Failures end in a null result after the reply or exception is logged,
 * or after a Swing error dialog shows the server's "message".
 */
package brimevel.fel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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
import brimevel.stm.fel.Token;
import brimevel.stm.fel.UrlsFEL;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Configuration comes only from the Empresas and UrlsFEL handed to the superclass constructor, so
 * one instance serves one company.
 */
public class WebServiceTD extends WebServiceFEL {

    public WebServiceTD(Empresas empresa, UrlsFEL urls) {
        super(empresa, urls);
    }

    /**
     * Tells the superclass which certifier this implementation speaks to.
     */
    @Override
    protected TipoCertificador getTipoCertificador() {
        return TipoCertificador.TOTALDOC;
    }

    //METODO NO IMPLEMENTADO
    private Token getToken(String usuario, String password) {
        return null;
    }
    
    /**
     * Returns "id;name;address" on success, "error:" followed by a reason when the service rejects
     * the lookup, or null when the reply is unusable or a caught exception occurs; tipoid must not
     * be null, because the NullPointerException from toLowerCase is not among the caught types.
     */
    @Override
    protected String getDatosCliente(String tipoid, String docid) {
        String data = null;
        try {
            HttpURLConnection conn;
            URL url;
            boolean error = false;
            // Comparison is case-insensitive, so "NIT" and "nit" pick info URL 0; any other type,
            // such as a CUI, uses info URL 1, and docid is appended to the URL text as is.
            if ("nit".equals(tipoid.toLowerCase())) {
                url = new URL(getUrlsFEL().getUrlInfo(0) + docid);
            } else {
                url = new URL(getUrlsFEL().getUrlInfo(1) + docid);
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-type", "application/json");
            // This lookup authenticates with the company token under "appKey", while every other
            // call sends getApiKey() under "apiKey".
            conn.setRequestProperty("appKey", getEmpresa().getToken());
            conn.setDoOutput(true);
            BufferedReader in;
            // A non-200 status still yields a body, read from errorStream(conn), so error replies
            // are parsed as JSON the same way as successes.
            if (conn.getResponseCode() != 200) {
                error = true;
                in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            String inputLine;
            StringBuilder response = new StringBuilder();
            // readLine strips the line breaks, so the reply is rebuilt as one line before parsing.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            // A body that is not a JSON object throws JsonParseException or IllegalStateException,
            // which the catch blocks below log.
            JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
            // The presence of "name" is the success marker here: data becomes non-null only when
            // the reply names someone.
            if (result.get("name") != null) {
                data = result.get("name").getAsString();
            }
            // Success needs both a 200 status and a name; every other combination falls to the
            // error branch.
            if (!error && data != null) {
                String nombre, nit, direccion;
                boolean estado = false;
                // Only CUI replies carry "deceased"; for NIT lookups estado stays false, so the
                // deceased check never triggers.
                if ("nit".equals(tipoid.toLowerCase())) {
                    nit = result.get("nit").getAsString();
                } else {
                    nit = result.get("cui").getAsString();
                    estado = result.get("deceased").getAsBoolean();
                }
                nombre = result.get("name").getAsString();
                direccion = result.get("address").getAsString();
                if (estado) {
                    data = "error:Persona Fallecida";
                } else {
                    // Example: nit "1234567", name "ACME", address "CIUDAD" gives
                    // "1234567;ACME;CIUDAD", always in the order id, name, address.
                    data = nit + ";" + nombre + ";" + direccion;
                }
            } else {
                // When error is true, data always ends as an "error:" string even if a name came
                // back; data stays null only for a 200 reply with neither "name" nor "detail", and
                // that case is logged.
                if (result.get("detail") != null) {
                    data = "error:" + result.get("detail").getAsString();
                } else if (error) {
                    data = "error:No se obtuvieron datos...";
                }
                if (data == null) {
                    Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE,
                            "respuesta: {0}", response.toString());
                }
            }
        } catch (MalformedURLException ex) {
            // Caught failures are only logged; the method then returns whatever data held, which
            // is null when the failure came before "name" was read.
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | JsonParseException | IllegalStateException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        }
        return data;
    }

    /**
     * Asks the info URL for a certified document: a POST of {"dte": {"nit_transmitter", "type",
     * "uuid"}}, where type is AUTHNUMBER (uuid is the authorization) or INTERNALID (the uuid the
     * DTE was sent under). On "ok" or "test" the certified XML arrives Base64-encoded in
     * xmlSigned. A failed query by authorization shows the server message; the rest is logged.
     */
    @Override
    protected Document getDTE(String tipo, String uuid, Date date) {
        try {
            HttpURLConnection conn;
            URL url;
            boolean error = false;
            // The no-argument info URL is used here, unlike the indexed lookup URLs in
            // getDatosCliente.
            url = new URL(getUrlsFEL().getUrlInfo());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("apiKey", getEmpresa().getApiKey());
            conn.setDoOutput(true);
            JsonObject jsondte = new JsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("nit_transmitter", getEmpresa().getNit());
            // Upper-casing lets callers pass "authnumber"; the same upper-cased form is compared
            // when choosing between dialog and log below.
            json.addProperty("type", tipo.toUpperCase());
            json.addProperty("uuid", uuid);
            jsondte.add("dte", json);
            // Closing the writer completes the request body before getResponseCode sends the
            // request and waits for the reply.
            try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                osw.write(jsondte.toString());
                osw.flush();
            }
            BufferedReader in;
            if (conn.getResponseCode() != 200) {
                error = true;
                in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
            String data = null;
            if (result.get("status") != null) {
                data = result.get("status").getAsString();
            }
            // "test" is accepted alongside "ok", so replies from a test environment are treated as
            // certified documents too.
            if (data != null && (data.equals("ok") || data.equals("test"))) {
                data = result.get("xmlSigned").getAsString();
                // An invalid Base64 value raises IllegalArgumentException, which none of the catch
                // blocks name.
                data = new String(Base64.getDecoder().decode(data), "UTF-8");
                return StringToDocument(data);
            }
            // A 200 reply whose status is neither "ok" nor "test" counts as a failure too, and is
            // logged rather than shown.
            if (error && "AUTHNUMBER".equals(tipo.toUpperCase())) {
                String mensaje = "Error al consultar documento...";
                if (result.get("message") != null) {
                    mensaje = result.get("message").getAsString();
                }
                JOptionPane.showMessageDialog(null, mensaje,
                        "Aviso", JOptionPane.ERROR_MESSAGE);
            } else {
                Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE,
                        "respuesta: {0}", response.toString());
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | JsonParseException | IllegalStateException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * comp "S" selects the alternate signing URL and adds a "nit" header; any other value, null
     * included, uses the plain signing URL.
     */
    @Override
    protected String firmarDTE(String uuid, String xmldte, String comp) {
        try {
            HttpURLConnection conn;
            URL url;
            boolean error = false;
            // The XML travels as Base64 of its UTF-8 bytes, whereas certificarDTE and anularDTE
            // put xmldte into the body as given.
            String xml64 = Base64.getEncoder().encodeToString(xmldte.getBytes("UTF-8"));
            if ("S".equals(comp)) {
                url = new URL(getUrlsFEL().getUrlFirmaAn());
            } else {
                url = new URL(getUrlsFEL().getUrlFirma());
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("apiKey", getEmpresa().getApiKey());
            if ("S".equals(comp)) {
                conn.setRequestProperty("nit", getEmpresa().getNit());
            }
            conn.setDoOutput(true);
            JsonObject jsondte = new JsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("nit_transmitter", getEmpresa().getNit());
            json.addProperty("xml_dte", xml64);
            jsondte.add("dte", json);
            try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                osw.write(jsondte.toString());
                osw.flush();
            }
            BufferedReader in;
            if (conn.getResponseCode() != 200) {
                error = true;
                in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
            String data;
            // The presence of "xmlSigned" is the only success test here: neither "status" nor the
            // HTTP code is checked, and the value is returned as received, without the Base64
            // decoding done in getDTE and certificarDTE.
            if (result.get("xmlSigned") != null) {
                data = result.get("xmlSigned").getAsString();
                return data;
            }
            // A non-200 reply without "xmlSigned" shows a dialog with the server message or the
            // default text; a 200 reply without it is only logged.
            if (error) {
                String mensaje = "Error al firmar documento...";
                if (result.get("message") != null) {
                    mensaje = result.get("message").getAsString();
                }
                JOptionPane.showMessageDialog(null, mensaje,
                        "Error en Firma", JOptionPane.ERROR_MESSAGE);
            } else {
                Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE,
                        "respuesta: {0}", response.toString());
            }
        } catch (JsonParseException | IllegalStateException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Registers a signed DTE, deriving the series and number from the uuid, and returns the
     * certified XML as a Document, or null on any failure.
     */
    @Override
    protected Document certificarDTE(String uuid, String xmldte) {
        try {
            HttpURLConnection conn;
            URL url;
            // Short or missing uuids return null without any request, so the substring calls below
            // always have enough characters to read.
            if (uuid == null || uuid.length() < 18) {
                return null;
            }
            // Example: for "A1B2C3D4-E5F6-7890-ABCD-EF1234567890" the series is "A1B2C3D4";
            // removing the dashes puts "E5F67890" at positions 8 to 16, read as hexadecimal
            // 3858135184.
            String serie = uuid.substring(0, 8).toUpperCase();
            String snumero = uuid.replace("-", "").substring(8, 16);
            // A Long is needed because eight hex digits reach 4294967295, beyond int; non-hex
            // characters throw NumberFormatException, which the catch blocks do not name.
            Long numero = Long.parseLong(snumero, 16);
            boolean error = false;
            url = new URL(getUrlsFEL().getUrlRegistro());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("apiKey", getEmpresa().getApiKey());
            conn.setDoOutput(true);
            JsonObject jsondte = new JsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("nit_transmitter", getEmpresa().getNit());
            json.addProperty("serie", serie);
            json.addProperty("number", numero);
            // Unlike firmarDTE, xmldte is sent unchanged, so the caller must pass it in whatever
            // form the registration URL expects.
            json.addProperty("xml_dte", xmldte);
            jsondte.add("dte", json);
            try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                osw.write(jsondte.toString());
                osw.flush();
            }
            BufferedReader in;
            if (conn.getResponseCode() != 200) {
                error = true;
                in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
            String data = null;
            if (result.get("status") != null) {
                data = result.get("status").getAsString();
            }
            // Same success rule as getDTE: "ok" or "test" returns the decoded "xmlSigned" as a
            // Document.
            if (data != null && (data.equals("ok") || data.equals("test"))) {
                data = result.get("xmlSigned").getAsString();
                data = new String(Base64.getDecoder().decode(data), "UTF-8");
                return StringToDocument(data);
            }
            // The dialog appears only when the reply has no "status" and the code is not 200; a
            // non-200 reply that does carry a status, for example an error status, is only logged.
            if (data == null && error) {
                String mensaje = "Error al certificar documento...";
                if (result.get("message") != null) {
                    mensaje = result.get("message").getAsString();
                }
                JOptionPane.showMessageDialog(null, mensaje,
                        "Error en Certificación", JOptionPane.ERROR_MESSAGE);
            } else {
                Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE,
                        "respuesta: {0}", response.toString());
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | JsonParseException | IllegalStateException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * The request is built from xmldte and company data; the returned CertificacionFEL takes its
     * authorization from the reply's "uuid" and its date from the certified XML.
     */
    @Override
    protected CertificacionFEL anularDTE(String autorizacion, String uuid, Date fechafel, String xmldte) {
        try {
            HttpURLConnection conn;
            URL url;
            boolean error = false;
            url = new URL(getUrlsFEL().getUrlAnulacion());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("apiKey", getEmpresa().getApiKey());
            // Like firmarDTE with comp "S", voiding also sends the company NIT as a "nit" header.
            conn.setRequestProperty("nit", getEmpresa().getNit());
            conn.setDoOutput(true);
            JsonObject jsondte = new JsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("nit_transmitter", getEmpresa().getNit());
            json.addProperty("xml_dte", xmldte);
            jsondte.add("dte", json);
            try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                osw.write(jsondte.toString());
                osw.flush();
            }
            BufferedReader in;
            if (conn.getResponseCode() != 200) {
                error = true;
                in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            CertificacionFEL certificacion = null;
            JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
            Date fecha;
            String data = null;
            if (result.get("status") != null) {
                data = result.get("status").getAsString();
            }
            // On "ok" or "test" the method returns here even if certificacion stays null, which
            // happens when the XML has no dte:Certificacion element; that case is neither logged
            // nor shown.
            if (data != null && (data.equals("ok") || data.equals("test"))) {
                String uuidr = result.get("uuid").getAsString();
                data = result.get("xmlSigned").getAsString();
                data = new String(Base64.getDecoder().decode(data), "UTF-8");
                Document docdte = StringToDocument(data);
                // getElementsByTagName matches the qualified name, so the element must use exactly
                // the "dte:" prefix to be found.
                NodeList nodos = docdte.getElementsByTagName("dte:Certificacion");
                if (nodos.getLength() > 0) {
                    Element element = (Element) nodos.item(0);
                    certificacion = new CertificacionFEL();
                    certificacion.setCertificador(getEmpresa().getCertificador());
                    data = element.getElementsByTagName("dte:FechaHoraCertificacion").item(0).getTextContent();
                    // The order of the tests matters: "2024-01-01T10:15:30.123-06:00" contains
                    // '.', so it goes to format2 despite its "-06:00"; text without '.' but with
                    // "-06:00" uses format1, and anything else uses format3.
                    if (data.contains(".")) {
                        fecha = format2.parse(data);
                    } else if (data.contains("-06:00")) {
                        fecha = format1.parse(data);
                    } else {
                        fecha = format3.parse(data);
                    }
                    // A ParseException from any of the three formats skips these setters and is
                    // caught below, so the method returns null instead of a partial certification.
                    certificacion.setFecha(fecha);
                    certificacion.setAutorizacion(uuidr);
                }
                return certificacion;
            }
            // Same rule as certificarDTE: a dialog only when there is no status and the code is
            // not 200, otherwise the reply is logged.
            if (data == null && error) {
                String mensaje = "Error al anular documento...";
                if (result.get("message") != null) {
                    mensaje = result.get("message").getAsString();
                }
                JOptionPane.showMessageDialog(null, mensaje,
                        "Error en Anulación", JOptionPane.ERROR_MESSAGE);
            } else {
                Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE,
                        "respuesta: {0}", response.toString());
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException | ProtocolException | JsonParseException | IllegalStateException | ParseException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Builds a standalone XML document whose root RetornaDatosClienteRequest holds one nit element
     * with the given text, and returns it serialized by DocumentToString.
     */
    private String getClienteRequest(String nit) {
        Document documento;
        Element element;
        Text txtnit;
        DocumentBuilder builder;
        DOMImplementation implementation;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            builder = factory.newDocumentBuilder();
            implementation = builder.getDOMImplementation();
            // A null namespace and a null doctype give a plain root element with no DOCTYPE
            // declaration.
            documento = implementation.createDocument(null, "RetornaDatosClienteRequest", null);
            documento.setXmlVersion("1.0");
            documento.setXmlStandalone(true);
            element = documento.createElement("nit");
            txtnit = documento.createTextNode(nit);
            element.appendChild(txtnit);
            documento.getDocumentElement().appendChild(element);
            // When isFileReq() is set, the request is also written out under the name
            // "cliente_request" before it is returned.
            if (isFileReq()) {
                DocumentToFile(documento, "cliente_request");
            }
        } catch (ParserConfigurationException ex) {
            // If no DocumentBuilder can be configured, null is returned and no document is
            // written.
            Logger.getLogger(WebServiceTD.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return DocumentToString(documento);
    }
}
