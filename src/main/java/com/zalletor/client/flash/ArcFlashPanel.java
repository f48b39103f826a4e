/*
 * Lists scene files and recording files from two directories as one scrollable list, scenes first
 * and each kind newest first, and draws each row with Open, Rename and Delete buttons. refresh
 * rebuilds the list and clamps the scroll. render and mouseClicked use the same geometry helpers
 * with the current scroll, so the rectangles that are hit-tested are the ones that were drawn.
 * Renaming goes through the InlineEdit field: a press starts it, key and character input feed it,
 * and commitRename either rewrites the scene's inner name or moves the recording file and repoints
 * the scenes that use it. Opening and deleting ask the Host for confirmation, and results are
 * reported through Host.message.
 */
package com.zalletor.client.flash;

import com.zalletor.client.screen.theme.InlineEdit;
import com.zalletor.core.flash.FlashFile;
import com.zalletor.core.flash.SceneFile;
import com.zalletor.forge.ForgePaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The library of things to edit, scenes and recordings in one list, each
 * row with open, rename and delete. Holds only UI state; confirmations and
 * messages are delegated to the host, which has the screen.
 */
public final class ArcFlashPanel {

    /** Things the panel needs from where it lives. */
    public interface Host {
        /** Opens a confirm dialog; runs {@code next} only if confirmed. */
        void confirm(String title, String message, String confirmLabel, Runnable next);

        /** A short message after the panel's own action. */
        void message(String text);
    }

    /**
     * Pitch of one row in pixels; rows are drawn 2 px shorter (22), which leaves a gap between
     * them, and visibleRows divides the list height by this.
     */
    private static final int ROW_H = 24;
    private static final int BUTTON_W = 44;
    private static final int BUTTON_H = 13;
    /**
     * Space above the list for the title, the two hint lines and the header line, which is drawn
     * at HEADER_H - 12.
     */
    private static final int HEADER_H = 64;

    private final Host host;

    /**
     * scene decides how rename, open and delete treat the file; unfinished colours the detail line
     * orange and is also set for unreadable scenes and scenes whose recording is missing.
     */
    private record Item(File file, String name, String detail, boolean unfinished, boolean scene) {}

    /**
     * Holds scenes and recordings together, in display order; refreshRecordings replaces it as a
     * whole.
     */
    private List<Item> recordings = List.of();
    /**
     * Index of the first visible row; refresh and mouseScrolled keep it inside the list.
     */
    private int scroll = 0;

    /** Which row is being renamed, and its text. */
    private final InlineEdit rename = new InlineEdit();

    // A second press on the same row within DOUBLE_CLICK_MS opens it.
    private File lastPressed = null;
    /**
     * Time of the press stored in lastPressed, compared against DOUBLE_CLICK_MS on the next press.
     */
    private long lastPressedAt = 0L;
    private static final long DOUBLE_CLICK_MS = 400L;

    public ArcFlashPanel(Host host) {
        this.host = host;
    }

    /** Re-reads the list from disk. */
    public void refresh() {
        List<Item> items = new ArrayList<>();
        SimpleDateFormat date = new SimpleDateFormat("d MMM, HH:mm");

        // Scenes first, newest first.
        File[] sceneFiles = ForgePaths.getSceneDirectory().listFiles(
                (dir, name) -> name.endsWith(".arcscene.json"));
        // listFiles gives null when the directory is missing or unreadable, and then no scenes are
        // listed.
        if (sceneFiles != null) {
            Arrays.sort(sceneFiles,
                    Comparator.comparingLong(File::lastModified).reversed());
            for (File file : sceneFiles) {
                // File name without the suffix, for example "Harbour.arcscene.json" gives
                // "Harbour"; it is shown only if the file cannot be parsed.
                String fallback = file.getName().substring(0,
                        file.getName().length() - ".arcscene.json".length());
                String name = fallback;
                String detail;
                boolean broken = false;
                try {
                    SceneFile sf = SceneFile.parse(Files.readString(file.toPath()));
                    name = sf.name;
                    // A scene whose recording file no longer exists stays listed, with "(missing)"
                    // and the orange detail colour.
                    boolean hasTape = FlashScene.recordingOf(sf).exists();
                    broken = !hasTape;
                    detail = "Scene on " + sf.recordingFile + (hasTape ? "" : " (missing)")
                            + "  ·  " + sf.actors.size() + " character"
                            + (sf.actors.size() == 1 ? "" : "s") + ", "
                            + sf.props.size() + " prop" + (sf.props.size() == 1 ? "" : "s");
                } catch (IOException | RuntimeException e) {
                    // A read or parse failure still adds the row, so the file can at least be
                    // deleted from the list.
                    detail = "Scene, unreadable: " + e.getMessage();
                    broken = true;
                }
                items.add(new Item(file, name,
                        detail + "  ·  " + date.format(new Date(file.lastModified())),
                        broken, true));
            }
        }

        refreshRecordings(items, date);
    }

