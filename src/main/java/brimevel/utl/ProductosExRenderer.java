package brimevel.utl;

/**
 * Renderer of the product search lists of the purchase, sale and warehouse operation forms
 * (SearchProductosTableModel): a product without stock in the warehouse, its Existencia at zero
 * or less, is written in red, as ExistenciasRenderer does.
 */
public class ProductosExRenderer extends ExistenciasRenderer {
}
