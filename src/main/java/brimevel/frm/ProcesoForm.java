/*
 * Runs one of two long database jobs in a small dialog with a progress bar, chosen by the
 * TipoProceso given to the constructor. Pressing Aceptar calls aceptar, which starts a
 * SwingWorker. For EXISTENCIAS the worker totals stock movements per warehouse and product and
 * writes them into Inventario rows. For CERTIFICACION it passes each pending sale to
 * ToolsFEL.actualizarDTE. The worker publishes percentages that process puts on the bar, and done
 * shows the outcome and re-enables Cerrar; the volatile cancel flag is the only link from the
 * button back to a running certification pass.
 */
package brimevel.frm;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import brimevel.alm.ent.Almacenes;
import brimevel.alm.ent.Inventario;
import brimevel.alm.enu.TipoEstadoOpe;
import brimevel.cli.ent.Ventas;
import brimevel.com.DBM;
import brimevel.enu.TipoProceso;
import brimevel.fel.ToolsFEL;
import brimevel.prd.ent.Productos;

public class ProcesoForm extends javax.swing.JDialog {

    private Worker worked;
    private TipoProceso tipo;
    /**
     * Set on the event thread by aceptar, then read and cleared by the worker thread, hence
     * volatile; only the CERTIFICACION loop checks it.
     */
    private volatile boolean cancel;
    
    public ProcesoForm(java.awt.Frame parent, TipoProceso tipo) {
        this(parent, tipo, false);
    }
    
    /**
     * Components must exist before removeCloseButton walks the tree and before jMensaje gets its
     * prompt. setDefaultLookAndFeelDecorated is a static JDialog setting, so it applies to dialogs
     * created after this call. The job does not start here; it waits for aceptar.
     */
    public ProcesoForm(java.awt.Frame parent, TipoProceso tipo, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(null);
        setDefaultLookAndFeelDecorated(true);
        removeCloseButton(this);
        this.tipo=tipo;
        this.cancel=false;
        jMensaje.setText("Aceptar para iniciar proceso...");
    }

    /**
     * Background job that returns 0 on success and -1 when its query or update loop throws,
     * publishing whole percentages from 0 to 100.
     */
    class Worker extends SwingWorker<Double, Integer>
    {
        /**
         * Empty means success; on failure it holds the exception message, which done displays.
         */
        private String error="";

        public Worker()
        {
        }

