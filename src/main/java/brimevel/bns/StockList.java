/*
 * Holds one product's stock record in a warehouse together with consumption figures and computes
 * its minimum, maximum, order quantity and a status label. The caller first supplies stock,
 * existencia, the consumption values, tiempocal and frecuencia through the setters. It then calls
 * calcularStock, which either evaluates configurable JavaScript formulas from Sistema or copies
 * the limits stored on the stock record. The getters for minimo, maximo and cantidad pedido read
 * the BigDecimal fields that calcularStock fills. Equality and hashing go by the stock record's
 * product.
 */
package brimevel.bns;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import brimevel.Sistema;
import brimevel.ent.StockAlmacen;

public class StockList {
    private StockAlmacen stock;
    /**
     * Raw quantity; getBigExistencia divides it by the product unit's unidades before exposing it.
     */
    private Double existencia;
    private BigDecimal maximo;
    private BigDecimal minimo;
    private Double consumomax;
    private Double consumomin;
    private Double consumotot;
    private Double consumopro;
    /**
     * Assigned only in calcularStock, so getCantidadPedido needs that call first.
     */
    private BigDecimal cantidadped;
    /**
     * Divisor for the average consumption; null or zero gives an average of 0.
     */
    private Integer tiempocal;
    private Long frecuencia;
    private String estado;

    public StockList()
    {
        existencia = 0d;
    }
    public StockList(StockAlmacen stock, Double value)
    {
        this.stock = stock;
        this.existencia = value;
    }

    public StockAlmacen getStock() {
        return stock;
    }

    public void setStock(StockAlmacen stock) {
        this.stock = stock;
    }

    /**
     * Goes through getBigExistencia, so the value is already divided by unidades and truncated.
     */
    public Double getExistencia() {
        return getBigExistencia().doubleValue();
    }
    /**
     * Returns zero when stock, its product or existencia is null. Otherwise the value is divided
     * and truncated toward zero to the unit's decimals: existencia 25, unidades 12, decimales 2
     * gives 2.08.
     */
    public BigDecimal getBigExistencia() {
        BigDecimal bigexistencia = BigDecimal.ZERO;
        if ((stock != null) && (stock.getProducto() != null) && (existencia != null))
        {
            BigDecimal unidades = new BigDecimal(stock.getProducto().getUnidad().getUnidades().toString());
            bigexistencia = new BigDecimal(existencia.toString());
            bigexistencia = bigexistencia.divide(unidades,stock.getProducto().getUnidad().getDecimales(), RoundingMode.DOWN);
        }
        return bigexistencia;
    }
    public void setExistencia(Double value) {
        this.existencia = value;
    }
    /**
     * Unboxes cantidadped, so calcularStock must have run.
     */
    public Double getCantidadPedido() {
        return cantidadped.doubleValue();
    }
    public void setFrecuencia(Long value) {
        this.frecuencia = value;
    }
    public Long getFrecuencia() {
        return this.frecuencia;
    }
    /**
     * Unboxes maximo, which is null until setMaximo or calcularStock assigns it.
     */
    public Double getMaximo() {
        return maximo.doubleValue();
    }

    /**
     * A null argument leaves the previous value in place. Going through toString keeps the
     * Double's printed decimal form, e.g. 0.1 stays 0.1.
     */
    public void setMaximo(Double value) {
        if (value != null)
        {
            this.maximo = new BigDecimal(value.toString());
        }
    }

    public Double getMinimo() {
        return minimo.doubleValue();
    }

