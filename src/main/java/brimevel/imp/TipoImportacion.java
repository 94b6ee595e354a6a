/*
 * Import kinds, covering products, clients, suppliers, balances, stock, prices, purchases, sales
 * and quotes.
 */
package brimevel.imp;

public enum TipoImportacion
{
    NIGUNO,
    ARTICULOS,
    ARTICULOSLIST,
    DERIVADOS,
    DERIVADOSLIST,
    SERVICIOS,
    INSUMOS,
    CLIENTES,
    CUENTASC,
    PROVEEDORES,
    CUENTASP,
    EXISTENCIAS,
    SERIES,
    PRECIOS,
    COMPRAS,
    VENTAS,
    COTIZACIONES
}
