package editor;

/**
 * Which view holds the editor's picture: the zoomable image view, the brush view, or the sticker
 * view with the cut-out subject over a new background.
 */
public enum EditMode {
    VIEW,
    BRUSH,
    BACKGROUND
}