        /**
         * Clears any cancel request left from an earlier press, then runs the branch for tipo; a
         * tipo with no case here returns 0. Each branch opens its own EntityManager and closes it
         * in finally, so it is released whether the loop ends, breaks or throws.
         */
        @Override
        protected Double doInBackground() throws Exception {
            double result=0;
            cancel=false;
            
            switch(tipo) {
                case EXISTENCIAS:
                {
                    int res=0;
                    btnAceptar.setEnabled(false);
                    jMensaje.setText("Actualizando Inventario, un momento por favor...");
                
                    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
                    try {
                        // One row per warehouse and product, skipping products whose entity type
                        // is Servicios: the balance is total entradas minus total salidas, and the
                        // cost is the largest costo seen. Rows come by warehouse, then by product
                        // description.
                        Query qr = em.createQuery("SELECT d.idoperacion.idalmacen, d.idproducto, SUM(d.entrada) - SUM(d.salida), "
                                + "MAX(d.costo) FROM DetalleOperacion d WHERE TYPE(d.idproducto) != :type "
                                + "GROUP BY d.idoperacion.idalmacen, d.idproducto "
                                + "ORDER BY d.idoperacion.idalmacen, d.idproducto.descripcion");
                        qr.setParameter("type", brimevel.prd.ent.Servicios.class);
                        List<Object[]> objectlist = qr.getResultList();
                        
                        int tot = objectlist.size();
                        int count = 0;
                        for(Object[] object: objectlist) {
                            Almacenes almacen = (Almacenes)object[0];
                            Productos producto =(Productos)object[1];
                            Double saldo = (Double)object[2];
                            Double costo = (Double)object[3];
                            
                            // Rounds the balance to the decimals of the product's unit with
                            // banker's rounding; going through toString keeps the printed value,
                            // so 2.345 at 2 decimals gives 2.34 and 2.355 gives 2.36. A null sum
                            // stays null.
                            if(saldo != null)
                                saldo = new BigDecimal(saldo.toString()).setScale(producto.getUnidad().getDecimales(), RoundingMode.HALF_EVEN).doubleValue();
                            
                            // The first matching stock row for this pair is updated; with none, a
                            // new row is created with its key filled from both ids.
                            qr = em.createQuery("SELECT i FROM Inventario i WHERE i.idalmacen = :almacen AND i.idproducto = :producto", Inventario.class);
                            qr.setParameter("almacen", almacen);
                            qr.setParameter("producto", producto);
                            
                            List<Inventario> existencialist = qr.getResultList();
                            if(!existencialist.isEmpty()) {
                                Inventario existencia = existencialist.get(0);
                                existencia.setCantidad(saldo);
                                existencia.setCosto(costo);
                                DBM.getDataBaseManager().getJpaController(Inventario.class).edit(existencia);
                            }
                            else {
                                Inventario existencia = new Inventario();
                                existencia.setAlmacen(almacen);
                                existencia.setProducto(producto);
                                existencia.setCantidad(saldo);
                                existencia.setCosto(costo);
                                existencia.getIdinventario().setIdalmacen(almacen.getIdalmacen());
                                existencia.getIdinventario().setIdproducto(producto.getIdproducto());
                                DBM.getDataBaseManager().getJpaController(Inventario.class).create(existencia);
                            }
                            
                            count++;
                            // Percentage done, truncated: 3 of 8 gives 37. The loop body runs only
                            // when tot is above zero, so the division never sees zero.
                            res = (int)(((float)count / tot) * 100);
                            publish(new Integer[]{res});
                        }
                    }
                    catch(Exception ex) {
                        Logger.getLogger(ProcesoForm.class.getName()).log(Level.SEVERE, null, ex);
                        error = ex.getMessage();
                        result = -1;
                    }
                    finally {
                        em.clear();
                        em.close();
                    }
                    // The closing publish of 100 still runs after a failure; done then resets the
                    // bar to 0 because error is non-empty.
                    Thread.sleep(100);
                    publish(new Integer[]{100});
                
                    break;
                }
                case CERTIFICACION:
                {
                    int res=0;
                    // The button turns into a cancel button for this job, so further presses reach
                    // aceptar's cancel branch instead of starting another worker.
                    btnAceptar.setText("Cancelar");
                    jMensaje.setText("Consultando y Actualizando DTEs, espere por favor...");
                
                    EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
                    try {
                        // Sales that have a uuid but no autorizacion and whose estado equals the
                        // OPERADO value, oldest fecha first.
                        Query qr = em.createQuery("SELECT v FROM Ventas v WHERE v.autorizacion IS NULL AND v.uuid IS NOT NULL "
                                + "AND v.estado = :estado ORDER BY v.fecha");
                        qr.setParameter("estado", TipoEstadoOpe.OPERADO.getValue());
                        
                        List<Ventas> ventaslist  = qr.getResultList();
                        
                        int tot = ventaslist.size();
                        int count = 0;
                        boolean flag=false;
                        if(tot > 0)
                            jMensaje.setText(tot + " venta(s) para verificar...");
                        else
                            jMensaje.setText("No hay Ventas por verificar.");
                        for(Ventas venta: ventaslist) {
                            // flag is true when actualizarDTE returns false; it is recomputed for
                            // each sale, so only the current sale's result counts.
                            flag=!ToolsFEL.actualizarDTE(venta);
                            count++;
                            res = (int)(((float)count / tot) * 100);
                            publish(new Integer[]{res});
                            
                            // On a failed update or a user request, ask whether to stop
                            if(flag || cancel) {
                                // The request is consumed before asking, so a No answer goes on
                                // with the next sale and another press is needed to ask again. Yes
                                // restores the label and leaves the loop, leaving the remaining
                                // sales unchecked.
                                cancel=false;
                                if(JOptionPane.showConfirmDialog(null, "¿Desea cancelar el proceso?", "Aviso", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                                    btnAceptar.setText("Aceptar");
                                    break;
                                }
                            }
                        }
                    }
                    catch(Exception ex) {
                        Logger.getLogger(ProcesoForm.class.getName()).log(Level.SEVERE, null, ex);
                        error = ex.getMessage();
                        result = -1;
                    }
                    finally {
                        em.clear();
                        em.close();
                    }
                    Thread.sleep(100);
                    publish(new Integer[]{100});
                
                    break;
                }
            }
            
            return result;
        }

        @Override
        protected void done()
        {
            // A non-empty error shows the message and empties the bar; otherwise the bar is filled
            // and a finished message shown. Cerrar is re-enabled either way, since aceptar
            // disabled it.
            if(error == null || error.length() > 0) {
                jMensaje.setText(error);
                jProgressBar.setValue(0);
            }
            else {
                jProgressBar.setValue(100);
                jMensaje.setText("Proceso finalizado.");
            }
            btnCerrar.setEnabled(true);
        }

        @Override
        protected void process(java.util.List<Integer> chunks)
        {
            // Swing may merge several publish calls into one chunk list; only its first value is
            // shown.
            jProgressBar.setValue(chunks.get(0));
        }

        //Getters
        public String  getError() {
            return error;
        }
    }

