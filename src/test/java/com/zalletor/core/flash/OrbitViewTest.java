package com.zalletor.core.flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class OrbitViewTest {

    @Test
    void aViewRebuiltFromItsOwnEyeIsTheSameView() {
        OrbitView view = OrbitView.framing(OrbitView.Preset.RIGHT, 10, 64, -5, 30);
        double[] eye = view.eye();
        OrbitView back = OrbitView.fromEye(eye[0], eye[1], eye[2], view.yaw(), view.pitch(), view.distance());
        assertArrayEquals(new double[]{view.focusX(), view.focusY(), view.focusZ(), view.yaw(), view.pitch()},
                new double[]{back.focusX(), back.focusY(), back.focusZ(), back.yaw(), back.pitch()}, 1e-9);
    }
}
