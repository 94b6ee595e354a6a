/*
 * JPA static metamodel for StockAlmacen. The persistence provider fills these typed attribute
 * handles at startup, so criteria queries can refer to its fields, including the three
 * relationships, by checked name instead of strings.
 */
package brimevel.ent;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import brimevel.alm.ent.Almacenes;
import brimevel.prd.ent.Productos;

@StaticMetamodel(StockAlmacen.class)
public class StockAlmacen_ {
    /**
     * Each handle is named after the entity field, not the accessor, so the product is idproducto
     * rather than producto.
     */
    public static volatile SingularAttribute<StockAlmacen, Proveedores> idproveedor;
    public static volatile SingularAttribute<StockAlmacen, Double> minimo;
    public static volatile SingularAttribute<StockAlmacen, Integer> idstock;
    public static volatile SingularAttribute<StockAlmacen, Double> maximo;
    public static volatile SingularAttribute<StockAlmacen, Integer> tsolicitud;
    public static volatile SingularAttribute<StockAlmacen, Productos> idproducto;
    public static volatile SingularAttribute<StockAlmacen, Almacenes> idalmacen;
    public static volatile SingularAttribute<StockAlmacen, Integer> tentrega;
}
