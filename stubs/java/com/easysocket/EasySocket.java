// Stand-in for the EasySocket TCP client library (com.easysocket), which is not on Maven Central:
// a small working TCP client. createConnection(..).connect() opens a socket to the options'
// address on a background thread, upMessage sends bytes, and a reader thread cuts what arrives
// into messages (by the reader protocol's header, or as it comes when there is none). Every
// event goes to the subscribed ISocketActionListeners on the main thread.
package com.easysocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.easysocket.config.EasySocketOptions;
import com.easysocket.entity.OriginReadData;
import com.easysocket.entity.SocketAddress;
import com.easysocket.interfaces.config.IReaderProtocol;
import com.easysocket.interfaces.conn.IConnectionManager;
import com.easysocket.interfaces.conn.ISocketActionListener;
import com.easysocket.utils.LogUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EasySocket {
    private static final EasySocket INSTANCE = new EasySocket();

    private final List<ISocketActionListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Connection connection;

    public static EasySocket getInstance() {
        return INSTANCE;
    }

    public synchronized IConnectionManager createConnection(EasySocketOptions options, Context context) {
        if (connection != null) {
            connection.disconnect();
        }
        connection = new Connection(options);
        return connection;
    }

    public EasySocket subscribeSocketAction(ISocketActionListener listener) {
        listeners.add(listener);
        return this;
    }

    public EasySocket unSubscribeSocketAction(ISocketActionListener listener) {
        listeners.remove(listener);
        return this;
    }

    public synchronized IConnectionManager upMessage(byte[] bytes) {
        if (connection == null) {
            throw new IllegalStateException("no connection: call createConnection first");
        }
        return connection.upBytes(bytes);
    }

    public synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private class Connection implements IConnectionManager {
        private final EasySocketOptions options;
        private final SocketAddress address;
        private final ExecutorService writer = Executors.newSingleThreadExecutor();
        private volatile Socket socket;
        private volatile boolean closed;

        Connection(EasySocketOptions options) {
            this.options = options;
            this.address = options.getSocketAddress();
        }

        @Override
        public IConnectionManager connect() {
            Thread t = new Thread(this::run, "EasySocket-" + address);
            t.setDaemon(true);
            t.start();
            return this;
        }

        private void run() {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(address.getIp(), address.getPort()), options.getConnectTimeout());
            } catch (IOException e) {
                LogUtil.e("connect " + address + " failed: " + e);
                closeQuietly(s);
                post(() -> {
                    for (ISocketActionListener l : listeners) l.onSocketConnFail(address);
                });
                return;
            }
            socket = s;
            if (closed) {
                closeQuietly(s);
                return;
            }
            post(() -> {
                for (ISocketActionListener l : listeners) l.onSocketConnSuccess(address);
            });
            try {
                InputStream in = s.getInputStream();
                IReaderProtocol protocol = options.getReaderProtocol();
                while (!closed) {
                    OriginReadData data = protocol == null ? readRaw(in) : readMessage(in, protocol);
                    if (data == null) {
                        break;
                    }
                    post(() -> {
                        for (ISocketActionListener l : listeners) l.onSocketResponse(address, data);
                    });
                }
            } catch (IOException e) {
                LogUtil.e("read " + address + ": " + e);
            }
            // When the read loop ends, this stub only closes the socket and reports the
            // disconnect; it never connects again, whereas the EasySocket library can reconnect on
            // its own through its reconnection settings.
            closeQuietly(s);
            socket = null;
            post(() -> {
                for (ISocketActionListener l : listeners) l.onSocketDisconnect(address);
            });
        }

        private OriginReadData readRaw(InputStream in) throws IOException {
            byte[] buffer = new byte[2048];
            int n = in.read(buffer);
            if (n < 0) {
                return null;
            }
            return new OriginReadData(new byte[0], Arrays.copyOf(buffer, n));
        }

        private OriginReadData readMessage(InputStream in, IReaderProtocol protocol) throws IOException {
            byte[] header = readFully(in, protocol.getHeaderLength());
            if (header == null) {
                return null;
            }
            int bodyLength = protocol.getBodyLength(header, options.getReadByteOrder());
            if (bodyLength < 0) {
                throw new IOException("negative body length " + bodyLength);
            }
            byte[] body = readFully(in, bodyLength);
            if (body == null) {
                return null;
            }
            return new OriginReadData(header, body);
        }

        private byte[] readFully(InputStream in, int length) throws IOException {
            byte[] out = new byte[length];
            int off = 0;
            while (off < length) {
                int n = in.read(out, off, length - off);
                if (n < 0) {
                    return null;
                }
                off += n;
            }
            return out;
        }

        @Override
        public IConnectionManager upBytes(byte[] bytes) {
            writer.execute(() -> {
                Socket s = socket;
                if (s == null) {
                    LogUtil.e("not connected to " + address + ": message dropped");
                    return;
                }
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    LogUtil.e("write " + address + ": " + e);
                }
            });
            return this;
        }

        @Override
        public IConnectionManager disconnect() {
            closed = true;
            Socket s = socket;
            if (s != null) {
                closeQuietly(s);
            }
            writer.shutdown();
            return this;
        }

        @Override
        public boolean isConnected() {
            Socket s = socket;
            return s != null && s.isConnected() && !s.isClosed();
        }

        private void closeQuietly(Socket s) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
