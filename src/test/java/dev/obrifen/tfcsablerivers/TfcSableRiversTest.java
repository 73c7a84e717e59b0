/*
 * These tests check the pull the mod gives rafts on river water, one physics step each. Each test
 * fills y 62 and 63 with fluids, adds rafts as sub-levels, takes their handles, then calls step,
 * which runs the listeners on the singleton event platform; the tests then read the impulses
 * summed on each handle. The mod is constructed once for the whole run, while JUnit makes a new
 * instance per test, so each test gets a fresh level, container and physics system. Water and
 * rafts must be placed before step, since step reads them only then.
 */
package dev.obrifen.tfcsablerivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.dries007.tfc.common.blocks.RiverWaterBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.Mod;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class TfcSableRiversTest {

    private static final double STEP = 0.05D;
    private static final Quaterniondc UPRIGHT = new Quaterniond();
    private static final FluidState EAST = river(1.0D, 0.0D);
    /** What a 3x3x3 raft at rest on a full river gets: mass x 1.8 x time step. */
    private static final double CAPPED_PULL = 27.0D * 1.8D * STEP;

    static {
        // The mod registers a static listener, as in the game, so it is constructed once for the run.
        new TfcSableRivers();
    }

    private final ServerLevel level = new ServerLevel();
    /**
     * The container's constructor records itself as this level's container in SubLevelContainer's
     * static map, so each test's level maps to its own container.
     */
    private final ServerSubLevelContainer container = new ServerSubLevelContainer(level);
    private final SubLevelPhysicsSystem physics = new SubLevelPhysicsSystem(level);

    @Test
    void loadsUnderItsModIdAndRunsOnEachPhysicsStep() throws IOException {
        // @Mod has runtime retention, so the id can be read here and matched against the toml.
        String modId = TfcSableRivers.class.getAnnotation(Mod.class).value();
        try (InputStream toml = getClass().getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            assertTrue(new String(toml.readAllBytes(), StandardCharsets.UTF_8).contains("modId = \"" + modId + "\""));
        }
        water(0, 15, EAST);
        // Centred at x 5.5, z 3.5, the 3x3x3 raft covers x 4 to 7 and z 2 to 5, all over the
        // river.
        RigidBodyHandle handle = raft(3, 3, 3, 5.5D, 3.5D, UPRIGHT);
        physics.step(STEP);
        assertTrue(handle.linearImpulse.x > 0.0D);
    }

    @Test
    void pushesDownstreamInTheBodysOwnFrame() {
        water(0, 15, EAST);
        RigidBodyHandle straight = raft(3, 3, 3, 5.5D, 3.5D, UPRIGHT);
        // The inverse of a quarter turn about y takes world east (1, 0, 0) to local (0, 0, 1), so
        // the same pull shows up on z.
        RigidBodyHandle turned = raft(3, 3, 3, 20.5D, 3.5D, new Quaterniond().rotateY(Math.PI / 2.0D));
        physics.step(STEP);
        assertVector(CAPPED_PULL, 0.0D, 0.0D, straight.linearImpulse);
        // Corners in one flow on a body that does not turn add nothing.
        assertVector(0.0D, 0.0D, 0.0D, straight.angularImpulse);
        assertVector(0.0D, 0.0D, CAPPED_PULL, turned.linearImpulse);
    }

    @Test
    void turnsABodyLyingAcrossTwoFlows() {
        water(0, 7, EAST);
        water(8, 15, river(0.0D, 1.0D));
        // A 3x1x9 raft centred on z 8.0 spans z 3.5 to 12.5, half over each flow.
        RigidBodyHandle handle = raft(3, 1, 9, 20.5D, 8.0D, UPRIGHT);
        physics.step(STEP);
        assertTrue(handle.linearImpulse.x > 0.0D && handle.linearImpulse.z > 0.0D);
        // The north end is pushed east and the south end south: a turn from east towards south.
        assertTrue(handle.angularImpulse.y < 0.0D);
    }

    @Test
    void leavesAloneBodiesOffFlowingRiverWaterAndRemovedOnes() {
        // Other water counts for nothing, even where it flows.
        water(0, 7, new FluidState(Set.of(), new Vec3(1.0D, 0.0D, 0.0D)));
        // A river block whose flow is zero gives nothing either.
        water(8, 15, river(0.0D, 0.0D));
        water(20, 27, EAST);
        List<RigidBodyHandle> handles = List.of(raft(3, 3, 3, 5.5D, 3.5D, UPRIGHT), raft(3, 3, 3, 5.5D, 11.5D, UPRIGHT),
                raft(3, 3, 3, 5.5D, 35.5D, UPRIGHT), raft(3, 3, 3, 5.5D, 23.5D, UPRIGHT));
        // List.of evaluates its arguments in order, so index 3 is the raft at z 23.5, the only one
        // on flowing river water.
        container.getAllSubLevels().get(3).remove();
        physics.step(STEP);
        for (RigidBodyHandle handle : handles) {
            assertVector(0.0D, 0.0D, 0.0D, handle.linearImpulse);
            assertVector(0.0D, 0.0D, 0.0D, handle.angularImpulse);
        }
    }

    @Test
    void belowTheCapPullsByDragTimesHorizontalRelativeSpeed() {
        water(0, 15, EAST);
        RigidBodyHandle handle = raft(3, 3, 3, 5.5D, 3.5D, UPRIGHT);
        // The downward speed of -3 is set to show that only the horizontal part counts: 0.85 x
        // (2.2 - 1.5) x 27 x 0.05 is about 0.803, under the cap of 2.43.
        handle.linearVelocity.set(1.5D, -3.0D, 0.0D);
        physics.step(STEP);
        assertVector(0.85D * (2.2D - 1.5D) * 27.0D * STEP, 0.0D, 0.0D, handle.linearImpulse);
    }

    @Test
    void sizeScaleIsHeldAtTwoForOneBlockAndAtPointSixFiveForALargeBody() {
        water(0, 15, EAST);
        RigidBodyHandle block = raft(1, 1, 1, 5.5D, 5.5D, UPRIGHT);
        RigidBodyHandle large = raft(12, 1, 12, 30.0D, 8.0D, UPRIGHT);
        physics.step(STEP);
        // A single block of mass 1 gets 1.8 x 2 x 0.05 = 0.18.
        assertEquals(1.8D * 2.0D * STEP, block.linearImpulse.x, 1.0E-9D);
        // The 12x1x12 raft spans x 24 to 36 and z 2 to 14, mass 144, so it gets 144 x 1.8 x 0.65 x
        // 0.05 = 8.424.
        assertEquals(144.0D * 1.8D * 0.65D * STEP, large.linearImpulse.x, 1.0E-9D);
    }

    @Test
    void aBodyHalfOverTheRiverGetsItsShareOfThePull() {
        water(0, 7, EAST);
        // Centred on z 7.5, the raft spans z 6 to 9, and the water's last block row ends at z 8,
        // so half of it is over the river: 2.43 / 2 = 1.215.
        RigidBodyHandle handle = raft(3, 3, 3, 5.5D, 7.5D, UPRIGHT);
        physics.step(STEP);
        assertVector(CAPPED_PULL / 2.0D, 0.0D, 0.0D, handle.linearImpulse);
    }

    @Test
    void cornersSlowABodyTurningInEvenFlow() {
        water(0, 15, EAST);
        RigidBodyHandle handle = raft(3, 3, 3, 5.5D, 3.5D, UPRIGHT);
        // A spin of +1 about y is expected to get an angular impulse against it.
        handle.angularVelocity.set(0.0D, 1.0D, 0.0D);
        physics.step(STEP);
        assertTrue(handle.angularImpulse.y < 0.0D);
    }

    private static FluidState river(double flowX, double flowZ) {
        return new FluidState(Set.of(RiverWaterBlock.FLOW), new Vec3(flowX, 0.0D, flowZ));
    }

    /** Fills y 62 and 63 with the fluid, from x 0 to 40, between the two z. */
    private void water(int minZ, int maxZ, FluidState fluid) {
        level.fill(new BlockPos(0, 62, minZ), new BlockPos(40, 63, maxZ), fluid);
    }

    /** A raft of one unit of mass per block with its bottom at y 63, centred on x and z. */
    private RigidBodyHandle raft(int sizeX, int sizeY, int sizeZ, double x, double z, Quaterniondc orientation) {
        // The box starts at the plot origin with inclusive max, so its volume is the block count,
        // used as the mass.
        BoundingBox3ic plotBox = new BoundingBox3ic(0, 0, 0, sizeX - 1, sizeY - 1, sizeZ - 1);
        Vector3d position = new Vector3d(x, 63.0D + sizeY / 2.0D, z);
        // getPhysicsHandle creates the handle on its first call and returns that same one later,
        // so the step writes into the handle returned here.
        return physics.getPhysicsHandle(container.add(new ServerSubLevel(plotBox, plotBox.volume(), position, orientation)));
    }

    private static void assertVector(double x, double y, double z, Vector3d actual) {
        // The message supplier builds the text only when the check fails.
        assertEquals(0.0D, actual.distance(x, y, z), 1.0E-9D, actual::toString);
    }
}