    /** Adds the recordings after the scenes and stores the list. */
    private void refreshRecordings(List<Item> items, SimpleDateFormat date) {
        // Both finished ".arcrec" files and partly written ".arcrec.part" files are listed.
        File[] files = ForgePaths.getRecordingDirectory().listFiles(
                (dir, name) -> name.endsWith(".arcrec") || name.endsWith(".arcrec.part"));
        if (files != null) {
            Arrays.sort(files,
                    Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                boolean torn = file.getName().endsWith(".part");
                // Cuts at the first ".arcrec", so "take1.arcrec" and "take1.arcrec.part" both show
                // as "take1".
                String name = file.getName().substring(0, file.getName().indexOf(".arcrec"));
                String length;
                boolean unfinished = torn;
                try {
                    FlashFile.Summary s = FlashFile.peek(file.toPath());
                    // A recording is unfinished if it is a .part file or its summary says it is
                    // incomplete; only a complete one shows its length as a clock.
                    unfinished |= !s.complete();
                    length = s.complete() ? FlashHud.clock(s.lengthTicks()) : "unfinished";
                } catch (IOException e) {
                    // An unreadable file keeps unfinished as set by its suffix alone.
                    length = "unreadable";
                }
                // For example, 3,145,728 bytes gives "3.0 MB".
                String size = String.format("%.1f MB", file.length() / (1024.0 * 1024.0));
                items.add(new Item(file, name,
                        "Recording  ·  " + length + "  ·  " + size + "  ·  "
                                + date.format(new Date(file.lastModified())),
                        unfinished, false));
            }
        }
        recordings = items;
        // Clamps the scroll after the list changes size: 4 items with scroll 7 give 3, and an
        // empty list gives min(scroll, -1), which max raises to 0.
        scroll = Math.max(0, Math.min(scroll, recordings.size() - 1));
    }

    // ----- geometry -----------------------------------------------------------

    private static int[] listRect(int sx, int sy, int panelW, int panelH) {
        // Returns {x, y, width, height}: an 8 px inset on the sides and bottom, starting below the
        // header.
        return new int[] { sx + 8, sy + HEADER_H, panelW - 16, panelH - HEADER_H - 8 };
    }

    private static int visibleRows(int[] list) {
        // For example, panelH 300 leaves a list 228 px high, and 228 / 24 gives 9 rows; the result
        // is at least 1 even when the list is shorter than a row.
        return Math.max(1, list[3] / ROW_H);
    }

    private int[] rowRect(int[] list, int index) {
        // The y offset counts from scroll, so the first visible index lands at the list top.
        return new int[] { list[0], list[1] + (index - scroll) * ROW_H, list[2], ROW_H - 2 };
    }

    private static int[] openRect(int[] row) {
        // The three buttons sit at the right end of the row, 44 px wide with 4 px gaps: Open at
        // width-144, Rename at width-96 and Delete at width-48, centred vertically, so (22-13)/2
        // gives 4 px.
        return new int[] { row[0] + row[2] - BUTTON_W * 3 - 12, row[1] + (row[3] - BUTTON_H) / 2, BUTTON_W, BUTTON_H };
    }
    private static int[] renameRect(int[] row) {
        return new int[] { row[0] + row[2] - BUTTON_W * 2 - 8, row[1] + (row[3] - BUTTON_H) / 2, BUTTON_W, BUTTON_H };
    }
    private static int[] deleteRect(int[] row) {
        return new int[] { row[0] + row[2] - BUTTON_W - 4, row[1] + (row[3] - BUTTON_H) / 2, BUTTON_W, BUTTON_H };
    }

