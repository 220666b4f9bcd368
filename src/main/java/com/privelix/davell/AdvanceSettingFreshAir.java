/*
 * Edits the advanced fresh-air settings of the selected device through Modbus frames sent as hex
 * strings by openSdkPackaging.passThrough. Values are decoded from the shared cached reply bytes
 * in MyApplication.ret into fields, shown by initView, and changed through two spinners, a toggle
 * and one seek-bar dialog whose setting is picked by txt_no. Edits stay local until Synchronize
 * runs on a worker thread, from the finish button or the back key: it writes registers 2 to 5 in
 * one frame, then makes three single-register writes for the filter time and the fan output
 * values, copying each confirmed value back into the cache before closing the screen. refresh
 * re-reads the device, replaces the cache bytes and redraws. As the write paths show, cache byte 3
 * + 2 × r holds the high byte of register r.
 */
package com.privelix.davell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.modbus.TimeScheduleFreshAir;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;

public class AdvanceSettingFreshAir extends Activity {
    /**
     * Signed offset in tenths of a degree, from cache bytes 13 and 14 and shown divided by 10; the
     * dialog limits it to -50..50. Being static, it outlives one instance of the screen until
     * onCreate or refresh decodes it again.
     */
    private static long adj;
    /**
     * Hours, from cache bytes 39 and 40 (register 0x12); the dialog offers 100 to 9900 in steps of
     * 100.
     */
    private static long filterWarningTime;
    private static int fanType;
    private static int adjHigh;
    private static int adjLow;
    /**
     * Which setting the dialog edits: 0 cycle time, 1 adj, 2 filter time, 3, 4 and 5 low, medium
     * and high fan output. Each label's click listener sets it before opening the dialog.
     */
    int txt_no;
    /**
     * Unsigned value of cache byte 8, so 0..255; the dialog offers 35 to 240 in steps of 5.
     */
    private static int startStopCycle;
    private static int airFilterEnable;
    private static int freezeEnable;
    private static int fanLoopMode;
    private static int pv;
    /**
     * Bit 4 of cache byte 10, so it holds 0x10 or 0 after decoding but 1 or 0 after the toggle
     * changes it; Synchronize only tests whether it is non-zero.
     */
    private static int isFanModeAirFilterExchange;