    public void setMinimo(Double value) {
        if (value != null)
        {
            this.minimo = new BigDecimal(value.toString());
        }
    }
    public void setConsumoTotal(Double value)
    {
        this.consumotot = value;
    }
    public Double getConsumoTotal()
    {
        return consumotot;
    }
    public void setConsumoMax(Double value)
    {
        this.consumomax = value;
    }
    public Double getConsumoMax()
    {
        return consumomax;
    }
    public void setConsumoMin(Double value)
    {
        this.consumomin = value;
    }
    public Double getConsumoMin()
    {
        return consumomin;
    }
    public void setConsumoPromedio(Double value)
    {
        this.consumopro = value;
    }
    public Double getConsumoPromedio()
    {
        return this.consumopro;
    }
    public void setTiempoCalculado(int value)
    {
        this.tiempocal = value;
    }
    public Integer getTiempoCalculado()
    {
        return this.tiempocal;
    }
    public void setEstado(String value)
    {
        this.estado = value;
    }
    public String getEstado()
    {
        return this.estado;
    }
    /**
     * Resets both limits to zero first, so a failed formula or a stock record without limits
     * leaves them at zero.
     */
    public void calcularStock(boolean isformula)
    {
        minimo = BigDecimal.ZERO;
        maximo = BigDecimal.ZERO;
        // Example: consumotot 120 over tiempocal 30 gives a promedio of 4.0.
        if ((consumotot != null) && (tiempocal != null) && (tiempocal > 0))
            setConsumoPromedio(consumotot/tiempocal);
        else
            setConsumoPromedio(0d);
        if (isformula)
        {
            String formulasmn = Sistema.getInstance().getFormulaStockMin();
            String formulasmx = Sistema.getInstance().getFormulaStockMax();        
            ScriptEngineManager manager = new ScriptEngineManager();
            // Needs a JavaScript script engine on the runtime; getEngineByName returns null when
            // none is registered.
            ScriptEngine engine = manager.getEngineByName("JavaScript");
            //set variables
            engine.put("Cp", getConsumoPromedio());
            engine.put("Cmn", getConsumoMin());
            engine.put("Cmx", getConsumoMax());
            engine.put("Ct", getConsumoTotal());
            // These calls and the setScale below dereference stock and its product unit, so both
            // must be set in formula mode.
            engine.put("Te", stock.getTiempoEntrega());
            engine.put("Ts", stock.getTiempoSolicitud());
            engine.put("E", getExistencia());
            engine.put("f", getFrecuencia());
            engine.put("t", tiempocal);
            Object result;
            try
            {
                result = engine.eval(formulasmn); 
                // A NaN result, e.g. from 0/0 in a formula, keeps the limit at zero. The result is
                // rounded up to the unit's decimals, so 12.01 with 0 decimals becomes 13.
                if (!"nan".equalsIgnoreCase(result.toString()))
                    minimo = new BigDecimal(result.toString()).setScale(stock.getProducto().getUnidad().getDecimales(),RoundingMode.CEILING);
                result= engine.eval(formulasmx);  
                if (!"nan".equalsIgnoreCase(result.toString()))
                    maximo = new BigDecimal(result.toString()).setScale(stock.getProducto().getUnidad().getDecimales(),RoundingMode.CEILING);
            } catch (ScriptException | NumberFormatException ex)
            {
                // On an error the failing limit and any limit not yet evaluated stay zero, so a
                // bad minimum formula also leaves the maximum at zero.
                Logger.getLogger(StockList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }else{
            // Without formulas, the stock record's own limits are used when present; a missing one
            // stays zero.
            if ((stock != null) && (stock.getMinimo() != null))
            {
                minimo = BigDecimal.valueOf(stock.getMinimo().doubleValue());
            }
            if ((stock != null) && (stock.getMaximo() != null))
            {
                maximo = BigDecimal.valueOf(stock.getMaximo().doubleValue());
            }
        }
        // Uses the raw existencia and rounds up: maximo 50, existencia 12.5, decimales 0 gives
        // 37.5, which becomes 38.
        cantidadped = maximo.subtract(BigDecimal.valueOf(existencia)).setScale(stock.getProducto().getUnidad().getDecimales(),RoundingMode.CEILING);
        if ((existencia != null) && (minimo != null))
        {
            // result is the stock left above the minimum. With existencia 8 and minimo 10, result
            // is -2 and the status becomes INSUFICIENTE.
            Double result = existencia-minimo.doubleValue();
            estado = "DISPONIBLE";
            // Checked first, so an empty stock reads AGOTADO even when the minimum is positive.
            // EXCEDENTE compares the surplus over the minimum with maximo: existencia 70, minimo
            // 10, maximo 50 gives 60, which is over 50.
            if (existencia == 0d)
                estado = "AGOTADO";
            else if (result > maximo.doubleValue())
                estado = "EXCEDENTE";
            else if (result < 0d)
                estado = "INSUFICIENTE";
        }
    }
    /**
     * Hashes only the product, matching equals; stock must not be null.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (stock.getProducto() != null ? stock.getProducto().hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof StockList)) {
            return false;
        }
        StockList other = (StockList) object;
        // True when both products are null or when they are equal, so two entries for the same
        // product count as equal whatever their quantities.
        return (this.stock.getProducto() != null || other.stock.getProducto() == null) && (this.stock.getProducto() == null || this.stock.getProducto().equals(other.stock.getProducto()));
    }

    @Override
    public String toString() {
        // Shows the product description; stock and its product must be set.
        return stock.getProducto().getDescripcion();
    }
}
