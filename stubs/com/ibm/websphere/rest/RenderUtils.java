/*
 * Stand-in for the web framework's response rendering: an error sets the response status at
 * /request/status in the global context and writes its message id to the response writer at
 * /request/writer, where the stand-in host picks both up.
 */
package com.ibm.websphere.rest;

import java.io.PrintWriter;

import zero.core.context.GlobalContext;

/**
 * Renders responses of the current request.
 */
public final class RenderUtils {

    private RenderUtils() {
    }

    /**
     * Renders an error as the response of the current request.
     *
     * @param status
     *     the HTTP status
     * @param messageId
     *     the id of the error message, the response's body
     */
    public static void renderError(int status, String messageId) {
        GlobalContext.zput("/request/status", status);
        PrintWriter writer = (PrintWriter) GlobalContext.zget("/request/writer");
        writer.println(messageId);
    }
}
