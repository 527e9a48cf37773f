/*
 * Turns an SNBT inventory string into ItemStacks through NBT-API, reached only by reflection, so
 * this plugin runs without that library present. convert() looks the API up on each call via
 * Api.load, which finds a class loader that can see the NBT class, checks preloadApi and resolves
 * four methods; convert then parses the string and reads one compound per slot. The exceptions it
 * catches are not rethrown: callers get a Result holding items, a note saying the library is
 * missing, or neither.
 */
package org.bralevan.axovaults.migration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

final class OptionalCocoNbtConverter {
    private static final String NBT_CLASS = "de.tr7zw.changeme.nbtapi.NBT";
    private static final String READABLE_NBT_CLASS = "de.tr7zw.changeme.nbtapi.iface.ReadableNBT";
    private static final String NBT_PLUGIN_NAME = "NBTAPI";

    private OptionalCocoNbtConverter() {
    }

    /**
     * The stored length tag wins over expectedSize, which is used only when the tag is absent. A
     * size below zero or above maxInventorySize gives an empty Result rather than a truncated
     * array, e.g. length 60 with a maximum of 54 imports nothing. Slot i is read from key slot_i,
     * then from plain i; missing or empty items stay null.
     */
    static Result convert(String snbt, int expectedSize, int maxInventorySize) {
        Optional<Api> api = Api.load();
        if (api.isEmpty()) {
            return Result.unavailable(
                    "CocoVaults NBT data was found, but optional NBT-API is not available or could not be initialized. "
                            + "Install NBTAPI only if you need to import CocoVaults NBT payloads."
            );
        }
        try {
            Object root = api.get().parseNbt.invoke(null, snbt);
            Integer storedLength = (Integer) api.get().getInteger.invoke(root, "length");
            int serializedSize = storedLength == null ? expectedSize : storedLength;
            if (serializedSize < 0 || serializedSize > maxInventorySize) {
                return Result.empty();
            }
            ItemStack[] items = new ItemStack[serializedSize];
            for (int i = 0; i < serializedSize; i++) {
                Object itemNbt = api.get().getCompound.invoke(root, "slot_" + i);
                if (itemNbt == null) {
                    itemNbt = api.get().getCompound.invoke(root, String.valueOf(i));
                }
                if (itemNbt == null) {
                    continue;
                }
                Object converted = api.get().itemStackFromNbt.invoke(null, itemNbt);
                if (converted instanceof ItemStack item && !item.isEmpty()) {
                    items[i] = item;
                }
            }
            return Result.converted(items);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException | StackOverflowError exception) {
            return Result.empty();
        }
    }

    /**
     * Both optionals empty means the payload was present but could not be used; a note without
     * items means the library is missing.
     */
    record Result(Optional<ItemStack[]> items, Optional<String> note) {
        static Result converted(ItemStack[] items) {
            return new Result(Optional.of(items), Optional.empty());
        }

        static Result unavailable(String note) {
            return new Result(Optional.empty(), Optional.of(note));
        }

        static Result empty() {
            return new Result(Optional.empty(), Optional.empty());
        }
    }

    private record Api(
            Method parseNbt,
            Method itemStackFromNbt,
            Method getInteger,
            Method getCompound
    ) {
        /**
         * The classes are loaded with initialization, and preloadApi must return exactly
         * Boolean.TRUE; any other result or any lookup failure treats the API as absent.
         */
        static Optional<Api> load() {
            ClassLoader classLoader = findClassLoader();
            if (classLoader == null) {
                return Optional.empty();
            }
            try {
                Class<?> nbtClass = Class.forName(NBT_CLASS, true, classLoader);
                Class<?> readableNbtClass = Class.forName(READABLE_NBT_CLASS, true, classLoader);
                Method preloadApi = nbtClass.getMethod("preloadApi");
                Object preloadResult = preloadApi.invoke(null);
                if (!Boolean.TRUE.equals(preloadResult)) {
                    return Optional.empty();
                }
                return Optional.of(new Api(
                        nbtClass.getMethod("parseNBT", String.class),
                        nbtClass.getMethod("itemStackFromNBT", readableNbtClass),
                        readableNbtClass.getMethod("getInteger", String.class),
                        readableNbtClass.getMethod("getCompound", String.class)
                ));
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | LinkageError | RuntimeException exception) {
                return Optional.empty();
            }
        }

        /**
         * Prefers this plugin's own class loader when it can see the NBT class; otherwise uses the
         * loader of the enabled plugin registered under NBT_PLUGIN_NAME, and a missing or disabled
         * plugin yields null.
         */
        private static ClassLoader findClassLoader() {
            ClassLoader ownClassLoader = OptionalCocoNbtConverter.class.getClassLoader();
            if (classAvailable(ownClassLoader)) {
                return ownClassLoader;
            }
            try {
                Plugin plugin = Bukkit.getPluginManager().getPlugin(NBT_PLUGIN_NAME);
                if (plugin == null || !plugin.isEnabled()) {
                    return null;
                }
                ClassLoader pluginClassLoader = plugin.getClass().getClassLoader();
                if (classAvailable(pluginClassLoader)) {
                    return pluginClassLoader;
                }
            } catch (LinkageError | RuntimeException ignored) {
            }
            return null;
        }

        /**
         * Probes without initializing the class, so the check runs none of the library's static
         * setup.
         */
        private static boolean classAvailable(ClassLoader classLoader) {
            try {
                Class.forName(NBT_CLASS, false, classLoader);
                return true;
            } catch (ClassNotFoundException | LinkageError | RuntimeException exception) {
                return false;
            }
        }
    }
}
