/* Part of the stand-in server, not the real Paper: the class loader of one plug-in jar. */
package standin;

import java.net.URL;
import java.net.URLClassLoader;

/** Loads one plug-in jar; addURL is public so a plug-in can add the libraries it fetches. */
public final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    public PluginClassLoader(URL jar, ClassLoader parent) {
        super(new URL[] {jar}, parent);
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}
