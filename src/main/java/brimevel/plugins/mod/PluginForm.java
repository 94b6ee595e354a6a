package brimevel.plugins.mod;

import java.util.List;

import nescer.system.DataBaseManager;
import nescer.system.JpaController;
import nescer.system.bns.MenuData;
import nescer.table.frm.InternalForm;

import brimevel.SBSesion;
import brimevel.Sistema;

/**
 * What a plug-in gives the program. A plug-in is a jar in the program's plugins folder that lists
 * its implementation in META-INF/services/brimevel.plugins.mod.PluginForm; CargadorPlugins loads
 * it at start-up, before the database connection is made, so its entities can join the
 * persistence unit. Only the first plug-in loaded adds its menu and its entities; every plug-in is
 * asked for forms and JPA controllers.
 */
public interface PluginForm {

    /**
     * Name shown, with the version, in the about box.
     */
    String getPluginName();

    String getVersion();

    /**
     * Menu entries added after the program's own. Their names are the commands later passed to
     * getInternalForm, and they are shown or hidden by the user's permissions like the others.
     */
    List<MenuData> getMenuList();

    /**
     * The form for a menu or button command, or null when the command is not this plug-in's. A
     * form with no maximize, close or iconify button is opened as a tab; any other goes on the
     * desktop.
     */
    InternalForm getInternalForm(Sistema sistema, SBSesion sesion, String comando);

    /**
     * Fully qualified names of the plug-in's entity classes, added to the persistence unit.
     */
    List<String> getEntities();

    /**
     * The controller for one of the plug-in's entity classes, built on the factory of dbm, or null
     * when the class is not the plug-in's.
     */
    JpaController getJpaController(DataBaseManager dbm, Class<?> dClass);
}
