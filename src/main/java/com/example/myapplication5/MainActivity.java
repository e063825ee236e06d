/*
 * Provides the screen for a peer-to-peer relay: it reads server, ports, room, username and role
 * from the input fields, validates them, and hands them to a MinecraftP2PBridge, which reports
 * back through the callback methods at the end. The isConnected flag decides whether the single
 * connect button starts or stops, and it changes only when the bridge reports success. Every log
 * line is appended to one shared buffer, and the whole buffer is rewritten into the log view on
 * the UI thread. onCreate must find the views before creating the bridge, because bridge
 * initialization already writes a log line.
 */
package com.example.myapplication5;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements MinecraftP2PCallbackInterface {

    // UI组件声明
    private TextInputEditText editServer, editPort, editRoom, editUsername, editLocalPort, editRemotePort;
    private RadioGroup radioGroupRole;
    private Button btnConnect, btnRandomRoom;
    private TextView txtStatusTitle, txtCurrentStatus, txtLogs;
    
    // 状态变量
    private boolean isConnected = false;
    /**
     * Holds every log line since launch and is never cleared here, so each new line redraws the
     * full history.
     */
    private StringBuffer logBuilder = new StringBuffer();
    private Random random = new Random();
    
    // MinecraftP2P桥接器
    private MinecraftP2PBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, or every findViewById would return null.
        setContentView(R.layout.activity_main);
        
        // 初始化UI组件
        initUI();
        
        // 初始化桥接器
        initBridge();
        
        // 设置事件监听器
        setupListeners();
        
        // 生成随机用户名
        generateRandomUsername();
    }
    
    private void initUI() {
        // 获取UI组件引用
        txtStatusTitle = findViewById(R.id.txtStatusTitle);
        txtCurrentStatus = findViewById(R.id.txtCurrentStatus);
        txtLogs = findViewById(R.id.txtLogs);
        btnConnect = findViewById(R.id.btnConnect);
        btnRandomRoom = findViewById(R.id.btnRandomRoom);
        radioGroupRole = findViewById(R.id.radioGroupRole);
        
        editServer = findViewById(R.id.editServer);
        editPort = findViewById(R.id.editPort);
        editRoom = findViewById(R.id.editRoom);
        editUsername = findViewById(R.id.editUsername);
        editLocalPort = findViewById(R.id.editLocalPort);
        editRemotePort = findViewById(R.id.editRemotePort);
        
        // 为日志TextView设置滚动
        txtLogs.setMovementMethod(new ScrollingMovementMethod());
    }
    
    private void initBridge() {
        bridge = new MinecraftP2PBridge();
        // initialize immediately calls onLogMessage on this activity, which writes to txtLogs, so
        // initUI has to run first.
        bridge.initialize(this);
        logMessage("桥接器已初始化");
    }
    
    private void setupListeners() {
        // 连接按钮点击事件
        btnConnect.setOnClickListener(v -> {
            // The button's action depends only on isConnected, which start and stop change just
            // when the bridge call returns true.
            if (isConnected) {
                stopConnection();
            } else {
                startConnection();
            }
        });
        
        // 随机房间按钮点击事件
        btnRandomRoom.setOnClickListener(v -> {
            editRoom.setText(generateRandomRoomId());
        });
        
        // 添加本地端口焦点变化监听，检查端口可用性
        editLocalPort.setOnFocusChangeListener((v, hasFocus) -> {
            // The check runs when the field loses focus; an empty field is skipped inside
            // checkPortAvailability.
            if (!hasFocus) {
                checkPortAvailability();
            }
        });
    }
    
    // 检查端口可用性
    private void checkPortAvailability() {
        try {
            String portStr = editLocalPort.getText().toString();
            if (TextUtils.isEmpty(portStr)) {
                return;
            }
            
            int port = Integer.parseInt(portStr);
            boolean isAvailable = bridge.checkPortAvailable(port);
            
            if (!isAvailable) {
                // Passes the busy port as the start and a limit of 10 to
                // MinecraftP2PService.getAvailablePort; the dialog is offered only for a positive
                // result, otherwise nothing is shown.
                int availablePort = bridge.getAvailablePort(port);
                if (availablePort > 0) {
                    new AlertDialog.Builder(this)
                        .setTitle("端口不可用")
                        .setMessage("端口 " + port + " 已被占用，是否使用推荐端口 " + availablePort + "?")
                        .setPositiveButton("使用推荐端口", (dialog, which) -> {
                            // Accepting only rewrites the field text; the new port is not checked
                            // again until focus leaves the field once more.
                            editLocalPort.setText(String.valueOf(availablePort));
                        })
                        .setNegativeButton("保持当前设置", null)
                        .show();
                }
            }
        } catch (Exception e) {
            // Also catches NumberFormatException for non-numeric text, which is only logged, not
            // shown to the user.
            logMessage("检查端口可用性失败: " + e.getMessage());
        }
    }
    
    private void startConnection() {
        // 获取输入数据
        String server = editServer.getText().toString();
        String portStr = editPort.getText().toString();
        String roomId = editRoom.getText().toString();
        String username = editUsername.getText().toString();
        String localPortStr = editLocalPort.getText().toString();
        String remotePortStr = editRemotePort.getText().toString();
        
        // 验证输入
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(portStr) || 
            TextUtils.isEmpty(roomId) || TextUtils.isEmpty(username) ||
            TextUtils.isEmpty(localPortStr) || TextUtils.isEmpty(remotePortStr)) {
            // All six fields are required; TextUtils.isEmpty tests length only, so text made only
            // of spaces passes here and fails later at parsing.
            Toast.makeText(this, "请填写所有字段", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 验证端口是数字
        try {
            int port = Integer.parseInt(portStr);
            // Each port must lie in 1 to 65535; "70000" parses but is rejected here, while "abc"
            // lands in the NumberFormatException branch below.
            if (port <= 0 || port > 65535) {
                Toast.makeText(this, "服务器端口无效 (范围: 1-65535)", Toast.LENGTH_SHORT).show();
                logMessage("错误: 服务器端口 " + port + " 超出有效范围");
                return;
            }
            
            int localPort = Integer.parseInt(localPortStr);
            if (localPort <= 0 || localPort > 65535) {
                Toast.makeText(this, "本地端口无效 (范围: 1-65535)", Toast.LENGTH_SHORT).show();
                logMessage("错误: 本地端口 " + localPort + " 超出有效范围");
                return;
            }
            
            int remotePort = Integer.parseInt(remotePortStr);
            if (remotePort <= 0 || remotePort > 65535) {
                Toast.makeText(this, "远程端口无效 (范围: 1-65535)", Toast.LENGTH_SHORT).show();
                logMessage("错误: 远程端口 " + remotePort + " 超出有效范围");
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "端口必须是数字", Toast.LENGTH_SHORT).show();
            logMessage("错误: 端口格式无效 - " + e.getMessage());
            return;
        }
        
        // 获取角色选择
        String role = "auto";
        // Role stays "auto" when the auto button or no button is checked.
        int selectedId = radioGroupRole.getCheckedRadioButtonId();
        if (selectedId == R.id.radioHost) {
            role = "host";
        } else if (selectedId == R.id.radioClient) {
            role = "client";
        }
        
        // 格式化服务器URL
        String serverUrl;
        if (server.startsWith("http://") || server.startsWith("ws://")) {
            serverUrl = server + ":" + portStr;
        } else {
            serverUrl = "ws://" + server + ":" + portStr;
        }
        
        // 显示连接信息
        logMessage("准备连接到: " + serverUrl + ", 房间: " + roomId + ", 角色: " + role);
        logMessage("本地端口: " + localPortStr + ", 远程端口: " + remotePortStr);
        
        // 启动连接
        try {
            // 检查本地端口是否可用
            boolean isPortAvailable = bridge.checkPortAvailable(Integer.parseInt(localPortStr));
            // Checked again at connect time because the focus check may never have run, or the
            // port may have been taken since.
            if (!isPortAvailable) {
                logMessage("端口 " + localPortStr + " 已被占用，请选择另一个端口");
                new AlertDialog.Builder(this)
                    .setTitle("端口不可用")
                    .setMessage("端口 " + localPortStr + " 已被占用，请选择另一个端口")
                    .setPositiveButton("确定", null)
                    .show();
                return;
            }
            
            // 端口可用，尝试连接
            logMessage("端口检查通过，正在启动连接...");
            // The ports are parsed again here, which is safe because the block above already
            // parsed and range-checked them.
            boolean result = bridge.startConnection(
                serverUrl, roomId, username, 
                Integer.parseInt(localPortStr), Integer.parseInt(remotePortStr),
                role);
                
            // The bridge returns false when a service is already running or the service refuses to
            // start; only success flips state and locks the inputs.
            if (result) {
                isConnected = true;
                btnConnect.setText("断开连接");
                
                // 禁用输入字段
                setFieldsEnabled(false);
                
                // 更新状态
                updateStatus("正在连接...", false);
                logMessage("连接请求已发送，等待服务器响应...");
            } else {
                Toast.makeText(this, "启动连接失败", Toast.LENGTH_SHORT).show();
                logMessage("启动连接失败：bridge.startConnection返回false");
            }
        } catch (Exception e) {
            // The full stack trace goes to the log view, while the toast carries only the message.
            logMessage("启动连接失败: " + e.getMessage() + "\n" + getStackTraceString(e));
            Toast.makeText(this, "启动连接失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    // 获取异常堆栈字符串
    private String getStackTraceString(Exception e) {
        // Captures printStackTrace output in memory so it can be appended to the on-screen log.
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
    
    private void stopConnection() {
        try {
            // The bridge returns false when no service is running; the activity then stays in the
            // connected state and keeps its button text.
            boolean result = bridge.stopConnection();
            if (result) {
                isConnected = false;
                btnConnect.setText("开始连接");
                
                // 启用输入字段
                setFieldsEnabled(true);
                
                // 更新状态
                updateStatus("已断开连接", false);
            } else {
                Toast.makeText(this, "断开连接失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            logMessage("断开连接失败: " + e.getMessage());
            Toast.makeText(this, "断开连接失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void setFieldsEnabled(boolean enabled) {
        // 设置RadioGroup及其子元素
        radioGroupRole.setEnabled(enabled);
        // Each radio button is disabled separately, because disabling the RadioGroup itself does
        // not stop its child buttons from being checked.
        for (int i = 0; i < radioGroupRole.getChildCount(); i++) {
            radioGroupRole.getChildAt(i).setEnabled(enabled);
        }
        
        // 设置输入字段
        editServer.setEnabled(enabled);
        editPort.setEnabled(enabled);
        editRoom.setEnabled(enabled);
        editUsername.setEnabled(enabled);
        editLocalPort.setEnabled(enabled);
        editRemotePort.setEnabled(enabled);
        
        // 设置随机房间按钮
        btnRandomRoom.setEnabled(enabled);
    }
    
    private String generateRandomRoomId() {
        // Keeps the first eight characters of the UUID text, which are hex digits before its first
        // hyphen, for example "3f2a9c1e".
        return UUID.randomUUID().toString().substring(0, 8);
    }
    
    private void generateRandomUsername() {
        String[] adjectives = {"快乐的", "勇敢的", "聪明的", "友好的", "酷炫的"};
        String[] nouns = {"玩家", "冒险家", "战士", "矿工", "建筑师"};
        
        // Five adjectives, five nouns and a number from 0 to 99 give 2500 possible names, such as
        // "勇敢的矿工42".
        String adjective = adjectives[random.nextInt(adjectives.length)];
        String noun = nouns[random.nextInt(nouns.length)];
        int number = random.nextInt(100);
        
        editUsername.setText(adjective + noun + number);
    }
    
    private void updateStatus(String status, boolean isError) {
        // Posted to the UI thread because bridge callbacks may arrive from other threads.
        runOnUiThread(() -> {
            txtCurrentStatus.setText(status);
            
            if (isError) {
                txtCurrentStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            } else {
                txtCurrentStatus.setTextColor(getResources().getColor(android.R.color.black));
            }
            
            // 自动滚动到底部
            ScrollView scrollView = (ScrollView) txtCurrentStatus.getParent();
            // Posted so the scroll runs after the new text has been laid out.
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
        });
    }
    
    private void updateStatusTitle(String status) {
        runOnUiThread(() -> {
            txtStatusTitle.setText("状态: " + status);
        });
    }
    
    private void logMessage(String message) {
        // 添加时间戳
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        String logLine = "[" + timestamp + "] " + message + "\n";
        
        // 添加到日志缓冲区
        logBuilder.append(logLine);
        
        // 更新UI
        runOnUiThread(() -> {
            txtLogs.setText(logBuilder.toString());
            
            // 滚动到最后一行
            if (txtLogs.getLayout() != null) {
                // The top of the line after the last one is the full text height; minus the view
                // height it gives the offset that shows the last line, e.g. 40 lines of 20 px in a
                // 300 px view scroll to 500, while shorter text scrolls to 0.
                int scrollAmount = txtLogs.getLayout().getLineTop(txtLogs.getLineCount()) - txtLogs.getHeight();
                if (scrollAmount > 0) {
                    txtLogs.scrollTo(0, scrollAmount);
                } else {
                    txtLogs.scrollTo(0, 0);
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // 在应用销毁时停止连接
        if (isConnected) {
            try {
                bridge.stopConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    // 实现回调接口方法
    @Override
    public void onLogMessage(String message) {
        logMessage(message);
    }

    @Override
    public void onStatusUpdate(String message, boolean isError) {
        // updateStatus posts to the UI thread again on its own, so the status change is queued
        // once more from here.
        runOnUiThread(() -> {
            updateStatus(message, isError);
            
            // 如果不是错误状态且消息格式符合连接成功模式，更新标题
            if (!isError && message.startsWith("已连接到房间")) {
                updateStatusTitle("已连接");
            } else if (message.equals("已断开连接")) {
                updateStatusTitle("未连接");
            }
        });
    }

    @Override
    public void onPeerJoined(String username, String peerId) {
        runOnUiThread(() -> {
            // Only the username is logged; the peer id is not shown.
            logMessage("用户加入: " + username);
        });
    }

    @Override
    public void onPeerLeft(String username, String peerId) {
        runOnUiThread(() -> {
            logMessage("用户离开: " + username);
        });
    }

    @Override
    public void onMinecraftClientConnected(String sessionId, String address) {
        runOnUiThread(() -> {
            // The session id is not shown; only the client address appears in the log.
            logMessage("Minecraft客户端已连接: " + address);
        });
    }

    @Override
    public void onMinecraftClientDisconnected(String sessionId) {
        runOnUiThread(() -> {
            logMessage("Minecraft客户端已断开连接");
        });
    }
}
