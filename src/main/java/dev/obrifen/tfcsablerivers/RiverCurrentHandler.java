/*
 * On each physics tick, pushes every live sub-level toward the horizontal flow of river water
 * under it. onPhysicsTick samples the flow across the body's world bounding box and applies one
 * capped drag impulse toward the current's velocity. applyDistributedCurrent then samples the four
 * bottom corners and applies capped impulses there from how each corner's current and motion
 * differ from the body-wide average, which turns the body. All steps share static scratch vectors,
 * so the calls must run one at a time and in this order.
 */
package dev.obrifen.tfcsablerivers;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.dries007.tfc.common.blocks.RiverWaterBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class RiverCurrentHandler {

    /**
     * Speed the body is pulled toward; flow vectors from getFlow are scaled by it to get the
     * target velocity.
     */
    private static final double CURRENT_SPEED = 2.2;
    /**
     * The central impulse is relative velocity times this drag, mass and time step, capped by
     * MAX_CURRENT_ACCELERATION; the cap applies once relative speed exceeds 1.8 / 0.85, about 2.1.
     */
    private static final double WATER_DRAG = 0.85;
    private static final double MAX_CURRENT_ACCELERATION = 1.8;
    /**
     * Per-corner counterparts, split over DISTRIBUTED_SAMPLES corners; a corner's impulse is
     * capped once its relative speed exceeds 0.6 / 0.45, about 1.33.
     */
    private static final double DISTRIBUTED_CURRENT_DRAG = 0.45;
    private static final double MAX_DISTRIBUTED_ACCELERATION = 0.6;
    /**
     * A body whose plot volume equals this gets size scale 1; smaller bodies get a larger scale
     * and larger ones a smaller scale, within the two bounds below.
     */
    private static final double REFERENCE_VOLUME = 27.0D;
    private static final double MIN_SIZE_ACCELERATION_SCALE = 0.65;
    private static final double MAX_SIZE_ACCELERATION_SCALE = 2.0D;

    /**
     * Keeps the number of sampled columns per horizontal axis near five through sampleStep.
     */
    private static final int MAX_AXIS_SAMPLES = 5;
    private static final int DISTRIBUTED_SAMPLES = 4;
    /**
     * Heights sampled relative to the body's bottom: with an integer base, -0.25 lands in the
     * block row below and the other two in the base row.
     */
    private static final double[] Y_OFFSETS = { -0.25D, 0.25D, 0.75D };

    /**
     * Scratch vectors reused for every sub-level. WORLD_VELOCITY and WORLD_ANGULAR_VELOCITY are
     * written in onPhysicsTick and WORLD_CENTER_OF_MASS in applyDistributedCurrent, then read by
     * sampleDistributedPoint, so that order must hold.
     */
    private static final Vector3d WORLD_CURRENT = new Vector3d();
    private static final Vector3d WORLD_VELOCITY = new Vector3d();
    private static final Vector3d WORLD_ANGULAR_VELOCITY = new Vector3d();
    private static final Vector3d WORLD_RELATIVE_VELOCITY = new Vector3d();
    private static final Vector3d WORLD_IMPULSE = new Vector3d();
    private static final Vector3d LOCAL_IMPULSE = new Vector3d();
    private static final Vector3d LOCAL_POINT = new Vector3d();
    private static final Vector3d WORLD_POINT = new Vector3d();
    private static final Vector3d WORLD_CENTER_OF_MASS = new Vector3d();
    private static final Vector3d WORLD_RADIUS = new Vector3d();
    private static final Vector3d POINT_WORLD_CURRENT = new Vector3d();
    private static final Vector3d POINT_WORLD_VELOCITY = new Vector3d();
    private static final Vector3d POINT_WORLD_RELATIVE_VELOCITY = new Vector3d();
    private static final Vector3d POINT_WORLD_IMPULSE = new Vector3d();
    private static final Vector3d POINT_LOCAL_IMPULSE = new Vector3d();

    private RiverCurrentHandler() {
    }

    public static void onPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        ServerLevel level = physicsSystem.getLevel();
        // Only server containers are handled; anything else ends this tick's work.
        if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
            return;
        }

        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved()) {
                continue;
            }

            // Refresh the world bounds first so sampling uses bounds for the current pose.
            subLevel.updateBoundingBox();

            double coverage = sampleCurrent(level, subLevel.boundingBox(), WORLD_CURRENT);
            // No river water under the body, or flows that cancel out when averaged, skip both the
            // central and the corner impulses.
            if (coverage <= 0.0D || WORLD_CURRENT.lengthSquared() <= 1.0E-8D) {
                continue;
            }

            RigidBodyHandle handle = physicsSystem.getPhysicsHandle(subLevel);
            handle.getLinearVelocity(WORLD_VELOCITY);
            handle.getAngularVelocity(WORLD_ANGULAR_VELOCITY);
            // Only horizontal motion is compared, since the current has no y part; this keeps the
            // drag off rising or sinking.
            WORLD_VELOCITY.y = 0.0D;
            WORLD_RELATIVE_VELOCITY.set(WORLD_CURRENT).mul(CURRENT_SPEED).sub(WORLD_VELOCITY);

            double mass = subLevel.getMassTracker().getMass();
            double sizeAccelerationScale = sizeAccelerationScale(subLevel);
            // Scaled by coverage, so a body with half its samples over river water gets half the
            // push.
            WORLD_IMPULSE
                    .set(WORLD_RELATIVE_VELOCITY)
                    .mul(mass * WATER_DRAG * sizeAccelerationScale * coverage * timeStep);

            double maxImpulse = mass * MAX_CURRENT_ACCELERATION * sizeAccelerationScale * coverage * timeStep;
            double impulseLength = WORLD_IMPULSE.length();
            // Rescale to the cap while keeping direction; the second test avoids dividing by a
            // near-zero length.
            if (impulseLength > maxImpulse && impulseLength > 1.0E-10D) {
                WORLD_IMPULSE.mul(maxImpulse / impulseLength);
            }

            if (WORLD_IMPULSE.lengthSquared() > 1.0E-10D) {
                // Rotate into the body's local frame before applying, as the code passes local
                // vectors to the handle.
                subLevel.logicalPose().orientation().transformInverse(WORLD_IMPULSE, LOCAL_IMPULSE);
                handle.applyLinearImpulse(LOCAL_IMPULSE);
            }

            applyDistributedCurrent(level, subLevel, handle, mass, timeStep, WORLD_RELATIVE_VELOCITY);
        }
    }

    /**
     * Cube root of reference volume over plot volume, clamped: volume 27 gives 1, 216 gives 0.5
     * raised to 0.65, and 1 gives 3 cut to 2. A missing or empty plot box gives 1.
     */
    private static double sizeAccelerationScale(ServerSubLevel subLevel) {
        BoundingBox3ic localBounds = subLevel.getPlot().getBoundingBox();
        if (localBounds == null || localBounds.volume() <= 0) {
            return 1.0D;
        }

        double scale = Math.pow(REFERENCE_VOLUME / localBounds.volume(), 1.0D / 3.0D);
        return clamp(scale, MIN_SIZE_ACCELERATION_SCALE, MAX_SIZE_ACCELERATION_SCALE);
    }

    /**
     * Applies impulses at the four bottom corners of the plot box in plot-local coordinates, after
     * computing the world centre of mass used as the lever-arm origin.
     */
    private static void applyDistributedCurrent(
            ServerLevel level,
            ServerSubLevel subLevel,
            RigidBodyHandle handle,
            double mass,
            double timeStep,
            Vector3d averageRelativeVelocity
    ) {
        BoundingBox3ic localBounds = subLevel.getPlot().getBoundingBox();
        if (localBounds == null || localBounds.volume() <= 0) {
            return;
        }

        WORLD_CENTER_OF_MASS.set(subLevel.getMassTracker().getCenterOfMass());
        subLevel.logicalPose().transformPosition(WORLD_CENTER_OF_MASS);

        // Corners are inset a quarter block; max is an inclusive block index, so +0.75 stays
        // inside the last block.
        double minX = localBounds.minX() + 0.25D;
        double maxX = localBounds.maxX() + 0.75D;
        double minZ = localBounds.minZ() + 0.25D;
        double maxZ = localBounds.maxZ() + 0.75D;
        double y = localBounds.minY() + 0.25D;

        sampleDistributedPoint(level, subLevel, handle, mass, timeStep, averageRelativeVelocity, minX, y, minZ);
        sampleDistributedPoint(level, subLevel, handle, mass, timeStep, averageRelativeVelocity, minX, y, maxZ);
        sampleDistributedPoint(level, subLevel, handle, mass, timeStep, averageRelativeVelocity, maxX, y, minZ);
        sampleDistributedPoint(level, subLevel, handle, mass, timeStep, averageRelativeVelocity, maxX, y, maxZ);
    }

    /**
     * Point velocity is angular velocity cross radius plus linear velocity, horizontal only.
     * Subtracting the average relative velocity leaves CURRENT_SPEED times this corner's current
     * minus the average current, minus the corner's rotational velocity, so uniform flow adds no
     * torque and the impulse opposes the corner's rotational motion.
     */
    private static void sampleDistributedPoint(
            ServerLevel level,
            ServerSubLevel subLevel,
            RigidBodyHandle handle,
            double mass,
            double timeStep,
            Vector3d averageRelativeVelocity,
            double localX,
            double localY,
            double localZ
    ) {
        LOCAL_POINT.set(localX, localY, localZ);
        WORLD_POINT.set(LOCAL_POINT);
        subLevel.logicalPose().transformPosition(WORLD_POINT);

        // Corners with no river water beneath them apply nothing.
        if (!sampleColumnCurrent(level, WORLD_POINT.x, WORLD_POINT.y, WORLD_POINT.z, POINT_WORLD_CURRENT)) {
            return;
        }

        WORLD_RADIUS.set(WORLD_POINT).sub(WORLD_CENTER_OF_MASS);
        WORLD_ANGULAR_VELOCITY.cross(WORLD_RADIUS, POINT_WORLD_VELOCITY).add(WORLD_VELOCITY);
        POINT_WORLD_VELOCITY.y = 0.0D;
        POINT_WORLD_RELATIVE_VELOCITY.set(POINT_WORLD_CURRENT).mul(CURRENT_SPEED).sub(POINT_WORLD_VELOCITY).sub(averageRelativeVelocity);
        POINT_WORLD_IMPULSE
                .set(POINT_WORLD_RELATIVE_VELOCITY)
                .mul(mass * DISTRIBUTED_CURRENT_DRAG * timeStep / DISTRIBUTED_SAMPLES);

        double maxImpulse = mass * MAX_DISTRIBUTED_ACCELERATION * timeStep / DISTRIBUTED_SAMPLES;
        double impulseLength = POINT_WORLD_IMPULSE.length();
        if (impulseLength > maxImpulse && impulseLength > 1.0E-10D) {
            POINT_WORLD_IMPULSE.mul(maxImpulse / impulseLength);
        }

        if (POINT_WORLD_IMPULSE.lengthSquared() > 1.0E-10D) {
            subLevel.logicalPose().orientation().transformInverse(POINT_WORLD_IMPULSE, POINT_LOCAL_IMPULSE);
            // The application point passed is LOCAL_POINT, not the world point.
            handle.applyImpulseAtPoint(LOCAL_POINT, POINT_LOCAL_IMPULSE);
        }
    }

    /**
     * Averages flow over a grid of columns across the world bounds at three heights and returns
     * the fraction of samples that hit river water. For example, bounds spanning x 0 to 11 give
     * size 12, step 3, and columns at 0, 3, 6 and 9. POINT_WORLD_CURRENT is used as scratch.
     */
    private static double sampleCurrent(ServerLevel level, BoundingBox3dc bounds, Vector3d current) {
        current.zero();

        int minX = (int) Math.floor(bounds.minX());
        int maxX = (int) Math.floor(bounds.maxX());
        int minZ = (int) Math.floor(bounds.minZ());
        int maxZ = (int) Math.floor(bounds.maxZ());
        int baseY = (int) Math.floor(bounds.minY());

        int xStep = sampleStep(maxX - minX + 1);
        int zStep = sampleStep(maxZ - minZ + 1);

        int samples = 0;
        int hits = 0;

        for (int x = minX; x <= maxX; x += xStep) {
            for (int z = minZ; z <= maxZ; z += zStep) {
                for (double yOffset : Y_OFFSETS) {
                    samples++;
                    BlockPos pos = BlockPos.containing(x + 0.5D, baseY + yOffset, z + 0.5D);
                    if (sampleCurrentAt(level, pos, POINT_WORLD_CURRENT)) {
                        current.add(POINT_WORLD_CURRENT);
                        hits++;
                    }
                }
            }
        }

        if (hits == 0) {
            return 0.0D;
        }

        current.div(hits);
        // Hits never exceed samples, so coverage falls in (0, 1].
        return Math.min(1.0D, (double) hits / samples);
    }

    /**
     * Same as sampleCurrent, but for one column at an exact point; borrows POINT_WORLD_IMPULSE as
     * scratch, which sampleDistributedPoint overwrites only afterwards.
     */
    private static boolean sampleColumnCurrent(ServerLevel level, double x, double y, double z, Vector3d current) {
        current.zero();

        int hits = 0;
        for (double yOffset : Y_OFFSETS) {
            BlockPos pos = BlockPos.containing(x, y + yOffset, z);
            if (sampleCurrentAt(level, pos, POINT_WORLD_IMPULSE)) {
                current.add(POINT_WORLD_IMPULSE);
                hits++;
            }
        }

        if (hits == 0) {
            return false;
        }

        current.div(hits);
        return true;
    }

    /**
     * Only fluids carrying the river FLOW property count; flow is flattened to x and z, and
     * near-zero flow counts as a miss.
     */
    private static boolean sampleCurrentAt(ServerLevel level, BlockPos pos, Vector3d current) {
        FluidState fluidState = level.getFluidState(pos);
        if (!fluidState.hasProperty(RiverWaterBlock.FLOW)) {
            return false;
        }

        Vec3 flow = fluidState.getFlow(level, pos);
        if (flow.lengthSqr() <= 1.0E-8D) {
            return false;
        }

        current.set(flow.x, 0.0D, flow.z);
        return true;
    }

    /**
     * Smallest step giving at most five samples per axis, never below 1: size 3 gives 1, size 12
     * gives 3.
     */
    private static int sampleStep(int size) {
        return Math.max(1, (int) Math.ceil(size / (double) MAX_AXIS_SAMPLES));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
