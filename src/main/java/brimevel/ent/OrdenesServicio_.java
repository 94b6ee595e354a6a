/*
 * JPA static metamodel for OrdenesServicio, giving typed handles to its two own text attributes
 * for criteria queries.
 */
package brimevel.ent;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OrdenesServicio.class)
public class OrdenesServicio_ {
    public static volatile SingularAttribute<OrdenesServicio, String> descripcion;
    public static volatile SingularAttribute<OrdenesServicio, String> equipo;
}