    private static boolean in(int[] r, int mx, int my) {
        // Half-open bounds, so a point on the right or bottom edge falls outside.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    // ----- drawing ------------------------------------------------------------

    public void render(GuiGraphics g, Font font, int mouseX, int mouseY,
                       int sx, int sy, int panelW, int panelH) {
        // Panel background, with a 2 px accent stripe along the top.
        g.m_280509_(sx, sy, sx + panelW, sy + panelH, 0xFF202024);
        g.m_280509_(sx, sy, sx + panelW, sy + 2, 0xFFFF6B5A);

        int pad = 8;
        g.m_280056_(font, "Arc Flash", sx + pad, sy + 8, 0xFFFF6B5A, false);
        g.m_280056_(font, "Record in the game with R (5 minutes at most), or /arc record start.",
                sx + pad, sy + 8 + 14, 0xFF9A9AA4, false);
        g.m_280056_(font, "Open a recording to edit inside it. Your world is saved and left first.",
                sx + pad, sy + 8 + 25, 0xFF9A9AA4, false);

        // While recording, the header shows the recording's name and elapsed clock in red instead
        // of the item count.
        String header = FlashRecorder.isRecording()
                ? "Recording " + FlashRecorder.name() + "  " + FlashHud.clock(FlashRecorder.ticks())
                : "Scenes and recordings (" + recordings.size() + ")";
        g.m_280056_(font, header, sx + pad, sy + HEADER_H - 12,
                FlashRecorder.isRecording() ? 0xFFFF3333 : 0xFFE6E6EA, false);

        int[] list = listRect(sx, sy, panelW, panelH);
        // With no items, only a centred placeholder is drawn, and none of the rows, buttons or
        // scroll markers.
        if (recordings.isEmpty()) {
            String none = "Nothing recorded yet.";
            g.m_280056_(font, none, list[0] + (list[2] - font.m_92895_(none)) / 2, list[1] + 12, 0xFF5A5A62, false);
            return;
        }

        int rows = visibleRows(list);
        // Draws only the window from scroll to scroll + rows, stopping early at the end of the
        // list.
        for (int index = scroll; index < Math.min(recordings.size(), scroll + rows); index++) {
            Item rec = recordings.get(index);
            int[] row = rowRect(list, index);
            boolean over = in(row, mouseX, mouseY);
            g.m_280509_(row[0], row[1], row[0] + row[2], row[1] + row[3], over ? 0xFF2C2C33 : 0xFF2A2A30);

            // Name and detail text are clipped to the width that ends 8 px left of the Open
            // button.
            int nameRight = openRect(row)[0] - 8;
            // The row being renamed shows the edit field in place of its name.
            if (rename.editing(rec.file())) {
                rename.render(g, font, row[0] + pad - 3, row[1] + 1, nameRight - row[0] - pad, 11);
            } else {
                g.m_280056_(font, font.m_92834_(rec.name(), nameRight - row[0] - pad),
                        row[0] + pad, row[1] + 3, 0xFFE6E6EA, false);
            }
            g.m_280056_(font, font.m_92834_(rec.detail(), nameRight - row[0] - pad),
                    row[0] + pad, row[1] + 13, rec.unfinished() ? 0xFFFF8A5B : 0xFF9A9AA4, false);

            button(g, font, openRect(row), "Open", mouseX, mouseY, 0xFFFF6B5A);
            // The Rename button reads "Done" while its row is being edited, and pressing it then
            // commits.
            button(g, font, renameRect(row), rename.editing(rec.file()) ? "Done" : "Rename", mouseX, mouseY, 0xFFFF6B5A);
            button(g, font, deleteRect(row), "Delete", mouseX, mouseY, 0xFFFF8A5B);
        }
        if (scroll > 0) {
            g.m_280056_(font, "▲", list[0] + list[2] - 8, list[1] - 10, 0xFF9A9AA4, false);
        }
        // For example, 15 items with scroll 3 and 9 visible rows draw "▼ 3 more" below the last
        // row.
        if (scroll + rows < recordings.size()) {
            String more = "▼ " + (recordings.size() - scroll - rows) + " more";
            g.m_280056_(font, more, list[0] + list[2] - 60, list[1] + rows * ROW_H, 0xFF9A9AA4, false);
        }
    }

    private static void button(GuiGraphics g, Font font, int[] r, String label, int mouseX, int mouseY, int accent) {
        boolean over = in(r, mouseX, mouseY);
        g.m_280509_(r[0], r[1], r[0] + r[2], r[1] + r[3], over ? 0xFF33333C : 0xFF202024);
        // A 1 px accent line along the bottom edge, in the colour passed for each button.
        g.m_280509_(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3], accent);
        g.m_280056_(font, label, r[0] + (r[2] - font.m_92895_(label)) / 2, r[1] + (r[3] - 7) / 2,
                over ? 0xFFE6E6EA : 0xFF9A9AA4, false);
    }

