package brimevel.frm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import nescer.system.enu.TipoEstado;

import brimevel.SBSesion;
import brimevel.com.DBM;
import brimevel.stm.ent.Permisos;
import brimevel.stm.ent.Usuarios;

/**
 * Modal login. The user and password are checked against the enabled Usuarios (the password is
 * kept as plain text in clave); a wrong or empty user or password is refused with a message and
 * the dialog stays open. isDone tells whether a user was accepted and getUsuario gives it.
 *
 * <p>The tipo of the three-argument constructor says what the login is for. AUTORIZACION (2) only
 * checks the user, for example a supervisor authorising an operation (Tools.validarUsuario reads
 * the type of its group): the session keeps its user. Any other value is the session login: the
 * user, with the Permisos of its group loaded into the group's transient list, becomes the
 * session user.
 */
public class LoginForm extends javax.swing.JDialog {

    private static final int SESION = 1;
    private static final int AUTORIZACION = 2;

    private final int tipo;
    private boolean isDone;
    private Usuarios usuario;

    public LoginForm(java.awt.Frame parent, boolean modal) {
        this(parent, modal, SESION);
    }

    public LoginForm(java.awt.Frame parent, boolean modal, int tipo) {
        super(parent, modal);
        this.tipo = tipo;
        initComponents();
        initListeners();
        if (tipo == AUTORIZACION) {
            setTitle("Autorización");
            lblTitulo.setText("Autorización de Usuario");
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        lblTitulo = new javax.swing.JLabel();
        lblUsuario = new javax.swing.JLabel();
        txtUsuario = new javax.swing.JTextField();
        lblClave = new javax.swing.JLabel();
        txtClave = new javax.swing.JPasswordField();
        btnAceptar = new javax.swing.JButton();
        btnCancelar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Inicio de Sesión");
        setResizable(false);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        lblTitulo.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblTitulo.setText("Inicio de Sesión");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 30, 10, 30);
        getContentPane().add(lblTitulo, gridBagConstraints);

        lblUsuario.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblUsuario.setText("Usuario");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 10);
        getContentPane().add(lblUsuario, gridBagConstraints);

        txtUsuario.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        txtUsuario.setColumns(16);
        txtUsuario.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtUsuarioActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 30);
        getContentPane().add(txtUsuario, gridBagConstraints);

        lblClave.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblClave.setText("Clave");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 30, 5, 10);
        getContentPane().add(lblClave, gridBagConstraints);

        txtClave.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        txtClave.setColumns(16);
        txtClave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtClaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 30);
        getContentPane().add(txtClave, gridBagConstraints);

        btnAceptar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnAceptar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/OK.png"))); // NOI18N
        btnAceptar.setText("Aceptar");
        btnAceptar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 20, 10);
        getContentPane().add(btnAceptar, gridBagConstraints);

        btnCancelar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        btnCancelar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/Cancel.png"))); // NOI18N
        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(15, 0, 20, 30);
        getContentPane().add(btnCancelar, gridBagConstraints);

        pack();
    }

    private void initListeners() {
        // Escape closes the dialog without a user, as Cancelar does.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelar");
        getRootPane().getActionMap().put("cancelar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelar();
            }
        });
    }

    private void txtUsuarioActionPerformed(ActionEvent evt) {
        // Enter on the user moves to the password.
        txtClave.requestFocusInWindow();
    }

    private void txtClaveActionPerformed(ActionEvent evt) {
        aceptar();
    }

    private void btnAceptarActionPerformed(ActionEvent evt) {
        aceptar();
    }

    private void btnCancelarActionPerformed(ActionEvent evt) {
        cancelar();
    }

    public boolean isDone() {
        return isDone;
    }

    /**
     * The accepted user, or null while none was accepted.
     */
    public Usuarios getUsuario() {
        return usuario;
    }

    private void aceptar() {
        String nombre = txtUsuario.getText().trim();
        char[] clave = txtClave.getPassword();
        try {
            if (nombre.isEmpty() || clave.length == 0) {
                JOptionPane.showMessageDialog(this, "Debe ingresar el usuario y la clave.", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            Usuarios encontrado;
            try {
                encontrado = validarUsuario(nombre, new String(clave));
            } catch (Exception ex) {
                Logger.getLogger(LoginForm.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "No se pudo validar el usuario.", getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (encontrado == null) {
                JOptionPane.showMessageDialog(this, "Usuario o clave incorrecta.", getTitle(), JOptionPane.ERROR_MESSAGE);
                txtClave.setText("");
                txtClave.requestFocusInWindow();
                return;
            }
            usuario = encontrado;
            if (tipo != AUTORIZACION) {
                SBSesion.getInstance().setUsuario(usuario);
            }
            isDone = true;
            // Hidden, not disposed: the caller reads the result after setVisible returns and then
            // disposes the dialog.
            setVisible(false);
        } finally {
            Arrays.fill(clave, ' ');
        }
    }

    private void cancelar() {
        isDone = false;
        usuario = null;
        setVisible(false);
    }

    /**
     * The enabled user with that name and password, or null when there is none. For the session
     * login the Permisos of the user's group are loaded into the group.
     */
    private Usuarios validarUsuario(String nombre, String clave) {
        EntityManager em = DBM.getEntityManagerFactory().createEntityManager();
        try {
            Query qr = em.createQuery("SELECT u FROM Usuarios u WHERE u.usuario = :usuario AND u.estado = :estado", Usuarios.class);
            qr.setParameter("usuario", nombre);
            qr.setParameter("estado", TipoEstado.HABILITADO.getValue());
            List<Usuarios> resultlist = qr.getResultList();
            for (Usuarios candidato : resultlist) {
                // The database may compare the name without case; the password must match
                // exactly.
                if (candidato.getClave() != null && candidato.getClave().equals(clave)) {
                    if (tipo != AUTORIZACION) {
                        qr = em.createQuery("SELECT p FROM Permisos p WHERE p.idgrupo = :grupo", Permisos.class);
                        qr.setParameter("grupo", candidato.getGrupo());
                        List<Permisos> permisoslist = qr.getResultList();
                        candidato.getGrupo().setPermisosList(permisoslist);
                    }
                    return candidato;
                }
            }
        } finally {
            em.close();
        }
        return null;
    }

    // Variables declaration - do not modify
    private javax.swing.JButton btnAceptar;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JLabel lblClave;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JLabel lblUsuario;
    private javax.swing.JPasswordField txtClave;
    private javax.swing.JTextField txtUsuario;
    // End of variables declaration
}