    private void iniciarProceso() {
        worked = new Worker();
        worked.execute();
    }
    
    /**
     * Walks the tree from comp and removes from its parent any button whose Action's toString
     * contains CloseAction. Menus are searched through getMenuComponents because their items sit
     * in the popup, not among the menu's own children. A button without an Action is matched
     * against an empty string and kept.
     */
    public void removeCloseButton(Component comp) {
        if(comp instanceof javax.swing.JMenu) {
            java.awt.Component children[] = ((javax.swing.JMenu)comp).getMenuComponents();
            for(int i=0;i<children.length;i++)
                removeCloseButton(children[i]);
        }
        else if(comp instanceof javax.swing.AbstractButton) {
            javax.swing.Action action = ((javax.swing.AbstractButton)comp).getAction();
            String cmd = (action == null ? "" : action.toString());
            if(cmd.contains("CloseAction") )
                comp.getParent().remove(comp);
        }
        else if(comp instanceof Container) {
            Component[] children = ((Container)comp).getComponents();
            for(int i=0;i<children.length;i++)
                removeCloseButton(children[i]);
        }
    }
    
    /**
     * While the button reads Cancelar, a press only sets the flag for the running worker.
     * Otherwise the dialog is shown and the job started; EXISTENCIAS disables Aceptar for the run,
     * while CERTIFICACION leaves it enabled to act as the cancel button.
     */
    public void aceptar() {
        if(btnAceptar.getText().equals("Cancelar"))
            cancel=true;
        else {
            this.setVisible(true);
            if(tipo == TipoProceso.EXISTENCIAS)
                btnAceptar.setEnabled(false);
            btnCerrar.setEnabled(false);
            iniciarProceso();
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jProgressBar = new javax.swing.JProgressBar();
        jMensaje = new javax.swing.JLabel();
        btnAceptar = new javax.swing.JButton();
        btnCerrar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(new java.awt.Color(255, 255, 255));
        setResizable(false);

        jProgressBar.setStringPainted(true);

        jMensaje.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jMensaje.setText("...");

        btnAceptar.setText("Aceptar");
        btnAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });

        btnCerrar.setText("Cerrar");
        btnCerrar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCerrarActionPerformed(evt);
            }
        });

        // Label and bar stretch across the width from a 488 pixel default, with two 90 pixel
        // buttons pushed right; vertically: label, 18 pixel gap, 25 pixel bar, buttons on a shared
        // baseline.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jMensaje, javax.swing.GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                    .addComponent(jProgressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnAceptar, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCerrar, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jMensaje)
                .addGap(18, 18, 18)
                .addComponent(jProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnAceptar)
                    .addComponent(btnCerrar))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCerrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCerrarActionPerformed
        dispose();
    }//GEN-LAST:event_btnCerrarActionPerformed

    private void btnAceptarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAceptarActionPerformed
        aceptar();
    }//GEN-LAST:event_btnAceptarActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAceptar;
    private javax.swing.JButton btnCerrar;
    private javax.swing.JLabel jMensaje;
    private javax.swing.JProgressBar jProgressBar;
    // End of variables declaration//GEN-END:variables
}
