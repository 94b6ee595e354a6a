package brimevel.utl;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;

import nescer.system.utl.NsrTools;

import brimevel.bns.ClientesWS;
import brimevel.bns.PedidosWS;
import brimevel.cli.ent.Clientes;
import brimevel.cli.enu.TipoEstadoC;
import brimevel.com.DBM;

/**
 * Reads from the program's web service (see WebServiceSB for its address and shop code): the
 * dispatches other branches made to this one, and the clients of the web shop. When the service
 * does not answer the user is told, and the result is empty.
 */
public class WebServiceData extends WebServiceSB {

    /**
     * The dispatch (egreso) with this document description and number, from path "egreso" with
     * the parameters documento and numero. Null when the service does not have it or cannot be
     * reached.
     */
    public PedidosWS getEgreso(String documento, Long numero) {
        if (!isConfigurado()) {
            return null;
        }
        try {
            Map<String, String> parametros = new HashMap<>();
            parametros.put("documento", documento);
            parametros.put("numero", numero.toString());
            String respuesta = getServicio("egreso", parametros);
            if (respuesta == null || respuesta.isEmpty()) {
                return null;
            }
            PedidosWS pedido = getGson().fromJson(respuesta, PedidosWS.class);
            // A dispatch without lines loads as an empty operation.
            if (pedido != null && pedido.getDetalleList() == null) {
                pedido.setDetalleList(new ArrayList<>());
            }
            return pedido;
        } catch (IOException | JsonParseException ex) {
            mostrarError(ex);
        }
        return null;
    }

    /**
     * The web shop's clients in this state, from path "clientes" with the parameter estado (its
     * value). Each one not yet here, by NIT and name, is added as an enabled client; a NIT that
     * is neither a valid NIT nor a CUI is stored as "CF". Gives the clients received; empty when
     * the service cannot be reached.
     */
    public List<ClientesWS> getClientes(TipoEstadoC estado) {
        List<ClientesWS> clienteslist = new ArrayList<>();
        if (!isConfigurado()) {
            return clienteslist;
        }
        try {
            Map<String, String> parametros = new HashMap<>();
            parametros.put("estado", String.valueOf(estado.getValue()));
            String respuesta = getServicio("clientes", parametros);
            if (respuesta != null && !respuesta.isEmpty()) {
                List<ClientesWS> resultlist = getGson().fromJson(respuesta, new TypeToken<List<ClientesWS>>() { }.getType());
                if (resultlist != null) {
                    clienteslist = resultlist;
                }
            }
        } catch (IOException | JsonParseException ex) {
            mostrarError(ex);
            return clienteslist;
        }
        int nuevos = 0;
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            for (ClientesWS clientews : clienteslist) {
                String nit = clientews.getNit() != null ? clientews.getNit().trim() : "";
                String nombre = clientews.getNombre() != null ? clientews.getNombre().trim() : "";
                // The name is required; a client without one is skipped.
                if (nombre.isEmpty()) {
                    continue;
                }
                // Looked up by NIT and name as stored, an invalid NIT as "CF".
                if (nit.isEmpty() || (!NsrTools.isValidNit(nit) && !NsrTools.isValidCUI(nit))) {
                    nit = "CF";
                }
                Query qr = em.createQuery("SELECT c FROM Clientes c WHERE c.nit = :nit AND c.nombre = :nombre", Clientes.class);
                qr.setParameter("nit", nit);
                qr.setParameter("nombre", nombre);
                if (!qr.getResultList().isEmpty()) {
                    continue;
                }
                Integer idcliente = DBM.getDataBaseManager().getIdClass(Clientes.class);
                if (idcliente == null) {
                    JOptionPane.showMessageDialog(null, "NO se pudo agregar el Cliente " + nombre + ".", "Sincronización", JOptionPane.ERROR_MESSAGE);
                    break;
                }
                Clientes cliente = new Clientes(idcliente);
                cliente.setNit(nit);
                cliente.setNombre(nombre);
                if (clientews.getDireccion() != null && !clientews.getDireccion().trim().isEmpty()) {
                    cliente.setDireccion(clientews.getDireccion().trim());
                }
                cliente.setEstado(TipoEstadoC.HABILITADO);
                DBM.getDataBaseManager().getJpaController(Clientes.class).create(cliente);
                nuevos++;
            }
            JOptionPane.showMessageDialog(null, "Se descargaron " + clienteslist.size() + " Clientes, " + nuevos + " nuevos.",
                    "Sincronización", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            Logger.getLogger(WebServiceData.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Error al guardar los Clientes descargados.", "Sincronización", JOptionPane.ERROR_MESSAGE);
        } finally {
            em.close();
        }
        return clienteslist;
    }
}
