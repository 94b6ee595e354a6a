/*
 * Wraps one credit entry so that supplier payables, customer receivables and payment documents can
 * be shown in one uniform shape. The derived getters (name, tax id, dates, description, document
 * text, number, FEL data and amount) check the supplier account first, then the customer account,
 * then the payment document, and read only the first one that is set. Running figures such as
 * payments, balance, amount in collection, days, chosen payment, selection flag and currency are
 * plain fields that the caller fills in. No getter computes them, and only getEstado reads one of
 * them back.
 */
package brimevel.bns;

import java.util.Date;

import brimevel.cli.ent.CuentaClientes;
import brimevel.cli.ent.VentasCredito;
import brimevel.ent.ChequesC;
import brimevel.ent.ComprasCredito;
import brimevel.ent.CuentaProveedores;
import brimevel.ent.DocumentosPago;
import brimevel.ent.NotasCreditoC;
import brimevel.ent.NotasCreditoP;
import brimevel.ent.NotasDebitoC;
import brimevel.ent.NotasDebitoP;
import brimevel.stm.ent.Indicadores;

public class CuentasCredito 
{
  private CuentaProveedores cuentap = null;
  private CuentaClientes cuentac = null;
  private DocumentosPago docpago = null;
  private String codigo,almacen;
  private String moneda  = null;
  private Double saldo,pagos,encobro,pago;
  private Integer dias;
  private boolean seleccion = false;
  private Indicadores indicador;
    
  /**
   * pagos, saldo and encobro start at zero. pago, dias and indicador start null, so getEstado
   * returns null until setDias is called.
   */
  public CuentasCredito()
  {
    pago = null;
    pagos = 0D;
    saldo = 0D;
    encobro = 0D;
    dias = null;
    indicador = null;
  }

  public CuentaProveedores getCuentaProveedor()
  {
    return this.cuentap;
  }

  public void setCuentaProveedor(CuentaProveedores cuenta)
  {
    this.cuentap = cuenta;
  }

  public CuentaClientes getCuentaCliente()
  {
    return this.cuentac;
  }

  public void setCuentaCliente(CuentaClientes cuenta)
  {
    this.cuentac = cuenta;
  }

  public DocumentosPago getDocPago()
  {
    return this.docpago;
  }

  public void setDocPago(DocumentosPago docpago)
  {
    this.docpago = docpago;
  }
  
  public String getNombre() 
  {
    // The supplier branch expects getProveedor to be non-null. A customer account with no client
    // is skipped rather than returning null, and control falls through to the payment document.
    if(cuentap!=null)
     return cuentap.getProveedor().getNombre();
    else 
    if(cuentac!=null && cuentac.getCliente()!=null)
      return cuentac.getCliente().getNombre();
    else
    if(docpago!=null)
    {
     // A payment document without a client is taken to belong to a supplier, so one of the two
     // must be set.
     if(docpago.getCliente()!=null)
      return docpago.getCliente().getNombre();
     return docpago.getProveedor().getNombre();
    }
    return null; 
  }

  public String getNit()
  {
    if(cuentap!=null)
     return cuentap.getProveedor().getNit();
    else
    if(cuentac!=null && cuentac.getCliente()!=null)
      return cuentac.getCliente().getNit();
    else
    if(docpago!=null)
    {
     if(docpago.getCliente()!=null)
      return docpago.getCliente().getNit();
     return docpago.getProveedor().getNit();
    }
    return null;
  }

