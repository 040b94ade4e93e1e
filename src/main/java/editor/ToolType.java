package editor;

/** The editing tools that EditingToolsAdapter offers. */
public enum ToolType {
    RESET, LOCK, STICKER
}
