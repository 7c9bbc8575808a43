package plugins;

import java.util.Map;

/** State shared by the mouse cursor and text processing channels. */
public class ChannelState {
    /** Pointer icon types by cursor name, built on first use. */
    public static Map<String, Integer> systemCursors;

    /** The view whose pointer icon is set. */
    public Object delegate;

    /** The text processing handler, or null. */
    public Object processTextHandler;
}
