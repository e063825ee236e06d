package com.example.myapplication5;

/**
 * MinecraftP2P回调接口
 */
public interface MinecraftP2PCallbackInterface {
    /**
     * 状态更新回调
     * @param message 状态消息
     * @param isError 是否为错误消息
     */
    void onStatusUpdate(String message, boolean isError);
    
    /**
     * 用户加入回调
     * @param username 用户名
     * @param peerId 用户ID
     */
    void onPeerJoined(String username, String peerId);
    
    /**
     * 用户离开回调
     * @param username 用户名
     * @param peerId 用户ID
     */
    void onPeerLeft(String username, String peerId);
    
    /**
     * Minecraft客户端连接回调
     * @param sessionId 会话ID
     * @param address 客户端地址
     */
    void onMinecraftClientConnected(String sessionId, String address);
    
    /**
     * Minecraft客户端断开连接回调
     * @param sessionId 会话ID
     */
    void onMinecraftClientDisconnected(String sessionId);
    
    /**
     * 日志消息回调
     * @param message 日志消息
     */
    void onLogMessage(String message);
}
