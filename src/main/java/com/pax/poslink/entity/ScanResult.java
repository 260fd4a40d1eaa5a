/*
 * Pairs a scan's format and content in an object with no setters; the constructor takes format
 * first, then content.
 */
package com.pax.poslink.entity;

public class ScanResult {

    private String content;
    private String format;

    public ScanResult(String format, String content) {
        this.format = format;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getFormat() {
        return format;
    }
}
