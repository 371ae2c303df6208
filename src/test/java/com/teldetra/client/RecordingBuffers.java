/*
 * Replaces the game's render buffers with a recorder. It hands itself out as the consumer for
 * every render type and keeps each vertex, so a test can clear the vertices, render a frame and
 * read back what was drawn. Texture coordinates and normals are ignored.
 */
package com.teldetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;

/**
 * Takes the place of the game's buffer source and keeps every vertex drawn through it, as
 * {x, y, z, argb}.
 */
final class RecordingBuffers extends MultiBufferSource.BufferSource implements VertexConsumer {
    final List<float[]> vertices = new ArrayList<>();

    static RecordingBuffers install(Main game) {
        RecordingBuffers buffers = new RecordingBuffers();
        // Wrapping itself in RenderBuffers sends the game's drawing through this instance.
        game.minecraft.setRenderBuffers(new RenderBuffers(buffers));
        return buffers;
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // One consumer for every render type, so the list keeps the calls of all of them in
        // drawing order.
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // The colour slot starts at 0 until setColor fills it.
        vertices.add(new float[] {x, y, z, 0});
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Must follow addVertex, since it writes into the last vertex. Red 255, green 85, blue 85
        // and alpha 255 pack to 0xFFFF5555. The int is stored as a float, and comparing it with an
        // int constant converts that constant the same way.
        vertices.getLast()[3] = alpha << 24 | red << 16 | green << 8 | blue;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
