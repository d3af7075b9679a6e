// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// how incoming bytes are cut into messages (a fixed-length header that holds the body length).
package com.easysocket.interfaces.config;

import java.nio.ByteOrder;

public interface IReaderProtocol {
    int getHeaderLength();

    int getBodyLength(byte[] header, ByteOrder byteOrder);
}
