/*
 * Implements a client that opens a plain TCP connection and exchanges UTF-8 text messages, each
 * sent and received as a 4-byte big-endian length followed by that many bytes. connect() parses
 * the address on a worker thread, resolves and connects, then starts a background receive thread
 * and reports success to the caller through a shared lock. send() writes frames on the caller's
 * thread, while the receive thread turns incoming frames into onMessage calls. A failure in either
 * direction, or close(), clears the shared connected flag, and send and receive failures also
 * report onDisconnect.
 */
package com.example.myapplication5.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 简化的网络客户端
 * 基于Socket，消息以4字节长度前缀分帧
 */
public class SimpleNetworkClient {
    private static final String TAG = "SimpleNetworkClient";
    
    /**
     * Written by the connect worker thread and read later by send, the receive thread and close,
     * so connect() must succeed before these fields are usable.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set true only after both streams are obtained, and cleared by a send failure, a receive
     * failure or close(); it gates send() and keeps the receive loop running.
     */
    private boolean isConnected = false;
    private String url;
    /**
     * May be null; every call site checks it before use.
     */
    private NetworkCallback callback;
    
    /**
     * 网络回调接口
     */
    public interface NetworkCallback {
        /**
         * Called on the receive thread, once per complete frame.
         */
        void onMessage(String message);
        /**
         * Called with a reason built from the exception, either on the thread that called send()
         * or on the receive thread.
         */
        void onDisconnect(String reason);
    }
    
    /**
     * 创建网络客户端
     * @param url 目标URL
     * @param callback 回调接口
     */
    public SimpleNetworkClient(String url, NetworkCallback callback) {
        // Only stores the arguments; nothing is parsed or opened until connect() is called.
        this.url = url;
        this.callback = callback;
    }
    
