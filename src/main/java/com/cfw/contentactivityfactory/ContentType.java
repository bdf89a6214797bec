package com.cfw.contentactivityfactory;

/**
 * Kinds of content the Argo API lists; Content.type carries the constant's name.
 */
public enum ContentType {
    WEBVIEW,
    VIDEO,
    DESCARGA_EJECUTA,
    DESCARGA_EJECUTA_SIN_TEXTO,
    EJECUTA,
    LOCALIZACION,
    AUDIOURL,
    IMGTEXT
}
