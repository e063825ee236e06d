/*
 * Drives MainActivity under Robolectric by setting its text fields and clicking its views, then
 * checks each screen job through labels, the log view, toasts and dialogs, from field checks up to
 * a full relay round trip. Networked tests start a RelayServer on a free loopback port and connect
 * the app to it. They then add a second room member through SimpleNetworkClient, whose received
 * frames pile up in peerFrames. Background threads finish the work, so checks go through waitFor,
 * which idles the main looper between polls. setUp picks localPort before any test fills the form,
 * and tearDown closes the activity before the peer and the relay.
 */
package com.example.myapplication5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.myapplication5.network.SimpleNetworkClient;
import com.example.myapplication5.service.MinecraftP2PService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/** Each job of the main screen, run through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RelayServer relay;
    private SimpleNetworkClient peer;
    /**
     * Filled by the peer callback on its network thread and drained by the test thread; the
     * blocking queue lets nextPeerFrame wait up to ten seconds for the next frame, in arrival
     * order.
     */
    private final BlockingQueue<JSONObject> peerFrames = new LinkedBlockingQueue<>();
    /**
     * Picked per test by freePort and used both as the app's local listening port and to check
     * that the app releases it; a test that binds it itself makes it look in use.
     */
    private int localPort;

    @Before
    public void setUp() throws IOException {
        // setup() takes the activity through create, start and resume, so the init log lines and
        // the generated name already exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        localPort = freePort();
    }

    @After
    public void tearDown() throws IOException {
        // Null when a test has already destroyed the activity itself; otherwise the app's side is
        // closed first, then the peer, then the relay.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (peer != null) {
            peer.close();
        }
        if (relay != null) {
            relay.close();
        }
    }

    @Test
    public void screenOpensWithBridgeLogAndGeneratedName() {
        assertTrue(logs().contains("MinecraftP2P桥接器已初始化"));
        assertTrue(logs().contains("] 桥接器已初始化"));
        // The generated name is one of five adjectives, then one of five nouns, then a one- or
        // two-digit number.
        assertTrue(text(R.id.editUsername).matches("(快乐的|勇敢的|聪明的|友好的|酷炫的)(玩家|冒险家|战士|矿工|建筑师)\\d{1,2}"));
        assertEquals("状态: 未连接", text(R.id.txtStatusTitle));
    }

    @Test
    public void randomRoomGivesNewHexIdOnEachPress() {
        // Two presses must give different 8-character lowercase hex ids; a repeated id fails the
        // test.
        click(R.id.btnRandomRoom);
        String first = text(R.id.editRoom);
        click(R.id.btnRandomRoom);
        assertTrue(first.matches("[0-9a-f]{8}"));
        assertTrue(text(R.id.editRoom).matches("[0-9a-f]{8}"));
        assertNotEquals(first, text(R.id.editRoom));
    }

    @Test
    public void localPortCheckOffersFreePortWhenInUse() throws IOException {
        // Moving focus off the local port field triggers its check; a free port shows no dialog.
        leaveLocalPortWith(String.valueOf(localPort));
        assertNull(ShadowDialog.getLatestDialog());

        // A non-numeric value only logs a check failure and still shows no dialog.
        leaveLocalPortWith("12ab");
        assertTrue(logs().contains("检查端口可用性失败: "));
        assertNull(ShadowDialog.getLatestDialog());

        // Holding the port open makes it unavailable, so the check shows a dialog; the test
        // expects its positive button to write a free port from the next nine numbers into the
        // field.
        try (ServerSocket taken = new ServerSocket(localPort)) {
            leaveLocalPortWith(String.valueOf(localPort));
            AlertDialog dialog = latestDialog("端口不可用");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs whatever the click queued on the main looper before the field is read.
            shadowOf(Looper.getMainLooper()).idle();
            int offered = Integer.parseInt(text(R.id.editLocalPort));
            assertTrue(offered > localPort && offered < localPort + 10);
            assertTrue(MinecraftP2PService.isPortAvailable(offered));
        }
    }

    @Test
    public void connectRefusesMissingOrBadFields() throws IOException {
        fill(1234, "room1");
        set(R.id.editRoom, "");
        click(R.id.btnConnect);
        assertEquals("请填写所有字段", ShadowToast.getTextOfLatestToast());

        // 70000 is above 65535, so it is refused with a range toast and a log line naming the
        // value.
        fill(70000, "room1");
        click(R.id.btnConnect);
        assertEquals("服务器端口无效 (范围: 1-65535)", ShadowToast.getTextOfLatestToast());
        assertTrue(logs().contains("错误: 服务器端口 70000 超出有效范围"));

        set(R.id.editPort, "12a");
        // With the server port field non-numeric, the toast reports a number problem instead of a
        // range problem.
        click(R.id.btnConnect);
        assertEquals("端口必须是数字", ShadowToast.getTextOfLatestToast());

        fill(1234, "room1");
        // A valid form with the local port held by this test stops at the port dialog; the
        // assertions after the block show the screen stayed idle and unconnected.
        try (ServerSocket taken = new ServerSocket(localPort)) {
            click(R.id.btnConnect);
            latestDialog("端口不可用");
        }
        assertEquals("开始连接", text(R.id.btnConnect));
        assertTrue(activity.findViewById(R.id.editServer).isEnabled());
        assertFalse(logs().contains("P2P连接已启动"));
    }

    @Test
    public void connectJoinsRoomWithChosenRole() throws IOException {
        // Port 0 lets RelayServer take a free loopback port, read back with getPort.
        relay = new RelayServer(0);
        fill(relay.getPort(), "room1");
        // The host radio makes the logged role host; the inputs are locked as soon as connecting
        // starts.
        click(R.id.radioHost);
        click(R.id.btnConnect);
        assertEquals("断开连接", text(R.id.btnConnect));
        assertFalse(activity.findViewById(R.id.editRoom).isEnabled());
        assertFalse(activity.findViewById(R.id.radioClient).isEnabled());
        assertEquals("正在连接...", text(R.id.txtCurrentStatus));
        assertTrue(logs().contains("准备连接到: ws://127.0.0.1:" + relay.getPort() + ", 房间: room1, 角色: host"));

        // Registration completes on a background thread, so the connected title appears only after
        // polling.
        waitFor(() -> text(R.id.txtStatusTitle).equals("状态: 已连接"));
        assertTrue(logs().contains("已注册到房间: room1"));
    }

    @Test
    public void connectWithoutServerShowsRedFailure() throws IOException {
        // A freshly freed port has no listener, so connecting fails and the status turns
        // holo_red_dark.
        fill(freePort(), "room1");
        click(R.id.btnConnect);
        waitFor(() -> text(R.id.txtCurrentStatus).startsWith("连接失败: "));
        TextView status = activity.findViewById(R.id.txtCurrentStatus);
        assertEquals(activity.getResources().getColor(android.R.color.holo_red_dark), status.getCurrentTextColor());
    }

    @Test
    public void peersJoiningAndLeavingAreLogged() throws Exception {
        // The peer joins after the app, so the app learns of it under the peer's username; closing
        // the peer makes the relay announce the leave.
        connectWithPeer();
        waitFor(() -> logs().contains("用户加入: 远方的矿工"));
        peer.close();
        waitFor(() -> logs().contains("用户离开: 远方的矿工"));
    }

    @Test
    public void localClientBytesReachOtherMember() throws Exception {
        connectWithPeer();
        // A plain socket to localPort acts as a game client; its bytes reach the peer as a JSON
        // array of unsigned values, so (byte) 200 and (byte) 255 read back as 200 and 255, not -56
        // and -1.
        try (Socket client = new Socket("127.0.0.1", localPort)) {
            client.getOutputStream().write(new byte[] {0, 65, (byte) 200, (byte) 255});
            JSONObject frame = nextPeerFrame();
            assertEquals("minecraft_data", frame.getString("type"));
            assertFalse(frame.getString("session_id").isEmpty());
            assertEquals("[0,65,200,255]", frame.getJSONArray("data").toString());
            waitFor(() -> logs().contains("Minecraft客户端已连接: 127.0.0.1:"));
        }
        // Leaving the try block closes the client socket, which the app logs as a disconnection.
        waitFor(() -> logs().contains("Minecraft客户端已断开连接"));
    }

    @Test
    public void relayDataReachesSessionClient() throws Exception {
        connectWithPeer();
        try (Socket client = new Socket("127.0.0.1", localPort)) {
            // One byte is enough to make the app open a session and forward a frame, from which
            // the session id is read.
            client.getOutputStream().write(1);
            String sessionId = nextPeerFrame().getString("session_id");
            // Data sent back through the relay with that session id is written to the same client
            // as raw bytes, so 128 and 255 arrive as (byte) -128 and (byte) -1.
            peer.send(new JSONObject().put("type", "minecraft_data").put("session_id", sessionId)
                    .put("data", new JSONArray("[7,0,128,255]")).toString());
            byte[] back = new byte[4];
            // readFully blocks until all four bytes arrive; the ten second timeout turns a lost
            // frame into a failure instead of a hang.
            client.setSoTimeout(10000);
            new DataInputStream(client.getInputStream()).readFully(back);
            assertArrayEquals(new byte[] {7, 0, (byte) 128, (byte) 255}, back);
        }
    }

    @Test
    public void disconnectFreesLocalPortAndResetsScreen() throws Exception {
        connectWithPeer();
        // Once connected, the same button disconnects.
        click(R.id.btnConnect);
        waitFor(() -> text(R.id.txtStatusTitle).equals("状态: 未连接"));
        assertEquals("已断开连接", text(R.id.txtCurrentStatus));
        assertEquals("开始连接", text(R.id.btnConnect));
        assertTrue(activity.findViewById(R.id.editServer).isEnabled());
        assertTrue(activity.findViewById(R.id.radioHost).isEnabled());
        // The local port must be bindable again as soon as the title shows disconnected.
        assertTrue(MinecraftP2PService.isPortAvailable(localPort));
        waitForAppToLeaveRoom();
    }

    @Test
    public void leavingScreenStopsConnection() throws Exception {
        connectWithPeer();
        // Destroying the activity must free the port and close the relay link; controller is set
        // to null so tearDown does not destroy it a second time.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(MinecraftP2PService.isPortAvailable(localPort));
        waitForAppToLeaveRoom();
    }

    @Test
    public void stopWhileConnectingOrBeforeRestartLeavesNothingOpen() throws Exception {
        relay = new RelayServer(0);
        // The peer is in the room first, so any leave announced for the service reaches
        // peerFrames.
        joinPeer();
        // Stopped from its own "connecting" log line, before it has opened anything.
        MinecraftP2PService[] stopping = new MinecraftP2PService[1];
        // The one-element array lets the callback reach the service it is passed to, because the
        // service object exists only after its constructor returns.
        stopping[0] = service(new StringBuffer(), stopping);
        assertTrue(stopping[0].start());
        waitForAppToLeaveRoom();
        assertTrue(MinecraftP2PService.isPortAvailable(localPort));

        // Stopped once running, then started again: the local port serves clients again.
        StringBuffer logs = new StringBuffer();
        MinecraftP2PService restarted = service(logs, null);
        assertTrue(restarted.start());
        waitFor(() -> logs.indexOf("本地Minecraft服务器已启动") >= 0);
        restarted.stop();
        // Clearing the buffer makes the next wait see only the line from the second start.
        logs.setLength(0);
        assertTrue(restarted.start());
        waitFor(() -> logs.indexOf("本地Minecraft服务器已启动") >= 0);
        // Connecting after the restart shows the local listener was reopened on the same port.
        try (Socket client = new Socket("127.0.0.1", localPort)) {
            waitFor(() -> logs.indexOf("新的Minecraft客户端连接") >= 0);
        }
        restarted.stop();
    }

    // The app joins room1 of a new relay stand-in, then a second member joins the same room.
    private void connectWithPeer() throws Exception {
        relay = new RelayServer(0);
        fill(relay.getPort(), "room1");
        click(R.id.btnConnect);
        // Waiting for both the connected title and the local server line means the peer joins only
        // once the app is registered and listening.
        waitFor(() -> text(R.id.txtStatusTitle).equals("状态: 已连接")
                && logs().contains("本地Minecraft服务器已启动在端口 " + localPort));
        joinPeer();
    }

    // The second member is the project's own SimpleNetworkClient; it collects the frames that
    // reach it.
    private void joinPeer() throws Exception {
        // Each received message is parsed and queued; a frame that is not JSON raises an
        // AssertionError on the thread that delivered it.
        peer = new SimpleNetworkClient("127.0.0.1:" + relay.getPort(), new SimpleNetworkClient.NetworkCallback() {
            @Override
            public void onMessage(String message) {
                try {
                    peerFrames.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onDisconnect(String reason) {
            }
        });
        assertTrue(peer.connect());
        // The relay reads only type, room_id and username from a register frame, so the port
        // values do not affect it.
        peer.send(new JSONObject().put("type", "register").put("room_id", "room1")
                .put("username", "远方的矿工").put("local_port", 1).put("remote_port", 1).toString());
        // The relay replies registered to the sender before telling the others, so this is the
        // first frame the peer sees.
        assertEquals("registered", nextPeerFrame().getString("type"));
    }

    // A service with the bridge's arguments, whose log lines go to logs. It stops itself from its
    // own "connecting" line when stopWhileConnecting holds it.
    private MinecraftP2PService service(StringBuffer logs, MinecraftP2PService[] stopWhileConnecting) {
        return new MinecraftP2PService(new MinecraftP2PService.ServiceCallback() {
            @Override
            public void onStatusUpdate(String status, boolean isError) {
            }

            @Override
            public void onMinecraftClientConnected(String sessionId, String clientInfo) {
            }

            @Override
            public void onMinecraftClientDisconnected(String sessionId) {
            }

            @Override
            public void onPeerJoined(String peerUsername, String peerId) {
            }

            @Override
            public void onPeerLeft(String peerUsername, String peerId) {
            }

            @Override
            public void onLogMessage(String message) {
                logs.append(message).append('\n');
                // Matching the start of the connecting log line runs stop from inside the
                // service's own start path.
                if (stopWhileConnecting != null && message.startsWith("正在连接到服务器")) {
                    stopWhileConnecting[0].stop();
                }
            }
        }, "ws://127.0.0.1:" + relay.getPort(), "room1", "本机玩家", localPort, 25565, "auto");
    }

    // The relay tells the other member when the app's link closes.
    private void waitForAppToLeaveRoom() {
        // Frames are never removed here, so a user_left received at any point since the peer
        // joined satisfies the wait.
        waitFor(() -> peerFrames.stream().anyMatch(frame -> frame.optString("type").equals("user_left")));
    }

    private JSONObject nextPeerFrame() throws InterruptedException {
        // poll returns null after ten seconds, which the next line turns into a failure.
        JSONObject frame = peerFrames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame;
    }

    private void fill(int serverPort, String room) {
        set(R.id.editServer, "127.0.0.1");
        set(R.id.editPort, String.valueOf(serverPort));
        set(R.id.editRoom, room);
        set(R.id.editLocalPort, String.valueOf(localPort));
        set(R.id.editRemotePort, "25565");
    }

    private void leaveLocalPortWith(String value) {
        set(R.id.editLocalPort, value);
        // Focus goes to the local port field and then to the remote port field, so the local port
        // field loses focus and its check runs.
        activity.findViewById(R.id.editLocalPort).requestFocus();
        activity.findViewById(R.id.editRemotePort).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestDialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from AppCompat's alertTitle view, which matches the AlertDialog cast
        // that follows.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) dialog;
    }

    private void waitFor(BooleanSupplier condition) {
        // The wait lasts fifteen seconds and polls every 20 ms; a timeout fails with the whole log
        // view in the message.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs the callbacks that background threads posted to the main thread,
            // so the UI text is current before the condition reads it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out; log:\n" + logs(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 asks the system for a free port; try-with-resources releases it before
        // the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void set(int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String logs() {
        // The log view keeps every line the screen has logged, so tests search it with contains.
        return text(R.id.txtLogs);
    }
}
