/*
 * Runs the single screen that controls a remote device over a BluetoothSPP serial link, turning
 * taps into short text commands and writing the device's replies back into the widgets. onCreate
 * binds the views and installs the listeners. onResume enables Bluetooth or reconnects to the
 * address kept in SharedPreferences, while the menu opens the library's device list; its result
 * reaches onActivityResult, which connects, saves the choice and calls configureForDevice to
 * decide which controls show. Outgoing commands start with "b|" and hold '|'-separated fields such
 * as T/B speeds, D frequency and M point lists ending in 0, and incoming text is split on '|' and
 * dispatched on each part's first letter. The progress bars, seek bar and toggles are the shared
 * state: handlers read them to build commands and the receive listener writes them.
 */
package cn.drabetra.Kralytsch;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;
import app.akexorcist.bluetotohspp.library.DeviceList;

import java.util.Random;

public class MainActivity extends AppCompatActivity {
    // 连接状态显示文本
    TextView statusText;
    // 返回键双击退出相关变量
    private long lastBackPressTime = 0; // 存储上一次按下返回键的时间
    // 描述:起动bluetooth对象
    BluetoothSPP bluetooth;
    // UI控件声明
    private Button udAdjButton, lrAdjButton
            ,btnSd, btnSq, btnXl, btnSj,btnDd,btnJc,btnZdy,freqButton, speedAddButton, speedSubButton, spinAddButton, spinSubButton;
    /**
     * The speed buttons keep both bars between 1 and 13, one above the value the device works
     * with, so bar value 7 goes out as 6; received T and B values are raised by one to match.
     */
    private ProgressBar topProgressBar, bottomProgressBar;
    /**
     * switchButton is both set from incoming Y/N parts and read when tapped to send the launch
     * command; the two swing toggles show their arrows while checked.
     */
    private ToggleButton udSwingToggle, lrSwingToggle, switchButton;
    /**
     * The code pairs point numbers with the six markers as 1 left-down, 2 center-down, 3
     * right-down, 4 left-up, 5 center-up and 6 right-up, while ball alone marks manual mode.
     */
    private ImageView arrowUd, arrowLr, connIcon, connBroken, ball, ballRightDown, ballCenterDown, ballLeftDown, ballRightUp, ballCenterUp, ballLeftUp;
    /**
     * Holds the frequency step sent as the D field; the frequency button cycles it from 0 to 10
     * and incoming D parts overwrite it.
     */
    private SeekBar freqSeekBar;
    private TextView topSpeedText, bottomSpeedText,modeText;
    /**
     * Tapping customPoint1 to customPoint6 appends points 1 to 6 to the custom sequence through
     * addCustomPoint.
     */
    private ImageButton customPoint1, customPoint2, customPoint3, customPoint4, customPoint5, customPoint6;
    private TextView customText, customModeText;
    /**
     * Label of the current program step, written by each program-mode listener just before
     * toastAnimation shows it.
     */
    private String stepLabel;
    /**
     * Counts taps since custom mode was opened, including taps refused past the limit of 20;
     * btnZdy resets it to 0.
     */
    private int customPointCount=0;
    /**
     * Single random source reused by every tap of the random mode.
     */
    private Random rd = new Random();
    /**
     * Only btnSd's listener changes this flag, so each tap of btnSd takes the branch opposite to
     * its previous tap, whatever configureForDevice showed in between.
     */
    private Boolean programButtonsShown=true; // 模式标志位，true时显示程序模式按钮
    /**
     * Comma-terminated list of the custom points chosen so far, for example "2,5," after tapping 2
     * then 5; btnZdy resets it to an empty string.
     */
    private String customString;
    /**
     * Shows the text in modeText, then fades it out over 300 ms so each mode step is briefly
     * visible.
     */
    private void toastAnimation(String text)
    {
        modeText.setText(text);
        // AlphaAnimation
        Animation a = new AlphaAnimation(1.0f, 0.0f);
        // Fades from fully opaque to transparent in 300 ms; the text is set first so the fade
        // shows the new label.
        a.setDuration(300);
        // AnimationSet(true) makes the set share its interpolator across its animations; with one
        // animation it simply wraps the fade.
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(a);
        modeText.startAnimation(animSet);

    }
    /**
     * 功能：添加自定义点到模式文本框
     * @param point 点编号(1-6)
     */
    private void addCustomPoint(int point) {
        // The counter rises before the check, so the 20th tap is still accepted and the 21st and
        // later only show the warning.
        customPointCount++;
        // Each accepted tap resends the whole accumulated list, not just the new point: after taps
        // 2 then 5 the label reads "2 5 " and the device gets "b|M2,5,0|", with the trailing 0
        // closing the list as in the preset modes.
        if (customPointCount <= 20) {
            // 更新UI显示
            customModeText.setText(customModeText.getText() + String.format("%s", point) + " ");
            // 累积字符串
            customString += String.format("%s", point) + ",";
            // 发送蓝牙命令
            bluetooth.send("b|M" + customString + "0|", false);
        } else {
            // 达到上限提示
            Toast.makeText(getApplicationContext(), R.string.customWarning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 功能：保存本地的蓝牙地址
     * @param _bt_address 待保存的蓝牙地址
     */
    private void saveBtAddress(String _bt_address)
    {
        // get SharedPreferences object
        SharedPreferences mySharePreferences = getSharedPreferences("BTAddress", MODE_PRIVATE);
        // get spEditor object
        SharedPreferences.Editor spEditor = mySharePreferences.edit();
        // put String data
        spEditor.putString("BTAddress", _bt_address);
        // commit writes synchronously and its boolean result is ignored; the address and the name
        // live in separate preference files, each under a key equal to its file name.
        spEditor.commit();

    }

    /**
     * 功能：保存本地的蓝牙名称
     * @param _bt_name 待保存的蓝牙名称
     */
    private void saveBtName(String _bt_name)
    {
        // get SharedPreferences object
        SharedPreferences mySharePreferences = getSharedPreferences("BTName", MODE_PRIVATE);
        // get spEditor object
        SharedPreferences.Editor spEditor = mySharePreferences.edit();
        // put String data
        spEditor.putString("BTName", _bt_name);
        // Same pattern as saveBtAddress but in its own file, so getSavedName reads it back
        // independently of the address.
        spEditor.commit();

    }

    // Dynamically show/hide buttons based on device type
    private void configureForDevice(String deviceName) {
        // Everything is hidden first so each case only switches on what that device uses; a name
        // matching no case shows none of the mode buttons, adjust controls or court markers.
        hideCourtViews();
        hideModeButtons();

        switch (deviceName) {
            case "KralytschW05":
            case "TenniSmash08":
                // These two names get the program layout with btnSd shown, so the user can still
                // switch to manual mode.
                btnSd.setVisibility(View.VISIBLE);
                btnSq.setVisibility(View.VISIBLE);
                btnXl.setVisibility(View.VISIBLE);
                btnJc.setVisibility(View.VISIBLE);
                btnSj.setVisibility(View.VISIBLE);
                btnDd.setVisibility(View.VISIBLE);
                btnZdy.setVisibility(View.VISIBLE);
                ballCenterUp.setVisibility(View.VISIBLE);
                break;

            // Manual-only layout: btnSd is removed with GONE so the mode cannot be switched, and
            // the adjust buttons, swing toggles and centre ball appear as in btnSd's manual
            // branch.
            case "TenniSmash06":
                btnSd.setVisibility(View.GONE);
                udAdjButton.setVisibility(View.VISIBLE);
                lrAdjButton.setVisibility(View.VISIBLE);
                udSwingToggle.setVisibility(View.VISIBLE);
                lrSwingToggle.setVisibility(View.VISIBLE);
                ball.setVisibility(View.VISIBLE);
                break;

            case "DrabeTra":
                // Program layout without the mode switch: the same buttons and centre-up marker as
                // the first case, but btnSd is removed.
                btnSd.setVisibility(View.GONE);
                btnSq.setVisibility(View.VISIBLE);
                btnXl.setVisibility(View.VISIBLE);
                btnJc.setVisibility(View.VISIBLE);
                btnSj.setVisibility(View.VISIBLE);
                btnDd.setVisibility(View.VISIBLE);
                btnZdy.setVisibility(View.VISIBLE);
                ballCenterUp.setVisibility(View.VISIBLE);
                break;
        }
    }

    // Retrieve saved Bluetooth address
    private String getSavedAddress() {
        SharedPreferences prefs = getSharedPreferences("BTAddress", MODE_PRIVATE);
        // Without a saved value a fixed default address is returned, so the first launch still
        // tries to connect.
        return prefs.getString("BTAddress", "98:D3:31:FC:17:20"); // Default address
    }

    // Retrieve saved Bluetooth name
    private String getSavedName() {
        SharedPreferences prefs = getSharedPreferences("BTName", MODE_PRIVATE);
        // The default name is one that configureForDevice handles, so a first launch gets the
        // program layout.
        return prefs.getString("BTName", "KralytschW05"); // Default name
    }
    /**
     * INVISIBLE keeps each view's layout space, unlike the GONE used for btnSd; btnSd is not
     * touched here, so it keeps whatever configureForDevice last set.
     */
    private void hideModeButtons() {
        btnSq.setVisibility(View.INVISIBLE);
        btnXl.setVisibility(View.INVISIBLE);
        btnJc.setVisibility(View.INVISIBLE);
        btnSj.setVisibility(View.INVISIBLE);
        btnDd.setVisibility(View.INVISIBLE);
        btnZdy.setVisibility(View.INVISIBLE);
        udAdjButton.setVisibility(View.INVISIBLE);
        lrAdjButton.setVisibility(View.INVISIBLE);
        udSwingToggle.setVisibility(View.INVISIBLE);
        lrSwingToggle.setVisibility(View.INVISIBLE);
    }

    // 隐藏所有球位置指示图标
    private void hideCourtViews() {
        // Besides the point markers, this also hides the swing arrows and the whole custom-point
        // panel, so each mode handler starts from an empty court before showing its own markers.
        ballLeftDown.setVisibility(View.INVISIBLE);
        ballCenterDown.setVisibility(View.INVISIBLE);
        ballRightDown.setVisibility(View.INVISIBLE);
        ballLeftUp.setVisibility(View.INVISIBLE);
        ballCenterUp.setVisibility(View.INVISIBLE);
        ballRightUp.setVisibility(View.INVISIBLE);
        ball.setVisibility(View.INVISIBLE);
        arrowLr.setVisibility(View.INVISIBLE);
        arrowUd.setVisibility(View.INVISIBLE);
        customPoint1.setVisibility(View.INVISIBLE);
        customPoint2.setVisibility(View.INVISIBLE);
        customPoint3.setVisibility(View.INVISIBLE);
        customPoint4.setVisibility(View.INVISIBLE);
        customPoint5.setVisibility(View.INVISIBLE);
        customPoint6.setVisibility(View.INVISIBLE);
        customText.setVisibility(View.INVISIBLE);
        customModeText.setVisibility(View.INVISIBLE);
    }

    /**
     * 功能：响应蓝牙设备选择结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 384 is the request code onOptionsItemSelected uses for the device list and 385 the one
        // onResume uses for the enable prompt; any other code is ignored.
        if (requestCode == 384) {
            // 处理设备连接请求
            if (resultCode == RESULT_OK) {
                // 初始化连接并保存设备信息
                bluetooth.connect(data);
                // The same result extras drive connect, both saves and configureForDevice, so a
                // later restart reconnects to this device with this layout.
                saveBtAddress(data.getExtras().getString(BluetoothState.EXTRA_DEVICE_ADDRESS));
                saveBtName(data.getExtras().getString(BluetoothState.EXTRA_DEVICE_NAME));
                // 配置UI界面
                configureForDevice(data.getExtras().getString(BluetoothState.EXTRA_DEVICE_NAME));
            }
        } else if (requestCode == 385) {
            // 处理蓝牙启用请求
            if (resultCode == RESULT_OK) {
                // 启动蓝牙服务
                bluetooth.setupService();
                bluetooth.startService(false);
            } else {
                // 蓝牙启用失败提示并退出
                Toast.makeText(getApplicationContext(), R.string.btDisable, Toast.LENGTH_SHORT).show();
                // With Bluetooth left off the screen has nothing to talk to, so the activity
                // closes after the toast.
                finish();
            }
        }
    }

    /**
     * lastBackPressTime starts at 0, so the first press is always more than 2000 ms after it and
     * only shows the hint; a second press within 2000 ms exits.
     */
    @Override
    public void onBackPressed() {
        // 获取当前时间
        long currentTime = System.currentTimeMillis();

        // 如果两次按键时间差大于2秒，提示用户再次按下退出
        if (currentTime - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.exitConfirm, Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            // 在2秒内再次按下返回键，退出应用
            finish();  // 结束当前Activity
            // finish alone would only close this activity; System.exit(0) then ends the whole
            // process.
            System.exit(0);  // 完全退出程序
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 锁屏时仍显示界面
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The layout must be set before the findViewById calls below, which all read views from
        // it.
        setContentView(R.layout.activity_main_new);


        // ProgressBar相关
        topProgressBar = findViewById(R.id.topProgressBar);
        bottomProgressBar = findViewById(R.id.bottomProgressBar);
        // 描述:Button相关
        statusText = findViewById(R.id.textStatus);
        udAdjButton= findViewById(R.id.UDAdjbtn);
        lrAdjButton= findViewById(R.id.LRAdjbtn);
        udSwingToggle= findViewById(R.id.UDSwingTB);
        lrSwingToggle= findViewById(R.id.LRSwingTB);
        btnZdy=findViewById(R.id.btnZDY);
        //自定义点控件初始化
        customPoint1=findViewById(R.id.pointcus1);
        customPoint2=findViewById(R.id.pointcus2);
        customPoint3=findViewById(R.id.pointcus3);
        customPoint4=findViewById(R.id.pointcus4);
        customPoint5=findViewById(R.id.pointcus5);
        customPoint6=findViewById(R.id.pointcus6);
        customText=findViewById(R.id.customText);
        customModeText=findViewById(R.id.customModeText);
        //描述:创建bluetooth服务
        bluetooth = new BluetoothSPP(this);
        //判断蓝牙模组是否识别
        if (!bluetooth.isBluetoothAvailable())
        {
            // finish only schedules the close; the rest of this setup still runs in the current
            // call.
            Toast.makeText(getApplicationContext(), R.string.btNotExist, Toast.LENGTH_SHORT).show();
            finish();
        }
        //连接状态指示
        connIcon = findViewById(R.id.connIcon);
        connBroken = findViewById(R.id.connBroken);
        // The broken-link icon starts hidden while connIcon blinks, meaning no connection result
        // has arrived yet.
        connBroken.setVisibility(View.INVISIBLE);
        // Adding animation to connection icon
        // AlphaAnimation implementation
        Animation a = new AlphaAnimation(1.0f, 0.0f);
        // Fades out over 250 ms and back, repeating forever; every connection callback clears it,
        // so the blinking lasts until the first connect, fail or disconnect event.
        a.setDuration(250);
        a.setRepeatCount(Animation.INFINITE);
        a.setRepeatMode(Animation.REVERSE);
        connIcon.startAnimation(a);

        // 描述:连接建立、丢失、设备名、设备mac显示
        bluetooth.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            // On failure the blinking icon is replaced by the broken-link icon and the status text
            // shows the failure string.
            public void onDeviceConnectionFailed() {
                statusText.setText(R.string.connectFaile);
                connBroken.setVisibility(View.VISIBLE);
                connIcon.setVisibility(View.INVISIBLE);
                connIcon.clearAnimation();
            }

            public void onDeviceConnected(String name, String address) {
                // The status shows the connected device's name, and "Q|" is sent at once, without
                // the "b|" prefix every other command carries.
                statusText.setText(getString(R.string.connectTo).concat(name));
                bluetooth.send("Q|",false);
                connIcon.setVisibility(View.VISIBLE);
                connBroken.setVisibility(View.INVISIBLE);
                connIcon.clearAnimation();
            }

            @Override
            public void onDeviceDisconnected() {
                // A dropped link shows the same icons as a failed connect, but with the
                // not-connected text.
                connBroken.setVisibility(View.VISIBLE);
                connIcon.setVisibility(View.INVISIBLE);
                connIcon.clearAnimation();
                statusText.setText(R.string.notConnect);
            }
        });
        bluetooth.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            // Each '|'-separated part is dispatched by its first letter, so one message such as
            // "T5|B7|" sets the top bar to 6 and the bottom bar to 8. String.split drops trailing
            // empty strings, so a final '|' adds no extra part, and unknown letters are ignored.
            public void onDataReceived(byte[] bytes, String s)
            {
                String[] arrOfStr;
                arrOfStr = s.split("\\|");
                for (int i = 0; i < arrOfStr.length; i++) {
                    switch (arrOfStr[i].charAt(0)) {
                        //设置反馈的发射频率数据
                        case 'D':
                            // D carries the frequency step as the digits after the letter and is
                            // written straight into the seek bar, which sends nothing back because
                            // its listener only sends on touch release.
                            freqSeekBar.setProgress(Integer.parseInt(arrOfStr[i].substring(1)));
                            break;
                        //设备进入发球抛球状态
                        case 'Y':
                            // setChecked does not fire switchButton's click listener, so the
                            // reported state is not sent back to the device.
                            switchButton.setChecked(true);
                            break;
                        //设备退出发球抛球状态
                        case 'N':
                            switchButton.setChecked(false);
                            break;
                        //设置反馈的上发球发射转速
                        case 'T':
                            // The device reports speed one lower than the bar value, so one is
                            // added for both the bar and its label.
                            topProgressBar.setProgress(Integer.parseInt(arrOfStr[i].substring(1))+1);
                            topSpeedText.setText(String.valueOf(Integer.parseInt(arrOfStr[i].substring(1))+1));
                            break;
                        //设置反馈的下发球发射转速
                        case 'B':
                            bottomProgressBar.setProgress(Integer.parseInt(arrOfStr[i].substring(1))+1);
                            bottomSpeedText.setText(String.valueOf(Integer.parseInt(arrOfStr[i].substring(1))+1));
                            break;
                        case 'H':
                            // H opens ResultActivity and passes the rest of the part as the
                            // "totalHit" string extra, unparsed.
                            Intent intent=new Intent(MainActivity.this,ResultActivity.class);
                            intent.putExtra("totalHit",arrOfStr[i].substring(1));
                            startActivity(intent);
                            break;
                    }
                }
            }
        });

        // 描述:自动/手动模式设置
        btnSd = findViewById(R.id.btnSD);
        // Each tap flips between two layouts and tells the device which: the manual branch sends
        // "b|M0,0|", the program branch "b|M5,0|" (point 5, the centre-up marker it shows). The
        // button text names the mode the next tap will switch to.
        btnSd .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCourtViews();
                hideModeButtons();
                if(programButtonsShown==true)
                {
                    programButtonsShown=false;
                    bluetooth.send("b|M0,0|",false);
                    btnSd.setText(R.string.Program);
                    udAdjButton.setVisibility(View.VISIBLE);
                    lrAdjButton.setVisibility(View.VISIBLE);
                    udSwingToggle.setVisibility(View.VISIBLE);
                    lrSwingToggle.setVisibility(View.VISIBLE);
                    ball.setVisibility(View.VISIBLE);
                }
                else
                {
                    programButtonsShown=true;
                    bluetooth.send("b|M5,0|",false);
                    btnSd.setText(R.string.Manual);
                    btnSq.setVisibility(View.VISIBLE);
                    btnXl.setVisibility(View.VISIBLE);
                    btnJc.setVisibility(View.VISIBLE);
                    btnSj.setVisibility(View.VISIBLE);
                    btnDd.setVisibility(View.VISIBLE);
                    btnZdy.setVisibility(View.VISIBLE);
                    ballCenterUp.setVisibility(View.VISIBLE);
                    // The swing toggles are reset so they show unchecked the next time manual mode
                    // appears.
                    udSwingToggle.setChecked(false);
                    lrSwingToggle.setChecked(false);
                }
            }
        });
        // 描述:单拍发球设置
        switchButton = findViewById(R.id.switchButton);
        // Checking sends one message that starts launching and restates the frequency and both
        // speeds, each bar lowered by one: frequency 3 with bars 7 and 5 gives "b|Y|D3|T6|B4|".
        // Unchecking sends only "b|N|".
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sendString;
                if (switchButton.isChecked()) {
                    sendString = "b|Y|D" + String.valueOf(freqSeekBar.getProgress()) + "|T" + String.valueOf(topProgressBar.getProgress()-1) + "|B" + String.valueOf(bottomProgressBar.getProgress()-1) + "|";
                } else {
                    sendString = "b|N|";
                }
                bluetooth.send(sendString, false);
            }
        });
        // 描述:左右摆头设置
        lrSwingToggle= findViewById(R.id.LRSwingTB);
        lrSwingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)  {

                // Checked sends R and shows the left-right arrow; unchecked sends S and hides it.
                if (lrSwingToggle.isChecked()==true) {
                    bluetooth.send("b|R|",false);
                    arrowLr.setVisibility(View.VISIBLE);
                } else {
                    bluetooth.send("b|S|",false);
                    arrowLr.setVisibility(View.INVISIBLE);
                }

            }
        });
        // 描述:上下摆头设置
        udSwingToggle= findViewById(R.id.UDSwingTB);
        udSwingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked sends W and shows the up-down arrow; unchecked sends X and hides it.
                if (udSwingToggle.isChecked()==true) {
                    bluetooth.send("b|W|",false);
                    arrowUd.setVisibility(View.VISIBLE);
                } else {
                    bluetooth.send("b|X|",false);
                    arrowUd.setVisibility(View.INVISIBLE);
                }
            }
        });
        // 描述:左右角度复位
        lrAdjButton= findViewById(R.id.LRAdjbtn);
        lrAdjButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the angle also unchecks the left-right swing toggle and hides its
                // arrow so the screen matches the V command.
                lrSwingToggle.setChecked(false);
                arrowLr.setVisibility(View.INVISIBLE);
                bluetooth.send("b|V|",false);
            }
        });
        // 描述:上下角度复位
        udAdjButton= findViewById(R.id.UDAdjbtn);
        udAdjButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the angle also unchecks the up-down swing toggle and hides its arrow
                // so the screen matches the U command.
                udSwingToggle.setChecked(false);
                arrowUd.setVisibility(View.INVISIBLE);
                bluetooth.send("b|U|",false);
            }
        });
        // 描述:首发频率设置
        freqSeekBar = findViewById(R.id.freq_SeekBar);
        // Only the final position is sent, when the finger lifts, so dragging does not flood the
        // link; onProgressChanged is empty, so setProgress calls elsewhere send nothing.
        freqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bluetooth.send("b|D" + String.valueOf(freqSeekBar.getProgress()) + "|", false);

            }
        });
        // 描述:修改首发频率
        freqButton = findViewById(R.id.freq_button);
        freqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps the frequency up by one and wraps from 10 back to 0 before sending, so a
                // tap at 10 sends "b|D0|".
                if (freqSeekBar.getProgress() == 10) {
                    freqSeekBar.setProgress(0);
                } else {
                    freqSeekBar.setProgress(freqSeekBar.getProgress() + 1);
                }

                bluetooth.send("b|D" + String.valueOf(freqSeekBar.getProgress()) + "|", false);
            }
        });
        // 描述:速度加1
        topSpeedText = findViewById(R.id.top_speed_text);
        bottomSpeedText = findViewById(R.id.bottom_speed_text);
        speedAddButton = findViewById(R.id.speed_add_button);
        speedAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speed up acts only when neither bar is at 13, so both rise together and keep
                // their difference: top 5 and bottom 8 become 6 and 9 and send "b|T5|B8|".
                if (topProgressBar.getProgress() != 13 && bottomProgressBar.getProgress() != 13) {
                    if (topProgressBar.getProgress() < 13) {
                        topProgressBar.setProgress(topProgressBar.getProgress() + 1);
                    }
                    if (bottomProgressBar.getProgress() < 13) {
                        bottomProgressBar.setProgress(bottomProgressBar.getProgress() + 1);
                    }
                    topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
                    bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));
                    bluetooth.send("b|T" + String.valueOf(topProgressBar.getProgress()-1) + "|B" + String.valueOf(bottomProgressBar.getProgress()-1) + "|", false);
                }
            }
        });
        // 描述:速度减1
        speedSubButton = findViewById(R.id.speed_sub_button);
        speedSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of speed up with a floor of 1: it acts only when neither bar is at 1, so
                // 6 and 9 become 5 and 8 and send "b|T4|B7|".
                if (topProgressBar.getProgress() != 1 && bottomProgressBar.getProgress() != 1) {
                    if (topProgressBar.getProgress() > 1) {
                        topProgressBar.setProgress(topProgressBar.getProgress() - 1);
                    }
                    if (bottomProgressBar.getProgress() > 1) {
                        bottomProgressBar.setProgress(bottomProgressBar.getProgress() - 1);
                    }
                    topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
                    bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));
                    bluetooth.send("b|T" + String.valueOf(topProgressBar.getProgress()-1) + "|B" + String.valueOf(bottomProgressBar.getProgress()-1) + "|", false);
                }

            }
        });
        // 描述:上旋加1
        spinAddButton = findViewById(R.id.spin_add_button);
        spinAddButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Topspin moves the bars apart: top rises and bottom falls by incre. incre becomes
                // 2 when top is already at 13 or bottom at 1, so the bar that can still move goes
                // two steps; with top 13 and bottom 5, top stays and bottom drops to 3, sending
                // "b|T12|B2|". With top 6 and bottom 6 the result is 7 and 5.
                int incre=1;
                if(topProgressBar.getProgress()==13||bottomProgressBar.getProgress()==1)
                    incre=2;
                else
                    incre=1;
                if (topProgressBar.getProgress() < 13) {
                    topProgressBar.setProgress(topProgressBar.getProgress() + incre);
                }

                // The bottom bar only drops while it is above incre, so this step never takes it
                // below 1.
                if (bottomProgressBar.getProgress() > incre) {
                    bottomProgressBar.setProgress(bottomProgressBar.getProgress() - incre);
                }
                topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
                bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));
                bluetooth.send("b|T" + String.valueOf(topProgressBar.getProgress()-1) + "|B" + String.valueOf(bottomProgressBar.getProgress()-1) + "|", false);
            }
        });
        // 描述:下旋加1
        spinSubButton = findViewById(R.id.spin_sub_button);
        spinSubButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Backspin is the mirror image: bottom rises and top falls, with incre 2 when
                // bottom is at 13 or top at 1; with top 5 and bottom 13, bottom stays and top
                // drops to 3, sending "b|T2|B12|".
                int incre=1;
                if(bottomProgressBar.getProgress()==13||topProgressBar.getProgress()==1)
                    incre=2;
                else
                    incre=1;
                // Same floor rule as topspin: top only drops while above incre, so it stays at 1
                // or more.
                if (topProgressBar.getProgress() > incre) {
                    topProgressBar.setProgress(topProgressBar.getProgress() - incre);
                }

                if (bottomProgressBar.getProgress() < 13) {
                    bottomProgressBar.setProgress(bottomProgressBar.getProgress() + incre);

                }
                topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
                bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));
                bluetooth.send("b|T" + String.valueOf(topProgressBar.getProgress()-1) + "|B" + String.valueOf(bottomProgressBar.getProgress()-1) + "|", false);
            }
        });
        // 描述:球位置指示图标
        ballLeftDown = findViewById(R.id.ballLeftDown);
        ballCenterDown = findViewById(R.id.ballCenterDown);
        ballCenterUp = findViewById(R.id.ballCenterUp);
        ballLeftUp = findViewById(R.id.ballLeftUp);
        ballRightUp = findViewById(R.id.ballRightUp);
        ballRightDown = findViewById(R.id.ballRightDown);
        // ball is the single centre marker used by manual mode, separate from the six point
        // markers.
        ball = findViewById(R.id.ballCenter);
        //描述: 左右摆头箭头
        arrowLr=findViewById(R.id.arrowLR);
        //描述：上下摆头箭头
        arrowUd=findViewById(R.id.arrowUD);
        modeText = findViewById(R.id.modeText);

        btnSq= findViewById(R.id.btnSQ);
        // Each program listener keeps its own step counter in an inner field, so leaving a mode
        // and coming back resumes at its next step; each tap clears the court, shows that step's
        // markers, sends its point list and advances.
        btnSq.setOnClickListener(new View.OnClickListener() {
            private char cd=0;
            @Override
            public void onClick(View v) {
                hideCourtViews();
                // Three depth steps, each pairing the lower and upper point of one column: 1,4
                // then 2,5 then 3,6, wrapping from 3/3 to 1/3.
                switch (cd){
                    case 0:
                        stepLabel=getString(R.string.depth)+" 1/3";
                        ballLeftDown.setVisibility(View.VISIBLE);
                        ballLeftUp.setVisibility(View.VISIBLE);
                        cd=1;
                        bluetooth.send("b|M1,4,0|",false);
                        break;
                    case 1:
                        stepLabel=getString(R.string.depth)+" 2/3";
                        ballCenterDown.setVisibility(View.VISIBLE);
                        ballCenterUp.setVisibility(View.VISIBLE);
                        cd=2;
                        bluetooth.send("b|M2,5,0|",false);
                        break;
                    case 2:
                        stepLabel=getString(R.string.depth)+" 3/3";
                        ballRightDown.setVisibility(View.VISIBLE);
                        ballRightUp.setVisibility(View.VISIBLE);
                        cd=0;
                        bluetooth.send("b|M3,6,0|",false);
                        break;
                }
                toastAnimation(stepLabel);

            }
        });
        btnXl= findViewById(R.id.btnXL);
        btnXl.setOnClickListener(new View.OnClickListener() {
            private char cd=0;
            @Override
            public void onClick(View v) {
                hideCourtViews();
                // Eight line steps: two lower-row pairs, a lower-row sweep 1,2,3,2, the same three
                // for the upper row, then the two outer points of each row; after 8/8 it returns
                // to 1/8.
                switch (cd){
                    case 0:
                        stepLabel=getString(R.string.line)+" 1/8";
                        ballLeftDown.setVisibility(View.VISIBLE);
                        ballCenterDown.setVisibility(View.VISIBLE);
                        bluetooth.send("b|M1,2,0|",false);
                        cd=1;
                        break;
                    case 1:
                        stepLabel=getString(R.string.line)+" 2/8";
                        ballCenterDown.setVisibility(View.VISIBLE);
                        ballRightDown.setVisibility(View.VISIBLE);
                        bluetooth.send("b|M2,3,0|",false);
                        cd=2;
                        break;
                    case 2:
                        stepLabel=getString(R.string.line)+" 3/8";
                        ballLeftDown.setVisibility(View.VISIBLE);
                        ballCenterDown.setVisibility(View.VISIBLE);
                        ballRightDown.setVisibility(View.VISIBLE);
                        bluetooth.send("b|M1,2,3,2,0|",false);
                        cd=3;
                        break;
                    case 3:
                        stepLabel=getString(R.string.line)+" 4/8";
                        ballLeftUp.setVisibility(View.VISIBLE);
                        ballCenterUp.setVisibility(View.VISIBLE);
                        bluetooth.send("b|M4,5,0|",false);
                        cd=4;
                        break;
                    case 4:
                        stepLabel=getString(R.string.line)+" 5/8";
                        ballCenterUp.setVisibility(View.VISIBLE);
                        ballRightUp.setVisibility(View.VISIBLE);
                        bluetooth.send("b|M5,6,0|",false);
                        cd=5;
                        break;
                    case 5:
                        stepLabel=getString(R.string.line)+" 6/8";
                        ballLeftUp.setVisibility(View.VISIBLE);
                        ballCenterUp.setVisibility(View.VISIBLE);
                        ballRightUp.setVisibility(View.VISIBLE);
                        bluetooth.send("b|M4,5,6,5,0|",false);
                        cd=6;
                        break;
                    case 6:
                        stepLabel=getString(R.string.line)+" 7/8";
                        ballLeftDown.setVisibility(View.VISIBLE);
                        ballRightDown.setVisibility(View.VISIBLE);
                        bluetooth.send("b|M1,3,0|",false);
                        cd=7;
                        break;
                    case 7:
                        stepLabel=getString(R.string.line)+" 8/8";
                        ballLeftUp.setVisibility(View.VISIBLE);
                        ballRightUp.setVisibility(View.VISIBLE);
                        bluetooth.send("b|M4,6,0|",false);
                        cd=0;
                        break;
                }
                toastAnimation(stepLabel);
            }
        });
        btnSj= findViewById(R.id.btnSJ);
        btnSj.setOnClickListener(new View.OnClickListener() {
            private int cd2;
            private int value;
            private int value_compare=0;
            String detail_seq;
            @Override
            public void onClick(View v) {
                // Builds a fresh 20-point sequence on every tap and shows all six markers, since
                // any point may come up.
                hideCourtViews();
                detail_seq="b|M";
                stepLabel = getString(R.string.random);
                ballLeftDown.setVisibility(View.VISIBLE);
                ballCenterDown.setVisibility(View.VISIBLE);
                ballRightDown.setVisibility(View.VISIBLE);
                ballLeftUp.setVisibility(View.VISIBLE);
                ballCenterUp.setVisibility(View.VISIBLE);
                ballRightUp.setVisibility(View.VISIBLE);
                // 生成20个随机点，相邻两点不重复
                for (cd2 = 0; cd2 < 20; cd2++) {
                    // nextInt(6) gives 0 to 5, so value is 1 to 6. A value equal to the previous
                    // one is dropped and cd2 is decremented to retry that slot, so no two
                    // neighbours match and 3,3 is never sent; value_compare is a listener field,
                    // so the first point of a tap also differs from the last point of the previous
                    // tap.
                    value = rd.nextInt(6) % 6 + 1;
                    if(value!=value_compare) {
                        value_compare = value;
                        detail_seq = detail_seq + String.valueOf(value) + ",";
                    }
                    else
                        cd2--;
                }

                // The 0 closes the list as in the other modes, after exactly 20 accepted points.
                detail_seq =detail_seq+ "0|";
                bluetooth.send(detail_seq,false);
                toastAnimation(stepLabel);

            }
        });

        btnDd= findViewById(R.id.btnDD);
        btnDd.setOnClickListener(new View.OnClickListener() {
            // The counter starts at 5, so the first tap shows 6/6 and sends point 6, and the
            // second wraps to 1/6.
            private char cd=5;
            @Override
            public void onClick(View v) {
                hideCourtViews();
                // Each step sends a single point, 1 to 6 in marker order, and shows only that
                // marker.
                switch (cd) {
                    case 0:
                        stepLabel=getString(R.string.fixPoint)+" 1/6";
                        ballLeftDown.setVisibility(View.VISIBLE);
                        cd = 1;
                        bluetooth.send("b|M1,0|",false);
                        break;
                    case 1:
                        stepLabel=getString(R.string.fixPoint)+" 2/6";
                        ballCenterDown.setVisibility(View.VISIBLE);
                        cd = 2;
                        bluetooth.send("b|M2,0|", false);
                        break;
                    case 2:
                        stepLabel=getString(R.string.fixPoint)+" 3/6";
                        ballRightDown.setVisibility(View.VISIBLE);
                        cd = 3;
                        bluetooth.send("b|M3,0|", false);
                        break;
                    case 3:
                        stepLabel=getString(R.string.fixPoint)+" 4/6";
                        ballLeftUp.setVisibility(View.VISIBLE);
                        cd = 4;
                        bluetooth.send("b|M4,0|", false);
                        break;
                    case 4:
                        stepLabel=getString(R.string.fixPoint)+" 5/6";
                        ballCenterUp.setVisibility(View.VISIBLE);
                        cd = 5;
                        bluetooth.send("b|M5,0|", false);
                        break;
                    case 5:
                        stepLabel=getString(R.string.fixPoint)+" 6/6";
                        ballRightUp.setVisibility(View.VISIBLE);
                        cd = 0;
                        bluetooth.send("b|M6,0|", false);
                        break;
                }
                toastAnimation(stepLabel);

            }
        });
        btnJc= findViewById(R.id.btnJC);
        btnJc.setOnClickListener(new View.OnClickListener() {
            private char cd=0;
            @Override
            public void onClick(View v) {
                hideCourtViews();
                // Six cross steps, each pairing a lower point with an upper point in another
                // column, such as 1 with 5 and 2 with 4; the counter wraps from 6/6 to 1/6.
                switch (cd) {
                    case 0:
                        stepLabel=getString(R.string.crossPoint)+" 1/6";
                        ballLeftDown.setVisibility(View.VISIBLE);
                        ballCenterUp.setVisibility(View.VISIBLE);
                        cd = 1;
                        bluetooth.send("b|M1,5,0|", false);
                        break;
                    case 1:
                        stepLabel=getString(R.string.crossPoint)+" 2/6";
                        ballCenterDown.setVisibility(View.VISIBLE);
                        ballLeftUp.setVisibility(View.VISIBLE);
                        cd = 2;
                        bluetooth.send("b|M2,4,0|", false);
                        break;
                    case 2:
                        stepLabel=getString(R.string.crossPoint)+" 3/6";
                        ballCenterDown.setVisibility(View.VISIBLE);
                        ballRightUp.setVisibility(View.VISIBLE);
                        cd = 3;
                        bluetooth.send("b|M2,6,0|", false);
                        break;
                    case 3:
                        stepLabel=getString(R.string.crossPoint)+" 4/6";
                        ballRightDown.setVisibility(View.VISIBLE);
                        ballCenterUp.setVisibility(View.VISIBLE);
                        cd = 4;
                        bluetooth.send("b|M3,5,0|", false);
                        break;
                    case 4:
                        stepLabel=getString(R.string.crossPoint)+" 5/6";
                        ballLeftDown.setVisibility(View.VISIBLE);
                        ballRightUp.setVisibility(View.VISIBLE);
                        cd = 5;
                        bluetooth.send("b|M1,6,0|", false);
                        break;
                    case 5:
                        stepLabel=getString(R.string.crossPoint)+" 6/6";
                        ballRightDown.setVisibility(View.VISIBLE);
                        ballLeftUp.setVisibility(View.VISIBLE);
                        cd = 0;
                        bluetooth.send("b|M3,4,0|", false);
                        break;
                }
                toastAnimation(stepLabel);

            }
        });
        // 描述:自定义点击
        btnZdy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening custom mode first sends the single centre-up point, then shows the six
                // point buttons and resets the sequence; addCustomPoint appends to the text, list
                // and counter cleared here.
                hideCourtViews();
                bluetooth.send("b|M5,0|", false);
                Toast.makeText(getApplicationContext(), R.string.customHint, Toast.LENGTH_LONG).show();
                customPoint1.setVisibility(View.VISIBLE);
                customPoint2.setVisibility(View.VISIBLE);
                customPoint3.setVisibility(View.VISIBLE);
                customPoint4.setVisibility(View.VISIBLE);
                customPoint5.setVisibility(View.VISIBLE);
                customPoint6.setVisibility(View.VISIBLE);
                customText.setVisibility(View.VISIBLE);
                customModeText.setVisibility(View.VISIBLE);
                customModeText.setText("");
                customString="";
                customPointCount=0;
            }
        });

        // Each point button only forwards its number; the accumulation, the limit check and the
        // sending are all in addCustomPoint.
        customPoint1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(1);
            }
        });
        customPoint2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(2);
            }
        });
        customPoint3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(3);
            }
        });
        customPoint4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(4);
            }
        });
        customPoint5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(5);
            }
        });
        customPoint6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(6);
            }
        });
    }

    @Override
    // 描述:初始化菜单
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The inflated items are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the BluetoothSPP service after the activity's own teardown.
        bluetooth.stopService();
    }

    @Override
    // 描述:菜单选择后的动作
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Drops the link and targets a serial device before opening the device list. The chosen
        // device comes back through onActivityResult with code 384.
        if(item.getItemId() == R.id.menu_connect) {
            bluetooth.disconnect();
            bluetooth.setDeviceTarget(false);

            // These extras pass the app's localized labels to the library's DeviceList screen.
            Intent intent = new Intent(getApplicationContext(), DeviceList.class);
            intent.putExtra("bluetooth_devices", getString(R.string.bluetooth_devices));
            intent.putExtra("no_devices_found", getString(R.string.no_devices_found));
            intent.putExtra("scanning", getString(R.string.scanning));
            intent.putExtra("scan_for_devices", getString(R.string.scan_for_devices));
            intent.putExtra("select_device", getString(R.string.select_device));

            startActivityForResult(intent, 384);
        }
        return super.onOptionsItemSelected(item);
    }
    public void onResume()
    {
        super.onResume();
        // If the adapter is off, the user is asked to enable it, and the result returns with code
        // 385. Otherwise, when the service is not running, it is started and reconnects to the
        // saved address. The UI is then set up for the saved device name.
        if (!bluetooth.isBluetoothEnabled())
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 385);
        else if (!bluetooth.isServiceAvailable()) {
            bluetooth.setupService();
            bluetooth.startService(false);
            bluetooth.connect(getSavedAddress());
            // The layout follows the saved name before the connection result arrives; with nothing
            // saved both getters fall back to their defaults.
            configureForDevice(getSavedName());
        }
    }
}
