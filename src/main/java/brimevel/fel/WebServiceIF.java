/*
 * Talks to a certification web service over HTTPS for one company, filling in the hooks that
 * WebServiceFEL declares: looking up a customer by tax number or personal ID, fetching a certified
 * document, and signing, certifying and voiding documents. Each request follows the same path:
 * build a URL, open a POST connection, write a body, read the whole reply into one string, parse
 * it as JSON with Gson and branch on a status field. Credentials come from the Empresas object
 * given to the constructor, and addresses mostly come from its UrlsFEL settings. Transport or
 * parsing failures are logged and yield null. Rejections from the service come back as an "error:"
 * string in the customer lookup; signing, certifying, voiding and authorization-number lookups
 * show a modal Swing dialog and then return null.
 */
package brimevel.fel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

import javax.net.ssl.HttpsURLConnection;

import brimevel.stm.ent.Empresas;
import brimevel.stm.enu.TipoCertificado;
import brimevel.stm.enu.TipoCertificador;
import brimevel.stm.fel.CertificacionFEL;
import brimevel.stm.fel.Token;
import brimevel.stm.fel.UrlsFEL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uses the company, URLs, date formats format1 to format3, disableCertificateValidation and
 * StringToDocument that it inherits from WebServiceFEL, and keeps no state of its own, so every
 * call opens a fresh connection.
 */
public class WebServiceIF extends WebServiceFEL {
  
  /**
   * Crea una nueva instancia de <code>WebServiceIF</code>.
   * @param empresa Datos de empresa
   * @param urls Urls para conexión con webservice
   */
  public WebServiceIF(Empresas empresa, UrlsFEL urls) {
    super(empresa, urls);
  }
  
  /**
   * Obtiene Token para enviar peticiones
   * @return Token de conexión
   */
  private Token getToken(String usuario, String password){
     
    // Posts the user name and password as JSON to a fixed login address and turns the reply's
    // Token and expira_en fields into a Token object.
    try {
      JsonObject jsonobject = new JsonObject();
      //datos para obtencion de token
      jsonobject.addProperty("UserName", usuario);
      jsonobject.addProperty("Password", password);

      URL url = new URL("https://felgttestaws.digifact.com.gt/felapi/api/login/get_token");
      HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
      // Certificate checking is switched off for this one connection, before any data is sent, and
      // only when the company's certifier is set to DESHABILITAR; every request in this class
      // repeats the same test.
      if (this.getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(con);
      }
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-type", "application/json");
      con.setDoOutput(true);
      con.setDoInput(true);

      // The body is fully written and the writer closed before getInputStream is called, because
      // reading the reply is what completes the request and waits for the answer.
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
      bw.write(jsonobject.toString());
      bw.flush();
      bw.close();

      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8") );
      String line;
      StringBuilder response = new StringBuilder();
      // Lines are joined without their breaks, which JSON parsing tolerates because raw breaks can
      // only sit between tokens.
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();

      // Analizar la respuesta JSON para obtener el token
      JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
      
      if (result.get("Token").getAsString() != null) { 
        Token token = new Token();
        token.setToken(result.get("Token").getAsString());
        
        // The expiry text is parsed with the inherited format1; a reply in any other layout raises
        // ParseException, which is logged and turns into null.
        Date fecha = format1.parse(result.get("expira_en").getAsString());
        token.setFechaVen(fecha);
        return token;
      }else {
        Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, 
                "respuesta: {0}", response.toString());
      }
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException | JsonSyntaxException | ParseException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;   
  }
  
