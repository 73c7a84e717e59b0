// Stand-in for Sable's event platform: keeps the physics-tick listeners that mods register.
package dev.ryanhcode.sable.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ObjDoubleConsumer;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

public final class SableEventPlatform {

    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<ObjDoubleConsumer<SubLevelPhysicsSystem>> physicsTickListeners = new ArrayList<>();

    private SableEventPlatform() {
    }

    /** Registers a listener that every physics step calls with the system and the time step. */
    public void onPhysicsTick(ObjDoubleConsumer<SubLevelPhysicsSystem> listener) {
        physicsTickListeners.add(listener);
    }

    public void firePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        physicsTickListeners.forEach(listener -> listener.accept(system, timeStep));
    }
}
