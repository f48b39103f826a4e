/*
 * Tests moving a clip as bytes. canonicalBytes serializes the clip, sha256 names those bytes,
 * split cuts them into chunks that ChunkAssembly puts back together, and check verifies the bytes
 * against hash and length and parses the clip back. sameMotion compares two clips by their motion
 * alone, ignoring id and name.
 */
package com.zalletor.core.delivery;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ClipDeliveryTest {

    /** A clip long enough to take several chunks. */
    private static AnimationClip bigClip() {
        AnimationClip clip = new AnimationClip("big", "Big", 20f, 20f, true);
        // 400 keys a twentieth of a second apart, with pitch cycling from 0 to 89 degrees.
        for (int i = 0; i < 400; i++) {
            Transform t = new Transform();
            t.setRotationDegrees(i % 90, 0f, 0f);
            clip.getTrack(BoneType.RIGHT_ARM).addOrUpdateKeyframe(i / 20f, t, null);
        }
        return clip;
    }

    @Test
    void aSplitClipReassemblesAndPassesItsCheck() {
        byte[] bytes = ClipDelivery.canonicalBytes(bigClip());
        String hash = ClipDelivery.sha256(bytes);
        List<byte[]> chunks = ClipDelivery.split(bytes);
        assertTrue(chunks.size() > 1);

        ChunkAssembly a = ChunkAssembly.offered(hash, bytes.length, bytes.length, 0L);
        ChunkAssembly.Result last = null;
        // Chunks arrive in index order, and only the last result is kept, which should report
        // COMPLETE once every index has been accepted.
        for (int i = 0; i < chunks.size(); i++) last = a.accept(i, chunks.size(), chunks.get(i), 0L);

        assertEquals(ChunkAssembly.Result.COMPLETE, last);
        assertTrue(ClipDelivery.check(a.bytes(), hash, bytes.length).ok());
    }

    @Test
    void aClipThatCameBackUnderAnotherNameIsTheSameMotionAndAMovedKeyIsNot() {
        AnimationClip clip = bigClip();
        byte[] bytes = ClipDelivery.canonicalBytes(clip);
        AnimationClip back = ClipDelivery.check(bytes, ClipDelivery.sha256(bytes), bytes.length).clip();
        back.setId("copy");
        back.setName("Copy");
        assertTrue(ClipDelivery.sameMotion(clip, back));

        // Moving one key by 0.05 seconds is enough for the clips to count as different motion.
        back.getTrack(BoneType.RIGHT_ARM).getKeyframes().get(3).time += 0.05f;
        assertFalse(ClipDelivery.sameMotion(clip, back));
    }
}
