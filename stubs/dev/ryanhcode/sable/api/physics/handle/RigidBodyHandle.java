// Stand-in for Sable's handle on a rigid body. It simulates nothing: it keeps the velocities the host
// sets and adds up the impulses it is given, in the body's local frame.
package dev.ryanhcode.sable.api.physics.handle;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {

    /** World frame, as the host sets them. */
    public final Vector3d linearVelocity = new Vector3d();
    public final Vector3d angularVelocity = new Vector3d();
    /** What the body was given; the angular impulse is about the centre of mass. */
    public final Vector3d linearImpulse = new Vector3d();
    public final Vector3d angularImpulse = new Vector3d();

    private final Vector3dc centerOfMass;

    public RigidBodyHandle(Vector3dc centerOfMass) {
        this.centerOfMass = centerOfMass;
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angularVelocity);
    }

    public void applyLinearImpulse(Vector3dc impulse) {
        linearImpulse.add(impulse);
    }

    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) {
        linearImpulse.add(impulse);
        angularImpulse.add(new Vector3d(point).sub(centerOfMass).cross(impulse));
    }
}