  /**
   * Obtiene Token para validar dato de servicios externos.
   * @param usuario Prefijo del usuario
   * @param llave Llave de acceso
   * @return Token de conexión o null si no se obtuvo
   */
  private Token getTokenSE(String usuario, String llave) {

    // Logs in to the external-services endpoint with prefix and key sent as name=value pairs. A
    // Token is returned only when the reply's resultado is true, and its text and
    // fecha_de_vencimiento expiry (parsed with format1) come from the reply.
    try {
      String urlParameters = "prefijo=" + usuario + "&llave=" + llave;

      // The setting urlfelse points the login elsewhere; the certifier's own address is the default.
      String urlse = ToolsFEL.getPropiedad("urlfelse");
      // Surrounding spaces in the setting are trimmed, and a missing or blank setting falls back
      // to the built-in address.
      URL url = new URL(urlse != null && !urlse.trim().isEmpty() ? urlse.trim() : "https://certificador.feel.com.gt/api/v2/servicios/externos/login");
      HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
      if (this.getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(con);
      }
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "multipart/form-data");
      con.setDoOutput(true);
      con.setDoInput(true);

      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
      bw.write(urlParameters);
      bw.flush();
      bw.close();

      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();

      // Analizar la respuesta JSON para obtener el token
      JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
      // Checking that the field exists before getAsBoolean means a reply without resultado is
      // logged and answered with null instead of failing on a missing member.
      if (result.get("resultado") != null && result.get("resultado").getAsBoolean()) {
        Token token = new Token();
        token.setToken(result.get("token").getAsString());

        Date fecha = format1.parse(result.get("fecha_de_vencimiento").getAsString());
        token.setFechaVen(fecha);
        return token;
      } else {
        Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE,
                "respuesta: {0}", response.toString());
      }
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException | JsonSyntaxException | ParseException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    }
    return null;
  }

  /**
   * Obtiene información de cliente.
   * @param tipoid Tipo de documento.
   * @param docid ID de cliente a buscar (NIT o CUI).
   * @return Datos consultados de servicio web del certificador.
   */
  @Override
  protected String getDatosCliente(String tipoid, String docid) {
    // Stays null when anything throws or no token is obtained. Otherwise it ends as "nit;nombre;",
    // as an "error:"-prefixed message, or as the raw status text when the service reports success
    // but leaves the identifier or name empty.
    String data = null;
    
    try {
      URL url = null;
      String body = "";
      String contentType = "application/json";
      Token token = null;
      
      // Any tipoid other than nit, in any letter case, such as CUI, takes the second branch.
      if ("nit".equals(tipoid.toLowerCase())) {
        JsonObject json = new JsonObject();
        // Index 0 of the info URLs serves tax-number lookups and index 1 serves personal-ID
        // lookups. The tax-number request authenticates inside its JSON body, while the ID request
        // uses a token.
        url = new URL(this.getUrlsFEL().getUrlInfo(0));
        
        json.addProperty("emisor_codigo", this.getEmpresa().getUsuario());
        json.addProperty("emisor_clave", this.getEmpresa().getApiKey());
        json.addProperty("nit_consulta", docid);
        
        body = json.toString();
        
      }else {
        
        url = new URL(this.getUrlsFEL().getUrlInfo(1));
        contentType = "multipart/form-data";
        
        // Obtener token para conexión con servicios externos.
        token = getTokenSE(this.getEmpresa().getUsuario(), this.getEmpresa().getApiKey());
        // Without a token the lookup is abandoned and null is returned, the same result as a
        // transport failure.
        if (token == null) {
          return null;
        }
        
        // The ID is sent as a plain name=value body, the same way getTokenSE sends its login.
        body = "cui=" + docid;
      }
      
      // Conexión con API del webservice.
      HttpURLConnection conn = ((HttpURLConnection) url.openConnection());
      if (this.getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-type", contentType);
      
      // Only the ID lookup holds a token, so only it carries the Authorization header, which
      // contains the bare token text with no scheme prefix.
      if (token != null) {
        conn.setRequestProperty("Authorization", token.getToken());
      }
      
      conn.setDoOutput(true);

      // Enviar al API los datos para la consulta
      try (OutputStreamWriter osw1 = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
        osw1.write(body);
        osw1.flush();
      }
      
      // Leer el resultado de la consulta al API
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();

      // Analizar la respuesta JSON
      JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();

      String nit = "";
      String nombre = "";
      boolean estado = false;
      
      // For tax numbers an empty mensaje means success. For IDs, descripcion must equal OK
      // ignoring case, and the person's data sits in a nested cui object.
      if ("nit".equals(tipoid.toLowerCase())) {
        
        data = result.get("mensaje").getAsString();
        if (data.isEmpty()) {
          nit = result.get("nit").getAsString();
          nombre = result.get("nombre").getAsString();
        } else {
          data = "error:" + data;
        }
        
      }else {
        data = result.get("descripcion").getAsString();
        if ("OK".equalsIgnoreCase(data)) {
          JsonObject datajsn = result.getAsJsonObject("cui");
          nit = datajsn.get("cui").getAsString();
          nombre = datajsn.get("nombre").getAsString();
          
          // fallecido is compared with SI ignoring case, and any other value leaves the person
          // counted as living.
          if ("SI".equalsIgnoreCase(datajsn.get("fallecido").getAsString())) {
            estado = true;
          }
          
        }else {
          data = "error:" + data;
        }
      }
      
      // A deceased flag overrides the found name, so only a living result can produce the
      // nit;nombre; form. For example, nit 1234567 and nombre CLIENTE UNO give "1234567;CLIENTE
      // UNO;", with a trailing separator.
      if (estado) {
        data = "error:Persona Fallecida";
        
      }else if (!nit.isEmpty() && !nombre.isEmpty()) {
        data = nit + ";" + nombre + ";";
      }

    } catch (MalformedURLException ex)  {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    return data;
  }

  /**
   * Consulta un DTE certificado en la dirección de información.
   * @param tipo AUTHNUMBER (por autorización) o INTERNALID (por el identificador enviado)
   * @param uuid Autorización o identificador del documento
   * @param date Fecha de emisión
   * @return DTE certificado o null si no se encontró
   */
  @Override
  protected org.w3c.dom.Document getDTE(String tipo, String uuid, Date date) {
    
    // Looks up a certified document by authorization number or by the identifier sent at
    // certification, using the no-argument info URL and putting the credentials in the JSON body.
    try {
      // Conexión con API del webservice.
      URL url = new URL(this.getUrlsFEL().getUrlInfo());
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (this.getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-type", "application/json");
      conn.setDoOutput(true);
      
      JsonObject json = new JsonObject();
      json.addProperty("emisor_codigo", this.getEmpresa().getUsuario());
      json.addProperty("emisor_clave", this.getEmpresa().getApiKey());
      // The query type is upper-cased here and again in the failure branch, so callers may pass it
      // in any letter case.
      json.addProperty("tipo_consulta", tipo.toUpperCase());
      json.addProperty("valor_consulta", uuid);

      // Enviar al API los datos de la consulta
      try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
        osw.write(json.toString());
        osw.flush();
      }

      // Leer el resultado de la consulta al API
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();

      // Analizar la respuesta JSON
      JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
      // resultado is read as text, so both a JSON boolean true and the string "true" match the
      // success branch.
      String data = result.get("resultado").getAsString();
      
      if (data != null && data.equals("true")) {
        data = result.get("xml_certificado").getAsString();
        // The certified XML arrives Base64-encoded. It is decoded as UTF-8 text and then parsed
        // into a DOM by the inherited StringToDocument.
        data = new String(Base64.getDecoder().decode(data), "UTF-8");
        return StringToDocument(data);
      }
      else if (data != null && data.equals("false") && "AUTHNUMBER".equals(tipo.toUpperCase())) {
        String mensaje = "Error al consultar documento...";
        if (result.get("descripcion") != null) {
          mensaje = result.get("descripcion").getAsString();
        }
        // The dialog is modal and has no parent, so this call blocks the calling thread until the
        // user dismisses it.
        javax.swing.JOptionPane.showMessageDialog(null, mensaje, "Aviso", javax.swing.JOptionPane.ERROR_MESSAGE);
        
      }else {
        Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, "respuesta: {0}", response.toString());
      }
      
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    return null;
  }

  /**
   * Firma DTE
   * @param uuid Identificador del documento
   * @param xmldte DTE en formato XML
   * @param comp Indica si el documento es una anulación
   * @return DTE firmado o null si no se pudo firmar
   */
  @Override
  protected String firmarDTE(String uuid, String xmldte, String comp) {
    
    // The XML is sent as Base64 of its UTF-8 bytes, with comp passed through as the es_anulacion
    // flag. The signed file in the reply's archivo field is returned exactly as received, without
    // decoding.
    try {
      String xml64 = Base64.getEncoder().encodeToString(xmldte.getBytes("UTF-8"));
      
      // Conexión con API del webservice.
      URL url = new URL(this.getUrlsFEL().getUrlFirma());
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (this.getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);

      JsonObject json = new JsonObject();
      // Signing reads the company's getToken() value, while the lookup, certification and void
      // requests read getApiKey(), so these requests depend on different company credentials.
      json.addProperty("llave", this.getEmpresa().getToken());
      json.addProperty("archivo", xml64);
      json.addProperty("codigo", uuid);
      json.addProperty("alias", this.getEmpresa().getUsuario());
      json.addProperty("es_anulacion", comp);
      
      // Enviar al API los datos del DTE
      try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
        osw.write(json.toString());
        osw.flush();
      }

      // Leer el resultado de la consulta al API
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();

      // Analizar la respuesta JSON
      JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
      String data = result.get("resultado").getAsString();
      
      if (data != null && data.equals("true")) {
        data = result.get("archivo").getAsString();
        return data;
      }
      else if (data != null && data.equals("false")) {
        String mensaje = "Error al firmar documento...";
        
        // A descripcion_errores array takes precedence over descripcion and is shown as its raw
        // JSON text.
        if (result.get("descripcion_errores") != null) {
          mensaje = result.get("descripcion_errores").getAsJsonArray().toString();
        }
        else if (result.get("descripcion") != null) {
          mensaje = result.get("descripcion").getAsString();
        }
        
        if (mensaje != null) {
          // These replacements put roughly one error on each line. For example,
          // [{"mensaje_error":"A"},{"mensaje_error":"B"}] becomes [{"<break>  ":"A"<break>"<break>
          // ":"B"}], so each message follows a line break and two spaces.
          mensaje = mensaje.replace("},{", "\n");
          mensaje = mensaje.replace("mensaje_error", "\n  ");
        }
        
        javax.swing.JOptionPane.showMessageDialog(null, mensaje, "Error en Firma", javax.swing.JOptionPane.ERROR_MESSAGE);
        
      }else {
        Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, "respuesta: {0}", response.toString());
      }
      
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    return null;
  }

  @Override
  protected org.w3c.dom.Document certificarDTE(String uuid, String xmldte) {
   
    // Registers the document with the certifier. The user, key and document identifier travel as
    // HTTP headers, while the body carries the issuer NIT, an empty copy address and the XML as
    // plain text rather than Base64. On success, the Base64 xml_certificado is decoded and parsed
    // as in getDTE.
    try {
      // Conexión con API del webservice.
      URL url = new URL(this.getUrlsFEL().getUrlRegistro());
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (this.getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-type", "application/json");
      conn.setRequestProperty("usuario", this.getEmpresa().getUsuario());
      conn.setRequestProperty("llave", this.getEmpresa().getApiKey());
      conn.setRequestProperty("identificador", uuid);
      conn.setDoOutput(true);
      
      JsonObject json = new JsonObject();
      json.addProperty("nit_emisor", this.getEmpresa().getNit());
      json.addProperty("correo_copia", "");
      json.addProperty("xml_dte", xmldte);

      // Enviar al API los datos del DTE
      try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
        osw.write(json.toString());
        osw.flush();
      }

      // Leer el resultado de la consulta al API
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();

      // Analizar la respuesta JSON
      JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
      String data = result.get("resultado").getAsString();
      
      if (data != null && data.equals("true")) {
        data = result.get("xml_certificado").getAsString();
        data = new String(Base64.getDecoder().decode(data), "UTF-8");
        return StringToDocument(data);
      }
      else if (data != null && data.equals("false")) {
        // Rejections are reported as in firmarDTE, with only a different default text and dialog
        // title.
        String mensaje = "Error al certificar documento...";
        
        if (result.get("descripcion_errores") != null) {
          mensaje = result.get("descripcion_errores").getAsJsonArray().toString();
        }
        else if (result.get("descripcion") != null) {
          mensaje = result.get("descripcion").getAsString();
        }
        
        if (mensaje != null) {
          mensaje = mensaje.replace("},{", "\n");
          mensaje = mensaje.replace("mensaje_error", "\n  ");
        }
        
        javax.swing.JOptionPane.showMessageDialog(null, mensaje, "Error en Certificación", javax.swing.JOptionPane.ERROR_MESSAGE);
        
      }else {
        Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, "respuesta: {0}", response.toString());
      }
      
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    return null;
  }

  @Override
  protected CertificacionFEL anularDTE(String autorizacion, String uuid, Date fechafel, String xmldte) {
    
    // Voids a document by posting the void XML to the voiding URL, using the same header-and-body
    // shape as certificarDTE.
    try {
      // Conexión con API del webservice.
      URL url = new URL(this.getUrlsFEL().getUrlAnulacion());
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      if (this.getEmpresa().getCertificador().getCertificado() == TipoCertificado.DESHABILITAR) {
        disableCertificateValidation(conn);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-type", "application/json");
      conn.setRequestProperty("usuario", this.getEmpresa().getUsuario());
      conn.setRequestProperty("llave", this.getEmpresa().getApiKey());
      conn.setRequestProperty("identificador", uuid);
      conn.setDoOutput(true);
      
      JsonObject json = new JsonObject();
      json.addProperty("nit_emisor", this.getEmpresa().getNit());
      json.addProperty("correo_copia", "");
      json.addProperty("xml_dte", xmldte);

      // Enviar al API los datos del DTE
      try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
        osw.write(json.toString());
        osw.flush();
      }

      // Leer el resultado de la consulta al API
      BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      String line;
      StringBuilder response = new StringBuilder();
      while ((line = in.readLine()) != null) {
        response.append(line);
      }
      in.close();

      // Stays null when the certified XML has no dte:Certificacion element, so a successful reply
      // can still give the caller null.
      CertificacionFEL certificacion = null;
      
      JsonObject result = new JsonParser().parse(response.toString()).getAsJsonObject();
      String data = result.get("resultado").getAsString();
      
      if (data != null && data.equals("true")) {
        // The void's authorization comes from the reply's uuid field rather than from the XML, and
        // it becomes the CertificacionFEL authorization.
        String uuidr = result.get("uuid").getAsString();
        data = result.get("xml_certificado").getAsString();
        data = new String(Base64.getDecoder().decode(data), "UTF-8");
        org.w3c.dom.Document docdte = StringToDocument(data);
        
        NodeList nodos = docdte.getElementsByTagName("dte:Certificacion");

        if (nodos.getLength() > 0) {
          Element element = (Element) nodos.item(0);
          certificacion = new CertificacionFEL();
          certificacion.setCertificador(this.getEmpresa().getCertificador());
          
          // Only the first Certificacion element and its first FechaHoraCertificacion child are
          // read.
          data = element.getElementsByTagName("dte:FechaHoraCertificacion").item(0).getTextContent();
          // The date layout is chosen by content, and the dot is tested first. Text such as one
          // ending in .123-06:00 therefore goes to format2 even though it also contains -06:00.
          // Text with -06:00 and no dot goes to format1, and anything else goes to format3. A
          // failed parse is caught as ParseException, logged, and yields null.
          Date fecha = (data.contains(".")) ? format2.parse(data) : 
                        (data.contains("-06:00")) ? format1.parse(data) : format3.parse(data);  
          certificacion.setFecha(fecha);
          certificacion.setAutorizacion(uuidr);
        }
        return certificacion;
      }
      else if (data != null && data.equals("false")) {
        String mensaje = "Error al anular documento...";
        
        if (result.get("descripcion_errores") != null) {
          mensaje = result.get("descripcion_errores").getAsJsonArray().toString();
        }
        else if (result.get("descripcion") != null) {
          mensaje = result.get("descripcion").getAsString();
        }
        
        if (mensaje != null) {
          mensaje = mensaje.replace("},{", "\n");
          mensaje = mensaje.replace("mensaje_error", "\n  ");
        }
        
        // Blocks like the other dialogs, after which the void is reported to the caller as null.
        javax.swing.JOptionPane.showMessageDialog(null, mensaje, "Error en Anulación", javax.swing.JOptionPane.ERROR_MESSAGE);
        
      }else {
        Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, "respuesta: {0}", response.toString());
      }
      
    } catch (MalformedURLException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (UnsupportedEncodingException | ProtocolException | ParseException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(WebServiceIF.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    return null;
  }

  @Override
  protected brimevel.stm.enu.TipoCertificador getTipoCertificador() {
    // Reports INFILE as the certifier type that this implementation serves.
    return TipoCertificador.INFILE;
  }
}