  public java.util.Date getFechaOpe() 
  {
    if(cuentap!=null)
    {
     // Any supplier account that is not a credit purchase is cast to a supplier debit note. Any
     // customer account that is not a credit sale is cast to a customer debit note.
     if(cuentap instanceof ComprasCredito)
      return ((ComprasCredito)cuentap).getCompra().getFecha();
     return ((NotasDebitoP)cuentap).getFecha();
    }
    else
    if(cuentac!=null)
    {
     if(cuentac instanceof VentasCredito)
     { 
      // A credit sale with no sale attached returns null here and does not fall through to the
      // payment document.
      if(((VentasCredito)cuentac).getVenta()!=null)
        return ((VentasCredito)cuentac).getVenta().getFecha();
     }  
     else
      return ((NotasDebitoC)cuentac).getFecha();
    }
    else
    if(docpago!=null)
      return docpago.getFecha();
    return null;
  }

  public java.util.Date getFechaVen()
  {
    // A payment document has no separate due date, so its own date is both read and written as the
    // due date.
    if(cuentap!=null)
      return cuentap.getFechaven();
    else
    if(cuentac!=null)
      return cuentac.getFechaven();
     else
     if(docpago!=null)
      return docpago.getFecha();
    return null;
  }

  public void setFechaVen(java.util.Date fecha) 
  {
    if(cuentap!=null)
      cuentap.setFechaven(fecha);
    else
    if(cuentac!=null)
      cuentac.setFechaven(fecha);
    else
    if(docpago!=null)
      docpago.setFecha(fecha);
  }

  public String getDescripcion()
  {
    if(cuentap!=null)
    {
     // A supplier debit note has no description branch and yields null.
     if(cuentap instanceof ComprasCredito)
       return ((ComprasCredito)cuentap).getCompra().getObservaciones();
    }
    else
    if(cuentac!=null)
    {
     if(cuentac instanceof VentasCredito)
     {
      if(((VentasCredito)cuentac).getVenta()!=null)
        return ((VentasCredito)cuentac).getVenta().getObservaciones();
     }
     else
      return ((NotasDebitoC)cuentac).getDescripcion();
    }
    else
    if(docpago!=null)
      return docpago.getObservaciones();
    return null;
  }

  public String getDocumento()
  {
    return getDocumento(false);
  }
  
  /**
   * isfel is passed only to the sale's getDocumentoDescrip; every other branch ignores it. A
   * credit purchase whose document prints as "Factura" with number 125 gives "Factura No. 125".
   */
  public String getDocumento(boolean isfel)
  {
    if(cuentap!=null)
    {
     if(cuentap instanceof ComprasCredito)
     {  
      ComprasCredito comprac = (ComprasCredito)cuentap;
      return comprac.getCompra().getDocumento().toString()+" No. "+comprac.getCompra().getNumero();
     }
     else
      return ((NotasDebitoP)cuentap).getDocumento().toString(); 
    }
    else
    if(cuentac!=null)
    {
     if(cuentac instanceof VentasCredito)
     {
      VentasCredito ventac = (VentasCredito)cuentac;
      
      if(ventac.getVenta()!=null)
        return ventac.getVenta().getDocumentoDescrip(isfel);
     }
     else
      return ((NotasDebitoC)cuentac).getDocumento().toString();
    }  
    else
    if(docpago!=null)
    {
       // Only customer credit notes, cheques and supplier credit notes are described; any other
       // payment document type returns null.
       if(docpago instanceof NotasCreditoC)
       {  
        NotasCreditoC notac = (NotasCreditoC)docpago; 
        return notac.getDocumento().toString()+" No. "+notac.getNumero();
       } 
       else
       if(docpago instanceof ChequesC)
       {
        ChequesC cheque = (ChequesC)docpago;
        
        // A cheque with observations "abono" gives its own text followed by ", abono". Null or
        // empty observations leave the text alone.
        if(cheque.getObservaciones()!=null && !cheque.getObservaciones().isEmpty())
          return cheque.toString()+", "+cheque.getObservaciones();
        return cheque.toString();
       }
       else
       if(docpago instanceof NotasCreditoP)
       {
        NotasCreditoP notap = (NotasCreditoP)docpago; 
        return notap.getDocumento().toString()+" No. "+notap.getNumero();
       }     
    }  
    return null;
  }
  
