package brimevel.rpt;

import java.awt.Color;
import java.awt.print.PrinterException;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import ar.com.fdvs.dj.domain.AutoText;
import ar.com.fdvs.dj.domain.DJCalculation;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilder;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.builders.DynamicReportBuilder;
import ar.com.fdvs.dj.domain.builders.StyleBuilder;
import ar.com.fdvs.dj.domain.constants.Border;
import ar.com.fdvs.dj.domain.constants.Font;
import ar.com.fdvs.dj.domain.constants.HorizontalTextAlign;
import ar.com.fdvs.dj.domain.constants.Page;
import ar.com.fdvs.dj.domain.constants.VerticalTextAlign;
import ar.com.fdvs.dj.domain.entities.columns.AbstractColumn;

/**
 * Turns what a JTable shows into a DynamicJasper report. buildReport copies the table as it is on
 * screen, its columns in view order and its rows in view order (sorted and filtered), into a table
 * model of its own, and builds the report over that copy. getTableModel returns the copy, which
 * the caller wraps in a JRTableModelDataSource to fill the report.
 */
public class DynamicTableReport {

    /**
     * Filled by buildReport. Its columns are named "COLUMN_0", "COLUMN_1", ..., the report fields
     * that JRTableModelDataSource reads by name.
     */
    private DefaultTableModel tableModel;

    /**
     * Builds the report: titulo and subtitulo on top, one column per table column with its header
     * as title and its on-screen width as relative width, and in the footer the sum of every
     * number column (Integer, Long, Short, Float, Double, BigDecimal) whose header is not in
     * nosumcol, compared ignoring case. nosumcol may be null. More than six columns print on
     * landscape letter, fewer on portrait letter.
     *
     * @throws PrinterException when the table has no column to print
     */
    public DynamicReport buildReport(JTable tabla, String titulo, String subtitulo, String[] nosumcol) throws ColumnBuilderException, PrinterException {
        int columnas = tabla.getColumnCount();
        int filas = tabla.getRowCount();
        if (columnas == 0) {
            throw new PrinterException("La tabla no tiene columnas para imprimir.");
        }

        // Column classes are read through the table, so they follow the view order. Anything that
        // is not a date or a number is printed as its text.
        Class[] clases = new Class[columnas];
        String[] nombres = new String[columnas];
        for (int col = 0; col < columnas; col++) {
            clases[col] = getClaseReporte(tabla.getColumnClass(col));
            nombres[col] = "COLUMN_" + col;
        }

        tableModel = new DefaultTableModel(nombres, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return clases[column];
            }
        };
        // getValueAt of the table takes view indexes for both row and column.
        for (int fila = 0; fila < filas; fila++) {
            Object[] datos = new Object[columnas];
            for (int col = 0; col < columnas; col++) {
                datos[col] = convertir(tabla.getValueAt(fila, col), clases[col]);
            }
            tableModel.addRow(datos);
        }

        Style estiloTitulo = new StyleBuilder(false).setFont(new Font(14, "SansSerif", true)).build();
        Style estiloSubtitulo = new StyleBuilder(false).setFont(new Font(10, "SansSerif", false)).build();
        Style estiloEncabezado = new StyleBuilder(false).setFont(new Font(9, "SansSerif", true))
                .setBorder(Border.THIN()).setBackgroundColor(new Color(220, 220, 220)).setTransparent(false)
                .setHorizontalTextAlign(HorizontalTextAlign.CENTER).setVerticalTextAlign(VerticalTextAlign.MIDDLE).build();
        Style estiloLeyenda = new StyleBuilder(false).setFont(new Font(9, "SansSerif", true)).build();

        DynamicReportBuilder drb = new DynamicReportBuilder();
        drb.setTitle(titulo)
                .setSubtitle(subtitulo)
                .setTitleStyle(estiloTitulo)
                .setSubtitleStyle(estiloSubtitulo)
                .setUseFullPageWidth(true)
                .setPrintBackgroundOnOddRows(true)
                .setMargins(20, 20, 20, 20)
                .setGrandTotalLegend("TOTAL")
                .setGrandTotalLegendStyle(estiloLeyenda)
                .setWhenNoDataAllSectionNoDetail()
                .addAutoText(AutoText.AUTOTEXT_PAGE_X_OF_Y, AutoText.POSITION_FOOTER, AutoText.ALIGNMENT_RIGHT);
        if (columnas > 6) {
            drb.setPageSizeAndOrientation(Page.Page_Letter_Landscape());
        } else {
            drb.setPageSizeAndOrientation(Page.Page_Letter_Portrait());
        }

