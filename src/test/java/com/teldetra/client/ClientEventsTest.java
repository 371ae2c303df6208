/*
 * Checks that a frame draws the wand's finished selection and its pending first corner as boxes.
 * RecordingBuffers captures every vertex of a render, boxes() turns each run of 24 vertices into
 * its two corners, and box() gives the expected corners relative to the player's eye.
 */
package com.teldetra.client;

import static org.junit.jupiter.api.Assertions.assertEquals;


import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientEventsTest {
    @TempDir
    Path gameDir;

    /**
     * The corners of each box drawn: the smallest and largest of its 24 line ends.
     */
    private static List<List<Float>> boxes(List<float[]> vertices) {
        List<List<Float>> boxes = new ArrayList<>();
        // 24 vertices make one box, 12 edges with two ends each; a trailing group shorter than 24
        // is dropped.
        for (int start = 0; start + 24 <= vertices.size(); start += 24) {
            float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            // -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float and
            // would break the max for negative coordinates.
            float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (float[] vertex : vertices.subList(start, start + 24)) {
                for (int axis = 0; axis < 3; axis++) {
                    min[axis] = Math.min(min[axis], vertex[axis]);
                    max[axis] = Math.max(max[axis], vertex[axis]);
                }
            }
            boxes.add(List.of(min[0], min[1], min[2], max[0], max[1], max[2]));
        }
        return boxes;
    }

    @Test
    void renderDrawsEachSelectionAndThePendingCorner() throws Exception {
        Main game = new Main(gameDir);
        RecordingBuffers buffers = RecordingBuffers.install(game);
        game.execute("give teldetra:selection_wand");
        game.execute("useon 0 64 0");
        game.execute("useon 2 66 3");
        game.execute("render");
        List<List<Float>> selectionOnly = boxes(buffers.vertices);
        // Cleared so that the second render's boxes are counted on their own.
        buffers.vertices.clear();
        // A lone new corner is pending and is drawn as one block, 10..11 on each axis.
        game.execute("useon 10 70 10");
        game.execute("render");
        // The camera sits at the player's eye, so each box is drawn relative to it.
        float[] eye = {(float) game.minecraft.player.getEyePosition().x, (float) game.minecraft.player.getEyePosition().y,
                (float) game.minecraft.player.getEyePosition().z};
        // Corners 0,64,0 and 2,66,3 give a box out to the blocks' far faces, 3,67,4.
        assertEquals(List.of(box(0, 64, 0, 3, 67, 4, eye)), selectionOnly);
        // The selection's box comes before the pending corner's box in the drawing order.
        assertEquals(List.of(box(0, 64, 0, 3, 67, 4, eye), box(10, 70, 10, 11, 71, 11, eye)), boxes(buffers.vertices));
    }

    private static List<Float> box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float[] eye) {
        return List.of(minX - eye[0], minY - eye[1], minZ - eye[2], maxX - eye[0], maxY - eye[1], maxZ - eye[2]);
    }
}