    // ----- input --------------------------------------------------------------

    /** Whether the press was inside the panel and consumed. */
    public boolean mouseClicked(int mouseX, int mouseY, int sx, int sy, int panelW, int panelH) {
        // Presses outside the panel are not consumed, so the screen can handle them.
        if (!(mouseX >= sx && mouseX < sx + panelW && mouseY >= sy && mouseY < sy + panelH)) {
            return false;
        }
        int[] list = listRect(sx, sy, panelW, panelH);
        int rows = visibleRows(list);
        // Walks the same visible window as render, so the hit rows are the drawn rows.
        for (int index = scroll; index < Math.min(recordings.size(), scroll + rows); index++) {
            int[] row = rowRect(list, index);
            Item rec = recordings.get(index);
            // Only the row under the mouse handles the press.
            if (!in(row, mouseX, mouseY)) {
                continue;
            }
            // Rename is checked first and toggles between starting and committing the edit.
            if (in(renameRect(row), mouseX, mouseY)) {
                if (rename.editing(rec.file())) commitRename(); else startRename(rec);
                return true;
            }
            // Clicks on the row's own editing field are left to the field;
            // anywhere else finishes an open rename first.
            if (rename.editing(rec.file()) && in(row, mouseX, mouseY)) {
                // While this row is being renamed, any other press on the row, Open and Delete
                // included, is consumed here with no action.
                return true;
            }
            // A press on another row, or on a button, ends any open rename without saving it.
            rename.stop();
            if (in(openRect(row), mouseX, mouseY)) {
                open(rec);
                return true;
            }
            if (in(deleteRect(row), mouseX, mouseY)) {
                delete(rec);
                return true;
            }
            if (in(row, mouseX, mouseY)) {
                long now = System.currentTimeMillis();
                // A second press on the same file within 400 ms opens it and clears lastPressed,
                // so a third press starts a new pair.
                if (rec.file().equals(lastPressed) && now - lastPressedAt < DOUBLE_CLICK_MS) {
                    lastPressed = null;
                    open(rec);
                } else {
                    lastPressed = rec.file();
                    lastPressedAt = now;
                }
                return true;
            }
        }
        // A press inside the panel but not on a row ends the rename and is still consumed.
        rename.stop();
        return true; // inside the panel; don't let clicks "through" to the world behind
    }

    public boolean typing() {
        return rename.active();
    }

    /** Consumed if the rename field took the key. */
    public boolean keyPressed(int key) {
        // IGNORED returns false so the screen gets the key; every other result counts as consumed.
        switch (rename.keyPressed(key)) {
            case COMMIT -> commitRename();
            case CANCEL -> rename.stop();
            case IGNORED -> { return false; }
            default -> { /* editing, swallowed */ }
        }
        return true;
    }

    /** Consumed if the rename field took the character. */
    public boolean charTyped(char typed) {
        return rename.charTyped(typed);
    }

    private void startRename(Item item) {
        // Files still ending in ".part" cannot be renamed; the user is told why.
        if (item.file().getName().endsWith(".part")) {
            host.message("An unfinished recording cannot be renamed");
            return;
        }
        rename.start(item.file(), item.name());
    }

