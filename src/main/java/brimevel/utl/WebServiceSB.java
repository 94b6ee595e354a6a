package brimevel.utl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import nescer.system.enu.TipoEstado;

import brimevel.Sistema;
import brimevel.alm.ent.Inventario;
import brimevel.cli.ent.Clientes;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.com.DBM;
import brimevel.prd.ent.AsignacionPrecios;
import brimevel.prd.ent.Productos;

/**
 * Client of the program's own web service, the one the web shop and the other branches read.
 * Its address is the setting serveremoto ("host, service name, shop code"): the service answers
 * at http://host/service/ (the host may carry its own scheme and port), and every request carries
 * the shop code as the parameter "codigo". Without a remote host nothing is sent.
 *
 * This class sends the catalog: every call POSTs a JSON object with the shop code and one list
 * (productos, clientes or inventario) to the path of the same name, and tells the user how many
 * rows went or why they did not. WebServiceData reads from the same service.
 */
public class WebServiceSB {

    // Milliseconds the service has to accept a connection and to answer.
    private static final int TIMEOUT = 30000;
    // Date format of the service's JSON.
    private static final String FORMATO_FECHA = "yyyy-MM-dd HH:mm:ss";

    private final String urlServicio;
    private final String codigo;

    public WebServiceSB() {
        urlServicio = getUrlServicio();
        codigo = Sistema.getInstance().getCodigoTab();
    }

    /**
     * Sends products, clients and stock, in that order; a failure stops the ones after it.
     */
    public void sendDatos() {
        sincronizar("productos", "clientes", "inventario");
    }

    public void sendProductos() {
        sincronizar("productos");
    }

    public void sendClientes() {
        sincronizar("clientes");
    }

    public void sendInventario() {
        sincronizar("inventario");
    }

