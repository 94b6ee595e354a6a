// Stand-in (standin.fel) for outside servers that cannot be had here: the work on the SAT XML shared by the certifiers.
package standin.fel;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the outside FEL certifiers (package standin.fel): the work on the SAT XML that
 * every certifier shares. It parses a DTE (GTDocumento) or an annulment (GTAnulacionDocumento),
 * checks it, signs it for its emitter (a ds:Signature whose digest covers dte:SAT and whose value
 * is keyed with the emitter's token), checks such a signature, and certifies: it adds a
 * dte:Certificacion with the authorization derived from the document's identifier (its UUID: the
 * serie is its first 8 hex digits, the number the next 8) and the time of certification, and keeps
 * the document in the Registro. A refusal is a Rechazo with the text the certifier sends back.
 */
final class Documentos {

    static final String NS_DS = "http://www.w3.org/2000/09/xmldsig#";

    private static final String[] TIPOS = {"FACT", "FCAM", "FPEQ", "FCAP", "FESP", "NABN", "RDON", "RECI", "NDEB", "NCRE"};

    /** A refusal, with the text the certifier answers. */
    static final class Rechazo extends Exception {
        private static final long serialVersionUID = 1L;

        Rechazo(String mensaje) {
            super(mensaje);
        }
    }

    private Documentos() {
    }

    /** Parses XML text, namespace-aware, DOCTYPE refused. */
    static Document leer(String xml) throws Rechazo {
        if (xml == null || xml.trim().isEmpty()) {
            throw new Rechazo("No se recibió el XML del documento.");
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            throw new Rechazo("XML mal formado: " + ex.getMessage());
        }
    }

    /** The XML text of a document (UTF-8, with its declaration). */
    static String escribir(Document documento) {
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(documento), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Base64 of the UTF-8 text, and back. */
    static String base64(String texto) {
        return Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }

    static String texto64(String base64) throws Rechazo {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw new Rechazo("El documento no viene en Base64.");
        }
    }

    /**
     * Checks a DTE of the emitter: GTDocumento with its general data, an issuer of that NIT, a
     * receiver, at least one item and a grand total equal to the sum of the items; a credit note
     * must refer to a certified, not annulled document of the emitter.
     */
    static void validarDTE(Document documento, Registro.Emisor emisor, Registro registro) throws Rechazo {
        Element raiz = documento.getDocumentElement();
        if (!"GTDocumento".equals(raiz.getLocalName())) {
            throw new Rechazo("El documento no es un DTE (GTDocumento).");
        }
        Element generales = getElemento(raiz, "DatosGenerales");
        String tipo = generales.getAttribute("Tipo");
        if (!List.of(TIPOS).contains(tipo)) {
            throw new Rechazo("Tipo de documento no válido: " + tipo);
        }
        getFecha(generales.getAttribute("FechaHoraEmision"));
        String nitemisor = getElemento(raiz, "Emisor").getAttribute("NITEmisor");
        if (!Registro.nit(nitemisor).equals(emisor.nit)) {
            throw new Rechazo("El NIT del emisor " + nitemisor + " no corresponde al usuario autenticado.");
        }
        if (getElemento(raiz, "Receptor").getAttribute("IDReceptor").trim().isEmpty()) {
            throw new Rechazo("Falta el IDReceptor.");
        }
        NodeList items = raiz.getElementsByTagNameNS("*", "Item");
        if (items.getLength() == 0) {
            throw new Rechazo("El documento no tiene ítems.");
        }
        BigDecimal suma = BigDecimal.ZERO;
        for (int index = 0; index < items.getLength(); index++) {
            suma = suma.add(getNumero(getElemento((Element) items.item(index), "Total").getTextContent()));
        }
        BigDecimal grantotal = getNumero(getElemento(raiz, "GranTotal").getTextContent());
        if (suma.subtract(grantotal).abs().compareTo(new BigDecimal("0.01")) > 0) {
            throw new Rechazo("El GranTotal " + grantotal + " no es la suma de los ítems (" + suma + ").");
        }
        NodeList referencias = raiz.getElementsByTagNameNS("*", "ReferenciasNota");
        if ("NCRE".equals(tipo)) {
            if (referencias.getLength() == 0) {
                throw new Rechazo("La nota de crédito no tiene el complemento de referencias.");
            }
            String origen = ((Element) referencias.item(0)).getAttribute("NumeroAutorizacionDocumentoOrigen");
            Registro.Documento documentoorigen = registro.getDocumento(emisor.nit, origen);
            if (documentoorigen == null || documentoorigen.anulado) {
                throw new Rechazo("El documento origen " + origen + " no está certificado o está anulado.");
            }
        }
    }

