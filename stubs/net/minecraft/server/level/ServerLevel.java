// Stand-in for Minecraft's ServerLevel: a world that holds only the fluids placed in it.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

public class ServerLevel {

    private final Map<BlockPos, FluidState> fluids = new HashMap<>();

    public FluidState getFluidState(BlockPos pos) {
        return fluids.getOrDefault(pos, FluidState.EMPTY);
    }

    /** Places the fluid in every block of the box between the two corners, both included. */
    public void fill(BlockPos from, BlockPos to, FluidState fluid) {
        for (int x = from.x(); x <= to.x(); x++) {
            for (int y = from.y(); y <= to.y(); y++) {
                for (int z = from.z(); z <= to.z(); z++) {
                    fluids.put(new BlockPos(x, y, z), fluid);
                }
            }
        }
    }
}
