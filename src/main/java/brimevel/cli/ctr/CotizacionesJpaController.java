package brimevel.cli.ctr;

import javax.persistence.EntityManagerFactory;

import brimevel.cli.ent.Cotizaciones;
import brimevel.stm.ctr.EntityJpaController;

public class CotizacionesJpaController extends EntityJpaController<Cotizaciones> {

    private Integer nextid;

    /** New cotizaciones without an id get nextid, and the ones after it the following ids. */
    public CotizacionesJpaController(EntityManagerFactory emf, Integer nextid) {
        super(emf, Cotizaciones.class);
        this.nextid = nextid;
    }

    @Override
    public void create(Object entity) {
        Cotizaciones cotizacion = (Cotizaciones) entity;
        if (cotizacion.getIdcotizacion() == null) {
            cotizacion.setIdcotizacion(nextid++);
        }
        super.create(cotizacion);
    }
}
