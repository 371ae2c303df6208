// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): world drawing helpers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class LevelRenderer {
    // Emits the box's 12 edges as 24 line vertices; each edge's normal is its direction.
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
        PoseStack.Pose pose = poseStack.last();
        float x0 = (float) minX, y0 = (float) minY, z0 = (float) minZ;
        float x1 = (float) maxX, y1 = (float) maxY, z1 = (float) maxZ;
        for (int i = 0; i < 4; i++) {
            float a = (i & 1) == 0 ? y0 : y1, b = (i & 2) == 0 ? z0 : z1;
            edge(pose, consumer, x0, a, b, x1, a, b, 1.0F, 0.0F, 0.0F, red, green, blue, alpha);
        }
        for (int i = 0; i < 4; i++) {
            float a = (i & 1) == 0 ? x0 : x1, b = (i & 2) == 0 ? z0 : z1;
            edge(pose, consumer, a, y0, b, a, y1, b, 0.0F, 1.0F, 0.0F, red, green, blue, alpha);
        }
        for (int i = 0; i < 4; i++) {
            float a = (i & 1) == 0 ? x0 : x1, b = (i & 2) == 0 ? y0 : y1;
            edge(pose, consumer, a, b, z0, a, b, z1, 0.0F, 0.0F, 1.0F, red, green, blue, alpha);
        }
    }

    private static void edge(PoseStack.Pose pose, VertexConsumer consumer, float ax, float ay, float az, float bx, float by, float bz,
            float nx, float ny, float nz, float red, float green, float blue, float alpha) {
        consumer.addVertex(pose, ax, ay, az).setColor(red, green, blue, alpha).setNormal(pose, nx, ny, nz);
        consumer.addVertex(pose, bx, by, bz).setColor(red, green, blue, alpha).setNormal(pose, nx, ny, nz);
    }
}
