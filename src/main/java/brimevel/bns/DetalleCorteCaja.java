package brimevel.bns;

import java.math.BigDecimal;
import java.math.RoundingMode;

import brimevel.alm.ent.Cajas;
import brimevel.ent.Bancos;
import brimevel.enu.TipoCorteCaja;

/**
 * Figures of one cash cut, as laid out by CorteCajaSpanModel: for cash, cheques, cards and credit
 * notes the amount the system holds, the amount to take out (the "2" fields) and the difference
 * between them (the "3" fields), plus the register's saldo, the totals and where the money goes.
 * Every amount starts at 0, so a new detalle reads as zeros.
 */
public class DetalleCorteCaja
{
    private Double saldo = 0d;
    private Double arqueo = 0d;
    private Double efectivo = 0d;
    private Double efectivo2 = 0d;
    private Double efectivo3 = 0d;
    private Double cheques = 0d;
    private Double cheques2 = 0d;
    private Double cheques3 = 0d;
    private Double tarjetas = 0d;
    private Double tarjetas2 = 0d;
    private Double tarjetas3 = 0d;
    private Double notas = 0d;
    private Double notas2 = 0d;
    private Double notas3 = 0d;
    private Double depositos = 0d;
    private Double totalsistema = 0d;
    private Double total = 0d;
    private Double diferencia = 0d;
    private TipoCorteCaja tipocorte;
    private Cajas caja;
    private Bancos cuenta;
    private Long numero;

    /**
     * Recomputes the system total and the difference of each line, amount to take out minus
     * system amount, so a positive value is a surplus and a negative one a shortage. Deposits
     * are not part of the system total, as they are not part of the total to take out.
     */
    public void updateDetalle()
    {
        efectivo3 = restar(efectivo2, efectivo);
        cheques3 = restar(cheques2, cheques);
        tarjetas3 = restar(tarjetas2, tarjetas);
        notas3 = restar(notas2, notas);
        totalsistema = new BigDecimal(efectivo.toString()).add(new BigDecimal(cheques.toString()))
                .add(new BigDecimal(tarjetas.toString())).add(new BigDecimal(notas.toString()))
                .setScale(2, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Subtracts through the decimal text and rounds HALF_EVEN to 2 places, as the total
     * difference of CorteCajaSpanModel.updateTotal does: 150.0 - 149.995 gives 0.00.
     */
    private static Double restar(Double valor1, Double valor2)
    {
        return new BigDecimal(valor1.toString()).subtract(new BigDecimal(valor2.toString()))
                .setScale(2, RoundingMode.HALF_EVEN).doubleValue();
    }

    public Double getSaldo()
    {
        return saldo;
    }

    public void setSaldo(Double saldo)
    {
        this.saldo = saldo;
    }

    public Double getArqueo()
    {
        return arqueo;
    }

    public Double getEfectivo()
    {
        return efectivo;
    }

    public void setEfectivo(Double efectivo)
    {
        this.efectivo = efectivo;
    }

    public Double getEfectivo2()
    {
        return efectivo2;
    }

    public void setEfectivo2(Double efectivo2)
    {
        this.efectivo2 = efectivo2;
    }

    public Double getEfectivo3()
    {
        return efectivo3;
    }

    public Double getCheques()
    {
        return cheques;
    }

    public Double getCheques2()
    {
        return cheques2;
    }

    public Double getCheques3()
    {
        return cheques3;
    }

    public Double getTarjetas()
    {
        return tarjetas;
    }

    public Double getTarjetas2()
    {
        return tarjetas2;
    }

    public Double getTarjetas3()
    {
        return tarjetas3;
    }

    public Double getNotas()
    {
        return notas;
    }

    public Double getNotas2()
    {
        return notas2;
    }

    public Double getNotas3()
    {
        return notas3;
    }

    public Double getDepositos()
    {
        return depositos;
    }

    /**
     * Sum of the system amounts, as of the last updateDetalle.
     */
    public Double getTotalSistema()
    {
        return totalsistema;
    }

    public Double getTotal()
    {
        return total;
    }

    public void setTotal(Double total)
    {
        this.total = total;
    }

    public Double getDiferencia()
    {
        return diferencia;
    }

    public void setDiferencia(Double diferencia)
    {
        this.diferencia = diferencia;
    }

    public TipoCorteCaja getTipoCorte()
    {
        return tipocorte;
    }

    public void setTipoCorte(TipoCorteCaja tipocorte)
    {
        this.tipocorte = tipocorte;
    }

    /**
     * Target register of a TRASLADAR_A_CAJA cut; null otherwise.
     */
    public Cajas getCaja()
    {
        return caja;
    }

    public void setCaja(Cajas caja)
    {
        this.caja = caja;
    }

    /**
     * Target bank account of a TRASLADAR_A_CUENTA cut; null otherwise.
     */
    public Bancos getCuenta()
    {
        return cuenta;
    }

    public void setCuenta(Bancos cuenta)
    {
        this.cuenta = cuenta;
    }

    public Long getNumero()
    {
        return numero;
    }

    public void setNumero(Long numero)
    {
        this.numero = numero;
    }
}
