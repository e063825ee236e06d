package com.example.myapplication5;

import android.util.Log;

import com.example.myapplication5.service.MinecraftP2PService;

/**
 * MinecraftP2P桥接器
 * 管理MinecraftP2PService并将其回调转发给界面
 */
public class MinecraftP2PBridge {
    private static final String TAG = "MinecraftP2PBridge";
    /**
     * A non-null service means a connection is running. Only one can exist at a time.
     */
    private MinecraftP2PService service;
    private MinecraftP2PCallbackInterface callbackInterface;
    
    /**
     * 初始化MinecraftP2P桥接器
     * @param callbackInterface 回调接口实现
     * @return 初始化是否成功
     */
    public boolean initialize(MinecraftP2PCallbackInterface callbackInterface) {
        // This must be called before any other method, since all of them report through
        // callbackInterface.
        this.callbackInterface = callbackInterface;
        Log.i(TAG, "MinecraftP2P桥接器已初始化");
        callbackInterface.onLogMessage("MinecraftP2P桥接器已初始化");
        return true;
    }
    
    /**
     * 启动P2P连接
     * @param serverUrl 服务器地址
     * @param roomId 房间ID
     * @param username 用户名
     * @param localPort 本地端口
     * @param remotePort 远程端口
     * @param role 角色 (auto/host/client)
     * @return 是否成功启动连接
     */
    public boolean startConnection(String serverUrl, String roomId, String username,
                                 int localPort, int remotePort, String role) {
        // A second start is refused until stopConnection clears the current service.
        if (service != null) {
            Log.w(TAG, "已有P2P连接正在运行，请先停止");
            callbackInterface.onLogMessage("已有P2P连接正在运行，请先停止");
            return false;
        }
        
        // 创建并启动服务
        service = new MinecraftP2PService(new MinecraftP2PService.ServiceCallback() {
            @Override
            public void onStatusUpdate(String message, boolean isError) {
                callbackInterface.onStatusUpdate(message, isError);
            }
            
            @Override
            public void onPeerJoined(String username, String peerId) {
                callbackInterface.onPeerJoined(username, peerId);
            }
            
            @Override
            public void onPeerLeft(String username, String peerId) {
                callbackInterface.onPeerLeft(username, peerId);
            }
            
            @Override
            public void onMinecraftClientConnected(String sessionId, String address) {
                callbackInterface.onMinecraftClientConnected(sessionId, address);
            }
            
            @Override
            public void onMinecraftClientDisconnected(String sessionId) {
                callbackInterface.onMinecraftClientDisconnected(sessionId);
            }
            
            @Override
            public void onLogMessage(String message) {
                callbackInterface.onLogMessage(message);
            }
        }, serverUrl, roomId, username, localPort, remotePort, role);
        
        // The result is returned unchanged. Only success is logged here. A refused start clears
        // the service, so that it does not block the next startConnection.
        boolean result = service.start();
        if (result) {
            Log.i(TAG, "P2P连接已启动");
            callbackInterface.onLogMessage("P2P连接已启动");
        } else {
            service = null;
        }
        return result;
    }
    
    /**
     * 停止P2P连接
     * @return 是否成功停止连接
     */
    public boolean stopConnection() {
        if (service == null) {
            Log.w(TAG, "没有正在运行的P2P连接");
            callbackInterface.onLogMessage("没有正在运行的P2P连接");
            return false;
        }
        
        service.stop();
        // Clearing the field after stop is what allows the next startConnection.
        service = null;
        Log.i(TAG, "P2P连接已停止");
        callbackInterface.onLogMessage("P2P连接已停止");
        return true;
    }
    
    /**
     * 检查端口是否可用
     * @param port 要检查的端口号
     * @return 端口是否可用
     */
    public boolean checkPortAvailable(int port) {
        return MinecraftP2PService.isPortAvailable(port);
    }
    
    /**
     * 获取一个可用端口
     * @param startPort 起始端口号
     * @return 可用端口号
     */
    public int getAvailablePort(int startPort) {
        // The second argument is fixed at 10 and callers cannot change it.
        return MinecraftP2PService.getAvailablePort(startPort, 10);
    }
}
