// Stand-in (standin.fel) for outside servers that cannot be had here: the INFILE certifier.
package standin.fel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Stand-in for the INFILE certifier (client brimevel.fel.WebServiceIF), under /infile/, in JSON,
 * always with HTTP 200 (the client reads no error stream). nit: the NIT lookup
 * {"emisor_codigo" (user), "emisor_clave" (api key), "nit_consulta"} answers {"nit", "nombre",
 * "mensaje"} (mensaje empty when found); the same address takes the query of a certified document
 * {"emisor_codigo", "emisor_clave", "tipo_consulta" (AUTHNUMBER or INTERNALID), "valor_consulta"}.
 * login (HTTPS): the form prefijo (user) and llave (api key) gives {"resultado", "token",
 * "fecha_de_vencimiento"}; cui: the form cui with that token in Authorization answers
 * {"descripcion": "OK", "cui": {"cui", "nombre", "fallecido"}}. firma: {"llave" (token), "alias"
 * (user), "codigo", "es_anulacion", "archivo" (XML in Base64)} gives the signed XML in Base64 in
 * "archivo". registro and anulacion: headers usuario, llave (api key) and identificador, body
 * {"nit_emisor", "xml_dte" (the signed XML as firma gave it)}, answer {"resultado", "uuid",
 * "xml_certificado" (Base64)}. A refusal is {"resultado": false, "descripcion",
 * "descripcion_errores": [{"mensaje_error"}]}.
 */
final class CertificadorIF implements HttpHandler {

    private final Registro registro;

    CertificadorIF(Registro registro) {
        this.registro = registro;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath().substring("/infile/".length());
        String cuerpo = FelServer.leer(exchange);
        JsonObject respuesta = new JsonObject();
        try {
            switch (ruta) {
                case "login":
                    login(FelServer.getParametros(cuerpo), respuesta);
                    break;
                case "cui":
                    consultarCUI(exchange, FelServer.getParametros(cuerpo), respuesta);
                    break;
                case "nit":
                    consultar(JsonParser.parseString(cuerpo).getAsJsonObject(), respuesta);
                    break;
                case "firma":
                    firmar(JsonParser.parseString(cuerpo).getAsJsonObject(), respuesta);
                    break;
                case "registro":
                case "anulacion":
                    certificar(exchange, ruta, JsonParser.parseString(cuerpo).getAsJsonObject(), respuesta);
                    break;
                default:
                    throw new Documentos.Rechazo("Ruta no válida: " + ruta);
            }
        } catch (Documentos.Rechazo | RuntimeException rechazo) {
            respuesta = new JsonObject();
            respuesta.addProperty("resultado", false);
            respuesta.addProperty("descripcion", rechazo.getMessage());
            JsonArray errores = new JsonArray();
            JsonObject error = new JsonObject();
            error.addProperty("mensaje_error", rechazo.getMessage());
            errores.add(error);
            respuesta.add("descripcion_errores", errores);
        }
        FelServer.responder(exchange, 200, "application/json", respuesta.toString());
    }

