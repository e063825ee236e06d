/*
 * Relays raw TCP traffic between local Minecraft clients and a relay server. start() uses a
 * background thread to connect and register through SimpleNetworkClient, then opens a ServerSocket
 * on localPort. Each accepted socket gets a random session ID, and its bytes go to the relay as
 * JSON "minecraft_data" messages carrying arrays of 0–255 ints. Relay messages of that type are
 * written back to the socket whose session_id matches. The isRunning flag, networkClient and the
 * minecraftConnections map are shared by the starter thread, the pool tasks and the relay
 * callbacks; stop() clears the flag first and then closes everything.
 */
package com.example.myapplication5.service;

import android.util.Log;

import com.example.myapplication5.network.SimpleNetworkClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinecraftP2PService {
    private static final String TAG = "MinecraftP2PService";
    
    // 服务状态回调接口
    public interface ServiceCallback {
        void onStatusUpdate(String status, boolean isError);
        void onMinecraftClientConnected(String sessionId, String clientInfo);
        void onMinecraftClientDisconnected(String sessionId);
        void onPeerJoined(String peerUsername, String peerId);
        void onPeerLeft(String peerUsername, String peerId);
        void onLogMessage(String message);
    }

    // 配置参数
    private String serverUrl;
    private String roomId;
    private String username;
    private int localPort;
    /**
     * Used only as a field of the register message sent to the relay.
     */
    private int remotePort;
    private String role;
    
    // 网络组件
    private SimpleNetworkClient networkClient;
    private ServerSocket localServer;
    private ExecutorService executorService;
    
    // 状态
    private boolean isRunning = false;
    /**
     * Set from the relay's "registered" reply; until then it stays null.
     */
    private String clientId;
    /**
     * Maps a session UUID to its live socket. Accept tasks, reader tasks, relay message handling
     * and stop() all use it, so every access locks on the map itself.
     */
    private final Map<String, MinecraftConnection> minecraftConnections = new HashMap<>();
    
    // 回调
    private ServiceCallback callback;

    // Minecraft连接信息类
    private static class MinecraftConnection {
        Socket socket;
        String sessionId;
        InetSocketAddress address;
        
        MinecraftConnection(Socket socket, String sessionId) {
            this.socket = socket;
            this.sessionId = sessionId;
            // The peer address is read once here, when the socket is accepted.
            this.address = (InetSocketAddress) socket.getRemoteSocketAddress();
        }
    }

    public MinecraftP2PService(ServiceCallback callback, String serverUrl, String roomId, 
                               String username, int localPort, int remotePort, String role) {
        this.callback = callback;
        this.serverUrl = serverUrl;
        this.roomId = roomId;
        this.username = username;
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.role = role;
        // A cached pool is used because the accept loop and each client's reader task hold a
        // thread for as long as their socket stays open.
        this.executorService = Executors.newCachedThreadPool();
    }

    // 启动服务
    public boolean start() {
        // A true result means only that startup was launched. Connection or bind failures arrive
        // later through the callback, and isRunning is then reset.
        if (isRunning) {
            logMessage("服务已经在运行中");
            return false;
        }
        
        // Set before the worker starts, so a second start() is refused at once and stop() can run
        // during connection.
        isRunning = true;
        // stop() shut the pool down, so a service started again gets a new one.
        if (executorService.isShutdown()) {
            executorService = Executors.newCachedThreadPool();
        }
        
        // 在后台线程中执行连接初始化
        new Thread(() -> {
            // 连接到服务器
            if (!connectToServer()) {
                // Closes the half-open relay client so that a later start() begins from scratch.
                stopNetworkClient();
                isRunning = false;
                return;
            }
            
            // 启动本地服务器
            boolean serverStarted = startLocalServer();
            if (!serverStarted) {
                stopNetworkClient();
                isRunning = false;
                return;
            }
        }).start();
        
        return true;
    }
    
    // 停止服务
    public synchronized void stop() {
        if (!isRunning) {
            logMessage("服务未运行");
            return;
        }
        
        // Cleared before anything is closed. The accept loop, the reader loops and onDisconnect
        // then treat the exceptions caused by closing as an expected shutdown and report no error.
        isRunning = false;
        
        // 停止网络客户端
        stopNetworkClient();
        
        // 关闭本地服务器
        stopLocalServer();
        
        // 关闭所有Minecraft连接
        closeAllMinecraftConnections();
        
        // 关闭线程池
        executorService.shutdown();
        
        callback.onStatusUpdate("已断开连接", false);
    }
    
    // 连接到P2P服务器
    private boolean connectToServer() {
        // Any exception, including JSONException from put, is reported through the catch below and
        // returns false.
        try {
            logMessage("正在连接到服务器: " + serverUrl);
            callback.onStatusUpdate("正在连接到服务器...", false);
            
            // 创建网络客户端并连接
            networkClient = new SimpleNetworkClient(serverUrl, new SimpleNetworkClient.NetworkCallback() {
                @Override
                public void onMessage(String message) {
                    handleServerMessage(message);
                }
                
                @Override
                public void onDisconnect(String reason) {
                    // stop() clears isRunning before closing the link, so that closing is not
                    // reported as an error.
                    if (isRunning) {
                        logMessage("与服务器断开连接: " + reason);
                        callback.onStatusUpdate("与服务器的连接已断开: " + reason, true);
                    }
                }
            });
            
            // 尝试连接
            boolean connected = networkClient.connect();
            if (!connected) {
                logMessage("无法连接到服务器: 服务器可能不在线或网络问题");
                callback.onStatusUpdate("连接失败: 无法连接到服务器，请检查网络和服务器状态", true);
                return false;
            }
            
            logMessage("已成功连接到服务器，正在发送注册消息");
            
            // 发送注册消息
            JSONObject registerMsg = new JSONObject();
            registerMsg.put("type", "register");
            registerMsg.put("room_id", roomId);
            registerMsg.put("username", username);
            registerMsg.put("local_port", localPort);
            registerMsg.put("remote_port", remotePort);
            
            logMessage("注册消息内容: " + registerMsg.toString());
            
            // 直接发送消息
            boolean sent = networkClient.send(registerMsg.toString());
            if (!sent) {
                logMessage("发送注册消息失败: 可能是连接已断开");
                callback.onStatusUpdate("连接失败: 无法发送注册消息", true);
                return false;
            }
            
            logMessage("注册消息已发送，等待服务器响应");
            return true;
        } catch (Exception e) {
            logMessage("连接到服务器时出错: " + e.getMessage());
            e.printStackTrace();
            callback.onStatusUpdate("连接失败: " + e.getMessage(), true);
            return false;
        }
    }
    
    // 处理服务器消息
    private void handleServerMessage(String message) {
        try {
            JSONObject data = new JSONObject(message);
            // optString yields an empty string for a missing type, so unknown or untyped messages
            // match no branch and are dropped.
            String type = data.optString("type");
            
            if ("registered".equals(type)) {
                clientId = data.optString("client_id");
                logMessage("已注册到房间: " + roomId + ", 客户端ID: " + clientId);
                callback.onStatusUpdate("已连接到房间: " + roomId, false);
            } 
            else if ("user_joined".equals(type)) {
                String peerUsername = data.optString("username");
                String peerId = data.optString("client_id");
                logMessage("用户加入: " + peerUsername + " (ID: " + peerId + ")");
                callback.onPeerJoined(peerUsername, peerId);
            } 
            else if ("user_left".equals(type)) {
                String peerUsername = data.optString("username");
                String peerId = data.optString("client_id");
                logMessage("用户离开: " + peerUsername + " (ID: " + peerId + ")");
                callback.onPeerLeft(peerUsername, peerId);
            } 
            else if ("minecraft_data".equals(type)) {
                handleMinecraftData(data);
            }
        } catch (JSONException e) {
            logMessage("解析服务器消息时出错: " + e.getMessage());
        }
    }
    
    // 处理Minecraft数据（把字节写给该会话的本地客户端）
    private void handleMinecraftData(JSONObject data) {
        try {
            MinecraftConnection connection;
            synchronized (minecraftConnections) {
                // An unknown session_id gives null, and a missing "data" field gives a null array.
                // Either one throws inside this try and is only logged.
                connection = minecraftConnections.get(data.optString("session_id"));
            }
            JSONArray bytes = data.optJSONArray("data");
            byte[] buffer = new byte[bytes.length()];
            for (int i = 0; i < buffer.length; i++) {
                // Reverses the sender's b & 0xFF. For example, 200 is cast back to the byte -56,
                // which has the same bit pattern.
                buffer[i] = (byte) bytes.getInt(i);
            }
            // The write runs on whichever thread delivered the relay message, not on the session's
            // reader task.
            connection.socket.getOutputStream().write(buffer);
        } catch (Exception e) {
            logMessage("处理Minecraft数据时出错: " + e.getMessage());
        }
    }
    
    // 启动本地服务器
    private synchronized boolean startLocalServer() {
        // stop() may have run while connecting. Then nothing is opened, and the caller closes the
        // relay link. The lock keeps stop() out until the accept task is submitted.
        if (!isRunning) {
            // The caller sees false and closes the relay link as it would after a bind failure.
            return false;
        }
        try {
            // Binds localPort on all local interfaces. If the port is taken, an IOException is
            // thrown and false is returned.
            localServer = new ServerSocket(localPort);
            logMessage("本地Minecraft服务器已启动在端口 " + localPort);
            callback.onStatusUpdate("本地服务器已启动在端口 " + localPort, false);
            
            // 启动服务器接受连接线程
            executorService.submit(() -> {
                try {
                    // stop() ends this loop by closing localServer, which makes accept throw.
                    // isRunning is false by then, so no error is reported.
                    while (isRunning) {
                        Socket clientSocket = localServer.accept();
                        // Returns quickly because the reading is handed to its own pool task, so
                        // the next client can be accepted right away.
                        handleMinecraftClient(clientSocket);
                    }
                } catch (IOException e) {
                    if (isRunning) {
                        logMessage("接受Minecraft客户端连接时出错: " + e.getMessage());
                        callback.onStatusUpdate("本地服务器错误: " + e.getMessage(), true);
                    }
                }
            });
            
            return true;
        } catch (IOException e) {
            logMessage("启动本地服务器失败: " + e.getMessage());
            callback.onStatusUpdate("启动本地服务器失败: " + e.getMessage(), true);
            return false;
        }
    }
    
    // 处理Minecraft客户端连接
    private void handleMinecraftClient(Socket clientSocket) {
        String sessionId = UUID.randomUUID().toString();
        InetSocketAddress clientAddr = (InetSocketAddress) clientSocket.getRemoteSocketAddress();
        logMessage("新的Minecraft客户端连接: " + clientAddr + " (会话ID: " + sessionId + ")");
        
        // 存储连接信息
        MinecraftConnection connection = new MinecraftConnection(clientSocket, sessionId);
        synchronized (minecraftConnections) {
            minecraftConnections.put(sessionId, connection);
        }
        
        // 通知回调
        callback.onMinecraftClientConnected(sessionId, clientAddr.getAddress().getHostAddress() + ":" + clientAddr.getPort());
        
        // 处理客户端数据
        executorService.submit(() -> {
            try {
                InputStream inputStream = clientSocket.getInputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                
                // isRunning is checked only between reads. A read that is blocked ends when stop()
                // closes the socket through closeAllMinecraftConnections.
                while (isRunning && (bytesRead = inputStream.read(buffer)) != -1) {
                    // 如果已连接到服务器，可以将数据发送到服务器
                    byte[] data = new byte[bytesRead];
                    System.arraycopy(buffer, 0, data, 0, bytesRead);
                    
                    // 如果已连接，则发送数据
                    if (networkClient != null && networkClient.isConnected()) {
                        try {
                            JSONObject message = new JSONObject();
                            message.put("type", "minecraft_data");
                            message.put("session_id", sessionId);
                            
                            // 将数据转换为int数组 - 使用List来处理无符号字节转换
                            List<Integer> dataList = new ArrayList<>();
                            for (byte b : data) {
                                // Masking gives the unsigned value, for example -1 becomes 255 and
                                // 0x7F stays 127.
                                dataList.add(b & 0xFF);  // 将byte转换为0-255的int
                            }
                            message.put("data", new JSONArray(dataList));
                            
                            // The boolean result is ignored, so a send that returns false loses
                            // this chunk without any log.
                            networkClient.send(message.toString());  // 直接发送
                        } catch (Exception e) {
                            logMessage("发送数据到服务器时出错: " + e.getMessage());
                        }
                    }
                }
            } catch (IOException e) {
                if (isRunning) {
                    logMessage("处理Minecraft客户端连接时出错: " + e.getMessage());
                }
            } finally {
                // Runs on end of stream, on a read error or after stop(). The map entry is removed
                // so the map holds only live sessions; removing a key that stop() has already
                // cleared does nothing.
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    // 忽略关闭错误
                }
                
                synchronized (minecraftConnections) {
                    minecraftConnections.remove(sessionId);
                }
                
                logMessage("Minecraft客户端连接已关闭: " + clientAddr + " (会话ID: " + sessionId + ")");
                callback.onMinecraftClientDisconnected(sessionId);
            }
        });
    }

    // 关闭网络客户端
    private synchronized void stopNetworkClient() {
        // Called from the startup thread on failure and from stop(). Nulling the field makes the
        // reader tasks stop forwarding and makes a second call do nothing.
        if (networkClient != null) {
            networkClient.close();
            networkClient = null;
        }
    }
    
    // 关闭本地服务器
    private void stopLocalServer() {
        if (localServer != null) {
            try {
                localServer.close();
            } catch (IOException e) {
                logMessage("关闭本地服务器时出错: " + e.getMessage());
            }
            // Nulled even if close failed, so a later start() binds a new socket.
            localServer = null;
        }
    }
    
    // 关闭所有Minecraft连接
    private void closeAllMinecraftConnections() {
        synchronized (minecraftConnections) {
            // Closing each socket makes its reader task's blocked read fail, and that task's
            // finally block then removes the entry and notifies the callback.
            for (MinecraftConnection connection : minecraftConnections.values()) {
                try {
                    connection.socket.close();
                } catch (IOException e) {
                    logMessage("关闭Minecraft连接时出错: " + e.getMessage());
                }
            }
            // Cleared inside the same lock, so no reader task can add or remove an entry while the
            // sockets are being closed.
            minecraftConnections.clear();
        }
    }
    
    // 日志消息
    private void logMessage(String message) {
        Log.d(TAG, message);
        // Logs are still written to the Android log when no callback is set.
        if (callback != null) {
            callback.onLogMessage(message);
        }
    }
    
    // 工具方法
    public static boolean isPortAvailable(int port) {
        try {
            ServerSocket socket = new ServerSocket(port);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Returns the first free port from startPort to startPort + maxAttempts - 1. For example,
     * 25565 with 3 attempts checks 25565, 25566 and 25567. It returns -1 if none is free or
     * maxAttempts is 0 or less.
     */
    public static int getAvailablePort(int startPort, int maxAttempts) {
        for (int i = 0; i < maxAttempts; i++) {
            int port = startPort + i;
            if (isPortAvailable(port)) {
                return port;
            }
        }
        return -1; // 没有可用端口
    }
}