  public Long getNumero()
  {
    if(cuentap!=null)
    {
     if(cuentap instanceof ComprasCredito)
     {
      ComprasCredito compra = (ComprasCredito)cuentap;
      return compra.getCompra().getNumero();
     }
     else
      return ((NotasDebitoP)cuentap).getNumero();
    }
    else
    if(cuentac!=null)
    {
     if(cuentac instanceof VentasCredito)
     {
      VentasCredito venta = (VentasCredito)cuentac;

      if(venta.getVenta()!=null)
        return venta.getVenta().getNumero();
     }
     else
      return ((NotasDebitoC)cuentac).getNumero();
    }
    else
    if(docpago!=null)
      return docpago.getNumero();  
    return null;
  }

  /**
   * Only credit sales and customer credit notes carry FEL data, and only when they have an
   * authorization. Serie "A" and number 10 give "Serie: A, Número: 10". When only a supplier
   * account is set, the result is null.
   */
  public String getFEL()
  {
    if(cuentac!=null)
    { 
     if(cuentac instanceof VentasCredito)
     {
      VentasCredito ventac = (VentasCredito)cuentac;
      
      if(ventac.getVenta()!=null && ventac.getVenta().getAutorizacion()!=null)
        return "Serie: "+ventac.getVenta().getSerieFEL()+", Número: "+ventac.getVenta().getNumeroFEL();
     }
    }
    else    
    if(docpago!=null)
    {    
     if(docpago instanceof NotasCreditoC)
     {  
      NotasCreditoC notac = (NotasCreditoC)docpago; 
       
      if(notac.getAutorizacion()!=null)
        return "Serie: "+notac.getSerieFEL()+", Número: "+notac.getNumeroFEL();
     } 
    }  
    return null;
  }
  
  public Double getMonto() 
  {
    if(cuentap!=null)
      return cuentap.getMonto();
    else
    if(cuentac!=null)
      return cuentac.getMonto();
     else
     if(docpago!=null)
      return docpago.getMonto();
    return null;
  }

  public Double getPagos()
  {
   return pagos;
  } 

  public void setPagos(Double monto)
  {
    pagos = monto;
  } 

  public Double getEnCobro()
  {
   return encobro;
  } 

  public void setEnCobro(Double monto)
  {
    encobro = monto;
  } 

  public Double getSaldo() 
  {
   return saldo;
  }

  public void setSaldo(Double monto) 
  {
   saldo = monto;
  }

  public Integer getDias() 
  {
   return dias;
  }

  /**
   * This takes a primitive int, so once dias is set it can't be reset to null through this setter.
   */
  public void setDias(int dias) 
  {
   this.dias = dias;
  }

  public String getCodigo() {
    return codigo;
  }

  public void setCodigo(String codigo) {
    this.codigo = codigo;
  }

  /**
   * Zero days counts as current: 0 gives "VIGENTE" and -1 gives "VENCIDA".
   */
  public String getEstado() 
  {
   if(dias!=null)  
   {  
    if(dias>=0)
      return "VIGENTE";
    return "VENCIDA";
   }
   return null;
  }

  public Double getPago() {
    return pago;
  }

  public void setPago(Double monto) {
    pago = monto;
  }

  public boolean isCheck() 
  {
    return seleccion;
  }

  public void setCheck(boolean valor) {
    seleccion = valor;
  }
  
  public String getAlmacen() {
    return almacen;
  }

  public void setAlmacen(String almacen) {
    this.almacen = almacen;
  }
  /**
   * @return the moneda
   */
  public String getMoneda()
  {
    return moneda;
  }

  /**
   * @param value the moneda to set
   */
  public void setMoneda(String value)
  {
    this.moneda = value;
  }
  
  public void setIndicador(Indicadores value)
  {
    this.indicador = value;
  }
  
  public Indicadores getIndicador()
  {
    return this.indicador;
  }
  
}
