// Stand-in for Minecraft's Level: blocks, entities, time, weather, spawn and border as plain state; a ray clip walks the blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.of("minecraft:dimension", "minecraft:overworld");

    /** Host-side plain state. */
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final Set<Long> chunks = new HashSet<>();
    public final Map<Integer, Entity> entities = new LinkedHashMap<>();
    public ResourceKey<Level> dimension = OVERWORLD;
    public ResourceKey<DimensionType> dimensionType = ResourceKey.of("minecraft:dimension_type", "minecraft:overworld");
    public long gameTime, dayTime;
    public boolean raining;
    public float rainLevel, thunderLevel;
    public BlockPos spawn = new BlockPos(0, 64, 0);
    public float spawnAngle;
    private final GameRules rules = new GameRules();
    private final WorldBorder border = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final LevelLightEngine light = new LevelLightEngine();

    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        return state != null ? state : Blocks.AIR.defaultState();
    }

    /** Host-side: places a block; air removes it. */
    public void setBlock(BlockPos pos, BlockState state) {
        BlockPos at = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (state.m_60734_() == Blocks.AIR) blocks.remove(at); else blocks.put(at, state);
        chunks.add(ChunkPos.m_151388_(at));
    }

    /** Steps along the ray to the first solid block. */
    public BlockHitResult m_45547_(ClipContext clip) {
        Vec3 a = clip.from, b = clip.to;
        double length = a.m_82554_(b);
        // The ray is sampled every 0.02 blocks instead of Minecraft's exact cell-by-cell walk, so
        // a block corner crossed for less than one step can be missed.
        int steps = (int) Math.ceil(length / 0.02);
        BlockPos last = BlockPos.m_274561_(a.f_82479_, a.f_82480_, a.f_82481_);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * t, a.f_82480_ + (b.f_82480_ - a.f_82480_) * t,
                a.f_82481_ + (b.f_82481_ - a.f_82481_) * t);
            BlockPos at = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            // Only the collision shape counts here; the block and fluid choices given to
            // ClipContext are ignored, unlike Minecraft.
            if (!at.equals(last) && !m_8055_(at).m_60812_(this, at).m_83281_()) {
                Direction face = Direction.UP;
                // When the previous sample is not a face neighbour, as after a diagonal jump, the
                // face stays UP.
                for (Direction d : Direction.values()) if (at.m_121945_(d).equals(last)) face = d;
                // The hit is where the ray crosses that face.
                double plane, from, step;
                if (face.m_122429_() != 0) {
                    plane = at.m_123341_() + (face.m_122429_() > 0 ? 1 : 0); from = a.f_82479_; step = b.f_82479_ - a.f_82479_;
                } else if (face.m_122431_() != 0) {
                    plane = at.m_123343_() + (face.m_122431_() > 0 ? 1 : 0); from = a.f_82481_; step = b.f_82481_ - a.f_82481_;
                } else {
                    plane = at.m_123342_() + (face == Direction.UP ? 1 : 0); from = a.f_82480_; step = b.f_82480_ - a.f_82480_;
                }
                if (step != 0) {
                    double s = (plane - from) / step;
                    p = new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * s, a.f_82480_ + (b.f_82480_ - a.f_82480_) * s,
                        a.f_82481_ + (b.f_82481_ - a.f_82481_) * s);
                }
                return new BlockHitResult(p, face, at, false);
            }
            last = at;
        }
        // A miss always reports UP here, whereas Minecraft gives the direction nearest to from
        // minus to.
        return new BlockHitResult(b, Direction.UP, BlockPos.m_274561_(b.f_82479_, b.f_82480_, b.f_82481_), true);
    }

    public Entity m_6815_(int id) { return entities.get(id); }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && box.intersects(e.m_20191_()) && test.test(e)) out.add(e);
        }
        return out;
    }

    public Player m_46003_(UUID id) {
        for (Entity e : entities.values()) if (e instanceof Player p && id.equals(p.m_20148_())) return p;
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<DimensionType> m_220362_() { return dimensionType; }
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public GameRules m_46469_() { return rules; }
    public boolean m_46471_() { return raining; }
    /**
     * Ignores the partial tick; Minecraft blends the previous and current rain level with it, and
     * thunder likewise.
     */
    public float m_46722_(float partial) { return rainLevel; }
    public float m_46661_(float partial) { return thunderLevel; }
    public WorldBorder m_6857_() { return border; }
    public ChunkSource m_7726_() { return chunkSource; }
    public LevelLightEngine m_5518_() { return light; }
    public BlockPos m_220360_() { return spawn; }
    public float m_220361_() { return spawnAngle; }

    /** Host-side: one game tick for the level and its entities. */
    public void tick() {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) dayTime++;
        for (Entity e : new ArrayList<>(entities.values())) if (!e.m_213877_()) e.m_8119_();
    }
}
