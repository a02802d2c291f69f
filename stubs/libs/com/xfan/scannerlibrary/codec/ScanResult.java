// Stand-in for the xfan scanner library: a decode result; content is "" when no code was found.
package com.xfan.scannerlibrary.codec;

public class ScanResult {
    public String content;

    public ScanResult(String content) {
        this.content = content;
    }
}
