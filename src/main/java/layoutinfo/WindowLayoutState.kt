package layoutinfo

/** The window layout information handed to layout callbacks. */
class WindowLayoutState
