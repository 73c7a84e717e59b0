// Stand-in for Minecraft's BlockPos, so the mod builds and runs outside the game.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {

    /** The block that holds the point. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
