package brimevel.utl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import brimevel.Sistema;
import brimevel.plugins.mod.PluginForm;

/**
 * Loads the plug-ins: the jars of the plugins folder under the program folder. Each jar names
 * its PluginForm classes in META-INF/services/brimevel.plugins.mod.PluginForm.
 */
public class CargadorPlugins {

    private static final String PLUGINS_PATH = Sistema.ROOT_PATH + "plugins";

    private static List<PluginForm> pluginsList = new ArrayList<>();

    private CargadorPlugins() {
    }

    /**
     * Reads the jars of the plugins folder, in name order, and builds one instance of every
     * PluginForm they declare. Gives false, with an empty list, when there is no folder or no jar
     * or when the jars cannot be read; true otherwise, even if the jars declare no plug-in.
     */
    public static boolean cargarPlugins() {
        pluginsList = new ArrayList<>();
        File[] jars = new File(PLUGINS_PATH).listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            return false;
        }
        // listFiles gives no set order; the name order decides which plug-in is the first.
        Arrays.sort(jars);
        try {
            URL[] urls = new URL[jars.length];
            for (int index = 0; index < jars.length; index++) {
                urls[index] = jars[index].toURI().toURL();
            }
            // The loader stays open: the plug-in classes are read as they are first used.
            URLClassLoader loader = new URLClassLoader(urls, CargadorPlugins.class.getClassLoader());
            for (PluginForm plugin : ServiceLoader.load(PluginForm.class, loader)) {
                pluginsList.add(plugin);
            }
            // The persistence unit finds its entity classes through the context class loader of
            // the thread that uses it, so the plug-ins' entities must be visible from this thread
            // and from the threads it starts afterwards (DBManagerThread builds the factory).
            if (!pluginsList.isEmpty()) {
                Thread.currentThread().setContextClassLoader(loader);
            }
            return true;
        } catch (MalformedURLException | ServiceConfigurationError ex) {
            // A jar that cannot be read, or a plug-in class that cannot be built, leaves the
            // program without plug-ins.
            pluginsList = new ArrayList<>();
            Logger.getLogger(CargadorPlugins.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * The plug-ins of the last cargarPlugins, in load order; empty before it or when none loaded.
     */
    public static List<PluginForm> getPlugins() {
        return pluginsList;
    }
}