    /**
     * Checks an annulment of the emitter: GTAnulacionDocumento of a document the emitter had
     * certified and not annulled yet. Gives that document.
     */
    static Registro.Documento validarAnulacion(Document documento, Registro.Emisor emisor, Registro registro) throws Rechazo {
        Element raiz = documento.getDocumentElement();
        if (!"GTAnulacionDocumento".equals(raiz.getLocalName())) {
            throw new Rechazo("El documento no es una anulación (GTAnulacionDocumento).");
        }
        Element generales = getElemento(raiz, "DatosGenerales");
        if (!Registro.nit(generales.getAttribute("NITEmisor")).equals(emisor.nit)) {
            throw new Rechazo("El NIT del emisor " + generales.getAttribute("NITEmisor") + " no corresponde al usuario autenticado.");
        }
        if (generales.getAttribute("MotivoAnulacion").trim().isEmpty()) {
            throw new Rechazo("Falta el motivo de la anulación.");
        }
        getFecha(generales.getAttribute("FechaHoraAnulacion"));
        String autorizacion = generales.getAttribute("NumeroDocumentoAAnular");
        Registro.Documento anulado = registro.getDocumento(emisor.nit, autorizacion);
        if (anulado == null) {
            throw new Rechazo("El documento " + autorizacion + " no existe.");
        }
        if (anulado.anulado) {
            throw new Rechazo("Documento ya se ha marcado como anulado: " + autorizacion);
        }
        return anulado;
    }

    /** Signs the document for the emitter, replacing a signature it had. */
    static void firmar(Document documento, Registro.Emisor emisor) throws Rechazo {
        Element raiz = documento.getDocumentElement();
        Element firma = getFirma(raiz);
        if (firma != null) {
            raiz.removeChild(firma);
        }
        String digest = getDigest(raiz);
        firma = documento.createElementNS(NS_DS, "ds:Signature");
        firma.setAttribute("Id", "Firma-" + emisor.nit);
        Element info = addElemento(firma, NS_DS, "ds:SignedInfo", null);
        Element referencia = addElemento(info, NS_DS, "ds:Reference", null);
        referencia.setAttribute("URI", "#DatosEmision");
        addElemento(referencia, NS_DS, "ds:DigestValue", digest);
        addElemento(firma, NS_DS, "ds:SignatureValue", getValorFirma(digest, emisor));
        Element llave = addElemento(firma, NS_DS, "ds:KeyInfo", null);
        addElemento(llave, NS_DS, "ds:KeyName", emisor.nit);
        raiz.appendChild(firma);
    }

    /** Refuses a document that is not signed by the emitter or was changed after signing. */
    static void validarFirma(Document documento, Registro.Emisor emisor) throws Rechazo {
        Element firma = getFirma(documento.getDocumentElement());
        if (firma == null) {
            throw new Rechazo("El documento no está firmado.");
        }
        String digest = getDigest(documento.getDocumentElement());
        String firmado = firma.getElementsByTagNameNS(NS_DS, "DigestValue").item(0).getTextContent().trim();
        String valor = firma.getElementsByTagNameNS(NS_DS, "SignatureValue").item(0).getTextContent().trim();
        if (!digest.equals(firmado) || !getValorFirma(digest, emisor).equals(valor)) {
            throw new Rechazo("La firma del documento no es válida para el emisor " + emisor.nit + ".");
        }
    }

