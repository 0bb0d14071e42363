// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * NbtCompound holding compounds, strings and ints. {@link #get}, {@link #putInt} and {@link #keys}
 * are the stand-in's own.
 */
public class class_2487 implements class_2520 {
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public class_2487 method_68568(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public void method_10582(String key, String value) {
        entries.put(key, value);
    }

    public class_2520 method_10566(String key, class_2520 element) {
        Object old = entries.put(key, element);
        return old instanceof class_2520 e ? e : null;
    }

    public void putInt(String key, int value) {
        entries.put(key, value);
    }

    /** A compound, a String, an Integer, or null. */
    public Object get(String key) {
        return entries.get(key);
    }

    public Set<String> keys() {
        return entries.keySet();
    }
}
