package cloud.torviria.mohamedomranbthl;

/**
 * How the episode screen plays a remote track: STREAM plays it from its URI, DOWNLOAD fetches it
 * into the audio cache first and plays it when the download ends. The names are the values of the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
