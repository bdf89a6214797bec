/*
 * Maps every ContentType ordinal to a fixed case number from 1 to 8, so code can switch on a
 * stable int. Ordinals with no entry keep the array default of 0. Each assignment sits in its own
 * try that catches NoSuchFieldError, so a constant missing at runtime drops only its own entry.
 */
package unnamed;

import com.cfw.contentactivityfactory.ContentType;

public class ContentTypeSwitchMap {
    /**
     * The array is sized from the enum at class load, so every current ordinal is a valid index.
     */
    public static final int[] CASE_BY_ORDINAL = new int[ContentType.values().length];

    static {
        try {
            CASE_BY_ORDINAL[ContentType.WEBVIEW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[ContentType.VIDEO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[ContentType.DESCARGA_EJECUTA.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[ContentType.DESCARGA_EJECUTA_SIN_TEXTO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[ContentType.EJECUTA.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[ContentType.LOCALIZACION.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[ContentType.AUDIOURL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_BY_ORDINAL[ContentType.IMGTEXT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
    }
}
