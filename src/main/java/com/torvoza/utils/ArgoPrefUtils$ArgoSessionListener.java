package com.torvoza.utils;

/**
 * Told whether an Argo session is available; implemented by an Activity (initArgoSession uses it
 * as the Context too).
 */
public interface ArgoPrefUtils$ArgoSessionListener {
    void OnArgoSessionInit(boolean success);
}
