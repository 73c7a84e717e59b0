// Stand-in for Sable's server-side container of sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {

    private final List<ServerSubLevel> subLevels = new ArrayList<>();

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return subLevels;
    }

    public ServerSubLevel add(ServerSubLevel subLevel) {
        subLevels.add(subLevel);
        return subLevel;
    }
}