    private void commitRename() {
        Item edited = null;
        // Finds the item whose file is being edited; if the list no longer has it, edited stays
        // null and nothing is renamed.
        for (Item r : recordings) {
            if (rename.editing(r.file())) { edited = r; }
        }
        String name = rename.text();
        rename.stop();
        // Stopping the edit comes first, so even an empty or unchanged name closes the field.
        if (edited == null || name.isEmpty() || name.equals(edited.name())) {
            // Empty or unchanged keeps the old name.
            return;
        }
        try {
            // A scene is renamed only by rewriting the name inside its JSON; the file keeps its
            // name.
            if (edited.scene()) {
                // A scene keeps its file; only the name inside changes.
                SceneFile sf = SceneFile.parse(
                        Files.readString(edited.file().toPath()));
                sf.name = name;
                Files.writeString(edited.file().toPath(), sf.toJson(),
                        StandardCharsets.UTF_8);
                // Update the open scene's name too.
                FlashScene current = FlashScene.current();
                // If that scene is the one open now, matched by id, its in-memory name is updated
                // as well, so a later save keeps the new name.
                if (current != null && current.data.id != null && current.data.id.equals(sf.id)) {
                    current.data.name = name;
                }
            } else {
                // A recording cannot be renamed while a replay is active, since the file may be in
                // use.
                if (FlashReplay.isActive()) {
                    host.message("Leave the scene to rename recordings");
                    return;
                }
                String oldName = edited.file().getName();
                // For example, the name "duel" moves the file to "duel.arcrec" in the same folder.
                String newName = name + ".arcrec";
                File target = new File(edited.file().getParentFile(), newName);
                // An existing file of that name is never overwritten; the rename is refused.
                if (target.exists()) {
                    host.message("A recording called " + name + " already exists");
                    return;
                }
                Files.move(edited.file().toPath(), target.toPath());
                // Every scene whose recordingFile is the old file name is pointed at the new one,
                // so the scenes still find their recording.
                FlashScene.rewriteScenes(sf -> {
                    if (oldName.equals(sf.recordingFile)) {
                        sf.recordingFile = newName;
                        return true;
                    }
                    return false;
                });
            }
            host.message("Renamed to " + name);
        } catch (IOException | RuntimeException e) {
            host.message("Could not rename " + edited.name() + ": " + e.getMessage());
        }
        // The list is re-read after a success or a caught failure; the early returns above skip
        // it.
        refresh();
    }

    /** Consumed if the scroll was over the panel. */
    public boolean mouseScrolled(int mouseX, int mouseY, double delta, int sx, int sy, int panelW, int panelH) {
        if (!(mouseX >= sx && mouseX < sx + panelW && mouseY >= sy && mouseY < sy + panelH)) {
            return false;
        }
        int rows = visibleRows(listRect(sx, sy, panelW, panelH));
        // Moves one row per scroll step whatever the delta's size, kept between 0 and size - rows;
        // with 15 items and 9 rows, scroll stays in 0..6.
        scroll = Math.max(0, Math.min(Math.max(0, recordings.size() - rows), scroll - (int) Math.signum(delta)));
        return true;
    }

    // ----- actions ------------------------------------------------------------

    private void open(Item item) {
        // A loaded level means the user is in a world, and leaving it needs confirming.
        boolean inWorld = Minecraft.m_91087_().f_91073_ != null;
        String message = inWorld
                ? "Leave this world (it is saved first) and open " + item.name() + "?"
                : "Open " + item.name() + "?";
        Runnable go = () -> {
            // Each open call returns null on success or a text saying why it failed.
            String failure = item.scene()
                    ? FlashReplay.openScene(item.file())
                    : FlashReplay.open(item.file());
            if (failure != null) {
                // Show why opening failed.
                host.message(failure);
            }
        };
        // Outside a world the item opens at once, without a dialog.
        if (inWorld) {
            host.confirm("Open in Arc Flash", message, "Open", go);
        } else {
            go.run();
        }
    }

    private void delete(Item item) {
        String what = item.scene() ? "scene" : "recording";
        host.confirm("Delete " + what, "Delete the " + what + " " + item.name() + "? This cannot be undone.", "Delete", () -> {
            try {
                // deleteIfExists does not fail when the file is already gone.
                Files.deleteIfExists(item.file().toPath());
                host.message("Deleted " + item.name());
            } catch (IOException e) {
                host.message("Could not delete " + item.name() + ": " + e.getMessage());
            }
            // Re-reads the list after either outcome, so the row disappears or stays to match the
            // disk.
            refresh();
        });
    }
}