    /**
     * 连接到服务器
     * @return 是否连接成功
     */
    public boolean connect() {
        // A one-element array lets the lambda hand its result back, and writes to it happen under
        // the lock before notify.
        final boolean[] result = {false};
        final Object lock = new Object();
        
        // Every exit path of this worker sets the result and notifies the lock, so the waiting
        // caller wakes early on success or failure.
        Thread connectThread = new Thread(() -> {
            try {
                // 解析URL
                String host;
                int port;
                String protocol;
                
                Log.d(TAG, "开始解析URL: " + url);
                
                if (url.startsWith("ws://")) {
                    protocol = "ws";
                    String urlPart = url.substring(5);
                    Log.d(TAG, "WebSocket URL, 剩余部分: " + urlPart);
                    
                    int colonPos = urlPart.lastIndexOf(':');
                    // The last colon is used, and only a position above zero counts as a port
                    // separator; text after it such as "8080/chat" fails parseInt and makes
                    // connect return false.
                    if (colonPos > 0) {
                        host = urlPart.substring(0, colonPos);
                        String portStr = urlPart.substring(colonPos + 1);
                        
                        try {
                            port = Integer.parseInt(portStr);
                            // Numbers that parse but fall outside 1 to 65535 are rejected here,
                            // because InetSocketAddress would otherwise throw.
                            if (port <= 0 || port > 65535) {
                                Log.e(TAG, "端口号无效: " + port + " (必须在1-65535范围内)");
                                synchronized (lock) {
                                    result[0] = false;
                                    lock.notify();
                                }
                                return;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "无法解析端口号: " + portStr, e);
                            synchronized (lock) {
                                result[0] = false;
                                lock.notify();
                            }
                            return;
                        }
                    } else {
                        // Without a colon the whole remainder is the host, and port 80 is assumed.
                        host = urlPart;
                        port = 80;
                    }
                } else if (url.startsWith("http://")) {
                    protocol = "http";
                    String urlPart = url.substring(7);
                    Log.d(TAG, "HTTP URL, 剩余部分: " + urlPart);
                    
                    int colonPos = urlPart.lastIndexOf(':');
                    if (colonPos > 0) {
                        host = urlPart.substring(0, colonPos);
                        String portStr = urlPart.substring(colonPos + 1);
                        
                        try {
                            port = Integer.parseInt(portStr);
                            if (port <= 0 || port > 65535) {
                                Log.e(TAG, "端口号无效: " + port + " (必须在1-65535范围内)");
                                synchronized (lock) {
                                    result[0] = false;
                                    lock.notify();
                                }
                                return;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "无法解析端口号: " + portStr, e);
                            synchronized (lock) {
                                result[0] = false;
                                lock.notify();
                            }
                            return;
                        }
                    } else {
                        host = urlPart;
                        port = 80;
                    }
                    
                    Log.d(TAG, "警告: 使用HTTP协议代替WebSocket可能导致通信问题");
                } else {
                    // 没有前缀，假设是 host:port 格式
                    int colonPos = url.lastIndexOf(':');
                    if (colonPos > 0) {
                        host = url.substring(0, colonPos);
                        String portStr = url.substring(colonPos + 1);
                        
                        try {
                            port = Integer.parseInt(portStr);
                            if (port <= 0 || port > 65535) {
                                Log.e(TAG, "端口号无效: " + port + " (必须在1-65535范围内)");
                                synchronized (lock) {
                                    result[0] = false;
                                    lock.notify();
                                }
                                return;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "无法解析端口号: " + portStr, e);
                            synchronized (lock) {
                                result[0] = false;
                                lock.notify();
                            }
                            return;
                        }
                    } else {
                        host = url;
                        port = 80;
                    }
                    // protocol only feeds the log line below; every branch opens the same raw TCP
                    // socket.
                    protocol = "ws";
                }
                
                Log.d(TAG, "URL解析结果 - 主机: " + host + ", 端口: " + port + ", 协议: " + protocol);
                
                // 解析主机名
                try {
                    // The lookup fails early with a clear log on an unknown host; the address
                    // found is only logged, and the InetSocketAddress below resolves the name
                    // again.
                    InetAddress inetAddress = InetAddress.getByName(host);
                    Log.d(TAG, "服务器地址解析: " + inetAddress.getHostAddress());
                } catch (UnknownHostException e) {
                    Log.e(TAG, "无法解析主机名: " + host, e);
                    synchronized (lock) {
                        result[0] = false;
                        lock.notify();
                    }
                    return;
                }
                
                // 创建Socket连接，使用较短的超时
                socket = new Socket();
                Log.d(TAG, "开始TCP连接 (超时: 5秒)...");
                // The 5-second connect timeout fits inside the caller's 6-second wait, so a
                // refused or timed-out connect usually reports back before the wait ends.
                socket.connect(new InetSocketAddress(host, port), 5000); // 连接超时5秒
                // If no data arrives for 30 seconds, a blocked read throws SocketTimeoutException,
                // which is an IOException, so the receive loop ends with onDisconnect.
                socket.setSoTimeout(30000); // 读取超时30秒
                
                Log.d(TAG, "TCP连接成功, 本地端口: " + socket.getLocalPort());
                
                // 获取输入输出流
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // The flag must be true before the receive thread starts, since its loop tests the
                // flag first and would exit at once otherwise.
                isConnected = true;
                
                // 启动接收线程
                startReceivingThread();
                
                Log.d(TAG, "网络客户端初始化完成");
                synchronized (lock) {
                    result[0] = true;
                    lock.notify();
                }
                
            } catch (ConnectException e) {
                // The two specific exception types are caught before the general Exception so each
                // gets its own log message.
                Log.e(TAG, "连接被拒绝 (服务器可能未运行): " + e.getMessage(), e);
                e.printStackTrace();
                synchronized (lock) {
                    result[0] = false;
                    lock.notify();
                }
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "连接超时: " + e.getMessage(), e);
                e.printStackTrace();
                synchronized (lock) {
                    result[0] = false;
                    lock.notify();
                }
            } catch (Exception e) {
                Log.e(TAG, "连接失败: " + e.getMessage(), e);
                e.printStackTrace();
                synchronized (lock) {
                    result[0] = false;
                    lock.notify();
                }
            }
        });
        
        // 等待连接结果，最多等待6秒
        synchronized (lock) {
            // The worker starts while the lock is held, so its notify cannot come before the wait.
            connectThread.start();
            try {
                // If 6 seconds pass without a notify, the method returns the still-false result
                // even though the worker may go on to connect and set the fields later.
                lock.wait(6000);
            } catch (InterruptedException e) {
                Log.e(TAG, "等待连接结果时被中断", e);
            }
        }
        
