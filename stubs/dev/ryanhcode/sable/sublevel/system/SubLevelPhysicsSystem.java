// Stand-in for Sable's physics system of one world: hands out body handles and runs the physics-tick
// listeners on each step.
package dev.ryanhcode.sable.sublevel.system;

import java.util.HashMap;
import java.util.Map;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem {

    private final ServerLevel level;
    private final Map<ServerSubLevel, RigidBodyHandle> handles = new HashMap<>();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return handles.computeIfAbsent(subLevel, s -> new RigidBodyHandle(s.getMassTracker().getCenterOfMass()));
    }

    public void step(double timeStep) {
        SableEventPlatform.INSTANCE.firePhysicsTick(this, timeStep);
    }
}