    private static long filterWarningTimeHigh;
    private static int filterWarningTimeLow;
    /**
     * These three hold the signed cache bytes 43, 44 and 46; the dialog offers 10 to 90 for each.
     */
    private int lowSpeedFanOutputValue;
    private int mediumSpeedFanOutputValue;
    private int highSpeedFanOutputValue;
    private Context mContext = this;
    private Spinner spinner_fanType, spinner_freeze;
    static String selectDeviceMac;
    /**
     * Last reply parsed by refresh or one of the writes; each request replaces it.
     */
    private byte[] ret;
    private RelativeLayout mFinish, mRefresh;
    private ToggleButton mTogBtn;
    private TextView txt_filterWarningTime, txt_adj, txt_startStopCycle, txt_highSpeedFanOutputValue, txt_lowSpeedFanOutputValue,
            txt_mediumSpeedFanOutputValue;
    /**
     * Main-screen label that the dialog's confirm button updates, chosen by the click listener
     * that opened the dialog; the dialog's own value label is a local of the same name.
     */
    TextView txt_set_temp;
    private ImageView img_temp_sub, img_temp_add;
    /**
     * Prefix shown before the value inside the dialog; only the listeners for settings 0 to 2 set
     * it.
     */
    String set_temps;
    /**
     * Value being edited: seeded from the field when the dialog opens, recomputed on each progress
     * change and stored into the field on confirm.
     */
    int set_temp;
    private SeekBar seekbar1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advance_fresh_air_setting);
        // The cache must already hold a full read reply here; every index below is read from it
        // without a length check.
        selectDeviceMac = MyApplication.selectDeviceMac;
        {
            // Bytes 7 to 14 are registers 2 to 5, high byte first, the same block Synchronize
            // writes back.
            fanLoopMode = MyApplication.ret[7] & 0x03;
            startStopCycle = 0xff & MyApplication.ret[8];
            airFilterEnable = MyApplication.ret[9];
            // Byte 10 packs two flags: bit 0 is the freeze setting and bit 4 the exchange flag.
            freezeEnable = 0x01 & MyApplication.ret[10];
            isFanModeAirFilterExchange = 0x10 & MyApplication.ret[10];
            pv = MyApplication.ret[11];
            fanType = MyApplication.ret[12];
            adjHigh = MyApplication.ret[13];
            adjLow = MyApplication.ret[14];
            // adjHigh keeps the sign of its byte, so the shift yields a signed 16-bit value: bytes
            // 0xFF and 0xF6 give -256 + 246 = -10, shown as -1.0.
            adj = (long) (adjHigh << 8) + (0xff & adjLow);
            // A value read as unsigned is folded into the negative range: 65526 becomes -(65536 -
            // 65526) = -10.
            if (adj > 32767) {
                adj = -(65536 - adj);
            }
            filterWarningTimeHigh = MyApplication.ret[39];
            filterWarningTimeLow = MyApplication.ret[40];
            // Bytes 0x03 and 0xE8 give 768 + 232 = 1000 hours.
            filterWarningTime = (filterWarningTimeHigh << 8) + (0xff & filterWarningTimeLow);

            lowSpeedFanOutputValue = MyApplication.ret[43];
            mediumSpeedFanOutputValue = MyApplication.ret[44];
            // Byte 45, the high byte of register 0x15, is not decoded; the write for that register
            // always sends 0 there.
            highSpeedFanOutputValue = MyApplication.ret[46];
        }
        // Views are looked up before setListener attaches to them; drawing waits for onResume,
        // which runs after onCreate.
        findView();
        setListener();

    }

    @Override
    protected void onResume() {
        // Redraws from the fields each time the screen comes to the front, rebuilding both spinner
        // adapters.
        initView();
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:// 按下返回键时的操作
                // The writes block on the network, so they run off the main thread; their screen
                // changes go through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        Synchronize();
                    }
                }.start();
                // Consuming the key keeps the default back handling from closing the screen; it
                // closes only through Synchronize's finish or its cancel button.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void findView() {
        mFinish = findViewById(R.id.finish);
        mRefresh = findViewById(R.id.refresh);
        mTogBtn = findViewById(R.id.mTogBtn_isFanModeAirFilterExchange);
        spinner_fanType = findViewById(R.id.spinner_fan);
        spinner_freeze = findViewById(R.id.spinner_freeze);
        txt_startStopCycle = findViewById(R.id.txt_startStopCycle);
        txt_filterWarningTime = findViewById(R.id.txt_filterWarningTime);
        txt_adj = findViewById(R.id.txt_adj);
        txt_lowSpeedFanOutputValue = findViewById(R.id.txt_lowSpeedFanOutputValue);
        txt_mediumSpeedFanOutputValue = findViewById(R.id.txt_mediumSpeedFanOutputValue);
        txt_highSpeedFanOutputValue = findViewById(R.id.txt_highSpeedFanOutputValue);
    }

    private void initView() {
        //--------freeze
        String[] freeze_type = new String[]{getString(R.string.advance_setting_fre1), getString(R.string.advance_setting_fre2)};
        ArrayAdapter<String> freeze_Adapter = new ArrayAdapter<>(mContext,
                R.layout.simple_spinner_item, freeze_type);
        // 设置下拉列表的风格
        freeze_Adapter.setDropDownViewResource(R.layout.simple_spinner_item2);
        // 将adapter 添加到spinner中
        spinner_freeze.setAdapter(freeze_Adapter);
        // The position doubles as the flag value, 0 or 1; the spinner's listener then stores the
        // selected position back into freezeEnable.
        spinner_freeze.setSelection(freezeEnable);
        //---------fantype
        String[] fan_type = new String[]{getString(R.string.advance_setting_fan1), getString(R.string.advance_setting_fan2)};
        ArrayAdapter<String> aa_fan = new ArrayAdapter<>(mContext,
                R.layout.simple_spinner_item, fan_type);
        //设置下拉列表的风格
        aa_fan.setDropDownViewResource(R.layout.simple_spinner_item2);
        //将adpter 添加到spinner中
        spinner_fanType.setAdapter(aa_fan);
        // fanType is used as a position among the two entries, so the device value is expected to
        // be 0 or 1.
        spinner_fanType.setSelection(fanType);
        //---------新风
        if (isFanModeAirFilterExchange == 0)
            TimeScheduleFreshAir.setExchange(false);
        else
            TimeScheduleFreshAir.setExchange(true);
        // setChecked fires the toggle's listener when the state changes, which stores 1 or 0 into
        // isFanModeAirFilterExchange.
        mTogBtn.setChecked(TimeScheduleFreshAir.isOn_exchange);
        txt_startStopCycle.setText(startStopCycle + getString(R.string.minute));
        txt_filterWarningTime.setText(filterWarningTime + getString(R.string.hour));
        // adj is in tenths: -10 is shown as -1.0.
        txt_adj.setText((float) adj / 10 + getString(R.string.Centigrade));
        txt_lowSpeedFanOutputValue.setText("" + lowSpeedFanOutputValue);
        txt_mediumSpeedFanOutputValue.setText("" + mediumSpeedFanOutputValue);
        txt_highSpeedFanOutputValue.setText("" + highSpeedFanOutputValue);
    }

    /**
     * Opens one dialog for whichever setting txt_no names: each case maps the value to seek-bar
     * progress, the progress listener maps it back, and the confirm button stores it into the
     * field and the main-screen label. Nothing is sent to the device here.
     */
    private void setting_adjAndTemp() {

        AlertDialog.Builder SingleItemAlert = new AlertDialog.Builder(mContext);

        LayoutInflater layoutinflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) layoutinflater.inflate(
                R.layout.sv_alertdialog2, null);
        // This local shadows the field of the same name and is the dialog's value label.
        final TextView txt_set_temp = layout.findViewById(R.id.txt_pv);
        seekbar1 = layout.findViewById(R.id.seekBar1);
        img_temp_sub = layout.findViewById(R.id.img_temp_sub);
        img_temp_add = layout.findViewById(R.id.img_temp_add);
        switch (txt_no) {
            case 0:
                SingleItemAlert.setTitle(getString(R.string.advance_title_time));
                set_temp = startStopCycle;
                seekbar1.setMax(41);
                // A progress outside 0..max is clamped by the SeekBar, while set_temp keeps the
                // stored value until the slider moves, so confirming without moving stores the old
                // value. 60 minutes gives progress (60 - 35) / 5 = 5; progress 41 stands for 240.
                seekbar1.setProgress((set_temp - 35) / 5);
                txt_set_temp.setText(set_temps + set_temp + getString(R.string.minute));
                break;
            case 1:
                SingleItemAlert.setTitle(getString(R.string.advance_title_temp));
                set_temp = (int) adj;
                seekbar1.setMax(100);
                // Progress 0..100 covers -50..50 tenths; adj -10 gives progress 40.
                seekbar1.setProgress(set_temp + 50);
                txt_set_temp.setText(set_temps + (float) set_temp / 10 + getString(R.string.Centigrade));
                break;
            case 2:
                SingleItemAlert.setTitle(getString(R.string.advance_title_time));
                set_temp = (int) filterWarningTime;
                seekbar1.setMax(98);
                // 1000 hours gives progress (1000 - 100) / 100 = 9; progress 98 stands for 9900.
                seekbar1.setProgress((set_temp - 100) / 100);
                txt_set_temp.setText(set_temps + set_temp + getString(R.string.hour));
                break;
            case 3:
                String lowTitle = getString(R.string.low_speed_fan_output_value);
                // The title drops the final character of the label text.
                SingleItemAlert.setTitle(lowTitle.substring(0, lowTitle.length() - 1));
                set_temp = lowSpeedFanOutputValue;
                seekbar1.setMax(80);
                // Progress 0..80 covers values 10..90; a value of 35 gives progress 25.
                seekbar1.setProgress(set_temp - 10);
                txt_set_temp.setText(set_temp + "");
                break;
            case 4:
                String mediumTitle = getString(R.string.medium_speed_fan_output_value);
                SingleItemAlert.setTitle(mediumTitle.substring(0, mediumTitle.length() - 1));
                set_temp = mediumSpeedFanOutputValue;
                seekbar1.setMax(80);
                seekbar1.setProgress(set_temp - 10);
                txt_set_temp.setText(set_temp + "");
                break;
            case 5:
                String highTitle = getString(R.string.high_speed_fan_output_value);
                SingleItemAlert.setTitle(highTitle.substring(0, highTitle.length() - 1));
                set_temp = highSpeedFanOutputValue;
                seekbar1.setMax(80);
                seekbar1.setProgress(set_temp - 10);
                txt_set_temp.setText(set_temp + "");
                break;
            default:
                break;
        }
        SingleItemAlert.setView(layout);

        // The minus and plus images step progress by one within 0..max; setProgress fires
        // onProgressChanged, so set_temp and the label follow each step.
        img_temp_sub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int pro = seekbar1.getProgress();
                if (pro > 0)
                    seekbar1.setProgress(pro - 1);
            }
        });
        img_temp_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = seekbar1.getProgress();
                if (progress < seekbar1.getMax())
                    seekbar1.setProgress(progress + 1);
            }
        });


        // The listener is attached after the initial setProgress, so seeding does not fire it;
        // that is why each case above writes the label itself.
        seekbar1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar arg0, int progress,
                                          boolean arg2) {
                // Each case inverts the seeding formula of the same case above.
                switch (txt_no) {
                    case 0:
                        // Progress 5 gives 5 * 5 + 35 = 60 minutes.
                        set_temp = progress * 5 + 35;
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.minute));
                        break;
                    case 1:
                        set_temp = progress - 50;
                        txt_set_temp.setText(set_temps + (float) set_temp / 10 + getString(R.string.Centigrade));
                        break;
                    case 2:
                        // Progress 9 gives 9 * 100 + 100 = 1000 hours.
                        set_temp = (progress * 100 + 100);
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.hour));
                        break;
                    case 3:
                        set_temp = progress + 10;
                        txt_set_temp.setText(set_temp + "");
                        break;
                    case 4:
                        set_temp = progress + 10;
                        txt_set_temp.setText(set_temp + "");
                        break;
                    case 5:
                        set_temp = progress + 10;
                        txt_set_temp.setText(set_temp + "");
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }
        });

        // Only the field changes on confirm; the device is written when Synchronize runs. Closing
        // the dialog any other way leaves the field as it was.
        SingleItemAlert.setPositiveButton(getString(R.string.advance_setting_complete),
                new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String txt = "";
                        switch (txt_no) {
                            case 0:
                                // The mask keeps one byte; the dialog's maximum of 240 fits.
                                startStopCycle = (0xff & set_temp);
                                txt = set_temp + getString(R.string.minute);
                                break;
                            case 1:
                                adj = set_temp;
                                txt = (float) set_temp / 10 + getString(R.string.Centigrade);
                                break;
                            case 2:
                                filterWarningTime = set_temp;
                                txt = set_temp + getString(R.string.hour);
                                break;
                            case 3: {
                                lowSpeedFanOutputValue = set_temp;
                                txt = set_temp + "";
                            }
                            break;
                            case 4: {
                                mediumSpeedFanOutputValue = set_temp;
                                txt = set_temp + "";
                            }
                            break;
                            case 5: {
                                highSpeedFanOutputValue = set_temp;
                                txt = set_temp + "";
                            }
                            break;
                            default:
                                break;
                        }
                        // 更新主界面上对应的文本
                        AdvanceSettingFreshAir.this.txt_set_temp.setText(txt);

                    }
                });
        AlertDialog dialog = SingleItemAlert.create();
        dialog.show();
    }

    /**
     * Runs on a worker thread started by the refresh button, so every screen change goes through
     * runOnUiThread.
     */
    private void refresh() {
        // Sends a fixed, pre-built read request with its CRC already included; a "code" of 0 means
        // the call went through and "data" holds the reply as hex.
        JsonObject Obj = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");
        int code = Obj.get("code").getAsInt();
        if (code == 0) {
            String result = Obj.get("data").getAsString();
            // Two hex digits make one byte: "0A" parses to 10 and "F6" to 246, which the cast
            // turns into -10.
            ret = new byte[result.length() / 2];
            for (int i = 0; i < result.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(result.substring(2 * i, 2 * i + 2), 16);
            }
            // The CRC covers all but the last two bytes; the frame stores it low byte first, so it
            // is rebuilt as (last << 8) | second-to-last.
            int crc26 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
            int crc26int = (0xff & ret[ret.length - 1]) << 8
                    | (0xff & ret[ret.length - 2]);
            // A shorter reply, such as a Modbus exception reply, counts as a failed read.
            if (crc26 == crc26int && ret.length > 46) {//CRC16 校验
                System.out.println("校验正确");
                System.out.println("校验正确");
            } else {
                System.out.println("设备查询失败");
                runOnUiThread(() -> {
                AlertDialog.Builder SingleItemAlert = new AlertDialog.Builder(
                        mContext).setTitle(getString(R.string.advance_setting_query_fail));
                SingleItemAlert.setPositiveButton(getString(R.string.advance_setting_ok),
                        null);
                AlertDialog dialog = SingleItemAlert.create();

                dialog.show();
                });
                return;
            }

            try {
                // Bytes 3 to 46 are copied at the same indices, so cache positions line up with
                // this reply; the header bytes 0 to 2 are left as they were.
                for (int i = 3; i <= 46; i++) {
                    MyApplication.ret[i] = ret[i];
                }
            } catch (Exception e1) {
                // A failed copy is only printed; decoding below then reads whatever the cache
                // holds.
                e1.printStackTrace();
            }
            {
                // Same decoding as onCreate; a change to the byte layout has to be made in both
                // places.
                fanLoopMode = MyApplication.ret[7] & 0x03;
                startStopCycle = 0xff & MyApplication.ret[8];
                airFilterEnable = MyApplication.ret[9];
                freezeEnable = 0x01 & MyApplication.ret[10];
                isFanModeAirFilterExchange = 0x10 & MyApplication.ret[10];
                pv = MyApplication.ret[11];
                fanType = MyApplication.ret[12];
                adjHigh = MyApplication.ret[13];
                adjLow = MyApplication.ret[14];
                adj = (long) (adjHigh << 8) + (0xff & adjLow);
                if (adj > 32767) {
                    adj = -(65536 - adj);
                }
                filterWarningTimeHigh = MyApplication.ret[39];
                filterWarningTimeLow = MyApplication.ret[40];
                filterWarningTime = (filterWarningTimeHigh << 8) + (0xff & filterWarningTimeLow);
                lowSpeedFanOutputValue = MyApplication.ret[43];
                mediumSpeedFanOutputValue = MyApplication.ret[44];
                highSpeedFanOutputValue = MyApplication.ret[46];
            }
            // Reloads every view from the freshly decoded fields.
            runOnUiThread(() -> initView());
        } else {
            System.out.println("设备查询失败");
            runOnUiThread(() -> {
            AlertDialog.Builder SingleItemAlert = new AlertDialog.Builder(
                    mContext).setTitle(getString(R.string.advance_setting_query_fail));
            SingleItemAlert.setPositiveButton(getString(R.string.advance_setting_ok),
                    null);
            AlertDialog dialog = SingleItemAlert.create();

            dialog.show();
            });
        }
    }

    /**
     * Writes the filter time to register 0x12 with a single-register write (function 0x06), trying
     * at most twice. It returns true on the first reply whose CRC checks, after copying the sent
     * bytes into cache bytes 39 and 40 (3 + 2 × 18), and false after two failed attempts.
     */
    private boolean writeFilterWarningTime() {//重试次数
        for (int i = 0; i < 2; i++) {
            byte[] send = new byte[8];
            send[0] = 0x01;// 地址
            send[1] = 0x06;// 功能
            send[2] = 0x00;
            send[3] = 0x12;//寄存器
            // High byte first: 1000 hours is sent as 0x03, 0xE8.
            send[4] = (byte) ((0xffL & (filterWarningTime >> 8)));//数值
            send[5] = (byte) (0xffL & filterWarningTime);
            // The CRC goes out low byte first, matching how replies are checked.
            send[6] = (byte) (MyApplication.Modbus_CRC16(send, send.length - 2) & 0xff);//校验
            send[7] = (byte) ((MyApplication.Modbus_CRC16(send, send.length - 2) >> 8) & 0xff);
            String instructions = "";
            // Each byte becomes two hex digits, 0x06 as "06", so the eight bytes form a
            // 16-character string.
            for (int i1 = 0; i1 < send.length; i1++) {
                String temp = Integer.toHexString(send[i1] & 0xff);
                if (temp.length() == 1) {
                    instructions += "0";
                }
                instructions += temp;
            }
            JsonObject Obj = openSdkPackaging.passThrough(selectDeviceMac, instructions);
            int code = Obj.get("code").getAsInt();
            if (code == 0) {
                System.out.println("参数写入成功");
                String result = Obj.get("data").getAsString();

                ret = new byte[result.length() / 2];
                for (int i1 = 0; i1 < result.length() / 2; i1++) {
                    ret[i1] = (byte) Integer.parseInt(
                            result.substring(2 * i1, 2 * i1 + 2), 16);
                }
                // Only the reply's CRC is checked before the write counts as done.
                int crc18 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                int crc18int = (0xff & ret[ret.length - 1]) << 8
                        | (0xff & ret[ret.length - 2]);
                if (crc18 == crc18int) {//CRC16 校验
                    System.out.println("校验正确");
                    MyApplication.ret[39] = send[4];
                    MyApplication.ret[40] = send[5];
                    return true;
                }
                System.out.println("参数写入失败");
            }
            System.out.println("参数写入失败");
        }
        return false;
    }

    /**
     * Writes register 0x14, low speed in its high byte and medium speed in its low byte, with the
     * same two attempts and CRC check as the filter write. The parameters shadow the fields of the
     * same names; on success cache bytes 43 and 44 (3 + 2 × 20) take the sent bytes.
     */
    private boolean writeLowMediumSpenFanOutpubValue(int lowSpeedFanOutputValue, int mediumSpeedFanOutputValue) {//重试次数
        for (int i = 0; i < 2; i++) {
            byte[] send = new byte[8];
            send[0] = 0x01;// 地址
            send[1] = 0x06;// 功能
            send[2] = 0x00;
            send[3] = 0x14;//寄存器
            send[4] = (byte) lowSpeedFanOutputValue;//数值
            send[5] = (byte) mediumSpeedFanOutputValue;
            send[6] = (byte) (MyApplication.Modbus_CRC16(send, send.length - 2) & 0xff);//校验
            send[7] = (byte) ((MyApplication.Modbus_CRC16(send, send.length - 2) >> 8) & 0xff);
            String instructions = "";
            for (int i1 = 0; i1 < send.length; i1++) {
                String temp = Integer.toHexString(send[i1] & 0xff);
                if (temp.length() == 1) {
                    instructions += "0";
                }
                instructions += temp;
            }
            JsonObject Obj = openSdkPackaging.passThrough(selectDeviceMac, instructions);
            int code = Obj.get("code").getAsInt();
            if (code == 0) {
                System.out.println("参数写入成功");
                String result = Obj.get("data").getAsString();

                ret = new byte[result.length() / 2];
                for (int i1 = 0; i1 < result.length() / 2; i1++) {
                    ret[i1] = (byte) Integer.parseInt(
                            result.substring(2 * i1, 2 * i1 + 2), 16);
                }
                int crc18 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                int crc18int = (0xff & ret[ret.length - 1]) << 8
                        | (0xff & ret[ret.length - 2]);
                if (crc18 == crc18int) {//CRC16 校验
                    System.out.println("校验正确");
                    MyApplication.ret[43] = send[4];
                    MyApplication.ret[44] = send[5];
                    return true;
                }
                System.out.println("参数写入失败");
            }
            System.out.println("参数写入失败");
        }
        return false;
    }

    /**
     * Writes register 0x15 with 0 in its high byte and the high-speed value in its low byte,
     * trying at most twice. Only cache byte 46 takes the sent byte on success.
     */
    private boolean writehighSpenFanOutpubValue(int highSpeedFanOutputValue) {//重试次数
        for (int i = 0; i < 2; i++) {
            byte[] send = new byte[8];
            send[0] = 0x01;// 地址
            send[1] = 0x06;// 功能
            send[2] = 0x00;
            send[3] = 0x15;//寄存器
            send[4] = 0;//数值
            send[5] = (byte) highSpeedFanOutputValue;
            send[6] = (byte) (MyApplication.Modbus_CRC16(send, send.length - 2) & 0xff);//校验
            send[7] = (byte) ((MyApplication.Modbus_CRC16(send, send.length - 2) >> 8) & 0xff);
            String instructions = "";
            for (int i1 = 0; i1 < send.length; i1++) {
                String temp = Integer.toHexString(send[i1] & 0xff);
                if (temp.length() == 1) {
                    instructions += "0";
                }
                instructions += temp;
            }
            JsonObject Obj = openSdkPackaging.passThrough(selectDeviceMac, instructions);
            int code = Obj.get("code").getAsInt();
            if (code == 0) {
                System.out.println("参数写入成功");
                String result = Obj.get("data").getAsString();

                ret = new byte[result.length() / 2];
                for (int i1 = 0; i1 < result.length() / 2; i1++) {
                    ret[i1] = (byte) Integer.parseInt(
                            result.substring(2 * i1, 2 * i1 + 2), 16);
                }
                int crc18 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                int crc18int = (0xff & ret[ret.length - 1]) << 8
                        | (0xff & ret[ret.length - 2]);
                if (crc18 == crc18int) {//CRC16 校验
                    System.out.println("校验正确");
                    MyApplication.ret[46] = send[5];
                    return true;
                }
                System.out.println("参数写入失败");
            }
            System.out.println("参数写入失败");
        }
        return false;
    }

    /**
     * Saves every edit to the device; it runs on a worker thread from the finish button or the
     * back key. The loop runs once: a break falls through to the retry dialog, while the final
     * return skips it.
     */
    private void Synchronize() {
        for (int i = 0; i < 1; i++) {
            // Block write (function 0x10) of four registers from register 2: a byte count of 8,
            // then the data bytes that mirror cache bytes 7 to 14, then two CRC bytes, 17 in all.
            byte[] send = new byte[17];
            send[0] = 0x01;// 地址
            send[1] = 0x10;// 功能
            send[2] = 0x00;
            send[3] = 0x02;
            send[4] = 0x00;
            send[5] = 0x04;
            send[6] = 0x08;
            send[7] = (byte) (fanLoopMode & 0x00ff);
            send[8] = (byte) (0x00ff & startStopCycle);
            send[9] = (byte) (airFilterEnable & 0x00ff);
            // Rebuilds byte 10 from both flags: freeze 1 with exchange on gives 0x11, and any
            // non-zero exchange value sets bit 4.
            send[10] = (byte) (freezeEnable | (isFanModeAirFilterExchange != 0 ? 0x10 : 0x00));
            send[11] = (byte) (pv & 0x00ff);
            // An ArrayAdapter's item id is the item's position, so this sends 0 or 1.
            send[12] = (byte) (0xffL & spinner_fanType.getSelectedItemId());
            // The shift keeps the sign of adj: -10 goes out as 0xFF, 0xF6.
            send[13] = (byte) (0xffL & (adj >> 8));
            send[14] = (byte) (0xffL & adj);

            int crc = MyApplication.Modbus_CRC16(send, send.length - 2);
            send[send.length - 2] = (byte) (crc & 0xff);//校验
            send[send.length - 1] = (byte) ((crc >> 8) & 0xff);
            String instructions = "";
            for (int i1 = 0; i1 < send.length; i1++) {
                String temp = Integer.toHexString(send[i1] & 0xff);
                if (temp.length() == 1) {
                    instructions += "0";
                }
                instructions += temp;
            }
            JsonObject Obj = openSdkPackaging.passThrough(selectDeviceMac, instructions);
            int code = Obj.get("code").getAsInt();
            if (code == 0) {
                String result = Obj.get("data").getAsString();
                ret = new byte[result.length() / 2];
                for (int i1 = 0; i1 < result.length() / 2; i1++) {
                    ret[i1] = (byte) Integer.parseInt(
                            result.substring(2 * i1, 2 * i1 + 2), 16);
                }
                int crc26 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                int crc26int = (0xff & ret[ret.length - 1]) << 8
                        | (0xff & ret[ret.length - 2]);
                if (crc26 == crc26int) {//CRC16 校验
                    System.out.println("校验正确");
                    // The cache takes the sent bytes only once the block write's reply passes its
                    // CRC check.
                    MyApplication.ret[7] = send[7];
                    MyApplication.ret[8] = send[8];
                    MyApplication.ret[9] = send[9];
                    MyApplication.ret[10] = send[10];
                    MyApplication.ret[11] = send[11];
                    MyApplication.ret[12] = send[12];
                    MyApplication.ret[13] = send[13];
                    MyApplication.ret[14] = send[14];
                    // All three writes are tried; the screen closes only when each of them succeeded.
                    if (writeFilterWarningTime()
                            & writeLowMediumSpenFanOutpubValue(lowSpeedFanOutputValue, mediumSpeedFanOutputValue)
                            & writehighSpenFanOutpubValue(highSpeedFanOutputValue)) {
                        // Closing runs on the main thread, since this method runs on a worker.
                        runOnUiThread(() -> finish());
                    } else {
                        break;//失败弹出提示框
                    }
                } else {
                    break;//失败弹出提示框
                }
            } else {
                break;
            }
            return;
        }
        // Reached on any failed step; the dialog is built on the main thread.
        runOnUiThread(() -> {
        AlertDialog.Builder SingleItemAlert = new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.advance_setting_retry_title));

        // AlertDialog加入事件监听器。
        SingleItemAlert.setPositiveButton(getString(R.string.advance_setting_retry),
                new DialogInterface.OnClickListener() {

                    // Pressing this button only dismisses the dialog, leaving the screen open so
                    // the user can save again with finish or back.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        SingleItemAlert.setNegativeButton(getString(R.string.advance_setting_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the screen without another attempt; the cache keeps only the
                        // writes that were confirmed.
                        finish();
                    }

                });
        AlertDialog dialog = SingleItemAlert.create();

        dialog.show();
        });
    }

    private void setListener() {
        // Saving blocks on the network, so it runs on a new thread, as the back key's path does.
        mFinish.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        Synchronize();
                    }
                }.start();
            }
        });
        mRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }.start();
            }
        });
        spinner_freeze.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position is the flag value, 0 or 1, matching bit 0 of cache byte 10.
                freezeEnable = (byte) arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        spinner_fanType.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position becomes the fan type value.
                fanType = (byte) arg2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        txt_startStopCycle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 0;
                // The target label and prefix are set before the dialog opens, because the dialog
                // reads both.
                txt_set_temp = findViewById(R.id.txt_startStopCycle);
                set_temps = getString(R.string.advance_setting_onOffCycleTime_text);
                setting_adjAndTemp();
            }
        });
        txt_adj.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 1;
                txt_set_temp = findViewById(R.id.txt_adj);
                set_temps = getString(R.string.advance_setting_adj_text);
                setting_adjAndTemp();
            }
        });
        txt_filterWarningTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 2;
                txt_set_temp = findViewById(R.id.txt_filterWarningTime);
                set_temps = getString(R.string.advance_setting_filterRunningTime_text);
                setting_adjAndTemp();
            }
        });
        mTogBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    // Stores 1 rather than 0x10; Synchronize sets bit 4 for any non-zero value.
                    TimeScheduleFreshAir.setExchange(true);
                    isFanModeAirFilterExchange = 1;
                } else {
                    TimeScheduleFreshAir.setExchange(false);
                    isFanModeAirFilterExchange = 0;
                }
            }
        });
        txt_lowSpeedFanOutputValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No prefix is set for the fan output settings; their dialog shows only the
                // number.
                txt_no = 3;
                txt_set_temp = findViewById(R.id.txt_lowSpeedFanOutputValue);
                setting_adjAndTemp();
            }
        });
        txt_mediumSpeedFanOutputValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 4;
                txt_set_temp = findViewById(R.id.txt_mediumSpeedFanOutputValue);
                setting_adjAndTemp();
            }
        });
        txt_highSpeedFanOutputValue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 5;
                txt_set_temp = findViewById(R.id.txt_highSpeedFanOutputValue);
                setting_adjAndTemp();

            }
        });
    }

}
