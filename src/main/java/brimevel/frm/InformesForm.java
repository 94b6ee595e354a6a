/*
 * The constructor builds the components and then cargarDatos, which fills the combo with report
 * names stripped of their extension. generarInforme rebuilds the file path from that name, so the
 * combo text and the folder contents must stay in step. The screen is driven through the
 * InternalForm methods: evento runs a report, while nuevo and cancelar reload the list. guardar
 * and eliminar do nothing, and getModel returns null. Each run opens its own EntityManager and
 * transaction only to obtain a JDBC connection, and releases both whatever the outcome.
 */
package brimevel.frm;

import com.toedter.calendar.JDateChooser;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import nescer.table.frm.InternalForm;
import nescer.table.mod.DynamicTableModel;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

import brimevel.Sistema;
import brimevel.com.DBM;

/**
 * Informes screen. It lists the compiled reports (.jasper) of the informes folder
 * (Sistema.getPathInformes); CARGAR or IMPRIMIR fills the chosen one over the database connection
 * and shows it in the report viewer. The report's first two date parameters receive the start
 * of the initial date and the end of the final date; its other parameters keep their defaults.
 * Nuevo and cancelar reload the list and reset the dates.
 */
public class InformesForm extends InternalForm {

    /**
     * Creates new form InformesForm
     */
    public InformesForm() {
        // The list is filled as soon as the form exists, so the combo can be used right away.
        initComponents();
        this.cargarDatos();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        lblInforme = new JLabel();
        cmbInforme = new JComboBox<>();
        lblFecha1 = new JLabel();
        jdcFecha1 = new JDateChooser();
        lblFecha2 = new JLabel();
        jdcFecha2 = new JDateChooser();
        lblMensaje = new JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        getContentPane().setLayout(new GridBagLayout());

        lblInforme.setFont(new Font("Tahoma", 1, 12));
        lblInforme.setText("Informe");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(23, 30, 0, 0);
        getContentPane().add(lblInforme, gridBagConstraints);

        cmbInforme.setMaximumRowCount(12);
        cmbInforme.setMinimumSize(new Dimension(250, 20));
        cmbInforme.setPreferredSize(new Dimension(300, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 10, 0, 0);
        getContentPane().add(cmbInforme, gridBagConstraints);

        lblFecha1.setFont(new Font("Tahoma", 1, 12));
        lblFecha1.setText("Fecha inicial");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(23, 50, 0, 0);
        getContentPane().add(lblFecha1, gridBagConstraints);

        // Shows the day, the abbreviated month name and a four-digit year. The time of day is not
        // shown, and generarInforme replaces it anyway.
        jdcFecha1.setDateFormatString("dd/MMM/yyyy");
        jdcFecha1.setFont(new Font("Tahoma", 0, 14));
        jdcFecha1.setPreferredSize(new Dimension(170, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 10, 0, 0);
        getContentPane().add(jdcFecha1, gridBagConstraints);

        lblFecha2.setFont(new Font("Tahoma", 1, 12));
        lblFecha2.setText("Fecha final");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(23, 40, 0, 0);
        getContentPane().add(lblFecha2, gridBagConstraints);

        jdcFecha2.setDateFormatString("dd/MMM/yyyy");
        jdcFecha2.setFont(new Font("Tahoma", 0, 14));
        jdcFecha2.setPreferredSize(new Dimension(170, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // This last column takes all the spare width, so the controls stay packed to the left as
        // the frame widens.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 10, 0, 30);
        getContentPane().add(jdcFecha2, gridBagConstraints);

        lblMensaje.setFont(new Font("Tahoma", 0, 12));
        // A single space keeps the label one text line tall before any message is set.
        lblMensaje.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 6;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The vertical weight pushes every row to the top of the frame.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(15, 30, 20, 30);
        getContentPane().add(lblMensaje, gridBagConstraints);

        pack();
    }

    /**
     * Reloads the list of reports, sorted by name, and sets both dates to today.
     */
    private void cargarDatos() {
        // Both dates carry the current time of day as well. generarInforme later widens them to
        // whole days.
        Date fecha = new Date();
        this.jdcFecha1.setDate(fecha);
        this.jdcFecha2.setDate(fecha);
        // The list is emptied first, so a reload does not leave duplicate names.
        this.cmbInforme.removeAllItems();
        File carpeta = new File(Sistema.getInstance().getPathInformes());
        // The extension match ignores case. listFiles returns null when the folder does not exist
        // or cannot be read, and the next check handles that case.
        File[] archivos = carpeta.listFiles((dir, name) -> name.toLowerCase().endsWith(".jasper"));
        if (archivos == null || archivos.length == 0) {
            this.lblMensaje.setText("No hay informes en " + carpeta.getPath());
            return;
        }
        // Files are sorted by the platform's path ordering. All of them share one folder, so this
        // amounts to ordering by file name.
        Arrays.sort(archivos);
        for (File archivo : archivos) {
            // Strips the last seven characters. For example, Ventas.jasper shows as Ventas.
            this.cmbInforme.addItem(archivo.getName().substring(0, archivo.getName().length() - ".jasper".length()));
        }
        this.lblMensaje.setText("F8 o F9 genera el informe seleccionado.");
    }

    private void generarInforme() {
        // Both checks stop before any file or database access and only inform the user.
        if (this.cmbInforme.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "Debe seleccionar un informe.", "Informes", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (this.jdcFecha1.getDate() == null || this.jdcFecha2.getDate() == null) {
            JOptionPane.showMessageDialog(this, "Debe indicar las fechas.", "Informes", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The path is rebuilt from the shown name plus the extension, in the same folder that
        // cargarDatos listed.
        File archivo = new File(Sistema.getInstance().getPathInformes(), this.cmbInforme.getSelectedItem().toString() + ".jasper");
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            // Reads the compiled report object from the file. A file holding something other than
            // a JasperReport fails the cast, and the catch below reports it.
            JasperReport informe = (JasperReport) JRLoader.loadObject(archivo);
            Map<String, Object> parametros = new HashMap<>();
            // The range covers whole days. An initial date taken at 14:30 becomes 00:00:00.000 of
            // that day, and the final date becomes 23:59:59.999 of its day.
            Date[] fechas = {getInicioDia(this.jdcFecha1.getDate()), getFinDia(this.jdcFecha2.getDate())};
            int index = 0;
            // Parameters are visited in the order the report declares them. The first matching
            // parameter gets the start and the second gets the end. A report with a single date
            // parameter receives only the start, and a report with none runs with its own
            // defaults.
            for (JRParameter parametro : informe.getParameters()) {
                // Only user-prompted, non-system parameters whose type is Date or a subclass of it
                // count. This includes java.sql.Date and Timestamp.
                if (index < fechas.length && !parametro.isSystemDefined() && parametro.isForPrompting()
                        && Date.class.isAssignableFrom(parametro.getValueClass())) {
                    parametros.put(parametro.getName(), convertirFecha(fechas[index], parametro.getValueClass()));
                    index++;
                }
            }
            // The connection is only handed out inside a transaction. Nothing is written, so the
            // transaction is rolled back.
            em.getTransaction().begin();
            Connection conexion = em.unwrap(Connection.class);
            // The report runs its own query over this connection while the transaction is still
            // open.
            JasperPrint jp = JasperFillManager.fillReport(informe, parametros, conexion);
            em.getTransaction().rollback();
            // false means closing the viewer does not exit the application.
            JasperViewer.viewReport(jp, false);
        } catch (Exception ex) {
            // The error is logged in full, and the user sees its message in a dialog.
            Logger.getLogger(InformesForm.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "No se pudo generar el informe.\n" + ex.getMessage(), "Informes", JOptionPane.ERROR_MESSAGE);
        } finally {
            // If loading or filling failed after begin, the transaction is still active here. It
            // is rolled back before the EntityManager is closed.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * Uses the default time zone's calendar, keeping the day and zeroing the time. For example,
     * 14:30:15.250 becomes 00:00:00.000.
     */
    private static Date getInicioDia(Date fecha) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(fecha);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Keeps the day and sets the last millisecond of it in the default time zone.
     */
    private static Date getFinDia(Date fecha) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(fecha);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * The date as the class the report declares (java.sql.Date, Timestamp or java.util.Date).
     */
    private static Object convertirFecha(Date fecha, Class<?> clase) {
        // The class is matched exactly. Any other declared Date class receives the java.util.Date
        // unchanged.
        if (clase == java.sql.Date.class) {
            return new java.sql.Date(fecha.getTime());
        } else if (clase == java.sql.Timestamp.class) {
            return new java.sql.Timestamp(fecha.getTime());
        }
        return fecha;
    }

    @Override
    public void nuevo() {
        // Returns the form to its starting state: today's dates and a freshly read list.
        this.cargarDatos();
    }

    @Override
    public void cancelar() {
        this.cargarDatos();
    }

    @Override
    public void guardar() {

    }

    @Override
    public void eliminar() {

    }

    @Override
    public void evento(String key) {
        // Keys are compared upper-cased; unknown keys do nothing.
        switch (key.toUpperCase()) {
            case "CARGAR":
            case "IMPRIMIR":
                this.generarInforme();
                break;
        }
    }

    @Override
    public DynamicTableModel getModel() {
        // Returns null, so this form offers no table model.
        return null;
    }

    // Variables declaration - do not modify
    private JComboBox<String> cmbInforme;
    private JDateChooser jdcFecha1;
    private JDateChooser jdcFecha2;
    private JLabel lblFecha1;
    private JLabel lblFecha2;
    private JLabel lblInforme;
    private JLabel lblMensaje;
    // End of variables declaration
}
