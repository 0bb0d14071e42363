// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** PlayerEntity: a position and a yaw. The constructor and the setters are the stand-in's own. */
public class class_1657 {
    private double x, y, z;
    private float yaw;

    public class_1657(double x, double y, double z) {
        setPosition(x, y, z);
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    /** Standing eye height, 1.62 blocks above the feet. */
    public double method_23320() {
        return y + 1.62;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public double method_5858(class_1657 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
