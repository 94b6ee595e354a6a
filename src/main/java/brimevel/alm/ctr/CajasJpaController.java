package brimevel.alm.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.alm.ent.Cajas;
import brimevel.stm.ctr.EntityJpaController;

public class CajasJpaController extends EntityJpaController<Cajas> {

    private Integer nextid;

    /** New cajas without an id get nextid, and the ones after it the following ids. */
    public CajasJpaController(EntityManagerFactory emf, Integer nextid) {
        super(emf, Cajas.class);
        this.nextid = nextid;
    }

    @Override
    public void create(Object entity) {
        Cajas caja = (Cajas) entity;
        if (caja.getIdcaja() == null) {
            caja.setIdcaja(nextid++);
        }
        super.create(caja);
    }
}
