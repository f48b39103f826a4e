package com.zalletor.client.model;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.builders.CubeDefinition;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.core.Direction;

final class LimbSplitter {
    /** Faces of the hand-end cap cube, and of the sides cube. */
    static final Set<Direction> HAND_END_ONLY = EnumSet.of(Direction.UP);
    /**
     * The cap cube draws only UP and the sides cube draws the other five faces, so each face is
     * drawn once.
     */
    static final Set<Direction> EVERYTHING_BUT_HAND_END = EnumSet.complementOf(EnumSet.of(Direction.UP));

    /** Texture rows between the parent's sides and the lower half's sides. */
    private static final float LOWER_HALF_V_OFFSET = 6.0F;

    private LimbSplitter() {}

    /**
     * The lower half of a limb, as two cubes of the same size: one for the sides, textured from
     * {@link #LOWER_HALF_V_OFFSET} rows further down the skin, and one for the hand-end cap,
     * textured at the parent's own offset.
     */
    static CubeListBuilder lowerSegment(int texU, int texV, float boxX, float width,
            CubeDeformation deformation, boolean mirror) {
        // Both cubes share position and size. The builder's own list stays empty, so only these
        // two are built. For example, texV 16 textures the sides from 22 and the cap from 16.
        Cubes sides = new Cubes();
        sides.add(new CubeDefinition(
                null, texU, sidesTexV(texV), boxX, 0, -2, width, 6.0F, 4,
                deformation, mirror, 1, 1, EVERYTHING_BUT_HAND_END));
        sides.add(new CubeDefinition(
                null, texU, handEndCapTexV(texV), boxX, 0, -2, width, 6.0F, 4,
                deformation, mirror, 1, 1, HAND_END_ONLY));
        return sides;
    }

    static float sidesTexV(float parentTexV) {
        return parentTexV + LOWER_HALF_V_OFFSET;
    }

    static float handEndCapTexV(float parentTexV) {
        return parentTexV;
    }

    /** Builder that appends extra, face-filtered cubes to its own list. */
    private static final class Cubes extends CubeListBuilder {
        private final List<CubeDefinition> extra = new ArrayList<>();

        void add(CubeDefinition cube) {
            extra.add(cube);
        }

        @Override
        public List<CubeDefinition> m_171557_() {
            // Builds a new list on each call, with the builder's own cubes first and then the
            // extras in insertion order.
            return ImmutableList.<CubeDefinition>builder()
                    .addAll(super.m_171557_())
                    .addAll(extra)
                    .build();
        }
    }
}
