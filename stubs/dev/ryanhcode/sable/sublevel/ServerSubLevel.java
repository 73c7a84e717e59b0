// Stand-in for Sable's ServerSubLevel: a body of blocks in its own plot, placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ServerSubLevel {

    private final Plot plot;
    private final MassTracker massTracker;
    private final Pose pose;
    private BoundingBox3dc boundingBox;
    private boolean removed;

    /** A body of uniform blocks filling the plot box, its centre of mass placed at position. */
    public ServerSubLevel(BoundingBox3ic plotBox, double mass, Vector3dc position, Quaterniondc orientation) {
        Vector3d centerOfMass = new Vector3d(plotBox.minX() + plotBox.maxX() + 1, plotBox.minY() + plotBox.maxY() + 1,
                plotBox.minZ() + plotBox.maxZ() + 1).mul(0.5D);
        this.plot = new Plot(plotBox);
        this.massTracker = new MassTracker(mass, centerOfMass);
        this.pose = new Pose(new Vector3d(position), orientation, centerOfMass);
    }

    public Plot getPlot() {
        return plot;
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }

    public Pose logicalPose() {
        return pose;
    }

    public BoundingBox3dc boundingBox() {
        return boundingBox;
    }

    /** Recomputes the world box from the plot's corners and the pose. */
    public void updateBoundingBox() {
        BoundingBox3ic box = plot.getBoundingBox();
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? box.minX() : box.maxX() + 1, (i & 2) == 0 ? box.minY() : box.maxY() + 1,
                    (i & 4) == 0 ? box.minZ() : box.maxZ() + 1);
            pose.transformPosition(corner);
            min.min(corner);
            max.max(corner);
        }
        boundingBox = new BoundingBox3dc(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
    }

    public record Plot(BoundingBox3ic box) {

        public BoundingBox3ic getBoundingBox() {
            return box;
        }
    }

    public record MassTracker(double mass, Vector3dc centerOfMass) {

        public double getMass() {
            return mass;
        }

        public Vector3dc getCenterOfMass() {
            return centerOfMass;
        }
    }

    /** Turns plot-local points about the rotation point, then moves that point to position. */
    public record Pose(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint) {

        public Vector3d transformPosition(Vector3d point) {
            return orientation.transform(point.sub(rotationPoint)).add(position);
        }
    }
}
