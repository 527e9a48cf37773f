/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of one material with an optional name and lore. The byte form is the stand-in's own:
 * a header, the material name, the amount and the meta as MiniMessage text.
 */
public class ItemStack implements Cloneable {
    private static final int ITEM_HEADER = 0x49544D31;
    private static final int ITEMS_HEADER = 0x49544D53;
    private static final MiniMessage TEXT = MiniMessage.miniMessage();

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type == null ? Material.AIR : type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** A fresh copy; an item without meta gets an empty one. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null || meta.isEmpty() ? null : meta.clone();
        // Always true here; Bukkit returns false when the meta cannot be applied to the material.
        return true;
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && stack.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    public byte[] serializeAsBytes() {
        if (isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize an empty item");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(ITEM_HEADER);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(meta == null || meta.customName() == null ? "" : TEXT.serialize(meta.customName()));
            List<Component> lore = meta == null || meta.lore() == null ? List.of() : meta.lore();
            out.writeInt(lore.size());
            for (Component line : lore) {
                out.writeUTF(TEXT.serialize(line));
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != ITEM_HEADER) {
                throw new IllegalArgumentException("Not serialized item bytes");
            }
            Material type = Material.valueOf(in.readUTF());
            ItemStack item = new ItemStack(type, in.readInt());
            ItemMeta meta = new ItemMeta();
            String name = in.readUTF();
            if (!name.isEmpty()) {
                meta.customName(TEXT.deserialize(name));
            }
            int lines = in.readInt();
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) {
                lore.add(TEXT.deserialize(in.readUTF()));
            }
            meta.lore(lore);
            item.setItemMeta(meta);
            return item;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Truncated item bytes", exception);
        }
    }

    /** Null and empty slots are kept as gaps, so the array comes back with the same length. */
    public static byte[] serializeItemsAsBytes(ItemStack... items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(ITEMS_HEADER);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                boolean present = item != null && !item.isEmpty();
                out.writeBoolean(present);
                if (present) {
                    byte[] encoded = item.serializeAsBytes();
                    out.writeInt(encoded.length);
                    out.write(encoded);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return bytes.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != ITEMS_HEADER) {
                throw new IllegalArgumentException("Not serialized item array bytes");
            }
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (in.readBoolean()) {
                    items[i] = deserializeBytes(in.readNBytes(in.readInt()));
                }
            }
            return items;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Truncated item array bytes", exception);
        }
    }
}
