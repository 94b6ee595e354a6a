// Stand-in (standin.fel) for outside servers that cannot be had here: the MEGAPRINT certifier.
package standin.fel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the MEGAPRINT certifier (client brimevel.fel.WebServiceMP), under /megaprint/, in
 * XML, with the emitter's token as "Authorization: Bearer". Each request is one element with one
 * field: RetornaDatosClienteRequest with nit or cui (nit and cui addresses), RetornaXMLRequest
 * with uuid (by authorization) or id (by the identifier it was sent under) at the nit address,
 * FirmaDocumentoRequest (firma), RegistraDocumentoXMLRequest (registro) and
 * AnulaDocumentoXMLRequest (anulacion) with the XML in xml_dte and the identifier in the id
 * attribute. The answer, named as the request with Response for Request, carries tipo_respuesta
 * (0 accepted, 1 refused), the data (nit or cui, nombre, direccion; or uuid and xml_dte) or
 * listado_errores/error/desc_error.
 */
final class CertificadorMP implements HttpHandler {

    private final Registro registro;

    CertificadorMP(Registro registro) {
        this.registro = registro;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String nombre = "Response";
        int codigo = 200;
        StringBuilder datos = new StringBuilder();
        try {
            String autorizacion = exchange.getRequestHeaders().getFirst("Authorization");
            Registro.Emisor emisor = autorizacion == null || !autorizacion.startsWith("Bearer ") ? null
                    : registro.getEmisorToken(autorizacion.substring(7).trim(), "MEGAPRINT");
            Element peticion = Documentos.leer(FelServer.leer(exchange)).getDocumentElement();
            nombre = peticion.getNodeName().replace("Request", "Response");
            if (emisor == null) {
                codigo = 401;
                throw new Documentos.Rechazo("Token no válido.");
            }
            String id = peticion.getAttribute("id");
            Registro.Documento certificado = null;
            switch (peticion.getNodeName()) {
                case "RetornaDatosClienteRequest": {
                    String campo = getTexto(peticion, "nit") != null ? "nit" : "cui";
                    String valor = getTexto(peticion, campo);
                    if (valor == null || ("nit".equals(campo) && !Registro.isNitValido(valor))) {
                        throw new Documentos.Rechazo(campo.toUpperCase() + " no válido: " + valor);
                    }
                    String[] contribuyente = registro.getContribuyente(valor);
                    if (contribuyente == null) {
                        throw new Documentos.Rechazo(campo.toUpperCase() + " no encontrado: " + valor);
                    }
                    if ("SI".equals(contribuyente[3])) {
                        throw new Documentos.Rechazo("Persona Fallecida");
                    }
                    datos.append(elemento(campo, contribuyente[0])).append(elemento("nombre", contribuyente[1]))
                            .append(elemento("direccion", contribuyente[2]));
                    break;
                }
                case "RetornaXMLRequest":
                    certificado = getTexto(peticion, "uuid") != null ? registro.getDocumento(emisor.nit, getTexto(peticion, "uuid"))
                            : registro.getDocumentoInterno(emisor.nit, getTexto(peticion, "id"));
                    if (certificado == null) {
                        throw new Documentos.Rechazo("Documento no encontrado.");
                    }
                    break;
                case "FirmaDocumentoRequest": {
                    Document documento = Documentos.leer(getTexto(peticion, "xml_dte"));
                    if ("GTAnulacionDocumento".equals(documento.getDocumentElement().getLocalName())) {
                        Documentos.validarAnulacion(documento, emisor, registro);
                    } else {
                        Documentos.validarDTE(documento, emisor, registro);
                    }
                    Documentos.firmar(documento, emisor);
                    datos.append("<xml_dte><![CDATA[").append(Documentos.escribir(documento)).append("]]></xml_dte>");
                    break;
                }
                case "RegistraDocumentoXMLRequest": {
                    Document documento = Documentos.leer(getTexto(peticion, "xml_dte"));
                    Documentos.validarFirma(documento, emisor);
                    Documentos.validarDTE(documento, emisor, registro);
                    certificado = Documentos.certificar(documento, emisor, registro, id, null, null);
                    break;
                }
                case "AnulaDocumentoXMLRequest": {
                    Document documento = Documentos.leer(getTexto(peticion, "xml_dte"));
                    Documentos.validarFirma(documento, emisor);
                    Registro.Documento anulado = Documentos.validarAnulacion(documento, emisor, registro);
                    certificado = Documentos.anular(documento, anulado, emisor, registro, id);
                    break;
                }
                default:
                    codigo = 404;
                    throw new Documentos.Rechazo("Solicitud no válida: " + peticion.getNodeName());
            }
            if (certificado != null) {
                datos.append(elemento("uuid", certificado.autorizacion)).append(elemento("serie", certificado.serie))
                        .append(elemento("numero", String.valueOf(certificado.numero)))
                        .append("<xml_dte><![CDATA[").append(certificado.xml).append("]]></xml_dte>");
            }
            datos.insert(0, elemento("tipo_respuesta", "0"));
        } catch (Documentos.Rechazo rechazo) {
            datos.setLength(0);
            datos.append(elemento("tipo_respuesta", "1")).append("<listado_errores><error>").append(elemento("cod_error", String.valueOf(codigo)))
                    .append(elemento("desc_error", rechazo.getMessage())).append("</error></listado_errores>");
        }
        FelServer.responder(exchange, codigo, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + nombre + ">" + datos + "</" + nombre + ">");
    }

    private static String elemento(String nombre, String texto) {
        return "<" + nombre + ">" + FelServer.escapar(texto) + "</" + nombre + ">";
    }

    private static String getTexto(Element peticion, String nombre) {
        NodeList nodos = peticion.getElementsByTagName(nombre);
        return nodos.getLength() == 0 ? null : nodos.item(0).getTextContent().trim();
    }
}
