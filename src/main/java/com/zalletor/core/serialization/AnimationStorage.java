package com.zalletor.core.serialization;

import com.zalletor.core.animation.AnimationClip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The directory-level companion to {@link AnimationSerializer}: listing,
 * saving, and loading the saved animations in one folder, tolerant of folders
 * that are absent or empty.
 */
public class AnimationStorage {

    /** The transition table's reserved filename, which must never name a clip. */
    public static final String TRANSITIONS_FILE = "transitions.json";

    /** The saved animations in {@code animationDirectory}, sorted, ".json" stripped. */
    public static List<String> listSavedAnimations(File animationDirectory) {
        // The filter keeps the transition table out of the clip list, and ".json.bak" backups do
        // not match. listFiles returns null for an absent or unreadable folder, which reads as an
        // empty list.
        File[] files = animationDirectory.listFiles((dir, name) ->
                name.toLowerCase().endsWith(".json") && !name.equalsIgnoreCase(TRANSITIONS_FILE));
        if (files == null || files.length == 0) return Collections.emptyList();
        List<String> names = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            // Drops the five characters of ".json", matched case-insensitively:
            // "player_idle_2.json" lists as "player_idle_2".
            names.add(name.substring(0, name.length() - 5));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * The storage key a name resolves to: "A.B 1" and "A.B/1" are the same
     * saved file, so a save targets that file instead of creating a second
     * one beside it.
     */
    public static String storageKey(String id) {
        // Every character other than an ASCII letter, digit, '_' or '-' becomes '_'. Distinct
        // names can therefore share one file: "A.B 1", "A.B/1" and "A_B_1" all key to "A_B_1". The
        // mapping cannot be reversed.
        return id.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    /**
     * Writes {@code clip} to {@code animationDirectory/<key>.json}. The ID is
     * run through {@link #storageKey}, so a clip ID like "player.idle/2" saves
     * as "player_idle_2.json".
     *
     * <p>Saving over an existing file copies it to {@code <file>.bak} first;
     * the next save over it replaces that backup.
     *
     * @return true if the file was written, false otherwise.
     */
    public static boolean saveAnimation(AnimationClip clip, File animationDirectory) {
        String filename = storageKey(clip.getId()) + ".json";
        // Checked after key resolution and ignoring case, so any ID that keys to "transitions" is
        // refused.
        if (filename.equalsIgnoreCase(TRANSITIONS_FILE)) {
            System.err.println("[Arc] A clip cannot be named \"transitions\": that file is the transition table");
            return false;
        }
        File file = new File(animationDirectory, filename);
        if (file.isFile()) {
            try {
                // The backup resolves through the same key as the file. A failed backup is logged,
                // and the save still goes ahead.
                Files.copy(file.toPath(), backupFile(clip.getId(), animationDirectory).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                System.err.println("[Arc] Could not back up " + filename + " before saving over it: " + e);
            }
        }
        try {
            AnimationSerializer.saveToFile(clip, file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whether saving {@code name} would overwrite a different clip's file.
     * {@code savedAsKey} is the storage key of the clip currently open:
     * re-saving a clip under its own key is never reported.
     */
    public static boolean wouldReplaceAnother(String name, String savedAsKey, File animationDirectory) {
        // Names with the same key share one file, so a differently spelled name for the open clip
        // is never reported as a conflict.
        return !storageKey(name).equals(savedAsKey) && exists(name, animationDirectory);
    }

    /** Whether a saved file exists under this name. */
    public static boolean exists(String id, File animationDirectory) {
        return new File(animationDirectory, storageKey(id) + ".json").isFile();
    }

    /**
     * Where the last save over an existing file keeps the old clip: beside
     * the clip, under the same key. Listings skip it.
     */
    public static File backupFile(String id, File animationDirectory) {
        return new File(animationDirectory, storageKey(id) + ".json.bak");
    }

    /** Whether {@link #backupFile} exists to recover from. */
    public static boolean hasBackup(String id, File animationDirectory) {
        return backupFile(id, animationDirectory).isFile();
    }

    /**
     * Loads the backup as a clip, or null if there is none or it cannot be
     * read. Nothing on disk changes.
     */
    public static AnimationClip loadBackup(String id, File animationDirectory) {
        File file = backupFile(id, animationDirectory);
        if (!file.isFile()) return null;
        try {
            return AnimationSerializer.loadFromFile(file);
        } catch (Exception e) {
            System.err.println("[Arc] The backup " + file.getName() + " cannot be read either: " + e);
            return null;
        }
    }

    /**
     * Renames a saved clip on disk: the clip is written under the new name
     * and the old file removed. A name that resolves to the same {@link
     * #storageKey} as the old one rewrites the one file in place.
     *
     * @return null when the clip now saves as {@code newName}, else a reason.
     */
    public static String renameAnimation(String id, String newName, File animationDirectory) {
        // Null and blank names are both refused. The trimmed name becomes the clip's new ID and
        // display name.
        String name = newName == null ? "" : newName.trim();
        if (name.isEmpty()) return "a name is needed";
        String newKey = storageKey(name);
        if ((newKey + ".json").equalsIgnoreCase(TRANSITIONS_FILE)) {
            return "\"transitions\" is the transition table's name";
        }
        // Same key, different spelling: the clip is re-saved in place to update its stored ID and
        // name.
        if (newKey.equals(storageKey(id))) {
            // Same file: an unchanged spelling needs no save at all.
            if (name.equals(id)) return null;
        } else if (exists(name, animationDirectory)) {
            return "a clip called " + newKey + " already exists";
        }
        // Loading comes before any write, so an unreadable clip fails the rename with nothing on
        // disk changed.
        AnimationClip clip = loadAnimation(id, animationDirectory);
        if (clip == null) return "it could not be read";
        // The new ID is set before saving, so saveAnimation writes under the new key.
        clip.setId(name);
        clip.setName(name);
        // Saved before anything is deleted, so a failed save leaves the old file in place.
        if (!saveAnimation(clip, animationDirectory)) return "it could not be saved under the new name";
        if (!newKey.equals(storageKey(id))) {
            new File(animationDirectory, storageKey(id) + ".json").delete();
            // Leaving this behind would make a later clip named like the old
            // one appear to have a backup it never had.
            backupFile(id, animationDirectory).delete();
            // A backup under the new name belongs to an earlier clip, not this one.
            backupFile(name, animationDirectory).delete();
        }
        return null;
    }

    /** Deletes {@code animationDirectory/<id>.json}. @return true if a file was removed. */
    public static boolean deleteAnimation(String id, File animationDirectory) {
        String filename = storageKey(id) + ".json";
        File file = new File(animationDirectory, filename);
        // A missing file reports false rather than failing.
        if (!file.exists()) return false;
        return file.delete();
    }

    /**
     * Loads {@code animationDirectory/<key>.json}, the inverse of {@link
     * #saveAnimation}. {@code id} goes through {@link #storageKey}, so it
     * resolves back to the file it was saved under.
     *
     * @return the clip, or null if the file is missing or unreadable, with the
     *         cause logged.
     */
    public static AnimationClip loadAnimation(String id, File animationDirectory) {
        // A resource ID names a bundled pack clip, not a file.
        if (ContentPackClips.isResourceId(id)) {
            // Checked before key resolution, which would turn "arc:idle" into "arc_idle" and look
            // for a folder file.
            return ContentPackClips.load(id);
        }
        String filename = storageKey(id) + ".json";
        File file = new File(animationDirectory, filename);
        // A missing file returns null without logging; only read failures are logged.
        if (!file.exists()) return null;
        try {
            return AnimationSerializer.loadFromFile(file);
        } catch (IOException | RuntimeException e) {
            System.err.println("[Arc] Could not load " + filename + ": " + e);
            return null;
        }
    }
}
