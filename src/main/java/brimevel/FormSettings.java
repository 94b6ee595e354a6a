package brimevel;

/**
 * Form preferences of this installation, kept by SBSesion in Settings/formconfig.xml. XStream
 * writes and reads the fields by name, so renaming one loses its saved value.
 *
 * Each value is the field the product cell of a form searches by: "producto", "codigo" or
 * "codbar". Null, the value of a new file, is read by the forms as "producto".
 */
public class FormSettings {

    private String operacionesProd;
    private String ventasProd;
    private String comprasProd;

    public String getOperacionesProd() {
        return operacionesProd;
    }

    public void setOperacionesProd(String operacionesProd) {
        this.operacionesProd = operacionesProd;
    }

    public String getVentasProd() {
        return ventasProd;
    }

    public String getComprasProd() {
        return comprasProd;
    }
}
