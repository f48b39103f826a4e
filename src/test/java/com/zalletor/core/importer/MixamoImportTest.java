/*
 * Builds a small COLLADA document in memory, reads it with ColladaFile, imports it through
 * MixamoImport and checks the resulting clip. The document has a hips joint carrying a two-key
 * transform channel, with every other required joint nested inside it, and the test expects that
 * channel to drive the ROOT track.
 */
package com.zalletor.core.importer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.model.BoneType;

class MixamoImportTest {

    /**
     * Read row by row, as COLLADA writes matrices, this is no rotation and a translation of -1
     * along Y.
     */
    private static final String DROP = "1 0 0 0 0 1 0 -1 0 0 1 0 0 0 0 1";

    /** Every required joint under the hips, named as Mixamo names them, with ids as Mixamo writes them. */
    private static String file() {
        StringBuilder nodes = new StringBuilder();
        for (String joint : MixamoImport.REQUIRED) {
            // Hips is written as the outer node below, so the loop only adds its children.
            if (joint.equals("Hips")) continue;
            nodes.append("<node id=\"mixamorig_").append(joint).append("\" name=\"mixamorig:").append(joint)
                .append("\" type=\"JOINT\"><matrix>").append(DROP).append("</matrix></node>");
        }
        return "<COLLADA><asset><up_axis>Y_UP</up_axis></asset><library_animations><animation>"
            + "<source id=\"t\"><float_array>0 1</float_array></source>"
            + "<source id=\"m\"><float_array>1 0 0 0 0 1 0 3 0 0 1 0 0 0 0 1 "
            + "0 0 1 0 0 1 0 3 -1 0 0 0 0 0 0 1</float_array></source>"
            + "<sampler><input semantic=\"INPUT\" source=\"#t\"/><input semantic=\"OUTPUT\" source=\"#m\"/></sampler>"
            + "<channel target=\"mixamorig_Hips/transform\"/></animation></library_animations>"
            + "<library_visual_scenes><visual_scene><node id=\"mixamorig_Hips\" name=\"mixamorig:Hips\" type=\"JOINT\">"
            + "<matrix>1 0 0 0 0 1 0 3 0 0 1 0 0 0 0 1</matrix>" + nodes + "</node></visual_scene></library_visual_scenes></COLLADA>";
    }

    @Test
    void aMixamoFileTurnsItsHipsAsTheChannelsThatTargetTheirIds() throws Exception {
        AnimationClip clip = MixamoImport.importCollada(
            ColladaFile.read(new ByteArrayInputStream(file().getBytes(StandardCharsets.UTF_8))), "turn");

        assertEquals(1f, clip.getDuration(), 1e-6);
        assertFalse(clip.isLoop());
        float start = clip.getTrack(BoneType.ROOT).evaluate(0f).rotation.angle();
        float end = clip.getTrack(BoneType.ROOT).evaluate(1f).rotation.angle();
        // The rotation angle goes from 0 to 90 degrees across the two keys.
        assertEquals(90, Math.toDegrees(Math.abs(end - start)), 0.5);
    }
}
