// Stand-in (standin.fel) for outside servers that cannot be had here: the TOTALDOC certifier.
package standin.fel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Stand-in for the TOTALDOC certifier (client brimevel.fel.WebServiceTD), under /totaldoc/, in
 * JSON. GET nit/{nit} and cui/{cui}, with the emitter's token in the appKey header, answer
 * {"nit" or "cui", "name", "address", "deceased"}, or an HTTP error with {"detail"}. The other
 * calls POST {"dte": {"nit_transmitter", ...}} with the emitter's api key in the apiKey header:
 * firma and firmaan (the annulment, also with the nit header) take "xml_dte" in Base64 and give
 * the signed XML as text in "xmlSigned"; registro takes "serie", "number" and the signed XML as
 * text in "xml_dte"; anulacion (nit header too) the signed annulment; both answer {"status": "ok",
 * "uuid", "xmlSigned" (the certified XML in Base64)}. POST nit/ with "type" (AUTHNUMBER or
 * INTERNALID) and "uuid" gives a certified document the same way. A refusal is an HTTP error with
 * {"message"}.
 */
final class CertificadorTD implements HttpHandler {

    private final Registro registro;

    CertificadorTD(Registro registro) {
        this.registro = registro;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath().substring("/totaldoc/".length());
        if ("GET".equals(exchange.getRequestMethod())) {
            consultar(exchange, ruta);
            return;
        }
        JsonObject respuesta = new JsonObject();
        int codigo = 200;
        try {
            JsonObject dte = JsonParser.parseString(FelServer.leer(exchange)).getAsJsonObject().getAsJsonObject("dte");
            Registro.Emisor emisor = registro.getEmisor(getTexto(dte, "nit_transmitter"), "TOTALDOC");
            String nit = exchange.getRequestHeaders().getFirst("nit");
            if (emisor == null || !emisor.apikey.equals(exchange.getRequestHeaders().getFirst("apiKey"))
                    || (nit != null && !Registro.nit(nit).equals(emisor.nit))) {
                codigo = 401;
                throw new Documentos.Rechazo("apiKey no válida para el NIT " + getTexto(dte, "nit_transmitter") + ".");
            }
            codigo = 400;
            Registro.Documento certificado;
            switch (ruta) {
                case "firma":
                case "firmaan": {
                    Document documento = Documentos.leer(Documentos.texto64(getTexto(dte, "xml_dte")));
                    if ("firmaan".equals(ruta)) {
                        Documentos.validarAnulacion(documento, emisor, registro);
                    } else {
                        Documentos.validarDTE(documento, emisor, registro);
                    }
                    Documentos.firmar(documento, emisor);
                    respuesta.addProperty("xmlSigned", Documentos.escribir(documento));
                    FelServer.responder(exchange, 200, "application/json", respuesta.toString());
                    return;
                }
                case "registro": {
                    Document documento = Documentos.leer(getTexto(dte, "xml_dte"));
                    Documentos.validarFirma(documento, emisor);
                    Documentos.validarDTE(documento, emisor, registro);
                    certificado = Documentos.certificar(documento, emisor, registro, null, getTexto(dte, "serie"),
                            dte.has("number") ? dte.get("number").getAsLong() : null);
                    break;
                }
                case "anulacion": {
                    Document documento = Documentos.leer(getTexto(dte, "xml_dte"));
                    Documentos.validarFirma(documento, emisor);
                    Registro.Documento anulado = Documentos.validarAnulacion(documento, emisor, registro);
                    certificado = Documentos.anular(documento, anulado, emisor, registro, UUID.randomUUID().toString());
                    break;
                }
                case "nit/":
                    String valor = getTexto(dte, "uuid");
                    certificado = "AUTHNUMBER".equals(getTexto(dte, "type")) ? registro.getDocumento(emisor.nit, valor)
                            : registro.getDocumentoInterno(emisor.nit, valor);
                    if (certificado == null) {
                        codigo = 404;
                        throw new Documentos.Rechazo("Documento no encontrado: " + valor);
                    }
                    break;
                default:
                    codigo = 404;
                    throw new Documentos.Rechazo("Ruta no válida: " + ruta);
            }
            respuesta.addProperty("status", "ok");
            respuesta.addProperty("uuid", certificado.autorizacion);
            respuesta.addProperty("serie", certificado.serie);
            respuesta.addProperty("number", certificado.numero);
            respuesta.addProperty("xmlSigned", Documentos.base64(certificado.xml));
            FelServer.responder(exchange, 200, "application/json", respuesta.toString());
        } catch (Documentos.Rechazo | RuntimeException rechazo) {
            respuesta = new JsonObject();
            respuesta.addProperty("message", rechazo.getMessage());
            FelServer.responder(exchange, codigo == 200 ? 400 : codigo, "application/json", respuesta.toString());
        }
    }

    private void consultar(HttpExchange exchange, String ruta) throws IOException {
        boolean esnit = ruta.startsWith("nit/");
        String id = ruta.substring(ruta.indexOf('/') + 1);
        JsonObject respuesta = new JsonObject();
        int codigo = 200;
        String token = exchange.getRequestHeaders().getFirst("appKey");
        if (token == null || registro.getEmisorToken(token, "TOTALDOC") == null) {
            codigo = 401;
            respuesta.addProperty("detail", "appKey no válida.");
        } else if (esnit && !Registro.isNitValido(id)) {
            codigo = 400;
            respuesta.addProperty("detail", "NIT no válido: " + id);
        } else {
            String[] contribuyente = registro.getContribuyente(id);
            if (contribuyente == null) {
                codigo = 404;
                respuesta.addProperty("detail", (esnit ? "NIT" : "CUI") + " no encontrado: " + id);
            } else {
                respuesta.addProperty(esnit ? "nit" : "cui", contribuyente[0]);
                respuesta.addProperty("name", contribuyente[1]);
                respuesta.addProperty("address", contribuyente[2]);
                respuesta.addProperty("deceased", "SI".equals(contribuyente[3]));
            }
        }
        FelServer.responder(exchange, codigo, "application/json", respuesta.toString());
    }

    private static String getTexto(JsonObject json, String nombre) {
        return json.has(nombre) && !json.get(nombre).isJsonNull() ? json.get(nombre).getAsString() : "";
    }
}
