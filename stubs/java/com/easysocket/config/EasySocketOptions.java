// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// the settings of a connection (server address, reader protocol, byte order, connect timeout).
package com.easysocket.config;

import com.easysocket.entity.SocketAddress;
import com.easysocket.interfaces.config.IReaderProtocol;
import java.nio.ByteOrder;

/**
 * Holds connection settings filled in through Builder; fields left unset keep the defaults here:
 * big-endian reads, a 5000 ms connect timeout, and a null address and reader protocol.
 */
public class EasySocketOptions {
    private SocketAddress socketAddress;
    private IReaderProtocol readerProtocol;
    private ByteOrder readByteOrder = ByteOrder.BIG_ENDIAN;
    private int connectTimeout = 5000;

    public SocketAddress getSocketAddress() {
        return socketAddress;
    }

    public IReaderProtocol getReaderProtocol() {
        return readerProtocol;
    }

    public ByteOrder getReadByteOrder() {
        return readByteOrder;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static class Builder {
        private final EasySocketOptions options = new EasySocketOptions();

        public Builder setSocketAddress(SocketAddress socketAddress) {
            options.socketAddress = socketAddress;
            return this;
        }

        public Builder setReaderProtocol(IReaderProtocol readerProtocol) {
            options.readerProtocol = readerProtocol;
            return this;
        }

        public Builder setReadByteOrder(ByteOrder byteOrder) {
            options.readByteOrder = byteOrder;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            options.connectTimeout = connectTimeout;
            return this;
        }

        public EasySocketOptions build() {
            return options;
        }
    }
}
