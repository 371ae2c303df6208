// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): anything with a position in a level.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    protected float eyeHeight;
    private double x;
    private double y;
    private double z;
    private boolean shiftKeyDown;

    // stand-in shape: the real constructor also takes the EntityType
    protected Entity(Level level) {
        setLevel(level);
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level newLevel) {
        // Unlike the game, a change of level here also moves a player between the levels' player
        // lists.
        if (this instanceof Player player) {
            if (level != null) {
                level.playerList().remove(player);
            }
            if (newLevel != null && !newLevel.playerList().contains(player)) {
                newLevel.playerList().add(player);
            }
        }
        level = newLevel;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * The eye offset here never changes with pose or crouching.
     */
    public Vec3 getEyePosition() {
        return new Vec3(x, y + eyeHeight, z);
    }
}
