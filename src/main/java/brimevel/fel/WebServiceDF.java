/*
 * Talks to a certification web service for the company given to the constructor: looks up taxpayer
 * data, fetches issued documents, certifies document XML and annuls documents. Each call sends the
 * company NIT zero-padded to twelve characters, its user name, and its token as the Authorization
 * header, reads the whole body (the error stream for status 400 or above) and parses it as JSON
 * with Gson. A code of "1" means success; document payloads then arrive Base64-encoded and become
 * DOM Documents via the inherited StringToDocument. Service rejections are logged or shown in a
 * modal dialog and give null, except in getDatosCliente, which returns an "error:" text.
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
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import brimevel.stm.ent.Empresas;
import brimevel.stm.enu.TipoCertificado;
import brimevel.stm.enu.TipoCertificador;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.stm.fel.UrlsFEL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebServiceDF extends WebServiceFEL {
  
  /**
   * Constructor
   * 
   * @param empresa Empresa
   * @param urls Estructura de las urls
   */
  public WebServiceDF(Empresas empresa, UrlsFEL urls) {
    
    super(empresa, urls);
  }
  
  /**
   * Fixed certifier kind of this subclass, whatever certifier the company record holds.
   */
  @Override
  protected TipoCertificador getTipoCertificador() {
    
    return TipoCertificador.DIGIFACT;
  }
  
  /**
   * Returns "NIT;name;address" for a found NIT, "CUI;name" for a found CUI, "error:Persona
   * Fallecida" when a CUI record's STATUS is "true", "error:" plus the service message when the
   * code is not "1", and null when the reply holds no usable record or any exception is thrown.
   */
  @Override
  public String getDatosCliente(String tipoid, String docid) {
    
    String data = null;
    try {
      
      // "|" may not stand raw in a URL: DATA2 travels encoded.
      String data2 = URLEncoder.encode(tipoid.toUpperCase() + "|" + docid.replace("-", "").toUpperCase(), "UTF-8");
      // Left-pads the NIT to twelve characters: "1234567" takes five zeros from the substring and
      // becomes "000001234567"; a NIT longer than twelve characters makes substring throw, which
      // the last catch turns into null.
      String newnit = "000000000000".substring(getEmpresa().getNit().length()) + getEmpresa().getNit();
      
      String parameters;
      // tipoid is compared lower-cased, so "NIT" and "nit" both pick the NIT query, and any other
      // value picks the CUI query; with docid "123-4" DATA2 is "NIT|1234" before encoding.
      if ("nit".equals(tipoid.toLowerCase())) {
        parameters = "?NIT=" + newnit + "&DATA1=SHARED_GETINFONITcom&DATA2=" + data2 + "&USERNAME=" + getEmpresa().getUsuario();
      } else {
        parameters = "?NIT=" + newnit + "&DATA1=SHARED_GETINFOCUI&DATA2=" + data2 + "&USERNAME=" + getEmpresa().getUsuario();
      }
      
      URL url = new URL(getUrlsFEL().getUrlInfo() + parameters);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Content-type", "application/json");
      conn.setRequestProperty("Authorization", getEmpresa().getToken());
      conn.setDoOutput(true);
      
      BufferedReader in;
      // HttpURLConnection.getInputStream throws for status 400 and above, so the body is read
      // through the inherited errorStream helper instead, letting the service's JSON error be
      // parsed like a normal reply.
      if (conn.getResponseCode() >= 400) {
        in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
      } else {
        in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      }
      
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();
      
      JsonParser parser = new JsonParser();
      JsonObject result = parser.parse(response.toString()).getAsJsonObject();
      
      // The status sits in REQUEST_DATA[0].Codigo; a missing member or an empty array throws, and
      // the last catch turns that into null.
      data = result.get("REQUEST_DATA").getAsJsonArray().get(0).getAsJsonObject().get("Codigo").getAsString();
      if (data != null && data.equals("1")) {
        // An accepted request with an empty RESPONSE array means nothing was found, and the method
        // returns null.
        if (result.get("RESPONSE").getAsJsonArray().size() > 0) {
          JsonObject jobject = result.get("RESPONSE").getAsJsonArray().get(0).getAsJsonObject();
          // A non-empty NIT member marks a taxpayer record; failing that, a non-empty CUI member
          // marks an identity record; a record with neither yields null.
          if (jobject.get("NIT") != null && !jobject.get("NIT").getAsString().isEmpty()) {
            data = jobject.get("NIT").getAsString() + ";" + jobject.get("NOMBRE").getAsString() + ";" + jobject.get("Direccion").getAsString();
          } else if (jobject.get("CUI") != null && !jobject.get("CUI").getAsString().isEmpty()) {
            // STATUS is compared as text, so only the exact string "true" reports a deceased
            // person; any other value returns the CUI and name.
            if ("true".equals(jobject.get("STATUS").getAsString())) {
              data = "error:Persona Fallecida";
            } else {
              data = jobject.get("CUI").getAsString() + ";" + jobject.get("NOMBRE").getAsString();
            }
          } else {
            data = null;
          }
        } else {
          data = null;
        }
      } else if (data != null) {
        
        // Any code other than "1" is reported by prefixing the service's Mensaje with "error:",
        // which keeps it apart from the semicolon-separated success text.
        data = "error:" + result.get("REQUEST_DATA").getAsJsonArray().get(0).getAsJsonObject().get("Mensaje").getAsString();
        
      } else {
        Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, "respuesta: {0}", response.toString());
      }
      
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (Exception ex) {
      data = null;
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    }
    return (data);
  }
  
  /**
   * Returns the issued document as a DOM Document, or null when the service has none, rejects the
   * request, or the I/O or JSON handling fails. tipo "AUTHNUMBER" (any case) looks it up by
   * authorization number; any other tipo looks it up by internal id plus issue date, so date is
   * read only in that branch.
   */
  @Override
  protected Document getDTE(String tipo, String uuid, Date date) {
    
    String data;
    
    try {
      
      // DATA2 is kept raw here and encoded later, because the internal-id branch appends more
      // fields before encoding.
      String data2 = (tipo.toUpperCase() + "|" + uuid.toUpperCase());
      
      // Same twelve-character padding as getDatosCliente; here the exception from an over-long NIT
      // is not among the caught types and reaches the caller.
      String newnit = "000000000000".substring(getEmpresa().getNit().length()) + getEmpresa().getNit();
      boolean flagaut = tipo.toUpperCase().equals("AUTHNUMBER");
      
      String parameters;
      if (flagaut) {
        parameters = "?NIT=" + newnit + "&DATA1=SHARED_GETDTEINFO&DATA2=" + URLEncoder.encode(data2, "UTF-8") + "&USERNAME=" + getEmpresa().getUsuario();
      } else {
        // DATA2 becomes TIPO|UUID|ISSUEDDATE|date, with the date rendered by the inherited FORMAT1
        // and the whole string URL-encoded once.
        parameters = "?NIT=" + newnit + "&DATA1=SHARED_GETDTEINFO_BY_INTERNALID&DATA2=" + URLEncoder.encode(data2 + "|ISSUEDDATE|" + FORMAT1.format(date), "UTF-8") + "&USERNAME=" + getEmpresa().getUsuario();
      }
      
      URL url = new URL(getUrlsFEL().getUrlInfo() + parameters);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Content-type", "application/json");
      conn.setRequestProperty("Authorization", getEmpresa().getToken());
      conn.setDoOutput(true);
      
      BufferedReader in;
      if (conn.getResponseCode() >= 400) {
        in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
      } else {
        in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      }
      
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();
      
      JsonParser parser = new JsonParser();
      JsonObject result = parser.parse(response.toString()).getAsJsonObject();
      
      // This endpoint reports its status in REQUEST_DATA[0].Respuesta, not in Codigo as the
      // taxpayer lookup does.
      data = result.get("REQUEST_DATA").getAsJsonArray().get(0).getAsJsonObject().get("Respuesta").getAsString();
      if (data != null && data.equals("1")) {
        
        JsonObject jobject = result.get("RESPONSE").getAsJsonArray().get(0).getAsJsonObject();
        // An accepted request with an empty DTE value still means no document, so null is returned
        // before any decoding.
        if (jobject.get("DTE").getAsString().isEmpty()) {
          return null;
        }
        
        data = jobject.get("DTE").getAsString();
        // The basic Base64 decoder rejects line-break characters, so any carriage returns or
        // newlines in the payload are stripped before decoding.
        data = data.replace("\r", "").replace("\n", "");
        data = new String(Base64.getDecoder().decode(data), "UTF-8");
        return StringToDocument(data);
        
      } else if (data != null && flagaut) {
        String mensaje = result.get("REQUEST_DATA").getAsJsonArray().get(0).getAsJsonObject().get("Mensaje").getAsString();
        JOptionPane.showMessageDialog(null, "Codigo: " + data + "\n" + mensaje, "Aviso", JOptionPane.ERROR_MESSAGE);
      } else {
        Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, "respuesta: {0}", response.toString());
      }
      
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException | JsonParseException | IllegalStateException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;
  }
  
  @Override
  protected String firmarDTE(String uuid, String xmldte, String comp) {
    
    return null;
  }
  
  /**
   * Posts the unsigned document XML for certification and returns the certified XML from the reply
   * as a DOM Document; a rejection shows the code and the service's text in a dialog and gives
   * null.
   */
  @Override
  protected Document certificarDTE(String uuid, String xmldte) {
    
    String data;
    
    try {
      
      String newnit = "000000000000".substring(getEmpresa().getNit().length()) + getEmpresa().getNit();
      
      // The uuid goes along as INTERNALID, under which getDTE looks the document up.
      String parameters = "?NIT=" + newnit + "&TIPO=CERTIFICATE_DTE_XML_TOSIGN&FORMAT=XML&USERNAME=" + getEmpresa().getUsuario() + "&INTERNALID=" + uuid;
      
      URL url = new URL(getUrlsFEL().getUrlRegistro() + parameters);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-type", "application/json");
      conn.setRequestProperty("Authorization", getEmpresa().getToken());
      conn.setDoOutput(true);
      
      // The body has to be written before getResponseCode, which sends the request; closing the
      // writer here also closes the connection's output stream.
      try (
          OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
        osw.write(xmldte);
        osw.flush();
      }
      
      BufferedReader in;
      if (conn.getResponseCode() >= 400) {
        in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
      } else {
        in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      }
      
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      
      in.close();
      
      JsonParser parser = new JsonParser();
      JsonObject result = parser.parse(response.toString()).getAsJsonObject();
      
      // The status is a top-level Codigo member; on success ResponseDATA1 carries the Base64 XML,
      // and on a rejection the same member holds the error text.
      data = result.get("Codigo").getAsString();
      
      if (data != null && data.equals("1")) {
        data = result.get("ResponseDATA1").getAsString();
        data = new String(Base64.getDecoder().decode(data), "UTF-8");
        return StringToDocument(data);
      } else if (data != null) {
        String mensaje = result.get("ResponseDATA1").getAsString();
        JOptionPane.showMessageDialog(null, "Codigo: " + data + "\n" + mensaje, "Error en Certificación", JOptionPane.ERROR_MESSAGE);
      } else {
        Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, "respuesta: {0}", response.toString());
      }
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException | JsonParseException | IllegalStateException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;
  }
  
  /**
   * Posts the annulment document and returns a CertificacionFEL holding the company's certifier,
   * the certification date and the authorization from the reply; the caller's autorizacion and
   * fechafel are used only when the service says the document is already annulled.
   */
  @Override
  protected CertificacionFEL anularDTE(String autorizacion, String uuid, Date fechafel, String xmldte) {
    
    String data;
    
    try {
      
      String newnit = "000000000000".substring(getEmpresa().getNit().length()) + getEmpresa().getNit();
      
      String parameters = "?NIT=" + newnit + "&TIPO=ANULAR_FEL_TOSIGN&FORMAT=XML&USERNAME=" + getEmpresa().getUsuario();
      
      URL url = new URL(getUrlsFEL().getUrlAnulacion() + parameters);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-type", "text/json");
      conn.setRequestProperty("Authorization", getEmpresa().getToken());
      conn.setDoOutput(true);
      conn.setDoInput(true);
      
      try (
          OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
        osw.write(xmldte);
        osw.flush();
      }
      
      BufferedReader in;
      if (conn.getResponseCode() >= 400) {
        in = new BufferedReader(new InputStreamReader(errorStream(conn), "UTF-8"));
      } else {
        in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      }
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      
      in.close();
      
      CertificacionFEL certificacion = null;
      
      JsonParser parser = new JsonParser();
      JsonObject result = parser.parse(response.toString()).getAsJsonObject();
      
      data = result.get("Codigo").getAsString();
      if (data != null && data.equals("1")) {
        // The authorization comes from the JSON Autorizacion member, while the date has to be read
        // from the decoded XML.
        String uuidr = result.get("Autorizacion").getAsString();
        data = result.get("ResponseDATA1").getAsString();
        data = new String(Base64.getDecoder().decode(data), "UTF-8");
        
        Document docdte = StringToDocument(data);
        NodeList nodos = docdte.getElementsByTagName("dte:Certificacion");
        // A successful reply whose XML lacks a dte:Certificacion element leaves certificacion
        // null, so the method still returns null.
        if (nodos.getLength() > 0) {
          Element element = (Element) nodos.item(0);
          certificacion = new CertificacionFEL();
          certificacion.setCertificador(getEmpresa().getCertificador());
          // Only the first FechaHoraCertificacion inside the first Certificacion element is read.
          data = element.getElementsByTagName("dte:FechaHoraCertificacion").item(0).getTextContent();
          Date fecha;
          // The format is chosen by content, with the fractional-second check first: a value
          // ending in "30.123-06:00" contains "." and goes to format2 even though it also carries
          // -06:00; one with -06:00 but no fraction uses format1; anything else uses format3.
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
      } else if (data != null) {
        String mensaje = result.get("ResponseDATA1").getAsString();
        
        // The "already annulled" message is matched case-insensitively and treated as success: the
        // result reuses the caller's autorizacion and fechafel, so repeating an annulment shows no
        // error dialog.
        if (mensaje.toLowerCase().contains("documento ya se ha marcado como anulado")) {
          certificacion = new CertificacionFEL();
          certificacion.setCertificador(getEmpresa().getCertificador());
          certificacion.setFecha(fechafel);
          certificacion.setAutorizacion(autorizacion);
        } else {
          // Any other rejection only shows a dialog; certificacion is still null here, so null is
          // returned.
          JOptionPane.showMessageDialog(null, "Codigo: " + data + "\n" + mensaje, "Error en Anulación", JOptionPane.ERROR_MESSAGE);
        }
        return certificacion;
      } else {
        Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, "respuesta: {0}", response.toString());
      }
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException | JsonParseException | IllegalStateException | ParseException ex) {
      // Among these, a certification date that none of the three formats accepts throws
      // ParseException, so the whole annulment result becomes null.
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceDF.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;
  }
}
