package com.cfw.data;

/**
 * Playlist of a VIDEO or AUDIOURL content, as the Argo API answers it.
 */
public class WebRadioTV {
    public File[] files;

    public static class File {
        public String url;
        /**
         * In milliseconds.
         */
        public long duration;
    }
}
