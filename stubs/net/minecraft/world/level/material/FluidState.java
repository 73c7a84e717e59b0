// Stand-in for Minecraft's FluidState: holds the properties it has and the flow it reports.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public record FluidState(Set<Object> properties, Vec3 flow) {

    public static final FluidState EMPTY = new FluidState(Set.of(), new Vec3(0.0D, 0.0D, 0.0D));

    public boolean hasProperty(Object property) {
        return properties.contains(property);
    }

    public Vec3 getFlow(ServerLevel level, BlockPos pos) {
        return flow;
    }
}
