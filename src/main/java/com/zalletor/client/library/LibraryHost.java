package com.zalletor.client.library;

import com.zalletor.client.screen.AnimationEditorScreen;

/**
 * What the Library tab needs from whatever hosts it. The tab renders the saved-clip
 * list and drives every action, but it does not own the editor's dirty state or know
 * how the main screen stages the open clip, so those questions are answered here.
 */
public interface LibraryHost {

    /** True when the open clip holds changes that saving would lose to a switch of clip. */
    boolean hasUnsavedWork();

    /** The key of the clip the editor currently has open, or {@code null} when it has
     *  none. */
    String openClipKey();

    /**
     * Write the open clip under its own key, keeping the clip open.
     *
     * @return true once the clip was written
     */
    boolean saveOpenClip();

    /**
     * Stage a saved clip as the open one.
     *
     * @return true once the clip was staged
     */
    boolean openClip(String key);

    /** Stage an empty clip ready to record a fresh one. */
    void startNewClipFromLibrary();

    /**
     * Rewrite the renamed clip's live key after its file has already moved.
     *
     * @return {@code null} once applied, or a short reason it could not be
     */
    String renameClip(String key, String newKey);

    /** Tell the host a clip was removed. */
    void clipDeleted(String key);

    /** Ask the host to move to another editing tab. */
    void showMode(AnimationEditorScreen.EditorMode mode);
}
