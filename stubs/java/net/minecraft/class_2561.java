// Stand-in for Minecraft's Text (class_2561): a translatable key whose string is its English text
// from assets/<namespace>/lang/en_us.json on the class path (any dot-separated part of the key may
// be the namespace), or the key itself.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2561 {
    private static final Map<String, Map<String, String>> LANGS = new ConcurrentHashMap<>();
    private final String key;

    private class_2561(String key) { this.key = key; }

    public static class_2561 method_43471(String key) { return new class_2561(key); }

    private static Map<String, String> lang(String namespace) {
        try (InputStream in = class_2561.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return Map.of();
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
        } catch (Exception e) {
            return Map.of();
        }
    }

    @Override
    public String toString() {
        for (String part : key.split("\\.")) {
            String text = LANGS.computeIfAbsent(part, class_2561::lang).get(key);
            if (text != null) return text;
        }
        return key;
    }
}
