// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// the default reader protocol, a 4-byte header holding the body length as an int.
package com.easysocket.config;

import com.easysocket.interfaces.config.IReaderProtocol;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DefaultMessageProtocol implements IReaderProtocol {
    @Override
    public int getHeaderLength() {
        return 4;
    }

    @Override
    public int getBodyLength(byte[] header, ByteOrder byteOrder) {
        if (header == null || header.length < getHeaderLength()) {
            return 0;
        }
        return ByteBuffer.wrap(header).order(byteOrder).getInt();
    }
}
