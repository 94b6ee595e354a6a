package brimevel.stm.fel;

import java.io.Serializable;

/**
 * The web service addresses of one certifier (FEL electronic invoices), loaded from the FEL
 * service for each company. Not an entity: Certificadores holds it in a transient field.
 * The info addresses are the taxpayer lookups: index 0 by NIT, index 1 by CUI (DPI).
 */
public class UrlsFEL implements Serializable {

    private static final long serialVersionUID = 1L;
    private String urlInfo;
    private String urlInfoCui;
    private String urlFirma;
    private String urlFirmaAn;
    private String urlRegistro;
    private String urlAnulacion;

    public UrlsFEL() {
    }

    /**
     * Lookup by NIT, the same as getUrlInfo(0).
     */
    public String getUrlInfo() {
        return urlInfo;
    }

    /**
     * 0 gives the lookup by NIT; any other index the lookup by CUI.
     */
    public String getUrlInfo(int index) {
        return (index == 0) ? urlInfo : urlInfoCui;
    }

    public void setUrlInfo(String url) {
        this.urlInfo = url;
    }

    public String getUrlInfoCui() {
        return urlInfoCui;
    }

    public void setUrlInfoCui(String url) {
        this.urlInfoCui = url;
    }

    public String getUrlFirma() {
        return urlFirma;
    }

    public void setUrlFirma(String url) {
        this.urlFirma = url;
    }

    /**
     * Alternate signing address (WebServiceTD, when comp is "S").
     */
    public String getUrlFirmaAn() {
        return urlFirmaAn;
    }

    public void setUrlFirmaAn(String url) {
        this.urlFirmaAn = url;
    }

    public String getUrlRegistro() {
        return urlRegistro;
    }

    public void setUrlRegistro(String url) {
        this.urlRegistro = url;
    }

    public String getUrlAnulacion() {
        return urlAnulacion;
    }

    public void setUrlAnulacion(String url) {
        this.urlAnulacion = url;
    }
}