    /**
     * False, after telling the user, when no remote host is set.
     */
    protected boolean isConfigurado() {
        if (urlServicio == null) {
            JOptionPane.showMessageDialog(null, "No se ha configurado el Servidor Remoto.", "Sincronización", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Tells the user that the service could not be reached or gave no usable answer.
     */
    protected void mostrarError(Exception ex) {
        Logger.getLogger(WebServiceSB.class.getName()).log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(null, "No se pudo completar la comunicación con el Servidor Remoto.\n" + ex.getMessage(),
                "Sincronización", JOptionPane.ERROR_MESSAGE);
    }

    protected Gson getGson() {
        return new GsonBuilder().setDateFormat(FORMATO_FECHA).create();
    }

    /**
     * GETs a path of the service with the shop code and these parameters, URL-encoded. Null when
     * the service answers 404 (nothing with those parameters); no answer, or any other HTTP
     * error, throws IOException.
     */
    protected String getServicio(String ruta, Map<String, String> parametros) throws IOException {
        StringBuilder query = new StringBuilder();
        Map<String, String> todos = new HashMap<>(parametros);
        if (codigo != null) {
            todos.put("codigo", codigo);
        }
        for (Map.Entry<String, String> parametro : todos.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&");
            query.append(URLEncoder.encode(parametro.getKey(), StandardCharsets.UTF_8.name()));
            query.append("=");
            query.append(URLEncoder.encode(parametro.getValue(), StandardCharsets.UTF_8.name()));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(urlServicio + ruta + query).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            conn.disconnect();
            return null;
        }
        return getRespuesta(conn);
    }

    /**
     * Sends each list in turn and tells the user how many rows of each went, or why the sending
     * stopped.
     */
    private void sincronizar(String... rutas) {
        if (!isConfigurado()) {
            return;
        }
        try {
            StringBuilder mensaje = new StringBuilder("Se enviaron:");
            for (String ruta : rutas) {
                switch (ruta) {
                    case "productos":
                        mensaje.append("\n").append(enviar(ruta, getProductos())).append(" Productos");
                        break;
                    case "clientes":
                        mensaje.append("\n").append(enviar(ruta, getClientes())).append(" Clientes");
                        break;
                    case "inventario":
                        mensaje.append("\n").append(enviar(ruta, getInventario())).append(" Existencias");
                        break;
                }
            }
            JOptionPane.showMessageDialog(null, mensaje.toString(), "Sincronización", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            mostrarError(ex);
        } catch (Exception ex) {
            Logger.getLogger(WebServiceSB.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "No se pudieron leer los datos a enviar.", "Sincronización", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * POSTs the list under its path's name, with the shop code, and gives how many rows went.
     */
    private int enviar(String ruta, JsonArray datos) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("codigo", codigo);
        json.add(ruta, datos);
        HttpURLConnection conn = (HttpURLConnection) new URL(urlServicio + ruta).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setDoOutput(true);
        try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
            osw.write(getGson().toJson(json));
            osw.flush();
        }
        getRespuesta(conn);
        return datos.size();
    }

    private String getRespuesta(HttpURLConnection conn) throws IOException {
        int codigoHttp = conn.getResponseCode();
        InputStream stream = codigoHttp >= 400 ? conn.getErrorStream() : conn.getInputStream();
        StringBuilder response = new StringBuilder();
        if (stream != null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            }
        }
        if (codigoHttp >= 400) {
            throw new IOException(conn.getURL() + ": HTTP " + codigoHttp + " " + response);
        }
        return response.toString();
    }

    /**
     * Enabled products with the final value of their default price (the assignment marked as
     * predetermined with the lowest minimum quantity, of an enabled price); null when they have
     * none.
     */
    private JsonArray getProductos() {
        JsonArray productos = new JsonArray();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT a FROM AsignacionPrecios a WHERE a.preo = :preo AND a.idprecio.estado = :estado ORDER BY a.cantidadmin", AsignacionPrecios.class);
            qr.setParameter("preo", true);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<AsignacionPrecios> precioslist = qr.getResultList();
            Map<Integer, Double> preciosMap = new HashMap<>();
            for (AsignacionPrecios asignacion : precioslist) {
                preciosMap.putIfAbsent(asignacion.getProducto().getIdproducto(), asignacion.getValorFinal(Sistema.getInstance().getDecimalesPre(),
                        Sistema.getInstance().getRedondeoPrecio()));
            }
            qr = em.createQuery("SELECT p FROM Productos p WHERE p.estado = :estado ORDER BY p.codigo", Productos.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Productos> productoslist = qr.getResultList();
            for (Productos producto : productoslist) {
                JsonObject json = new JsonObject();
                json.addProperty("idproducto", producto.getIdproducto());
                // The entity name (Articulos, Servicios, Combos...), as in the DTYPE column.
                json.addProperty("tipo", producto.getClass().getSimpleName());
                json.addProperty("codigo", producto.getCodigo());
                json.addProperty("descripcion", producto.getDescripcion());
                json.addProperty("detalle", producto.getDetalle());
                json.addProperty("familia", producto.getFamilia() != null ? producto.getFamilia().getDescripcion() : null);
                json.addProperty("categoria", producto.getCategoria() != null ? producto.getCategoria().getDescripcion() : null);
                json.addProperty("marca", producto.getMarca() != null ? producto.getMarca().getDescripcion() : null);
                json.addProperty("unidad", producto.getUnidad() != null ? producto.getUnidad().getDescripcion() : null);
                json.addProperty("precio", preciosMap.get(producto.getIdproducto()));
                productos.add(json);
            }
        } finally {
            em.close();
        }
        return productos;
    }

    /**
     * Enabled clients.
     */
    private JsonArray getClientes() {
        JsonArray clientes = new JsonArray();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT c FROM Clientes c WHERE c.estado = :estado ORDER BY c.nombre", Clientes.class);
            qr.setParameter("estado", TipoEstadoC.HABILITADO.getValue());
            List<Clientes> clienteslist = qr.getResultList();
            for (Clientes cliente : clienteslist) {
                JsonObject json = new JsonObject();
                json.addProperty("idcliente", cliente.getIdcliente());
                json.addProperty("codigo", cliente.getCodigo());
                json.addProperty("nit", cliente.getNit());
                json.addProperty("nombre", cliente.getNombre());
                json.addProperty("empresa", cliente.getEmpresa());
                json.addProperty("direccion", cliente.getDireccion());
                json.addProperty("telefono", cliente.getTelefono());
                json.addProperty("email", cliente.getEmail());
                clientes.add(json);
            }
        } finally {
            em.close();
        }
        return clientes;
    }

    /**
     * Stock of every product in every enabled warehouse, in the product's base unit.
     */
    private JsonArray getInventario() {
        JsonArray inventario = new JsonArray();
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT i FROM Inventario i WHERE i.idalmacen.estado = :estado ORDER BY i.idalmacen.descripcion, i.idproducto.codigo", Inventario.class);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Inventario> inventariolist = qr.getResultList();
            for (Inventario existencia : inventariolist) {
                JsonObject json = new JsonObject();
                json.addProperty("idalmacen", existencia.getAlmacen().getIdalmacen());
                json.addProperty("almacen", existencia.getAlmacen().getDescripcion());
                json.addProperty("idproducto", existencia.getProducto().getIdproducto());
                json.addProperty("codigo", existencia.getProducto().getCodigo());
                json.addProperty("existencia", existencia.getCantidad());
                inventario.add(json);
            }
        } finally {
            em.close();
        }
        return inventario;
    }

    /**
     * The service's address from the remote host and service name of serveremoto, ending in "/";
     * null when no remote host is set. A host without scheme is reached over http.
     */
    private static String getUrlServicio() {
        String host = Sistema.getInstance().getRemoteHost();
        if (host == null || host.isEmpty()) {
            return null;
        }
        String url = host.contains("://") ? host : "http://" + host;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String servicio = Sistema.getInstance().getWebService();
        if (servicio != null && !servicio.isEmpty()) {
            url += "/" + servicio;
        }
        return url + "/";
    }
}
