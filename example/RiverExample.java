// Does the host's part for one physics step: builds a world with a river, constructs the mod as the
// loader would, steps Sable's physics and prints what each body's handle was given.
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import dev.obrifen.tfcsablerivers.TfcSableRivers;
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

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class RiverExample {

    private RiverExample() {
    }

    public static void main(String[] args) {
        ServerLevel level = new ServerLevel();
        // Water fills y 62 and 63: a river whose north half flows east and south half flows south,
        // and a patch of still water.
        level.fill(new BlockPos(0, 62, 0), new BlockPos(40, 63, 7), river(1.0D, 0.0D));
        level.fill(new BlockPos(0, 62, 8), new BlockPos(40, 63, 15), river(0.0D, 1.0D));
        level.fill(new BlockPos(50, 62, 0), new BlockPos(60, 63, 7), new FluidState(Set.of(), new Vec3(0.0D, 0.0D, 0.0D)));

        ServerSubLevelContainer container = new ServerSubLevelContainer(level);
        SubLevelPhysicsSystem physics = new SubLevelPhysicsSystem(level);
        Map<String, ServerSubLevel> rafts = new LinkedHashMap<>();
        rafts.put("raft on the river", container.add(raft(3, 3, 3, 5.5D, 3.5D)));
        rafts.put("raft across two flows", container.add(raft(3, 1, 9, 20.5D, 8.0D)));
        rafts.put("raft on still water", container.add(raft(3, 3, 3, 55.5D, 3.5D)));

        new TfcSableRivers();
        physics.step(1.0D / 20.0D);

        rafts.forEach((name, raft) -> {
            RigidBodyHandle handle = physics.getPhysicsHandle(raft);
            System.out.printf("%-22s mass %4.1f  linear impulse %s  angular impulse %s%n", name,
                    raft.getMassTracker().getMass(), format(handle.linearImpulse), format(handle.angularImpulse));
        });
    }

    private static FluidState river(double flowX, double flowZ) {
        return new FluidState(Set.of(RiverWaterBlock.FLOW), new Vec3(flowX, 0.0D, flowZ));
    }

    /** A raft of one block per unit of mass, its bottom at y 63, unturned. */
    private static ServerSubLevel raft(int sizeX, int sizeY, int sizeZ, double x, double z) {
        BoundingBox3ic plotBox = new BoundingBox3ic(0, 0, 0, sizeX - 1, sizeY - 1, sizeZ - 1);
        return new ServerSubLevel(plotBox, plotBox.volume(), new Vector3d(x, 63.0D + sizeY / 2.0D, z), new Quaterniond());
    }

    private static String format(Vector3d vector) {
        return String.format("(%.3f, %.3f, %.3f)", vector.x, vector.y, vector.z);
    }
}
