// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: a literal or translatable text with siblings and formats.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Map<String, String> lang;

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent withStyle(ChatFormatting... styles) {
        for (ChatFormatting f : styles) {
            if (f == ChatFormatting.RESET) formats.clear();
            else if (f.isColor()) { formats.removeIf(ChatFormatting::isColor); formats.add(f); }
            else if (!formats.contains(f)) formats.add(f);
        }
        return this;
    }

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    @Override public List<Component> getSiblings() { return siblings; }

    @Override public List<ChatFormatting> getFormats() { return formats; }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.siblings.addAll(siblings);
        c.formats.addAll(formats);
        return c;
    }

    @Override
    public String getContents() {
        // Here getContents returns the resolved text as a String; Minecraft's
        // Component.getContents returns a ComponentContents object, and its text is read through
        // getString.
        if (key == null) return text;
        String pattern = lang().get(key);
        if (pattern == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = ARG.matcher(pattern);
        int next = 0, last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            Object a = i >= 0 && i < args.length ? args[i] : null;
            out.append(a == null ? m.group() : a instanceof Component c ? c.getString() : String.valueOf(a));
        }
        return out.append(pattern.substring(last)).toString();
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(getContents());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() { return getString(); }

    /** All assets/<namespace>/lang/en_us.json files on the classpath, read once. */
    public static synchronized Map<String, String> lang() {
        if (lang != null) return lang;
        Map<String, String> map = new HashMap<>();
        try {
            ClassLoader cl = MutableComponent.class.getClassLoader();
            Set<String> namespaces = new TreeSet<>();
            for (URL root : Collections.list(cl.getResources("assets"))) {
                if (root.getProtocol().equals("file")) {
                    String[] dirs = new File(root.toURI()).list();
                    if (dirs != null) namespaces.addAll(Arrays.asList(dirs));
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(e -> e.getName().split("/"))
                            .filter(p -> p.length > 1 && p[0].equals("assets")).forEach(p -> namespaces.add(p[1]));
                }
            }
            for (String ns : namespaces) {
                for (URL file : Collections.list(cl.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (var reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("reading lang files", e);
        }
        return lang = map;
    }
}
