// Stand-in for Sable's SubLevelContainer: each world's container of sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public abstract class SubLevelContainer {

    private static final Map<ServerLevel, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    protected SubLevelContainer(ServerLevel level) {
        CONTAINERS.put(level, this);
    }

    /** The world's container, or null when it has none. */
    public static SubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.get(level);
    }
}