        for (int col = 0; col < columnas; col++) {
            String patron = getPatron(clases[col]);
            HorizontalTextAlign alineacion = HorizontalTextAlign.LEFT;
            if (Number.class.isAssignableFrom(clases[col])) {
                alineacion = HorizontalTextAlign.RIGHT;
            } else if (clases[col] == Date.class) {
                alineacion = HorizontalTextAlign.CENTER;
            }
            Style estiloDetalle = new StyleBuilder(false).setFont(new Font(8, "SansSerif", false))
                    .setBorder(Border.THIN()).setHorizontalTextAlign(alineacion).setPaddingLeft(2).setPaddingRight(2).build();
            // The width on screen only sets the share of the page, as the columns are stretched
            // to the full page width.
            int ancho = tabla.getColumnModel().getColumn(col).getWidth();
            ColumnBuilder cb = ColumnBuilder.getNew()
                    .setColumnProperty(nombres[col], clases[col].getName())
                    .setTitle(tabla.getColumnName(col))
                    .setWidth(ancho > 0 ? ancho : 75)
                    .setStyle(estiloDetalle)
                    .setHeaderStyle(estiloEncabezado);
            if (patron != null) {
                cb.setPattern(patron);
            }
            AbstractColumn columna = cb.build();
            drb.addColumn(columna);

            if (Number.class.isAssignableFrom(clases[col]) && !isNoSuma(tabla.getColumnName(col), nosumcol)) {
                Style estiloTotal = new StyleBuilder(false).setFont(new Font(8, "SansSerif", true))
                        .setBorderTop(Border.THIN()).setHorizontalTextAlign(HorizontalTextAlign.RIGHT).setPaddingRight(2)
                        .setPattern(patron).build();
                drb.addGlobalFooterVariable(columna, DJCalculation.SUM, estiloTotal);
            }
        }
        return drb.build();
    }

    /**
     * The copy made by the last buildReport; null before the first one.
     */
    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * The class a column is printed as. Dates print as java.util.Date and the usual number
     * classes keep their own. Other numbers print as Double, and everything else as String.
     */
    private static Class getClaseReporte(Class clase) {
        if (clase == null) {
            return String.class;
        }
        if (Date.class.isAssignableFrom(clase)) {
            return Date.class;
        }
        if (clase == Double.class || clase == Float.class || clase == BigDecimal.class
                || clase == Integer.class || clase == Long.class || clase == Short.class) {
            return clase;
        }
        if (Number.class.isAssignableFrom(clase)) {
            return Double.class;
        }
        return String.class;
    }

    /**
     * Brings a cell value to the class of its report column, which the filled report casts it to.
     * A value that cannot be brought there, such as a text in a number column, prints empty.
     */
    private static Object convertir(Object valor, Class clase) {
        if (valor == null) {
            return null;
        }
        if (clase == String.class) {
            return valor.toString();
        }
        if (clase.isInstance(valor)) {
            return valor;
        }
        if (valor instanceof Number) {
            Number numero = (Number) valor;
            if (clase == Double.class) {
                return numero.doubleValue();
            } else if (clase == Float.class) {
                return numero.floatValue();
            } else if (clase == Integer.class) {
                return numero.intValue();
            } else if (clase == Long.class) {
                return numero.longValue();
            } else if (clase == Short.class) {
                return numero.shortValue();
            } else if (clase == BigDecimal.class) {
                return new BigDecimal(numero.toString());
            }
        }
        return null;
    }

    /**
     * The same formats the report screens show: dd/MM/yyyy dates, decimals with two places and
     * thousands commas (BigDecimal quantities keep up to four places), whole numbers without
     * grouping as they are often document numbers. Text has none.
     */
    private static String getPatron(Class clase) {
        if (clase == Date.class) {
            return "dd/MM/yyyy";
        } else if (clase == BigDecimal.class) {
            return "#,##0.00##";
        } else if (clase == Double.class || clase == Float.class) {
            return "#,##0.00";
        } else if (Number.class.isAssignableFrom(clase)) {
            return "#0";
        }
        return null;
    }

    private static boolean isNoSuma(String nombre, String[] nosumcol) {
        if (nosumcol != null) {
            for (String col : nosumcol) {
                if (col.equalsIgnoreCase(nombre)) {
                    return true;
                }
            }
        }
        return false;
    }
}
