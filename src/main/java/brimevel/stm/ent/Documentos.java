/*
 * Maps a document type record: description, optional series, running counter, line limit, and four
 * codes (document kind, DTE kind, cancellation reason option and state). The codes are stored as
 * integers and exposed as enums through getEnum and getValue. DisplayName and DisplayEnum give
 * each column a label, an edit flag and, for codes, the enum used to display it. JOINED
 * inheritance lets subclass entities keep their own tables linked by iddocumento. getFileName and
 * toString build names from the description and series, and identity rests on iddocumento alone.
 */
package brimevel.stm.ent;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import nescer.system.enu.TipoEstado;
import nescer.system.enu.TipoOpcion;
import nescer.table.ant.DisplayEnum;
import nescer.table.ant.DisplayName;

import brimevel.stm.enu.TipoDTE;
import brimevel.stm.enu.TipoDocumento;

@Entity
@Table(name = "documentos")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Documentos.findAll", query = "SELECT d FROM Documentos d ORDER BY d.descripcion")
})
public class Documentos implements Serializable {

    private static final long serialVersionUID = 1L;
    // The id is not generated, so the caller must assign it before persisting.
    @Id
    @Basic(optional = false)
    @DisplayName(displayName = "id", edit = false)
    @Column(name = "iddocumento", nullable = false)
    protected Integer iddocumento;
    @NotNull(message = "Se debe especificar una descripción")
    @Basic(optional = false)
    @DisplayName(displayName = "Descripción", edit = true)
    @Column(name = "descripcion", nullable = false, length = 50)
    protected String descripcion;
    @Basic(optional = false)
    @DisplayName(displayName = "Serie", edit = true)
    @Column(name = "serie", nullable = true, length = 50)
    protected String serie;
    // This is the running number for the document type; the two-argument constructor starts it at
    // 0.
    @NotNull(message = "Se debe especificar un correlativo")
    @Basic(optional = false)
    @DisplayName(displayName = "Correlativo", edit = true)
    @Column(name = "correlativo", nullable = false)
    private Long correlativo;
    // Stored as the TipoDocumento integer value; setTipo needs a non-null enum.
    @NotNull(message = "Se debe especificar un tipo de documento")
    @Basic(optional = false)
    @DisplayEnum(enumClass = TipoDocumento.class)
    @DisplayName(displayName = "Tipo Documento", edit = true)
    @Column(name = "tipo", nullable = false)
    private Integer tipo;
    @Basic(optional = false)
    @DisplayName(displayName = "Max. Lineas Detalle", edit = true)
    @Column(name = "maxlines", nullable = true)
    private Integer maxlines;
    // The column allows null; setTipoDTE accepts null to clear it, and getTipoDTE returns null
    // when it is unset.
    @Basic(optional = false)
    @DisplayEnum(enumClass = TipoDTE.class)
    @DisplayName(displayName = "DTE", edit = true)
    @Column(name = "tipodte", nullable = true)
    private Integer tipodte;
    // Holds TipoOpcion codes, which getMotivoA turns back into the enum.
    @NotNull(message = "Debe asignar Motivo Anulacion")
    @Basic(optional = false)
    @DisplayName(displayName = "Motivo Anulacion", edit = true)
    @DisplayEnum(enumClass = TipoOpcion.class)
    @Column(name = "motivoa", nullable = false)
    private Integer motivoa;
    @NotNull(message = "Se debe especificar un estado")
    @Basic(optional = false)
    @DisplayName(displayName = "Estado", edit = true)
    @DisplayEnum(enumClass = TipoEstado.class)
    @Column(name = "estado", nullable = false)
    private Integer estado;
    @Basic(optional = false)
    @DisplayName(displayName = "Documento de impresión", edit = true)
    @Column(name = "doco", nullable = true, length = 75)
    private String doco;

    public Documentos() {
    }

    public Documentos(Integer iddocumento) {
        this.iddocumento = iddocumento;
    }

    // Also sets the counter and line limit to 0, so a new type starts its numbering and its line
    // limit at zero.
    public Documentos(Integer iddocumento, String descripcion) {
        this.iddocumento = iddocumento;
        this.descripcion = descripcion;
        // 000L is a zero literal, the same value as 0L.
        this.correlativo = 000L;
        this.maxlines = 0;
    }

    public Integer getIddocumento() {
        return iddocumento;
    }

    public void setIddocumento(Integer iddocumento) {
        this.iddocumento = iddocumento;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public Long getCorrelativo() {
        return correlativo;
    }

    public void setCorrelativo(Long correlativo) {
        this.correlativo = correlativo;
    }

    public void setTipo(TipoDocumento tipo) {
        this.tipo = tipo.getValue();
    }

    public TipoDocumento getTipo() {
        if (tipo != null) {
            return TipoDocumento.getEnum(tipo);
        }
        return null;
    }

    public String getDoco() {
        return doco;
    }

    public void setDoco(String doco) {
        this.doco = doco;
    }

    public void setEstado(TipoEstado tipo) {
        this.estado = tipo.getValue();
    }

    public TipoEstado getEstado() {
        if (estado != null) {
            return TipoEstado.getEnum(estado);
        }
        return null;
    }

    public void setMotivoA(TipoOpcion tipo) {
        this.motivoa = tipo.getValue();
    }

    public TipoOpcion getMotivoA() {
        if (motivoa != null) {
            return TipoOpcion.getEnum(motivoa);
        }
        return null;
    }

    public Integer getMaxLines() {
        // Null maps to 0, so callers always get a number; e.g. an unset limit reads as 0.
        if (maxlines == null) {
            return 0;
        }
        return this.maxlines;
    }

    public void setMaxLines(Integer value) {
        this.maxlines = value;
    }

    public TipoDTE getTipoDTE() {
        if (tipodte != null) {
            return TipoDTE.getEnum(tipodte);
        }
        return null;
    }

    public void setTipoDTE(TipoDTE tipo) {
        if (tipo != null) {
            this.tipodte = tipo.getValue();
        } else {
            this.tipodte = null;
        }
    }

    // Lowercases the description and uppercases the series, treating a null series as empty; e.g.
    // "Factura" with serie "a1" gives "facturaA1". A null description throws NullPointerException.
    public String getFileName() {
        return descripcion.toLowerCase() + ((serie != null) ? serie : "").toUpperCase();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (iddocumento != null ? iddocumento.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Documentos)) {
            return false;
        }
        Documentos other = (Documentos) object;
        // Instances whose ids are both null equal each other; otherwise the ids are compared by
        // value.
        if ((this.iddocumento == null && other.iddocumento != null) || (this.iddocumento != null && !this.iddocumento.equals(other.iddocumento))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The series is appended only when present; e.g. "Factura" with "A" gives "Factura Serie
        // A", and with no series the result is just "Factura".
        String seriedoc = "";
        if (serie != null) {
            seriedoc = " Serie " + this.serie;
        }
        return descripcion + seriedoc;
    }

}