        return result[0];
    }
    
    /**
     * 发送消息到服务器
     * @param message 消息内容
     * @return 是否发送成功
     */
    public boolean send(String message) {
        // Returns false without touching the stream when no connection was made or after a failure
        // or close.
        if (!isConnected) {
            return false;
        }
        
        try {
            // For example, "hi" becomes 2 bytes, so the frame is 00 00 00 02 followed by 0x68
            // 0x69.
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            int length = messageBytes.length;
            
            // 先发送消息长度（4字节）
            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
            // ByteBuffer writes big-endian by default, which is the order the receive side's
            // getInt expects.
            lengthBuffer.putInt(length);
            outputStream.write(lengthBuffer.array());
            
            // 再发送消息内容
            outputStream.write(messageBytes);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "发送数据失败: " + e.getMessage(), e);
            // A write failure ends the connection state, so later send calls return false at once.
            isConnected = false;
            if (callback != null) {
                callback.onDisconnect("发送数据时断开连接: " + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * 启动接收线程
     */
    private void startReceivingThread() {
        new Thread(() -> {
            try {
                while (isConnected) {
                    // 读取消息长度（4字节）
                    byte[] lengthBytes = new byte[4];
                    int lengthRead = 0;
                    
                    // read may return fewer bytes than asked, so the loop continues until all 4
                    // header bytes are in, and end of stream becomes an IOException.
                    while (lengthRead < 4) {
                        int read = inputStream.read(lengthBytes, lengthRead, 4 - lengthRead);
                        if (read < 0) {
                            throw new IOException("连接已关闭");
                        }
                        lengthRead += read;
                    }
                    
                    ByteBuffer lengthBuffer = ByteBuffer.wrap(lengthBytes);
                    int messageLength = lengthBuffer.getInt();
                    // A header read as negative, for example one whose first byte is 0x80 or
                    // higher, ends the receive loop instead of reaching the array allocation
                    // below.
                    if (messageLength < 0) {
                        throw new IOException("消息长度无效: " + messageLength);
                    }
                    
                    // 读取消息内容（按实际收到的数据分块读取）
                    byte[] chunk = new byte[Math.min(messageLength, 8192)];
                    ByteArrayOutputStream messageBuffer =
                            new ByteArrayOutputStream(Math.min(messageLength, 8192));
                    int totalBytesRead = 0;
                    
                    // A length of zero skips this loop and delivers an empty string.
                    while (totalBytesRead < messageLength) {
                        int read = inputStream.read(
                                chunk, 
                                0, 
                                Math.min(chunk.length, messageLength - totalBytesRead)
                        );
                        
                        if (read < 0) {
                            throw new IOException("连接已关闭");
                        }
                        
                        messageBuffer.write(chunk, 0, read);
                        totalBytesRead += read;
                    }
                    
                    // 转换为字符串
                    String message = new String(messageBuffer.toByteArray(), StandardCharsets.UTF_8);
                    
                    // 回调接收到的消息
                    if (callback != null) {
                        // The next frame is not read until this callback returns.
                        callback.onMessage(message);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "接收数据失败: " + e.getMessage(), e);
                // Any read error, closed stream or read timeout ends the thread after clearing the
                // flag and reporting the reason.
                isConnected = false;
                if (callback != null) {
                    callback.onDisconnect("接收数据时断开连接: " + e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * 关闭连接
     */
    public void close() {
        // The flag is cleared first; closing the socket then makes a blocked read on the receive
        // thread throw, so that thread still ends through onDisconnect.
        isConnected = false;
        try {
            if (socket != null) {
                // Closing a socket also closes its streams, so the stream closes below act on
                // already closed streams.
                socket.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "关闭连接失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 检查连接状态
     * @return 连接是否活跃
     */
    public boolean isConnected() {
        // The flag alone is not enough, so the socket must also exist, have been connected and not
        // be closed.
        return isConnected && socket != null && socket.isConnected() && !socket.isClosed();
    }
}
