// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not part of the mod: host-side record of what the client drew in a frame (models, boxes, texts), printed by the host.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DrawLog {
    public record Model(String model, String renderType, double x, double y, double z, int yaw) {}

    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            float red, float green, float blue, float alpha) {}

    public record Text(String text, int x, int y, int colour, boolean shadow) {}

    /** Everything drawn since the last clear, in draw order. */
    public static final List<Object> ENTRIES = new ArrayList<>();
    /** World position of the pose stacks' origin in a level frame (the camera); 0 for the GUI. */
    private static double originX, originY, originZ;

    private DrawLog() {}

    public static void setOrigin(double x, double y, double z) {
        originX = x;
        originY = y;
        originZ = z;
    }

    /** A model drawn with the pose: records the world position of the model's origin and its yaw. */
    public static void model(String model, String renderType, Matrix4f pose) {
        Vector3f at = pose.transformPosition(new Vector3f());
        Vector3f xAxis = pose.transformDirection(new Vector3f(1, 0, 0));
        int yaw = Math.round((float) Math.toDegrees(Math.atan2(-xAxis.z, xAxis.x)));
        yaw = yaw <= -180 ? yaw + 360 : yaw; // in (-180, 180]
        ENTRIES.add(new Model(model, renderType, at.x + originX, at.y + originY, at.z + originZ, yaw));
    }

    /** A box drawn with the pose: its corners are transformed and recorded in world coordinates. */
    public static void box(Matrix4f pose, double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            float red, float green, float blue, float alpha) {
        Vector3f a = pose.transformPosition(new Vector3f((float) minX, (float) minY, (float) minZ));
        Vector3f b = pose.transformPosition(new Vector3f((float) maxX, (float) maxY, (float) maxZ));
        ENTRIES.add(new Box(Math.min(a.x, b.x) + originX, Math.min(a.y, b.y) + originY, Math.min(a.z, b.z) + originZ,
                Math.max(a.x, b.x) + originX, Math.max(a.y, b.y) + originY, Math.max(a.z, b.z) + originZ, red, green, blue, alpha));
    }

    public static void text(String text, int x, int y, int colour, boolean shadow) {
        ENTRIES.add(new Text(text, x, y, colour, shadow));
    }

    /** One printable line per entry. */
    public static List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Object e : ENTRIES) {
            if (e instanceof Model m) {
                out.add("model " + m.model() + " " + m.renderType() + " at " + num(m.x()) + " " + num(m.y()) + " " + num(m.z()) + " yaw " + m.yaw());
            } else if (e instanceof Box b) {
                out.add("box " + num(b.minX()) + " " + num(b.minY()) + " " + num(b.minZ()) + " to " + num(b.maxX()) + " " + num(b.maxY())
                        + " " + num(b.maxZ()) + " rgba " + num(b.red()) + " " + num(b.green()) + " " + num(b.blue()) + " " + num(b.alpha()));
            } else if (e instanceof Text t) {
                out.add("text \"" + t.text() + "\" at " + t.x() + " " + t.y() + " colour " + String.format("%08X", t.colour())
                        + (t.shadow() ? " shadow" : ""));
            }
        }
        return out;
    }

    public static void clear() { ENTRIES.clear(); }

    /** lines(), then clear(). */
    public static List<String> drain() {
        List<String> out = lines();
        clear();
        return out;
    }

    private static String num(double v) {
        String s = String.format(java.util.Locale.ROOT, "%.3f", v);
        s = s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
        return s.equals("-0") ? "0" : s;
    }
}
