// Stand-in for the app's fork of codebutler android-websockets SocketIOClient: the same shape, carried by the
// served io.socket:socket.io-client 2.1.1. One connection per client; it does not reconnect by itself (the app
// offers its own reconnect, which makes a new client).
package com.codebutler.android_websockets;

import com.socket.json.CustomJSONArray;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.parser.Packet;
import io.socket.parser.Parser;

import org.json.JSONArray;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SocketIOClient {
    public interface Handler {
        void onConnect();
        void on(String event, CustomJSONArray arguments);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private final URI uri;
    private volatile Handler handler;
    private Socket socket;
    private final List<Object[]> early = new ArrayList<>();

    public SocketIOClient(URI uri) { this.uri = uri; }

    public void setHandler(Handler handler) { this.handler = handler; }

    public synchronized void connect() {
        if (socket == null) {
            IO.Options o = new IO.Options();
            o.forceNew = true;
            o.reconnection = false;
            socket = IO.socket(uri, o);
            // Events that arrive before the namespace is joined are buffered by the library and bypass
            // onAnyIncoming: catch them from the manager and hand them on right after onConnect.
            socket.io().on(Manager.EVENT_PACKET, a -> {
                Packet<?> p = (Packet<?>) a[0];
                if (!socket.connected() && p.type == Parser.EVENT && "/".equals(p.nsp) && p.data instanceof JSONArray) {
                    JSONArray d = (JSONArray) p.data;
                    Object[] e = new Object[d.length()];
                    for (int i = 0; i < e.length; i++) e[i] = d.opt(i);
                    early.add(e);
                }
            });
            socket.on(Socket.EVENT_CONNECT, a -> {
                handler.onConnect();
                for (Object[] e : early) forward(e);
                early.clear();
            });
            socket.on(Socket.EVENT_DISCONNECT, a -> handler.onDisconnect(0, a.length > 0 ? String.valueOf(a[0]) : null));
            socket.on(Socket.EVENT_CONNECT_ERROR, a -> handler.onError(a.length > 0 && a[0] instanceof Exception
                    ? (Exception) a[0] : new Exception("connect error: " + (a.length > 0 ? a[0] : ""))));
            socket.onAnyIncoming(this::forward);
        }
        socket.connect(); // the library ignores this while the socket is open or opening
    }

    private void forward(Object... a) {
        CustomJSONArray args = new CustomJSONArray();
        for (int i = 1; i < a.length; i++)
            if (!(a[i] instanceof Ack)) args.put(a[i]); // nested objects read back as Custom types on access
        handler.on(String.valueOf(a[0]), args);
    }

    public synchronized void emit(String event, CustomJSONArray args) {
        if (socket == null) throw new IllegalStateException("not connected");
        Object[] values = new Object[args.length()];
        for (int i = 0; i < values.length; i++) values[i] = args.opt(i);
        socket.emit(event, values);
    }

    public synchronized void disconnect() { if (socket != null) socket.disconnect(); }
}
