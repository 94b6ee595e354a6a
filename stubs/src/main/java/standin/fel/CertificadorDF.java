// Stand-in (standin.fel) for outside servers that cannot be had here: the DIGIFACT certifier.
package standin.fel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the DIGIFACT certifier (client brimevel.fel.WebServiceDF), under /digifact/. The
 * emitter is the query's NIT (12 digits, zero-padded) and USERNAME with the token in the
 * Authorization header. GET nit?DATA1=SHARED_GETINFONITcom|SHARED_GETINFOCUI|SHARED_GETDTEINFO|
 * SHARED_GETDTEINFO_BY_INTERNALID&DATA2=... answers {"REQUEST_DATA":[{"Codigo","Respuesta",
 * "Mensaje"}],"RESPONSE":[...]}; POST registro?TIPO=CERTIFICATE_DTE_XML_TOSIGN&INTERNALID=uuid and
 * POST anulacion?TIPO=ANULAR_FEL_TOSIGN take the XML as the body and answer {"Codigo",
 * "Autorizacion","ResponseDATA1"}: the certified XML in Base64 when Codigo is 1, else the error
 * text. DIGIFACT signs the documents itself.
 */
final class CertificadorDF implements HttpHandler {

    private final Registro registro;

    CertificadorDF(Registro registro) {
        this.registro = registro;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath().substring("/digifact/".length());
        Map<String, String> parametros = FelServer.getParametros(exchange.getRequestURI().getRawQuery());
        Registro.Emisor emisor = registro.getEmisor(parametros.getOrDefault("NIT", ""), "DIGIFACT");
        boolean autenticado = emisor != null && emisor.usuario.equals(parametros.get("USERNAME"))
                && emisor.token.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        if ("nit".equals(ruta) || "cui".equals(ruta)) {
            consultar(exchange, parametros, autenticado ? emisor : null);
            return;
        }
        JsonObject json = new JsonObject();
        int codigo = 200;
        try {
            if (!autenticado) {
                codigo = 401;
                throw new Documentos.Rechazo("Usuario o token no válidos para el NIT " + parametros.get("NIT") + ".");
            }
            String xml = FelServer.leer(exchange);
            Registro.Documento certificado;
            if ("registro".equals(ruta) && "CERTIFICATE_DTE_XML_TOSIGN".equals(parametros.get("TIPO"))) {
                org.w3c.dom.Document documento = Documentos.leer(xml);
                Documentos.validarDTE(documento, emisor, registro);
                Documentos.firmar(documento, emisor);
                certificado = Documentos.certificar(documento, emisor, registro, parametros.get("INTERNALID"), null, null);
            } else if ("anulacion".equals(ruta) && "ANULAR_FEL_TOSIGN".equals(parametros.get("TIPO"))) {
                org.w3c.dom.Document documento = Documentos.leer(xml);
                Registro.Documento anulado = Documentos.validarAnulacion(documento, emisor, registro);
                Documentos.firmar(documento, emisor);
                certificado = Documentos.anular(documento, anulado, emisor, registro, null);
            } else {
                codigo = 404;
                throw new Documentos.Rechazo("Operación no válida: " + ruta + " " + parametros.get("TIPO"));
            }
            json.addProperty("Codigo", "1");
            json.addProperty("Mensaje", "Documento certificado");
            json.addProperty("Autorizacion", certificado.autorizacion);
            json.addProperty("Serie", certificado.serie);
            json.addProperty("NUMERO", String.valueOf(certificado.numero));
            json.addProperty("ResponseDATA1", Documentos.base64(certificado.xml));
        } catch (Documentos.Rechazo rechazo) {
            json.addProperty("Codigo", codigo == 200 ? "0" : String.valueOf(codigo));
            json.addProperty("Mensaje", "Error");
            json.addProperty("ResponseDATA1", rechazo.getMessage());
        }
        FelServer.responder(exchange, codigo, "application/json", json.toString());
    }

    private void consultar(HttpExchange exchange, Map<String, String> parametros, Registro.Emisor emisor) throws IOException {
        String[] datos = parametros.getOrDefault("DATA2", "").split("\\|", -1);
        String consulta = parametros.getOrDefault("DATA1", "");
        JsonArray respuesta = new JsonArray();
        String codigo = "1";
        String mensaje = "OK";
        if (emisor == null) {
            codigo = "0";
            mensaje = "Usuario o token no válidos.";
        } else if (datos.length < 2) {
            codigo = "0";
            mensaje = "DATA2 no válido.";
        } else if ("SHARED_GETINFONITcom".equals(consulta) || "SHARED_GETINFOCUI".equals(consulta)) {
            boolean esnit = "SHARED_GETINFONITcom".equals(consulta);
            if (esnit && !Registro.isNitValido(datos[1])) {
                codigo = "0";
                mensaje = "NIT no válido: " + datos[1];
            } else {
                String[] contribuyente = registro.getContribuyente(datos[1]);
                if (contribuyente != null) {
                    JsonObject json = new JsonObject();
                    if (esnit) {
                        json.addProperty("NIT", contribuyente[0]);
                        json.addProperty("NOMBRE", contribuyente[1]);
                        json.addProperty("Direccion", contribuyente[2]);
                    } else {
                        json.addProperty("CUI", contribuyente[0]);
                        json.addProperty("NOMBRE", contribuyente[1]);
                        json.addProperty("STATUS", String.valueOf("SI".equals(contribuyente[3])));
                    }
                    respuesta.add(json);
                }
            }
        } else if ("SHARED_GETDTEINFO".equals(consulta) || "SHARED_GETDTEINFO_BY_INTERNALID".equals(consulta)) {
            Registro.Documento documento = "SHARED_GETDTEINFO".equals(consulta)
                    ? registro.getDocumento(emisor.nit, datos[1]) : registro.getDocumentoInterno(emisor.nit, datos[1]);
            // By internal id the issue date must be the document's.
            if (documento != null && datos.length > 3 && "ISSUEDDATE".equals(datos[2]) && !documento.fechaEmision.startsWith(datos[3])) {
                documento = null;
            }
            if (documento == null) {
                codigo = "0";
                mensaje = "Documento no encontrado: " + datos[1];
            } else {
                JsonObject json = new JsonObject();
                json.addProperty("AUTHNUMBER", documento.autorizacion);
                json.addProperty("DTE", Documentos.base64(documento.xml));
                json.addProperty("ANULADO", documento.anulado);
                respuesta.add(json);
            }
        } else {
            codigo = "0";
            mensaje = "DATA1 no válido: " + consulta;
        }
        JsonObject estado = new JsonObject();
        estado.addProperty("Codigo", codigo);
        estado.addProperty("Respuesta", codigo);
        estado.addProperty("Mensaje", mensaje);
        JsonArray requestdata = new JsonArray();
        requestdata.add(estado);
        JsonObject json = new JsonObject();
        json.add("REQUEST_DATA", requestdata);
        json.add("RESPONSE", respuesta);
        FelServer.responder(exchange, "1".equals(codigo) || emisor != null ? 200 : 401, "application/json", json.toString());
    }
}
