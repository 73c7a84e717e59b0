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

    public void setFluid(BlockPos pos, FluidState fluid) {
        fluids.put(pos, fluid);
    }
}
