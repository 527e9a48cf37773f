/* Stand-in for NBT-API, written for AxoVaults' CocoVaults import from its calls; not the real NBT-API. */
package de.tr7zw.changeme.nbtapi.iface;

/** A parsed NBT compound. */
public interface ReadableNBT {
    /** Null when the key is absent or not a number. */
    Integer getInteger(String key);

    /** Null when the key is absent or not a compound. */
    ReadableNBT getCompound(String key);
}