    /**
     * Certifies a checked DTE: a document already certified under the same identifier is given
     * back as it was; otherwise dte:Certificacion is added to dte:DTE and the document kept.
     * identificador is the UUID the program sent; serie and numero, when the certifier is given
     * those instead, make the authorization with a random rest.
     */
    static Registro.Documento certificar(Document documento, Registro.Emisor emisor, Registro registro,
            String identificador, String serie, Long numero) throws Rechazo {
        if (identificador != null) {
            Registro.Documento anterior = registro.getDocumentoInterno(emisor.nit, identificador);
            if (anterior != null) {
                return anterior;
            }
        }
        String autorizacion = getAutorizacion(identificador, serie, numero);
        if (identificador == null) {
            Registro.Documento anterior = registro.getDocumentoInterno(emisor.nit, autorizacion);
            if (anterior != null) {
                return anterior;
            }
        }
        Element dte = getElemento(documento.getDocumentElement(), "DTE");
        Registro.Documento certificado = addCertificacion(documento, dte, emisor, registro, autorizacion);
        certificado.fechaEmision = getElemento(dte, "DatosGenerales").getAttribute("FechaHoraEmision");
        registro.putDocumento(certificado);
        return certificado;
    }

    /**
     * Certifies a checked annulment of the document: dte:Certificacion is added to
     * dte:AnulacionDTE under the annulment's own identifier (a new one when none was sent), and
     * the document is marked annulled.
     */
    static Registro.Documento anular(Document documento, Registro.Documento anulado, Registro.Emisor emisor,
            Registro registro, String identificador) throws Rechazo {
        String autorizacion = getAutorizacion(identificador != null ? identificador : UUID.randomUUID().toString(), null, null);
        Element anulacion = getElemento(documento.getDocumentElement(), "AnulacionDTE");
        Registro.Documento certificado = addCertificacion(documento, anulacion, emisor, registro, autorizacion);
        certificado.anulacion = true;
        certificado.fechaEmision = getElemento(anulacion, "DatosGenerales").getAttribute("FechaHoraAnulacion");
        registro.putDocumento(certificado);
        anulado.anulado = true;
        return certificado;
    }

    /** {serie, number} of an identifier: its first 8 hex digits and the next 8 read as a number. */
    static String[] getSerieNumero(String identificador) {
        String hex = identificador == null ? "" : identificador.replace("-", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{16,}")) {
            return null;
        }
        return new String[]{hex.substring(0, 8), String.valueOf(Long.parseLong(hex.substring(8, 16), 16))};
    }

    /** The first element of that local name under the element; a Rechazo when there is none. */
    static Element getElemento(Element padre, String nombre) throws Rechazo {
        NodeList nodos = padre.getElementsByTagNameNS("*", nombre);
        if (nodos.getLength() == 0) {
            throw new Rechazo("Falta el elemento " + nombre + ".");
        }
        return (Element) nodos.item(0);
    }

    private static String getAutorizacion(String identificador, String serie, Long numero) throws Rechazo {
        if (identificador != null) {
            if (getSerieNumero(identificador) == null) {
                throw new Rechazo("Identificador no válido: " + identificador);
            }
            return identificador.toUpperCase();
        }
        if (serie == null || numero == null || !serie.toUpperCase().matches("[0-9A-F]{8}") || numero < 0 || numero > 0xFFFFFFFFL) {
            throw new Rechazo("Serie o número no válidos.");
        }
        String numerohex = String.format("%08X", numero);
        String resto = UUID.randomUUID().toString().toUpperCase().substring(19);
        return serie.toUpperCase() + "-" + numerohex.substring(0, 4) + "-" + numerohex.substring(4) + "-" + resto;
    }

