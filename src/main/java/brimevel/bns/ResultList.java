package brimevel.bns;

import java.math.BigDecimal;

/**
 * Up to three numbers returned together by a Tools helper, for example an account total and its
 * pending balance, or a lot's cost, the quantity still to assign and the quantity taken. A value
 * that was never set reads as 0.
 */
public class ResultList
{
    private double valor1;
    private double valor2;
    private double valor3;

    public double getValor1()
    {
        return valor1;
    }

    public void setValor1(double valor)
    {
        this.valor1 = valor;
    }

    public double getValor2()
    {
        return valor2;
    }

    public void setValor2(double valor)
    {
        this.valor2 = valor;
    }

    public double getValor3()
    {
        return valor3;
    }

    public void setValor3(double valor)
    {
        this.valor3 = valor;
    }

    /**
     * The value as a BigDecimal from its decimal text, so 0.1 reads as 0.1.
     */
    public BigDecimal getBigValor1()
    {
        return BigDecimal.valueOf(valor1);
    }

    public BigDecimal getBigValor2()
    {
        return BigDecimal.valueOf(valor2);
    }

    public BigDecimal getBigValor3()
    {
        return BigDecimal.valueOf(valor3);
    }
}
