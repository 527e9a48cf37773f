/* Stand-in for NBT-API, written for AxoVaults' CocoVaults import from its calls; not the real NBT-API. */
package de.tr7zw.changeme.nbtapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.tr7zw.changeme.nbtapi.iface.ReadableNBT;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Parses SNBT text (compounds, lists, quoted and bare strings, numbers with their type suffixes)
 * and builds items from an item compound's id and count.
 */
public final class NBT {
    private NBT() {
    }

    public static boolean preloadApi() {
        // Always true in this stub; NBT-API returns whether it could start up against the running
        // server.
        return true;
    }

    public static ReadableNBT parseNBT(String snbt) {
        Parser parser = new Parser(snbt);
        Object value = parser.value();
        parser.skipSpace();
        if (!(value instanceof Compound compound) || parser.pos != snbt.length()) {
            throw new IllegalArgumentException("Not an SNBT compound at " + parser.pos);
        }
        return compound;
    }

    /** Null when the id names no known item. */
    public static ItemStack itemStackFromNBT(ReadableNBT nbt) {
        // Only id and count are read here; NBT-API turns the whole item compound into the stack,
        // including its other tag or component data.
        Material material = nbt instanceof Compound compound ? Material.matchMaterial(String.valueOf(compound.getString("id"))) : null;
        if (material == null || !material.isItem()) {
            return null;
        }
        Integer count = nbt.getInteger("count") != null ? nbt.getInteger("count") : nbt.getInteger("Count");
        return new ItemStack(material, count == null ? 1 : count);
    }

    private record Compound(Map<String, Object> values) implements ReadableNBT {
        @Override
        public Integer getInteger(String key) {
            return values.get(key) instanceof Number number ? number.intValue() : null;
        }

        @Override
        public ReadableNBT getCompound(String key) {
            return values.get(key) instanceof Compound compound ? compound : null;
        }

        String getString(String key) {
            Object value = values.get(key);
            return value == null || value instanceof Compound ? null : value.toString();
        }
    }

    private static final class Parser {
        private final String text;
        private int pos;

        private Parser(String text) {
            this.text = text;
        }

        private Object value() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                return compound();
            }
            if (c == '[') {
                return list();
            }
            if (c == '"' || c == '\'') {
                return quoted();
            }
            return scalar(bare("_-.+:"));
        }

        private Compound compound() {
            expect('{');
            Map<String, Object> values = new LinkedHashMap<>();
            skipSpace();
            if (peek() == '}') {
                pos++;
                return new Compound(values);
            }
            while (true) {
                skipSpace();
                String key = peek() == '"' || peek() == '\'' ? quoted() : bare("_-.+");
                skipSpace();
                expect(':');
                values.put(key, value());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                    continue;
                }
                expect('}');
                return new Compound(values);
            }
        }

        private List<Object> list() {
            expect('[');
            List<Object> values = new ArrayList<>();
            skipSpace();
            if (text.startsWith("B;", pos) || text.startsWith("I;", pos) || text.startsWith("L;", pos)) {
                pos += 2;
            }
            skipSpace();
            if (peek() == ']') {
                pos++;
                return values;
            }
            while (true) {
                values.add(value());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                    continue;
                }
                expect(']');
                return values;
            }
        }

        private String quoted() {
            char quote = text.charAt(pos++);
            StringBuilder value = new StringBuilder();
            while (peek() != quote) {
                char c = text.charAt(pos++);
                value.append(c == '\\' ? text.charAt(pos++) : c);
            }
            pos++;
            return value.toString();
        }

        /** Letters, digits and the given marks; keys stop at ':', values may hold it. */
        private String bare(String marks) {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || marks.indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("Unexpected '" + (pos < text.length() ? text.charAt(pos) : "end") + "' at " + pos);
            }
            return text.substring(start, pos);
        }

        /** Numbers keep their type (b, s, l, f, d suffixes); true and false are bytes; the rest is text. */
        private static Object scalar(String raw) {
            if (raw.equals("true") || raw.equals("false")) {
                return raw.equals("true") ? (byte) 1 : (byte) 0;
            }
            String digits = raw.substring(0, raw.length() - 1);
            try {
                return switch (Character.toLowerCase(raw.charAt(raw.length() - 1))) {
                    case 'b' -> Byte.parseByte(digits);
                    case 's' -> Short.parseShort(digits);
                    case 'l' -> Long.parseLong(digits);
                    case 'f' -> Float.parseFloat(digits);
                    case 'd' -> Double.parseDouble(digits);
                    default -> raw.contains(".") ? (Object) Double.parseDouble(raw) : (Object) Integer.parseInt(raw);
                };
            } catch (NumberFormatException notANumber) {
                return raw;
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("Unexpected end of SNBT");
            }
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
            }
            pos++;
        }
    }
}
