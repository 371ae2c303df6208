/*
 * Screen listing .ess files available for import. Local files from the client export folder come
 * first, followed by file names the server sent in JSON. It draws a scrollable list of
 * fixed-height rows and two buttons, and hit-tests clicks with the same layout arithmetic as
 * rendering. Choosing a local file parses it on the client and sends the selection JSON to the
 * server. Choosing a server file sends only its name; both send an "import_ess" action and close
 * the screen.
 */
package com.teldetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldetra.data.DiagramDataCodec;
import com.teldetra.data.MainSelection;
import com.teldetra.data.SelectionStorage;
import com.teldetra.export.EssExporter;
import com.teldetra.network.payload.DiagramActionPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ImportEssScreen extends Screen {
    /**
     * Resolved to text once in the constructor, so a language change while the screen is open
     * doesn't update it.
     */
    private final String directoryLabel;
    /**
     * Ordered with sorted local files first, then server names in the order received; scrolling
     * and clicks rely on this order.
     */
    private final List<EssEntry> files = new ArrayList<>();
    /**
     * Pixel offset of the list, kept between 0 and the maximum computed in mouseScrolled.
     */
    private int scroll;

    public ImportEssScreen(String json) {
        super(Component.translatable("screen.teldetra.import"));
        // A payload that isn't a JSON object throws here, and the caller logs it instead of
        // opening the screen.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        String clientDirectory = SelectionStorage.exportDirectory().getFileName().toString();
        // Accepts either "serverDirectory" or the older-style "directory" key; if neither is
        // present, get returns null and this throws.
        String serverDirectory = root.has("serverDirectory") ? root.get("serverDirectory").getAsString() : root.get("directory").getAsString();
        // A missing flag counts as enabled, so payloads without it still list server files.
        boolean serverEnabled = !root.has("serverEnabled") || root.get("serverEnabled").getAsBoolean();
        this.directoryLabel = tr("screen.teldetra.import.directories",
                clientDirectory,
                serverEnabled ? serverDirectory : tr("screen.teldetra.import.server_disabled"));
        loadLocalFiles();
        // getAsJsonArray yields null when neither key exists, which the null check below
        // tolerates.
        JsonArray serverFiles = root.has("serverFiles") ? root.getAsJsonArray("serverFiles") : root.getAsJsonArray("files");
        if (serverEnabled && serverFiles != null) {
            for (JsonElement element : serverFiles) {
                files.add(new EssEntry(Source.SERVER, element.getAsString()));
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The panel is 360 wide and centered, with 36 pixels kept free above and below.
        int panelX = width / 2 - 180;
        int panelY = 36;
        int panelW = 360;
        int panelH = height - 72;
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF8F4E3C6);
        graphics.renderOutline(panelX, panelY, panelW, panelH, 0xFF7B5A2E);
        graphics.drawCenteredString(font, tr("screen.teldetra.import"), width / 2, panelY + 12, 0xFF4C3218);
        graphics.drawString(font, directoryLabel, panelX + 12, panelY + 32, 0xFF6B5533, false);

        if (files.isEmpty()) {
            graphics.drawCenteredString(font, tr("screen.teldetra.import.no_files"), width / 2, panelY + 70, 0xFF4C3218);
        } else {
            // Rows start 58 pixels below the panel top and step by 26: 22 for the row plus a
            // 4-pixel gap.
            int y = panelY + 58 - scroll;
            for (EssEntry entry : files) {
                // Only rows lying wholly inside the list area are drawn. With height 300 the area
                // is y 94 to 208, so rows starting at 94 up to 186 show.
                if (isVisibleRow(y, panelY, panelH)) {
                    boolean hovered = mouseX >= panelX + 12 && mouseX < panelX + panelW - 12 && mouseY >= y && mouseY < y + 22;
                    graphics.fill(panelX + 12, y, panelX + panelW - 12, y + 22, hovered ? 0xFFFFD37A : 0xFFE7D2A7);
                    graphics.renderOutline(panelX + 12, y, panelW - 24, 22, 0xFF7B5A2E);
                    graphics.drawString(font, entry.displayName(), panelX + 18, y + 7, 0xFF3C2814, false);
                }
                y += 26;
            }
        }

        int buttonY = buttonY(panelY, panelH);
        drawButton(graphics, refreshButtonX(panelX), buttonY, tr("screen.teldetra.import.refresh"));
        drawButton(graphics, openButtonX(panelX), buttonY, tr("screen.teldetra.import.open_directory"));
        graphics.drawCenteredString(font, tr("screen.teldetra.import.hint"), width / 2, panelY + panelH - 20, 0xFF6B5533);
        // Called last so any widgets added by the base class draw above the custom panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, String label) {
        graphics.fill(x, y, x + 94, y + 20, 0xFFE7D2A7);
        graphics.renderOutline(x, y, 94, 20, 0xFF7B5A2E);
        graphics.drawCenteredString(font, label, x + 47, y + 6, 0xFF3C2814);
    }

    private static boolean isVisibleRow(int y, int panelY, int panelH) {
        // The top bound stops scrolled-up rows from overlapping the header, and the bottom bound
        // keeps rows off the buttons.
        return y >= panelY + 58 && y + 22 <= listBottom(panelY, panelH);
    }

    private static int listBottom(int panelY, int panelH) {
        // Leaves 56 pixels at the panel bottom for the buttons and the hint line.
        return panelY + panelH - 56;
    }

    private static int buttonY(int panelY, int panelH) {
        return panelY + panelH - 48;
    }

    private static int refreshButtonX(int panelX) {
        return panelX + 12;
    }

    private static int openButtonX(int panelX) {
        return panelX + 112;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Left empty so no dimming or blur is drawn behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons fall through to default handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        int panelX = width / 2 - 180;
        int panelY = 36;
        int panelW = 360;
        int panelH = height - 72;
        int buttonY = buttonY(panelY, panelH);
        if (inRect(mouseX, mouseY, refreshButtonX(panelX), buttonY, 94, 20)) {
            // Refresh asks the server for a new listing; the updated list arrives as a fresh
            // import payload and screen.
            PacketDistributor.sendToServer(new DiagramActionPayload("refresh_import", "{}"));
            return true;
        }
        if (inRect(mouseX, mouseY, openButtonX(panelX), buttonY, 94, 20)) {
            openDirectory();
            return true;
        }

        // Repeats the render layout exactly, so a click lands on the row drawn under the cursor
        // and hidden rows can't be clicked.
        int y = panelY + 58 - scroll;
        for (EssEntry entry : files) {
            if (isVisibleRow(y, panelY, panelH) && mouseX >= panelX + 12 && mouseX < panelX + panelW - 12 && mouseY >= y && mouseY < y + 22) {
                importEntry(entry);
                return true;
            }
            y += 26;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void importEntry(EssEntry entry) {
        JsonObject json = new JsonObject();
        json.addProperty("source", entry.source().id);
        json.addProperty("file", entry.file);
        // Local files are read on the client because the server can't see them; the parsed
        // selection travels inside the payload.
        if (entry.source() == Source.CLIENT) {
            try {
                MainSelection selection = EssExporter.importSelection(entry.file);
                json.addProperty("selection", DiagramDataCodec.toJson(selection));
            } catch (IOException | RuntimeException exception) {
                // On a read or parse failure the screen stays open and nothing is sent.
                showImportError(exception);
                return;
            }
        }
        PacketDistributor.sendToServer(new DiagramActionPayload("import_ess", DiagramDataCodec.GSON.toJson(json)));
        onClose();
    }

    /**
     * Creates the export folder if it is missing; an I/O error is ignored, leaving only the
     * entries added so far.
     */
    private void loadLocalFiles() {
        Path directory = SelectionStorage.exportDirectory();
        try {
            Files.createDirectories(directory);
            try (Stream<Path> stream = Files.list(directory)) {
                // The file-name filter is case-sensitive, so ".ESS" files aren't listed; names are
                // sorted by path order.
                stream.filter(path -> path.getFileName().toString().endsWith(".ess"))
                        .sorted()
                        .forEach(path -> files.add(new EssEntry(Source.CLIENT, path.getFileName().toString())));
            }
        } catch (IOException ignored) {
        }
    }

    private void showImportError(Exception exception) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable("message.teldetra.import_ess_failed", String.valueOf(exception.getMessage())),
                    true
            );
        }
    }

    private void openDirectory() {
        try {
            Path directory = SelectionStorage.exportDirectory().toAbsolutePath().normalize();
            Files.createDirectories(directory);
            Util.getPlatform().openPath(directory);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static boolean inRect(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int panelY = 36;
        int panelH = height - 72;
        // Viewport is the list area height, floored at 1. With height 300 it is 208 - 94 = 114.
        int viewportHeight = Math.max(1, listBottom(panelY, panelH) - (panelY + 58));
        // Ten files span 260 pixels, so maxScroll = 260 - 114 = 146; a list that fits gives 0.
        int maxScroll = Math.max(0, files.size() * 26 - viewportHeight);
        // Each wheel notch moves 18 pixels. Scrolling up (positive scrollY) lowers the offset, and
        // the result is clamped to 0..maxScroll.
        this.scroll = Math.max(0, Math.min(maxScroll, this.scroll - (int) Math.round(scrollY * 18.0D)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The id is the "source" value sent with the import action; the key labels the row.
     */
    private enum Source {
        CLIENT("client", "screen.teldetra.import.source.client"),
        SERVER("server", "screen.teldetra.import.source.server");

        private final String id;
        private final String translationKey;

        Source(String id, String translationKey) {
            this.id = id;
            this.translationKey = translationKey;
        }
    }

    private record EssEntry(Source source, String file) {
        /**
         * Formats the row label through the source's translation key with the file name as its
         * argument.
         */
        private String displayName() {
            return tr(source.translationKey, file);
        }
    }
}
