// Stand-in (standin.fel) for outside servers that cannot be had here: the registry of certifiers, emitters, taxpayers and certified documents.
package standin.fel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the outside FEL servers (package standin.fel): the registry they answer from. It
 * holds the certifiers and the emitters read from certificadores.txt and emisores.txt (each
 * emitter with its certifier, user, token, api key and pending change of credentials), the
 * taxpayer file contribuyentes.txt, the session tokens given out and the documents certified
 * since the start. Nothing of it is kept after the stand-in stops.
 */
final class Registro {

    /** A certifier the stand-in serves. */
    static final class Certificador {
        int id;
        String nombre;
        String nit;
    }

    /** An emitter (a company's NIT) with its certifier and credentials. */
    static final class Emisor {
        String nit;
        String certificador;
        String usuario;
        String token;
        String apikey;
        int idasignacion;
    }

    /** A certified document or annulment, with the XML as it was certified. */
    static final class Documento {
        String emisor;
        String autorizacion;
        String serie;
        long numero;
        String fechaEmision;
        String xml;
        boolean anulacion;
        boolean anulado;
    }

    private final Map<String, Certificador> certificadores = new LinkedHashMap<>();
    private final List<Emisor> emisores = new ArrayList<>();
    private final Map<String, String[]> contribuyentes = new LinkedHashMap<>();
    private final Map<String, Documento> documentos = new LinkedHashMap<>();
    private final Map<String, Emisor> sesiones = new LinkedHashMap<>();

    Registro() throws IOException {
        for (String[] campos : leer("certificadores.txt")) {
            Certificador certificador = new Certificador();
            certificador.id = Integer.parseInt(campos[0]);
            certificador.nombre = campos[1];
            certificador.nit = campos[2];
            certificadores.put(certificador.nombre, certificador);
        }
        for (String[] campos : leer("emisores.txt")) {
            Emisor emisor = new Emisor();
            emisor.nit = campos[0];
            emisor.certificador = campos[1];
            emisor.usuario = campos[2];
            emisor.token = campos[3];
            emisor.apikey = campos[4];
            emisor.idasignacion = Integer.parseInt(campos[5]);
            emisores.add(emisor);
        }
        for (String[] campos : leer("contribuyentes.txt")) {
            contribuyentes.put(campos[0], campos);
        }
    }

    /** A NIT as the registry keeps it: upper case, without dashes, spaces or leading zeros. */
    static String nit(String nit) {
        String valor = nit == null ? "" : nit.replace("-", "").replace(" ", "").trim().toUpperCase();
        while (valor.length() > 1 && valor.startsWith("0")) {
            valor = valor.substring(1);
        }
        return valor;
    }

    /**
     * The check digit rule of the Guatemalan NIT: the digits before the last, weighted from
     * their count + 1 down to 2, summed; (11 - sum mod 11) mod 11 is the last character, 10
     * written K.
     */
    static boolean isNitValido(String nit) {
        String valor = nit(nit);
        if (!valor.matches("[0-9]+[0-9K]") || valor.length() < 2) {
            return false;
        }
        String cuerpo = valor.substring(0, valor.length() - 1);
        int suma = 0;
        for (int index = 0; index < cuerpo.length(); index++) {
            suma += (cuerpo.charAt(index) - '0') * (cuerpo.length() + 1 - index);
        }
        int digito = (11 - suma % 11) % 11;
        return valor.charAt(valor.length() - 1) == (digito == 10 ? 'K' : (char) ('0' + digito));
    }

    synchronized Certificador getCertificador(String nombre) {
        return certificadores.get(nombre);
    }

    /** The certifiers of a NIT (those of its emitter rows). */
    synchronized List<Certificador> getCertificadores(String nit) {
        List<Certificador> lista = new ArrayList<>();
        for (Emisor emisor : emisores) {
            if (emisor.nit.equals(nit(nit))) {
                lista.add(certificadores.get(emisor.certificador));
            }
        }
        return lista;
    }

    /** The emitter of that NIT with that certifier, or null. */
    synchronized Emisor getEmisor(String nit, String certificador) {
        for (Emisor emisor : emisores) {
            if (emisor.nit.equals(nit(nit)) && emisor.certificador.equals(certificador)) {
                return emisor;
            }
        }
        return null;
    }

    /** The emitter with that user at that certifier, or null. */
    synchronized Emisor getEmisorUsuario(String usuario, String certificador) {
        for (Emisor emisor : emisores) {
            if (emisor.usuario.equals(usuario) && emisor.certificador.equals(certificador)) {
                return emisor;
            }
        }
        return null;
    }

    /** The emitter whose token that is at that certifier, or null. */
    synchronized Emisor getEmisorToken(String token, String certificador) {
        for (Emisor emisor : emisores) {
            if (emisor.token.equals(token) && emisor.certificador.equals(certificador)) {
                return emisor;
            }
        }
        return null;
    }

    /** Marks the change of credentials with that id as taken (estado 1); false when unknown. */
    synchronized boolean setEstadoAsignacion(int idasignacion, int estado) {
        for (Emisor emisor : emisores) {
            if (emisor.idasignacion == idasignacion && idasignacion > 0) {
                if (estado == 1) {
                    emisor.idasignacion = 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The taxpayer of a NIT or CUI: {id, name, address, deceased}. Null when the file has none.
     */
    synchronized String[] getContribuyente(String id) {
        return contribuyentes.get(id.length() == 13 && id.matches("[0-9]+") ? id : nit(id));
    }

    /** A new session token of the emitter. */
    synchronized String newSesion(Emisor emisor) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sesiones.put(token, emisor);
        return token;
    }

    synchronized Emisor getSesion(String token) {
        return token == null ? null : sesiones.get(token.replace("Bearer ", "").trim());
    }

    synchronized void putDocumento(Documento documento) {
        documentos.put(documento.autorizacion, documento);
    }

    /** A document of the emitter by its authorization. */
    synchronized Documento getDocumento(String emisor, String autorizacion) {
        Documento documento = documentos.get(autorizacion == null ? "" : autorizacion.toUpperCase());
        return documento != null && documento.emisor.equals(nit(emisor)) ? documento : null;
    }

    /**
     * A document of the emitter by the identifier it was sent under: the same serie and number
     * (the first 16 hex digits of the identifier) as it was certified with.
     */
    synchronized Documento getDocumentoInterno(String emisor, String identificador) {
        String[] serienumero = Documentos.getSerieNumero(identificador);
        if (serienumero == null) {
            return null;
        }
        for (Documento documento : documentos.values()) {
            if (documento.emisor.equals(nit(emisor)) && documento.serie.equals(serienumero[0])
                    && documento.numero == Long.parseLong(serienumero[1]) && !documento.anulacion) {
                return documento;
            }
        }
        return null;
    }

    /** True when the stand-in certified the authorization and then annulled it. */
    synchronized boolean isAnulado(String autorizacion) {
        Documento documento = documentos.get(autorizacion);
        return documento != null && documento.anulado;
    }

    private static List<String[]> leer(String archivo) throws IOException {
        List<String[]> filas = new ArrayList<>();
        try (InputStream stream = Registro.class.getResourceAsStream(archivo)) {
            if (stream == null) {
                throw new IOException("standin.fel: falta " + archivo);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String linea;
            while ((linea = reader.readLine()) != null) {
                if (!linea.trim().isEmpty() && !linea.startsWith("#")) {
                    filas.add(linea.split(";", -1));
                }
            }
        }
        return filas;
    }
}
