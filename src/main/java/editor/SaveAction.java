package editor;

/**
 * The action that started a pro or watermark flow: SAVE and SHARE are resumed afterwards, GALLERY
 * (picking an effect or opening pro from the banner) resumes nothing.
 */
public enum SaveAction {
    GALLERY,
    SAVE,
    SHARE
}
