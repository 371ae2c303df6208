// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): GPU state calls (no GPU here; only the matrices are kept).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();

    /**
     * This is empty, like the other void state calls here, while the real ones change GPU state.
     */
    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void clear(int mask, boolean onOsx) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void setupGui3DDiffuseLighting(Vector3f light0, Vector3f light1) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
    }

    /**
     * The sorting argument is ignored here, while the real call also stores it.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
    }
}
