package plugins;

import cursor.CursorDelegate;
import java.util.Map;
import textprocessing.ProcessTextHandler;

/** State shared by the mouse cursor and text processing channels. */
public class ChannelState {
    /** Pointer icon types by cursor name, built on first use. */
    public static Map<String, Integer> systemCursors;

    /** The view whose pointer icon is set. */
    public CursorDelegate delegate;

    /** The text processing handler, or null. */
    public ProcessTextHandler processTextHandler;
}
