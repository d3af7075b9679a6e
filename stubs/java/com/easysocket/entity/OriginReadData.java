// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// one message read from the server (header as the reader protocol defines it, then the body).
package com.easysocket.entity;

import java.nio.charset.StandardCharsets;

public class OriginReadData {
    private final byte[] headerData;
    private final byte[] bodyData;

    public OriginReadData(byte[] headerData, byte[] bodyData) {
        this.headerData = headerData;
        this.bodyData = bodyData;
    }

    public byte[] getHeaderData() {
        return headerData;
    }

    public byte[] getBodyData() {
        return bodyData;
    }

    public String getBodyString() {
        return new String(bodyData, StandardCharsets.UTF_8);
    }
}
