/*
 * Serialises a StandardResponseEntity's status and message into a small XML or JSON document built
 * by hand, writes it to the given writer, and lets the media type's subtype choose the format.
 */
package com.quatator.rest;

import java.io.PrintWriter;

import javax.ws.rs.core.MediaType;

/**
 * Writes a response entity in the media type asked for: XML for an XML type, JSON otherwise.
 */
public final class StandardOutputter {

    private final MediaType mediaType;
    private final PrintWriter writer;
    private final StandardResponseEntity entity;

    public StandardOutputter(final MediaType mediaType, final PrintWriter writer, final StandardResponseEntity entity) {
        this.mediaType = mediaType;
        this.writer = writer;
        this.entity = entity;
    }

    public void render() {
        String status = entity.getStatus().name();
        // A null message is written as an empty element or an empty JSON string.
        String message = entity.getMessage() == null ? "" : entity.getMessage();
        // Any subtype ending in "xml", such as xml or atom+xml, selects XML; every other subtype,
        // json included, gets JSON.
        if (mediaType.getSubtype().endsWith("xml")) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + status
                    + "</status><message>" + escapeXml(message) + "</message></response>");
        } else {
            writer.write("{\"status\":\"" + status + "\",\"message\":\"" + escapeJson(message) + "\"}");
        }
        writer.flush();
    }

    private static String escapeXml(final String text) {
        // "&" is replaced first so that the entities added by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String escapeJson(final String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char character : text.toCharArray()) {
            if (character == '"' || character == '\\') {
                escaped.append('\\').append(character);
            } else if (character < 0x20) {
                escaped.append(String.format("\\u%04x", (int) character));
            } else {
                escaped.append(character);
            }
        }
        return escaped.toString();
    }
}
