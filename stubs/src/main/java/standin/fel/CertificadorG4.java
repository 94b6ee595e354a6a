// Stand-in (standin.fel) for outside servers that cannot be had here: the G4S certifier.
package standin.fel;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the G4S certifier (client brimevel.fel.WebServiceG4), under /g4s/, in SOAP. The
 * NIT lookup (nit) takes getNIT with vNIT, the emitter's NIT in Entity and its api key in
 * Requestor, and answers Response with Result, NIT and nombre (or error). Every other call is a
 * RequestTransaction whose Entity (NIT), Requestor and User (api key) and UserName name the
 * emitter, and Data1 the operation: CONSULTA_CUI (cui), POST_DOCUMENT_SAT (the DTE in Base64 in
 * Data2, its uuid in Data3), VOID_DOCUMENT (the annulment in Data2) and GET_DOCUMENT (Data2 the
 * authorization or the uuid, Data3 AUTHNUMBER or INTERNALID). The answer carries Request/Id (the
 * authorization), Response with Result and Description, and ResponseData/ResponseData1 (the
 * certified XML in Base64, or the CUI's JSON). G4S signs the documents itself.
 */
final class CertificadorG4 implements HttpHandler {

    private final Registro registro;

    CertificadorG4(Registro registro) {
        this.registro = registro;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Document peticion;
        try {
            peticion = Documentos.leer(FelServer.leer(exchange));
        } catch (Documentos.Rechazo rechazo) {
            FelServer.responder(exchange, 500, "text/xml", transaccion("", false, rechazo.getMessage(), ""));
            return;
        }
        Element raiz = peticion.getDocumentElement();
        if (raiz.getElementsByTagNameNS("*", "getNIT").getLength() > 0) {
            consultarNIT(exchange, raiz);
            return;
        }
        Registro.Emisor emisor = registro.getEmisor(getTexto(raiz, "Entity"), "G4S");
        if (emisor == null || !emisor.apikey.equals(getTexto(raiz, "Requestor")) || !emisor.apikey.equals(getTexto(raiz, "User"))
                || !emisor.usuario.equals(getTexto(raiz, "UserName"))) {
            FelServer.responder(exchange, 200, "text/xml", transaccion("", false, "Requestor, usuario o entidad no válidos.", ""));
            return;
        }
        String operacion = getTexto(raiz, "Data1");
        String data2 = getTexto(raiz, "Data2");
        String data3 = getTexto(raiz, "Data3");
        try {
            Registro.Documento certificado;
            switch (operacion) {
                case "CONSULTA_CUI":
                    String[] contribuyente = registro.getContribuyente(data2);
                    if (contribuyente == null) {
                        throw new Documentos.Rechazo("CUI no encontrado: " + data2);
                    }
                    JsonObject json = new JsonObject();
                    json.addProperty("CUI", contribuyente[0]);
                    json.addProperty("nombre", contribuyente[1]);
                    json.addProperty("fallecido", "SI".equals(contribuyente[3]));
                    FelServer.responder(exchange, 200, "text/xml", transaccion("", true, "CUI encontrado", json.toString()));
                    return;
                case "POST_DOCUMENT_SAT": {
                    Document documento = Documentos.leer(Documentos.texto64(data2));
                    Documentos.validarDTE(documento, emisor, registro);
                    Documentos.firmar(documento, emisor);
                    certificado = Documentos.certificar(documento, emisor, registro, data3, null, null);
                    break;
                }
                case "VOID_DOCUMENT": {
                    Document documento = Documentos.leer(Documentos.texto64(data2));
                    Registro.Documento anulado = Documentos.validarAnulacion(documento, emisor, registro);
                    Documentos.firmar(documento, emisor);
                    certificado = Documentos.anular(documento, anulado, emisor, registro, UUID.randomUUID().toString());
                    break;
                }
                case "GET_DOCUMENT":
                    certificado = "AUTHNUMBER".equals(data3) ? registro.getDocumento(emisor.nit, data2) : registro.getDocumentoInterno(emisor.nit, data2);
                    if (certificado == null) {
                        throw new Documentos.Rechazo("Documento no encontrado: " + data2);
                    }
                    break;
                default:
                    throw new Documentos.Rechazo("Data1 no válido: " + operacion);
            }
            FelServer.responder(exchange, 200, "text/xml", transaccion(certificado.autorizacion, true, "Documento " + certificado.autorizacion,
                    Documentos.base64(certificado.xml)));
        } catch (Documentos.Rechazo rechazo) {
            FelServer.responder(exchange, 200, "text/xml", transaccion("", false, rechazo.getMessage(), ""));
        }
    }

    private void consultarNIT(HttpExchange exchange, Element raiz) throws IOException {
        Registro.Emisor emisor = registro.getEmisor(getTexto(raiz, "Entity"), "G4S");
        String nit = getTexto(raiz, "vNIT");
        String error = null;
        String[] contribuyente = null;
        if (emisor == null || !emisor.apikey.equals(getTexto(raiz, "Requestor"))) {
            error = "Requestor o entidad no válidos.";
        } else if (!Registro.isNitValido(nit)) {
            error = "NIT no válido: " + nit;
        } else {
            contribuyente = registro.getContribuyente(nit);
            if (contribuyente == null) {
                error = "NIT no encontrado: " + nit;
            }
        }
        String respuesta = "<Response><Result>" + (error == null) + "</Result>"
                + "<NIT>" + (contribuyente != null ? FelServer.escapar(contribuyente[0]) : "") + "</NIT>"
                + "<nombre>" + (contribuyente != null ? FelServer.escapar(contribuyente[1]) : "") + "</nombre>"
                + "<error>" + (error != null ? FelServer.escapar(error) : "") + "</error></Response>";
        FelServer.responder(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<getNITResponse xmlns=\"http://tempuri.org/\"><getNITResult>" + respuesta
                + "</getNITResult></getNITResponse></soap:Body></soap:Envelope>");
    }

    private static String transaccion(String id, boolean resultado, String descripcion, String data1) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<RequestTransactionResponse xmlns=\"http://www.fact.com.mx/schema/ws\"><RequestTransactionResult>"
                + "<Request><Id>" + FelServer.escapar(id) + "</Id></Request>"
                + "<Response><Result>" + resultado + "</Result><Description>" + FelServer.escapar(descripcion) + "</Description></Response>"
                + "<ResponseData><ResponseData1>" + FelServer.escapar(data1) + "</ResponseData1></ResponseData>"
                + "</RequestTransactionResult></RequestTransactionResponse></soap:Body></soap:Envelope>";
    }

    private static String getTexto(Element raiz, String nombre) {
        NodeList nodos = raiz.getElementsByTagNameNS("*", nombre);
        return nodos.getLength() == 0 ? "" : nodos.item(0).getTextContent().trim();
    }
}
