/*
 * Builds, once at construction, a fixed ordered list of menu entries, each made from three
 * strings: a group such as "Productos", a control name such as "btnMarcas" and a display label. A
 * few entries depend on settings read from the Sistema singleton while the list is built.
 * getDataList then hands out that same list. Separators are entries named "sep" with a null label.
 * Inside the "Sistema" group, entries named "mnu…" are placed before the buttons that follow them,
 * and only list order links them.
 */
package brimevel.bns;

import java.util.ArrayList;
import java.util.List;

import nescer.system.bns.MenuData;

import brimevel.Sistema;

public class MenuList 
{
  /**
   * This field has package access and is mutable. getDataList returns it directly, so any change a
   * caller makes shows up for every other holder of this instance.
   */
  List<MenuData> dataList = new ArrayList<MenuData>();

  public MenuList() 
  {
    // The list is filled only here. A new MenuList reads the Sistema settings again, while an
    // existing one keeps what it read at construction.
    setDataMenu();
  }

  private void setDataMenu()
  {
    dataList.add(new MenuData("SesionSB","btnImpresora","Impresora"));
    dataList.add(new MenuData("SesionSB","btnUsuario","Usuario"));
    dataList.add(new MenuData("SesionSB","btnAyuda","Ayuda"));
    dataList.add(new MenuData("SesionSB","btnTema","Tema"));
    dataList.add(new MenuData("SesionSB","btnAcerca","Acerca de.."));
    dataList.add(new MenuData("SesionSB","btnSalir","Cerrar Sesión"));

    //Productos
    if(Sistema.getInstance().getFamiliaDescrip()!=null)
      dataList.add(new MenuData("Productos","btnFamilias",Sistema.getInstance().getFamiliaDescrip()));
    dataList.add(new MenuData("Productos","btnMarcas","Marcas"));
    if(Sistema.getInstance().getCategoriaDescrip()!=null)
      dataList.add(new MenuData("Productos","btnCategorias",Sistema.getInstance().getCategoriaDescrip()));
    if(Sistema.getInstance().getClaseDescrip()!=null)  
      dataList.add(new MenuData("Productos","btnClases",Sistema.getInstance().getClaseDescrip()));
    dataList.add(new MenuData("Productos","btnUnidades","Unidades"));
    dataList.add(new MenuData("Productos","btnPrecios","Precios"));
    dataList.add(new MenuData("Productos","btnAsgPrecios","Asignacion Precios"));
    dataList.add(new MenuData("Productos","btnCostos","Costos"));
    // "sep" appears several times in one group, so a control name does not identify an entry
    // uniquely.
    dataList.add(new MenuData("Productos","sep",null));
    dataList.add(new MenuData("Productos","btnArticulos","Articulos"));
    dataList.add(new MenuData("Productos","btnDerivados","Derivados"));
    dataList.add(new MenuData("Productos","btnServicios","Servicios"));
    dataList.add(new MenuData("Productos","btnInsumos","Insumos"));
    dataList.add(new MenuData("Productos","btnSubProductos","SubProductos"));
    dataList.add(new MenuData("Productos","btnCombos","Combos"));
    dataList.add(new MenuData("Productos","sep",null));
    dataList.add(new MenuData("Productos","btnAsgCostos","Asignacion Costos"));
    
    //Almacenes
    dataList.add(new MenuData("Almacenes","btnAlmacenes","Almacenes"));
    dataList.add(new MenuData("Almacenes","btnUnidadesE","U.Entrega"));
    dataList.add(new MenuData("Almacenes","btnStock","Stock Almacen"));
    dataList.add(new MenuData("Almacenes","sep",null));
    dataList.add(new MenuData("Almacenes","btnEntrada","Entrada"));
    dataList.add(new MenuData("Almacenes","btnSalida","Salida"));
    dataList.add(new MenuData("Almacenes","btnTraspasos","Traspasos"));
    dataList.add(new MenuData("Almacenes","btnConciliacion","Conciliación"));
    dataList.add(new MenuData("Almacenes","btnProduccion","Producción"));
    dataList.add(new MenuData("Almacenes","btnDespacho","Despacho"));
    // btnInventario is always added exactly once; only its label switches on isFechaVen.
    if(Sistema.getInstance().isFechaVen())    
      dataList.add(new MenuData("Almacenes","btnInventario","Fechas Vencimiento"));
    else  
      dataList.add(new MenuData("Almacenes","btnInventario","Ubicación Productos"));
      
    //Proveedores
    dataList.add(new MenuData("Proveedores","btnProveedores","Proveedores"));
    dataList.add(new MenuData("Proveedores","sep",null));
    dataList.add(new MenuData("Proveedores","btnCompras","Compras"));
    // The same labels occur in both the supplier and customer groups. The numeric suffixes keep
    // the control names distinct: Cr1, C2 and D2 are used here, and Cr2, C1 and D1 under
    // "Clientes".
    dataList.add(new MenuData("Proveedores","btnCuentasCr1","Cuentas por Pagar"));   
    dataList.add(new MenuData("Proveedores","btnNotasC2","Notas de Crédito"));
    dataList.add(new MenuData("Proveedores","btnNotasD2","Notas de Débito"));
    
    //Clientes
    dataList.add(new MenuData("Clientes","btnTiposC","Tipos Clientes"));
    dataList.add(new MenuData("Clientes","btnClientes","Clientes"));
    dataList.add(new MenuData("Clientes","btnAsgClientes","Asignaciones"));
    dataList.add(new MenuData("Clientes","sep",null));
    dataList.add(new MenuData("Clientes","btnVentas","Ventas"));
    dataList.add(new MenuData("Clientes","btnCuentasCr2","Cuentas por Cobrar"));   
    dataList.add(new MenuData("Clientes","btnNotasC1","Notas de Crédito"));
    dataList.add(new MenuData("Clientes","btnNotasD1","Notas de Débito"));
    dataList.add(new MenuData("Clientes","btnOrdenS","Ordenes Servicio"));  
    dataList.add(new MenuData("Clientes","btnPedidos","Pedidos"));

    //Caja
    dataList.add(new MenuData("Cajas","btnCajas","Cajas"));
    // "Asignaciones" is also a label under "Clientes"; the entries are told apart by control name
    // and group.
    dataList.add(new MenuData("Cajas","btnAsgCajas","Asignaciones"));
    dataList.add(new MenuData("Cajas","btnAsgDocs","Asignacion Docs"));
    dataList.add(new MenuData("Cajas","sep",null));
    dataList.add(new MenuData("Cajas","btnCaja","Caja de Ventas"));
    dataList.add(new MenuData("Cajas","btnIngresos1","Ingresos"));
    dataList.add(new MenuData("Cajas","btnEgresos1","Egresos"));
    dataList.add(new MenuData("Cajas","btnCorte","Corte de Caja"));
    
    //Bancos
    dataList.add(new MenuData("Bancos","btnBancos","Entidades"));
    dataList.add(new MenuData("Bancos","btnCuentasBc","Cuentas"));
    dataList.add(new MenuData("Bancos","sep",null));
    dataList.add(new MenuData("Bancos","btnIngresos2","Ingresos"));
    dataList.add(new MenuData("Bancos","btnEgresos2","Egresos"));
    dataList.add(new MenuData("Bancos","btnConciliacionBc","Conciliación"));
    
    //Sistema
    dataList.add(new MenuData("Sistema","btnPropiedades","Propiedades"));
    dataList.add(new MenuData("Sistema","btnGrupos","Grupos"));
    dataList.add(new MenuData("Sistema","btnPermisos1","Asignación Reportes"));
    dataList.add(new MenuData("Sistema","btnUsuarios","Usuarios"));
    
    //Data Base
    dataList.add(new MenuData("Sistema","mnuDataBase","Base de Datos"));
    dataList.add(new MenuData("Sistema","btnDBUpdate","Actualizar Existencias"));
    dataList.add(new MenuData("Sistema","btnVerificarDTE","Verificar DTE"));
    dataList.add(new MenuData("Sistema","btnBackup","Copia de Seguridad"));
    dataList.add(new MenuData("Sistema","btnRestore","Restaurar Copia"));
    dataList.add(new MenuData("Sistema","btnImportar","Importar Datos"));
    dataList.add(new MenuData("Sistema","btnExportar","Exportar Datos"));
    dataList.add(new MenuData("Sistema","btnSincro","Sincronización"));
    dataList.add(new MenuData("Sistema","btnExecuteSc","Ejecutar Operación"));
    
    //Definición
    dataList.add(new MenuData("Sistema","mnuDefinicion","Definición"));
    dataList.add(new MenuData("Sistema","btnEmpresas","Empresas"));
    dataList.add(new MenuData("Sistema","btnDocumentos","Documentos"));
    dataList.add(new MenuData("Sistema","btnTerminales","Terminales"));
    dataList.add(new MenuData("Sistema","btnDatosVarios","Datos Varios"));
    dataList.add(new MenuData("Sistema","btnGastos","Gastos"));
    dataList.add(new MenuData("Sistema","btnVendedores","Vendedores"));
    dataList.add(new MenuData("Sistema","btnComisiones","Comisiones"));
    dataList.add(new MenuData("Sistema","btnLocalidades","Localidades"));
    dataList.add(new MenuData("Sistema","btnAsgUsuDocs","Asignación Docs"));
    dataList.add(new MenuData("Sistema","btnMonedas","Monedas"));
    dataList.add(new MenuData("Sistema","btnIndicadores","Indicadores"));
    // "SAT" is followed by btnFrases and btnImpuestos.
    dataList.add(new MenuData("Sistema","mnuSat","SAT"));
    dataList.add(new MenuData("Sistema","btnFrases","Frases"));
    dataList.add(new MenuData("Sistema","btnImpuestos","Impuestos"));
    
    //Informes
    dataList.add(new MenuData("Sistema","mnuInfo","Informes"));
    dataList.add(new MenuData("Sistema","btnReportes","Reportes"));
    dataList.add(new MenuData("Sistema","btnInformes","Informes"));
    dataList.add(new MenuData("Sistema","btnSeries","Series"));
  }

    /**
     * @return the dataList
     */
    public List<MenuData> getDataList() {
        // This returns the live list built in the constructor, not a copy.
        return dataList;
    }
}
