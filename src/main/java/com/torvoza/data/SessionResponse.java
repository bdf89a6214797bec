package com.torvoza.data;

/**
 * Answer to the session request; success == 1 means a session was issued.
 */
public class SessionResponse {
    public int success;
    public String sessionId;
}