    private static Registro.Documento addCertificacion(Document documento, Element padre, Registro.Emisor emisor,
            Registro registro, String autorizacion) {
        Registro.Certificador certificador = registro.getCertificador(emisor.certificador);
        String[] serienumero = getSerieNumero(autorizacion);
        String ns = documento.getDocumentElement().getNamespaceURI();
        Element certificacion = documento.createElementNS(ns, "dte:Certificacion");
        addElemento(certificacion, ns, "dte:NITCertificador", certificador.nit);
        addElemento(certificacion, ns, "dte:NombreCertificador", certificador.nombre);
        Element numero = addElemento(certificacion, ns, "dte:NumeroAutorizacion", autorizacion);
        numero.setAttribute("Serie", serienumero[0]);
        numero.setAttribute("Numero", serienumero[1]);
        addElemento(certificacion, ns, "dte:FechaHoraCertificacion", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
        padre.appendChild(certificacion);
        Registro.Documento certificado = new Registro.Documento();
        certificado.emisor = emisor.nit;
        certificado.autorizacion = autorizacion;
        certificado.serie = serienumero[0];
        certificado.numero = Long.parseLong(serienumero[1]);
        certificado.xml = escribir(documento);
        return certificado;
    }

    private static void getFecha(String fecha) throws Rechazo {
        try {
            java.time.OffsetDateTime.parse(fecha);
        } catch (RuntimeException ex) {
            throw new Rechazo("Fecha no válida: " + fecha);
        }
    }

    private static BigDecimal getNumero(String texto) throws Rechazo {
        try {
            return new BigDecimal(texto.trim());
        } catch (NumberFormatException ex) {
            throw new Rechazo("Monto no válido: " + texto);
        }
    }

    private static Element getFirma(Element raiz) {
        for (Node nodo = raiz.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
            if (nodo instanceof Element && NS_DS.equals(nodo.getNamespaceURI()) && "Signature".equals(nodo.getLocalName())) {
                return (Element) nodo;
            }
        }
        return null;
    }

    // SHA-256 of dte:SAT written out in a fixed form (names, sorted attributes, trimmed texts).
    private static String getDigest(Element raiz) throws Rechazo {
        StringBuilder canonico = new StringBuilder();
        canonizar(getElemento(raiz, "SAT"), canonico);
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(canonico.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void canonizar(Node nodo, StringBuilder canonico) {
        if (nodo instanceof Element) {
            canonico.append('<').append(nodo.getNamespaceURI()).append(':').append(nodo.getLocalName());
            NamedNodeMap atributos = nodo.getAttributes();
            List<String> lista = new ArrayList<>();
            for (int index = 0; index < atributos.getLength(); index++) {
                Node atributo = atributos.item(index);
                if (!atributo.getNodeName().startsWith("xmlns")) {
                    lista.add(atributo.getNodeName() + "=\"" + atributo.getNodeValue() + "\"");
                }
            }
            lista.sort(null);
            canonico.append(String.join(" ", lista)).append('>');
            for (Node hijo = nodo.getFirstChild(); hijo != null; hijo = hijo.getNextSibling()) {
                canonizar(hijo, canonico);
            }
            canonico.append("</>");
        } else if (nodo.getNodeType() == Node.TEXT_NODE || nodo.getNodeType() == Node.CDATA_SECTION_NODE) {
            canonico.append(nodo.getNodeValue().trim());
        }
    }

    private static String getValorFirma(String digest, Registro.Emisor emisor) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(emisor.token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(digest.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Element addElemento(Element padre, String ns, String nombre, String texto) {
        Element elemento = padre.getOwnerDocument().createElementNS(ns, nombre);
        if (texto != null) {
            elemento.appendChild(padre.getOwnerDocument().createTextNode(texto));
        }
        padre.appendChild(elemento);
        return elemento;
    }
}
