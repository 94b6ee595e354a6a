/*
 * Creates two cash desks through a controller whose id numbering starts at 501, then edits one and
 * destroys the other, checking each change by reading the row back through a second controller on
 * the same TestDatabase factory.
 */
package brimevel.alm.ctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.persistence.EntityManagerFactory;

import org.junit.Test;

import nescer.system.JpaController;
import nescer.system.enu.TipoEstado;

import brimevel.alm.ent.Cajas;
import brimevel.alm.enu.TipoCaja;
import brimevel.com.TestDatabase;

/** A controller that DBM builds with the next free id numbers the new rows it creates. */
public class CajasJpaControllerTest {

  @Test
  public void newCashDesksTakeConsecutiveIdsAndEditAndDestroyReachTheDatabase() throws Exception {
    EntityManagerFactory emf = TestDatabase.getFactory();
    // The asserts below expect create to number new rows from this value: the first desk gets 501,
    // the second 502.
    JpaController jpa = new CajasJpaController(emf, 501);
    Cajas first = caja("Caja 1");
    Cajas second = caja("Caja 2");
    jpa.create(first);
    jpa.create(second);
    assertEquals(Integer.valueOf(501), first.getIdcaja());
    assertEquals(Integer.valueOf(502), second.getIdcaja());

    second.setDescripcion("Caja central");
    jpa.edit(second);
    // The separate controller reads back what was stored, since TestDatabase's factory turns the
    // shared cache off.
    CajasJpaController reader = new CajasJpaController(emf, null);
    assertEquals("Caja central", reader.find(502).getDescripcion());

    // destroy takes the id, not the entity.
    jpa.destroy(501);
    assertNull(reader.find(501));
  }

  /**
   * Left without an id, so that create assigns one.
   */
  private static Cajas caja(String descripcion) {
    Cajas caja = new Cajas();
    caja.setDescripcion(descripcion);
    caja.setTipo(TipoCaja.CENTRAL);
    caja.setEstado(TipoEstado.HABILITADO);
    return caja;
  }
}