    private void login(Map<String, String> parametros, JsonObject respuesta) throws Documentos.Rechazo {
        Registro.Emisor emisor = registro.getEmisorUsuario(parametros.get("prefijo"), "INFILE");
        if (emisor == null || !emisor.apikey.equals(parametros.get("llave"))) {
            throw new Documentos.Rechazo("Prefijo o llave no válidos.");
        }
        respuesta.addProperty("resultado", true);
        respuesta.addProperty("token", registro.newSesion(emisor));
        respuesta.addProperty("fecha_de_vencimiento", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date(System.currentTimeMillis() + 3600000L)));
    }

    private void consultarCUI(HttpExchange exchange, Map<String, String> parametros, JsonObject respuesta) throws Documentos.Rechazo {
        if (registro.getSesion(exchange.getRequestHeaders().getFirst("Authorization")) == null) {
            throw new Documentos.Rechazo("Token no válido.");
        }
        String cui = parametros.getOrDefault("cui", "");
        String[] contribuyente = registro.getContribuyente(cui);
        if (contribuyente == null) {
            respuesta.addProperty("descripcion", "CUI no encontrado: " + cui);
            return;
        }
        JsonObject datos = new JsonObject();
        datos.addProperty("cui", contribuyente[0]);
        datos.addProperty("nombre", contribuyente[1]);
        datos.addProperty("fallecido", contribuyente[3]);
        respuesta.addProperty("descripcion", "OK");
        respuesta.add("cui", datos);
    }

    private void consultar(JsonObject peticion, JsonObject respuesta) throws Documentos.Rechazo {
        Registro.Emisor emisor = registro.getEmisorUsuario(getTexto(peticion, "emisor_codigo"), "INFILE");
        boolean autenticado = emisor != null && emisor.apikey.equals(getTexto(peticion, "emisor_clave"));
        if (peticion.has("nit_consulta")) {
            String nit = getTexto(peticion, "nit_consulta");
            String[] contribuyente = Registro.isNitValido(nit) ? registro.getContribuyente(nit) : null;
            respuesta.addProperty("nit", contribuyente != null && autenticado ? contribuyente[0] : "");
            respuesta.addProperty("nombre", contribuyente != null && autenticado ? contribuyente[1] : "");
            respuesta.addProperty("mensaje", !autenticado ? "Emisor o clave no válidos."
                    : !Registro.isNitValido(nit) ? "NIT no válido: " + nit : contribuyente == null ? "NIT no encontrado: " + nit : "");
            return;
        }
        if (!autenticado) {
            throw new Documentos.Rechazo("Emisor o clave no válidos.");
        }
        String valor = getTexto(peticion, "valor_consulta");
        Registro.Documento documento = "AUTHNUMBER".equals(getTexto(peticion, "tipo_consulta"))
                ? registro.getDocumento(emisor.nit, valor) : registro.getDocumentoInterno(emisor.nit, valor);
        if (documento == null) {
            throw new Documentos.Rechazo("Documento no encontrado: " + valor);
        }
        respuesta.addProperty("resultado", true);
        respuesta.addProperty("uuid", documento.autorizacion);
        respuesta.addProperty("anulado", documento.anulado);
        respuesta.addProperty("xml_certificado", Documentos.base64(documento.xml));
    }

    private void firmar(JsonObject peticion, JsonObject respuesta) throws Documentos.Rechazo {
        Registro.Emisor emisor = registro.getEmisorUsuario(getTexto(peticion, "alias"), "INFILE");
        if (emisor == null || !emisor.token.equals(getTexto(peticion, "llave"))) {
            throw new Documentos.Rechazo("Alias o llave de firma no válidos.");
        }
        Document documento = Documentos.leer(Documentos.texto64(getTexto(peticion, "archivo")));
        if ("S".equals(getTexto(peticion, "es_anulacion"))) {
            Documentos.validarAnulacion(documento, emisor, registro);
        } else {
            Documentos.validarDTE(documento, emisor, registro);
        }
        Documentos.firmar(documento, emisor);
        respuesta.addProperty("resultado", true);
        respuesta.addProperty("descripcion", "Documento firmado");
        respuesta.addProperty("archivo", Documentos.base64(Documentos.escribir(documento)));
    }

    private void certificar(HttpExchange exchange, String ruta, JsonObject peticion, JsonObject respuesta) throws Documentos.Rechazo {
        Registro.Emisor emisor = registro.getEmisor(getTexto(peticion, "nit_emisor"), "INFILE");
        if (emisor == null || !emisor.usuario.equals(exchange.getRequestHeaders().getFirst("usuario"))
                || !emisor.apikey.equals(exchange.getRequestHeaders().getFirst("llave"))) {
            throw new Documentos.Rechazo("Usuario o llave no válidos para el NIT " + getTexto(peticion, "nit_emisor") + ".");
        }
        String identificador = exchange.getRequestHeaders().getFirst("identificador");
        Document documento = Documentos.leer(Documentos.texto64(getTexto(peticion, "xml_dte")));
        Documentos.validarFirma(documento, emisor);
        Registro.Documento certificado;
        if ("registro".equals(ruta)) {
            Documentos.validarDTE(documento, emisor, registro);
            certificado = Documentos.certificar(documento, emisor, registro, identificador, null, null);
        } else {
            Registro.Documento anulado = Documentos.validarAnulacion(documento, emisor, registro);
            certificado = Documentos.anular(documento, anulado, emisor, registro, identificador);
        }
        respuesta.addProperty("resultado", true);
        respuesta.addProperty("descripcion", "Documento certificado");
        respuesta.addProperty("uuid", certificado.autorizacion);
        respuesta.addProperty("serie", certificado.serie);
        respuesta.addProperty("numero", certificado.numero);
        respuesta.addProperty("xml_certificado", Documentos.base64(certificado.xml));
    }

    private static String getTexto(JsonObject json, String nombre) {
        return json.has(nombre) && !json.get(nombre).isJsonNull() ? json.get(nombre).getAsString() : "";
    }
}
