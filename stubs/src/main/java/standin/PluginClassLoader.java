/* Part of the stand-in server, not the real Paper: the class loader of one plug-in jar. */
package standin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;

/**
 * Loads one plug-in jar; addURL is public so a plug-in can add the libraries it fetches. A class
 * found neither in the server nor in the jar is looked up in the other loaded plug-ins' jars, as
 * Paper lets a plug-in see the classes of the plug-ins it depends on.
 */
public final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Collection<PluginClassLoader> loaders;

    public PluginClassLoader(URL jar, ClassLoader parent, Collection<PluginClassLoader> loaders) {
        super(new URL[] {jar}, parent);
        this.loaders = loaders;
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException notHere) {
            for (PluginClassLoader other : loaders) {
                if (other != this) {
                    try {
                        return other.loadOwnClass(name);
                    } catch (ClassNotFoundException ignored) {
                        // Not in that plug-in either.
                    }
                }
            }
            throw notHere;
        }
    }

    /** A class of this plug-in's own jar and libraries, without asking the other plug-ins. */
    private Class<?> loadOwnClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }
}
