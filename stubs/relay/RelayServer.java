/*
 * Stand-in for the game's relay server, which is outside this project and is not rebuilt here.
 * A small loopback relay written from this project's callers (MinecraftP2PService and
 * SimpleNetworkClient), so that the app runs end to end on this machine and in its tests.
 * Every frame is a 4-byte big-endian length, then that many bytes of UTF-8 JSON:
 * - register {room_id, username, ...}: the sender gets registered {client_id: a new id}, the
 *   others in its room get user_joined {username, client_id};
 * - a member's link closing: the others in its room get user_left {username, client_id};
 * - minecraft_data: forwarded unchanged to the other members of the room.
 * Start it by itself (see README.md):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=relay.RelayServer -Dexec.args=PORT
 */
package relay;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RelayServer implements Closeable {
    private final ServerSocket serverSocket;
    private final Map<String, List<Member>> rooms = new HashMap<>();

    private static class Member {
        final Socket socket;
        String roomId;
        String username;
        String clientId;

        Member(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String json) {
            try {
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // 对方已断开：它的读取线程会把它移出房间
            }
        }
    }

    /** Listens on loopback at port (0: a free one) and serves each link on its own thread. */
    public RelayServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(new Member(socket))).start();
                }
            } catch (IOException e) {
                // close() 关闭了监听
            }
        });
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve(Member member) {
        try {
            DataInputStream in = new DataInputStream(member.socket.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String json = new String(frame, StandardCharsets.UTF_8);
                JSONObject message = new JSONObject(json);
                String type = message.optString("type");
                if ("register".equals(type)) {
                    member.clientId = UUID.randomUUID().toString();
                    member.username = message.optString("username");
                    member.roomId = message.optString("room_id");
                    synchronized (rooms) {
                        rooms.computeIfAbsent(member.roomId, k -> new ArrayList<>()).add(member);
                    }
                    member.send(new JSONObject().put("type", "registered")
                            .put("client_id", member.clientId).toString());
                    sendToOthers(member, peerMessage("user_joined", member));
                } else if ("minecraft_data".equals(type)) {
                    sendToOthers(member, json);
                }
            }
        } catch (IOException | JSONException e) {
            // 链接已关闭，或收到的不是一帧JSON
        } finally {
            try {
                member.socket.close();
            } catch (IOException e) {
                // 忽略关闭错误
            }
            if (member.roomId != null) {
                synchronized (rooms) {
                    rooms.get(member.roomId).remove(member);
                }
                sendToOthers(member, peerMessage("user_left", member));
            }
        }
    }

    private static String peerMessage(String type, Member member) {
        try {
            return new JSONObject().put("type", type).put("username", member.username)
                    .put("client_id", member.clientId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendToOthers(Member from, String json) {
        List<Member> others;
        synchronized (rooms) {
            others = new ArrayList<>(rooms.getOrDefault(from.roomId, new ArrayList<>()));
        }
        for (Member member : others) {
            if (member != from) {
                member.send(json);
            }
        }
    }

    /** Stops listening and closes every member's link. */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (rooms) {
            for (List<Member> members : rooms.values()) {
                for (Member member : members) {
                    member.socket.close();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        RelayServer server = new RelayServer(Integer.parseInt(args[0]));
        System.out.println("中继服务器替身已在 127.0.0.1:" + server.getPort() + " 监听");
        Thread.currentThread().join();
    }
}
