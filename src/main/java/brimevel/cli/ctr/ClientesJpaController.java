package brimevel.cli.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.cli.ent.Clientes;
import brimevel.stm.ctr.EntityJpaController;

public class ClientesJpaController extends EntityJpaController<Clientes> {

    private Integer nextid;

    /** New clientes without an id get nextid, and the ones after it the following ids. */
    public ClientesJpaController(EntityManagerFactory emf, Integer nextid) {
        super(emf, Clientes.class);
        this.nextid = nextid;
    }

    @Override
    public void create(Object entity) {
        Clientes cliente = (Clientes) entity;
        if (cliente.getIdcliente() == null) {
            cliente.setIdcliente(nextid++);
        }
        super.create(cliente);
    }
}
