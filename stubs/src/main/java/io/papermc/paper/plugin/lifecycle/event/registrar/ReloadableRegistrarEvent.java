/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R> {
    R registrar();
}
