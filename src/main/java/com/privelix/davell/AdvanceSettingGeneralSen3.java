/*
 * Shows and edits a set of device settings for the selected device: initUI copies bytes out of the
 * shared MyApplication.ret reply buffer into fields and views, and spinners plus a seek-bar dialog
 * let the user pick new values. Each change is written to the device as a Modbus register write on
 * a background thread, with a bounded retry loop. A write counts only when the device's reply
 * equals the request and passes CRCCheck; the field and the matching MyApplication.ret byte are
 * then updated and the UI is redrawn through myHandler on the main thread. The refresh button
 * re-reads the registers, copies the reply into MyApplication.ret and reruns initUI, with the
 * isInit flags set so the resulting spinner callbacks are not written back.
 */
package com.privelix.davell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.tools.DavellUtils;

public class AdvanceSettingGeneralSen3 extends Activity {

    private Context mContext = this;
    private RelativeLayout mfinish;
    private Spinner spinner_sen, spinner_fre, spinner_poweron, spinner_opt;
    /**
     * Copied from MyApplication in onCreate; every read and write passes it as the target device.
     */
    static String selectDeviceMac;
    private BLNetwork mBlNetwork;
    private ProgressBar progressbar;
    private ImageButton btnRefresh;
    private DavellUtils davellUtils;
    /**
     * Byte layout used throughout: after the address, function and byte-count header of a read
     * reply, byte 3 + 2n holds the high byte and byte 4 + 2n the low byte of register n. For
     * example, register 3 maps to bytes 9 (osv) and 10 (dif), and register 23 maps to bytes 49
     * (dfi) and 50 (opt).
     */
    private byte svl, svh, osv, dif, opt, sen, adj, fre, poweron, dfi, sce;
    private TextView txt_svl, txt_svh, txt_osv, txt_dif, txt_adj, txt_sce, txt_dfi;
    /**
     * Holds the bytes of the last reply parsed by CRCCheck or by the opt writer; refresh reads its
     * data bytes right after CRCCheck fills it, so those two calls must stay in that order.
     */
    private byte[] ret;
    /**
     * Message code for myHandler that shows the retry-failed toast; the other myHandler cases use
     * 1 to 5.
     */
    public static final int setFail = 0x00;
    /**
     * set_temp is the value being edited in the dialog, in the field's own unit (whole degrees,
     * half-degree steps for adj and sce, a plain level for backlight); txt_no picks the field: 0
     * osv, 1 dif, 2 svh, 3 svl, 4 adj, 5 dfi, 6 sce, 7 backlight.
     */
    int set_temp, txt_no;
    /**
     * Label prefix shown before the value in the dialog, chosen by the tapped row.
     */
    String set_temps;
    /**
     * Each isInit flag swallows one onItemSelected call on its spinner. That is either the first
     * call after initUI sets the selection, or the call caused by rolling the spinner back after a
     * failed write, so neither is sent to the device.
     */
    boolean isInitSen = true;
    boolean isInitFre = true;
    boolean isInitPon = true;
    boolean isInitOpt = true;
    /**
     * loop_misc is resent unchanged as the high byte whenever sen is written; hard_ver and
     * soft_ver choose the read request in refresh.
     */
    private byte loop_misc, soft_ver, hard_ver, backlight;
    private SeekBar seekbar1;
    private ImageView img_temp_sub, img_temp_add;
    /**
     * Set to the tapped row's TextView; inside setting_temp a local of the same name, the dialog's
     * label, hides it.
     */
    TextView txt_set_temp;
    private TextView txtBacklight;
    /**
     * Second reference to this activity, used as the AlertDialog context in refresh.
     */
    private Context context = this;
    /**
     * Used as JSON keys in loadBacklight, where each key is its own name as text.
     */
    private String api_id = "api_id";
    private String command = "command";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advance_setting_general_sen3);

        davellUtils = new DavellUtils(mContext);

        // Device identity and the network handle come from MyApplication, which also owns the ret
        // buffer that initUI reads.
        selectDeviceMac = MyApplication.selectDeviceMac;
        mBlNetwork = MyApplication.mBlNetwork;

        // Order matters: initUI needs the views found by findViewMethod, and setListener comes
        // after it so the spinners already hold the selections from initUI.
        findViewMethod();
        initUI();
        setListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen and returns true to mark the key handled; every other key goes
        // to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Copies the cached reply bytes into the fields and shows them. Spinner positions come
     * straight from the byte value, so sen is expected in 0..3 and fre, poweron and opt in 0..1 to
     * match the adapters' entries.
     */
    private void initUI() {
        // Indices follow the register layout noted at the fields: 7/8 are register 2, 9/10
        // register 3, 11/12 register 4, 14 the low byte of register 5, and 15/16 register 6.
        loop_misc = MyApplication.ret[7];
        sen = MyApplication.ret[8];
        osv = MyApplication.ret[9];
        dif = MyApplication.ret[10];
        svh = MyApplication.ret[11];
        svl = MyApplication.ret[12];

        adj = MyApplication.ret[14];
        fre = MyApplication.ret[15];
        poweron = MyApplication.ret[16];

        // 47/48 are register 22, 49/50 register 23, 52 the low byte of register 24, and 54 the low
        // byte of register 25.
        hard_ver = MyApplication.ret[47];
        soft_ver = MyApplication.ret[48];
        dfi = MyApplication.ret[49];
        opt = MyApplication.ret[50];

        sce = MyApplication.ret[52];
        backlight = MyApplication.ret[54];

        // SEN
        String[] sen_category = {getString(R.string.advance_setting_sen3_sen1),
                        getString(R.string.advance_setting_sen3_sen2), getString(R.string.advance_setting_sen3_sen3),
                        getString(R.string.advance_setting_sen3_sen4)};

        // Spinner entry i stands for device value i, so the selection index and the byte written
        // back are the same number.
        ArrayAdapter<String> senAdapter = new ArrayAdapter<>(mContext, R.layout.simple_spinner_item,
                        sen_category);
        senAdapter.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_sen.setAdapter(senAdapter);
        spinner_sen.setSelection(this.sen);

        txt_osv.setText(osv + " " + getString(R.string.Centigrade));
        txt_dif.setText(dif + " " + getString(R.string.Centigrade));
        txt_svh.setText(svh + " " + getString(R.string.Centigrade));
        txt_svl.setText(svl + " " + getString(R.string.Centigrade));
        // adj is stored as a signed byte in half-degree steps; for example, 3 shows as 1.5 and -4
        // shows as -2.0.
        txt_adj.setText((float) adj / 2 + " " + getString(R.string.Centigrade));

        // FRE
        String[] freCategory = {getString(R.string.advance_setting_fre1), getString(R.string.advance_setting_fre2)};
        ArrayAdapter<String> freAdapter = new ArrayAdapter<>(AdvanceSettingGeneralSen3.this,
                        R.layout.simple_spinner_item, freCategory);
        freAdapter.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_fre.setAdapter(freAdapter);
        spinner_fre.setSelection(this.fre);

        // POWERON
        String[] poweons = {getString(R.string.advance_setting_poweron1), getString(R.string.advance_setting_poweron2)};
        ArrayAdapter<String> poweonAdapter = new ArrayAdapter<>(AdvanceSettingGeneralSen3.this,
                        R.layout.simple_spinner_item, poweons);
        poweonAdapter.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_poweron.setAdapter(poweonAdapter);
        spinner_poweron.setSelection(this.poweron);

        // A\E
        String[] opts = {getString(R.string.advance_setting_opt1_82), getString(R.string.advance_setting_opt2_82)};
        ArrayAdapter<String> optAdapter = new ArrayAdapter<>(AdvanceSettingGeneralSen3.this,
                        R.layout.simple_spinner_item, opts);
        optAdapter.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_opt.setAdapter(optAdapter);
        spinner_opt.setSelection(this.opt);

        txtBacklight.setText("" + backlight);
        // sce uses the same half-degree step as adj.
        txt_sce.setText((float) sce / 2 + " " + getString(R.string.Centigrade));
        txt_dfi.setText(dfi + getString(R.string.Centigrade));
    }

    private void findViewMethod() {
        this.mfinish = (RelativeLayout) findViewById(R.id.finish);
        this.spinner_sen = (Spinner) findViewById(R.id.spinner_sen);
        this.txt_osv = (TextView) findViewById(R.id.txt_osv);
        this.txt_dif = (TextView) findViewById(R.id.txt_dif);
        this.txt_svh = (TextView) findViewById(R.id.txt_svh);
        this.txt_svl = (TextView) findViewById(R.id.txt_svl);
        this.txt_adj = (TextView) findViewById(R.id.txt_adj);

        this.spinner_fre = (Spinner) findViewById(R.id.spinner_fre);
        this.spinner_poweron = (Spinner) findViewById(R.id.spinner_poweron);
        this.btnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        this.progressbar = (ProgressBar) findViewById(R.id.progressBar1);
        this.txt_dfi = (TextView) findViewById(R.id.txt_dfi);
        this.txt_sce = (TextView) findViewById(R.id.txt_sce);
        this.spinner_opt = (Spinner) findViewById(R.id.spinner_opt);
        this.txtBacklight = (TextView) findViewById(R.id.txtBacklight);
    }

    private void setListener() {
        // Tapping the finish area closes the activity, the same as Back.
        mfinish.setOnClickListener(v -> AdvanceSettingGeneralSen3.this.finish());
        spinner_sen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {

                // Swallows the callback from a programmatic selection (first layout or a rollback)
                // and clears the flag so the next user choice is sent.
                if (isInitSen) {
                    isInitSen = false;
                    return;
                }

                // Network calls run off the UI thread; results come back through myHandler or
                // runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        // Retry loop: tryCount counts down from MODBUS_RETRY_COUNT, and failure is
                        // reported only when the attempt just made was the last one. For example,
                        // with a count of 3, attempts run with 2, 1 and 0 remaining, and only the
                        // third failure shows the toast.
                        int tryCount = MyApplication.MODBUS_RETRY_COUNT;
                        while (tryCount > 0) {
                            tryCount--;
                            try {
                                // Register 2 holds loop_misc in the high byte and sen in the low
                                // byte, so the current loop_misc is resent unchanged.
                                final String dataHex = davellUtils.CreatData(6, 2, loop_misc, idx);
                                JsonObject returnJson = openSdkPackaging.passThrough(selectDeviceMac, dataHex);
                                if (returnJson.get("code").getAsInt() == 0) {
                                    // A single-register write is confirmed when the device echoes
                                    // the request exactly and the echo's CRC is correct; the
                                    // comparison ignores case, so hex digits in either case match.
                                    if (returnJson.get("data").getAsString().equalsIgnoreCase(dataHex) && CRCCheck(returnJson.get("data").getAsString()) == true) {
                                        // The field and MyApplication.ret[8] change only after
                                        // confirmation, so a later rollback or initUI sees the
                                        // value the device accepted.
                                        sen = (byte) idx;
                                        MyApplication.ret[8] = sen;
                                        Message msg = new Message();
                                        msg.what = 1;
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("position", idx);
                                        msg.setData(bundle);
                                        myHandler.sendMessage(msg);
                                        // break skips the sleep and ends the loop after one
                                        // success.
                                        break;
                                    } else {
                                        // The last attempt failed: restore the old selection on
                                        // the UI thread, with isInitSen set so that restoring it
                                        // is not sent as a new write.
                                        if (tryCount == 0) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    isInitSen = true;
                                                    spinner_sen.setSelection(sen);
                                                }
                                            });
                                            myHandler.sendEmptyMessage(setFail);
                                        }
                                    }
                                } else {
                                    // A nonzero code means the pass-through call itself failed; it
                                    // is handled like a bad echo.
                                    if (tryCount == 0) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                isInitSen = true;
                                                spinner_sen.setSelection(sen);
                                            }
                                        });
                                        myHandler.sendEmptyMessage(setFail);
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions, such as a malformed reply or a missing JSON member,
                                // count as a failed attempt and are retried the same way.
                                if (tryCount == 0) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            isInitSen = true;
                                            spinner_sen.setSelection(sen);
                                        }
                                    });
                                    myHandler.sendEmptyMessage(setFail);
                                }
                            }

                            try {
                                // Pause between attempts; it also runs after the last failure
                                // before the loop exits, and an interruption only cuts the pause
                                // short.
                                Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        spinner_fre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {

                if (isInitFre) {
                    isInitFre = false;
                    return;
                }

                new Thread() {
                    @Override
                    public void run() {
                        int tryCount = MyApplication.MODBUS_RETRY_COUNT;
                        while (tryCount > 0) {
                            tryCount--;
                            try {
                                // Register 6 carries fre in the high byte and poweron in the low
                                // byte, so changing fre resends the current poweron.
                                final String dataHex = davellUtils.CreatData(6, 6, idx, poweron);
                                JsonObject returnJson = openSdkPackaging.passThrough(selectDeviceMac, dataHex);
                                if (returnJson.get("code").getAsInt() == 0) {
                                    if (returnJson.get("data").getAsString().equalsIgnoreCase(dataHex) && CRCCheck(returnJson.get("data").getAsString()) == true) {
                                        fre = (byte) idx;
                                        // ret[15] is the high byte of register 6.
                                        MyApplication.ret[15] = fre;
                                        Message msg = new Message();
                                        msg.what = 2;
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("position", idx);
                                        msg.setData(bundle);
                                        myHandler.sendMessage(msg);
                                        break;
                                    } else {
                                        if (tryCount == 0) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    isInitFre = true;
                                                    spinner_fre.setSelection(fre);
                                                }
                                            });
                                            myHandler.sendEmptyMessage(setFail);
                                        }
                                    }
                                } else {
                                    if (tryCount == 0) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                isInitFre = true;
                                                spinner_fre.setSelection(fre);
                                            }
                                        });
                                        myHandler.sendEmptyMessage(setFail);
                                    }
                                }
                            } catch (Exception e) {
                                if (tryCount == 0) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            isInitFre = true;
                                            spinner_fre.setSelection(fre);
                                        }
                                    });
                                    myHandler.sendEmptyMessage(setFail);
                                }
                            }

                            try {
                                Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        spinner_poweron.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {

                if (isInitPon) {
                    isInitPon = false;
                    return;
                }

                new Thread() {
                    @Override
                    public void run() {
                        int tryCount = MyApplication.MODBUS_RETRY_COUNT;
                        while (tryCount > 0) {
                            tryCount--;
                            try {
                                // Same register 6 as the fre spinner, this time keeping fre and
                                // putting the new poweron in the low byte; for example, fre 1 with
                                // choice 0 writes high 1 and low 0.
                                final String dataHex = davellUtils.CreatData(6, 6, fre, idx);
                                JsonObject returnJson = openSdkPackaging.passThrough(selectDeviceMac, dataHex);
                                if (returnJson.get("code").getAsInt() == 0) {
                                    if (returnJson.get("data").getAsString().equalsIgnoreCase(dataHex) && CRCCheck(returnJson.get("data").getAsString()) == true) {
                                        poweron = (byte) idx;
                                        // ret[16] is the low byte of register 6.
                                        MyApplication.ret[16] = poweron;
                                        Message msg = new Message();
                                        msg.what = 3;
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("position", idx);
                                        msg.setData(bundle);
                                        myHandler.sendMessage(msg);
                                        break;
                                    } else {
                                        if (tryCount == 0) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    isInitPon = true;
                                                    spinner_poweron.setSelection(poweron);
                                                }
                                            });
                                            myHandler.sendEmptyMessage(setFail);
                                        }
                                    }
                                } else {
                                    if (tryCount == 0) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                isInitPon = true;
                                                spinner_poweron.setSelection(poweron);
                                            }
                                        });
                                        myHandler.sendEmptyMessage(setFail);
                                    }
                                }
                            } catch (Exception e) {
                                if (tryCount == 0) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            isInitPon = true;
                                            spinner_poweron.setSelection(poweron);
                                        }
                                    });
                                    myHandler.sendEmptyMessage(setFail);
                                }
                            }

                            try {
                                Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        spinner_opt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int idx, long arg3) {

                if (isInitOpt) {
                    isInitOpt = false;
                    return;
                }

                new Thread() {
                    @Override
                    public void run() {
                        int tryCount = MyApplication.MODBUS_RETRY_COUNT;
                        while (tryCount > 0) {
                            tryCount--;
                            try {
                                String dataHex = "";

                                // The frame is built here rather than through CreatData: address,
                                // function 06, register 0x0017 (23), then two data bytes and the
                                // CRC; only the first eight bytes are encoded.
                                byte buff[] = new byte[10];
                                buff[0] = 0x01; // 地址
                                buff[1] = 0x06; // 设置w
                                buff[2] = 0x00; // w起始位置 高字节
                                buff[3] = 0x17; // w起始位置 低字节
                                // Register 23 holds dfi in the high byte and opt in the low byte,
                                // so the current dfi is resent with the new opt, matching the dfi
                                // write in the dialog.
                                buff[4] = dfi; // data 高字节
                                buff[5] = (byte) idx; // data 低字节
                                // The CRC is sent low byte first; for example, a CRC of 0x1234
                                // goes out as 34 then 12.
                                buff[6] = (byte) (MyApplication.Modbus_CRC16(buff, 6) & 0xFF); // 校验 低字节
                                buff[7] = (byte) ((MyApplication.Modbus_CRC16(buff, 6) >> 8) & 0xFF); // 校验 高字节

                                // Each byte becomes two lowercase hex digits. Masking with 0xFF
                                // stops negative bytes from sign-extending, and a single digit
                                // gets a leading 0; for example, 0x06 gives "06" and (byte) 0xC4
                                // gives "c4".
                                for (int i = 0; i < 8; i++) {
                                    String hex = Integer.toHexString(buff[i] & 0xFF);
                                    if (hex.length() == 1) {
                                        dataHex += '0';
                                    }
                                    dataHex += hex;
                                }

                                JsonObject returnJson = openSdkPackaging.passThrough(selectDeviceMac, dataHex);
                                if (returnJson.get("code").getAsInt() == 0) {
                                    // Parses the reply into ret the same way CRCCheck does, then
                                    // checks the echo and the CRC together.
                                    String reply = returnJson.get("data").getAsString();
                                    ret = new byte[reply.length() / 2];
                                    for (int i = 0; i < reply.length() / 2; i++) {
                                        ret[i] = (byte) Integer.parseInt(reply.substring(2 * i, 2 * i + 2), 16);
                                    }

                                    int crc = 0;
                                    crc = MyApplication.Modbus_CRC16(ret, ret.length - 2); // 计算 校验
                                    // The trailing CRC is read back the way it was written: the
                                    // last byte is high and the second-to-last is low.
                                    int crc2 = ((ret[ret.length - 1] & 0xFF) << 8) | (ret[ret.length - 2] & 0xFF);
                                    if (reply.equalsIgnoreCase(dataHex) && crc == crc2) {
                                        opt = (byte) idx;
                                        // ret[50] is the low byte of register 23.
                                        MyApplication.ret[50] = opt;
                                        Message msg = new Message();
                                        msg.what = 4;
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("position", idx);
                                        msg.setData(bundle);
                                        myHandler.sendMessage(msg);
                                        break;
                                    } else {
                                        if (tryCount == 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isInitOpt = true;
                                                    spinner_opt.setSelection(opt);
                                                }
                                            });
                                            myHandler.sendEmptyMessage(setFail);
                                        }
                                    }
                                } else {
                                    if (tryCount == 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                isInitOpt = true;
                                                spinner_opt.setSelection(opt);
                                            }
                                        });
                                        myHandler.sendEmptyMessage(setFail);
                                    }
                                }
                            } catch (Exception e) {
                                if (tryCount == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            isInitOpt = true;
                                            spinner_opt.setSelection(opt);
                                        }
                                    });
                                    myHandler.sendEmptyMessage(setFail);
                                }
                            }

                            try {
                                Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Each row tap records the field to edit (txt_no), the row's view and the dialog label,
        // then opens the shared dialog; these must be set before setting_temp reads them.
        txt_osv.setOnClickListener(v -> {
            txt_no = 0;
            txt_set_temp = (TextView) findViewById(R.id.txt_osv);
            set_temps = getString(R.string.advance_setting_settemp);
            setting_temp();
        });

        txt_dif.setOnClickListener(v -> {
            txt_no = 1;
            txt_set_temp = (TextView) findViewById(R.id.txt_dif);
            set_temps = getString(R.string.advance_setting_settemp1);
            setting_temp();
        });

        txt_svh.setOnClickListener(v -> {
            txt_no = 2;
            txt_set_temp = (TextView) findViewById(R.id.txt_svh);
            set_temps = getString(R.string.advance_setting_settemp2);
            setting_temp();
        });

        txt_svl.setOnClickListener(v -> {
            txt_no = 3;
            txt_set_temp = (TextView) findViewById(R.id.txt_svl);
            set_temps = getString(R.string.advance_setting_settemp3);
            setting_temp();
        });

        txt_adj.setOnClickListener(v -> {
            txt_no = 4;
            txt_set_temp = (TextView) findViewById(R.id.txt_adj);
            set_temps = getString(R.string.advance_setting_settemp4);
            setting_temp();
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // refresh makes blocking network calls, so it runs on a new thread and reports
                // back through handlers and runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }.start();
            }

        });

        txt_dfi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txt_no = 5;
                txt_set_temp = (TextView) findViewById(R.id.txt_dfi);
                set_temps = getString(R.string.advance_setting_dfi_text);
                setting_temp();
            }
        });

        this.txt_sce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 6;
                txt_set_temp = (TextView) findViewById(R.id.txt_sce);
                set_temps = getString(R.string.advance_setting_sce_text);
                setting_temp();
            }
        });

        // Backlight is edited in the same dialog as txt_no 7, as a plain level from 0 to 99 with
        // no unit.
        this.txtBacklight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 7;
                txt_set_temp = (TextView) findViewById(R.id.txtBacklight);
                set_temps = getString(R.string.advance_setting_backlight_82);
                setting_temp();
            }
        });
    }

    /**
     * Main-looper handler for the refresh indicator: 1 swaps the refresh button for the progress
     * bar and 0 swaps them back. refresh sends 1 before querying and 0 on its result and error
     * branches.
     */
    private Handler handlerRefreshProcess = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    progressbar.setVisibility(View.GONE);
                    btnRefresh.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    progressbar.setVisibility(View.VISIBLE);
                    btnRefresh.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there.
     * Worker threads use it to show the failure toast (setFail) or to move a spinner (1 sen, 2
     * fre, 3 poweron, 4 opt) to the confirmed position in the bundle.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case setFail:
                    Toast.makeText(mContext, getResources().getString(R.string.advance_setting_retry_title2),
                                    Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    spinner_sen.setSelection(msg.getData().getInt("position"));
                    break;
                case 2:
                    spinner_fre.setSelection(msg.getData().getInt("position"));
                    break;
                case 3:
                    spinner_poweron.setSelection(msg.getData().getInt("position"));
                    break;
                case 4:
                    spinner_opt.setSelection(msg.getData().getInt("position"));
                    break;
                // Redraws only the row the dialog write just stored; the worker updates the field
                // before sending this message.
                case 5:
                    // arg1 is the txt_no of the field the worker wrote.
                    switch (msg.arg1) {
                        case 0:
                            txt_osv.setText(osv + " " + getString(R.string.Centigrade));
                            break;
                        case 1:
                            txt_dif.setText(dif + " " + getString(R.string.Centigrade));
                            break;
                        case 2:
                            txt_svh.setText(svh + " " + getString(R.string.Centigrade));
                            break;
                        case 3:
                            txt_svl.setText(svl + " " + getString(R.string.Centigrade));
                            break;
                        case 4:
                            // adj and sce are half-degree steps; for example, adj 5 shows as 2.5.
                            txt_adj.setText(((float) adj / 2f) + " " + getString(R.string.Centigrade));
                            break;
                        case 5:
                            txt_dfi.setText(dfi + " " + getString(R.string.Centigrade));
                            break;
                        case 6:
                            txt_sce.setText((sce / 2f) + " " + getString(R.string.Centigrade));
                            break;
                        case 7:
                            txtBacklight.setText("" + backlight);
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Re-reads the device on the calling worker thread and, when the reply's CRC checks out,
     * replaces the cached bytes and redraws everything.
     */
    private void refresh() {

        handlerRefreshProcess.sendEmptyMessage(1);
        try {
            // Picks one of two fixed read requests by firmware: hardware version 2 with software
            // version 240 gets the first, and any other pair gets the second. The & 0xff compares
            // the bytes as unsigned, so 240 can match even though the signed byte is negative.
            final String dataHex = ((hard_ver & 0xff) == 2 && (soft_ver & 0xff) == 240) ? "01030000001ac401"
                            : "01030000001705c4";
            JsonObject returnJson = openSdkPackaging.passThrough(selectDeviceMac, dataHex);
            if (returnJson.get("code").getAsInt() == 0) {
                String data = returnJson.get("data").getAsString();
                // CRCCheck also leaves the parsed reply in ret, and the copy below relies on that.
                if (CRCCheck(data) == true) {
                    try {
                        // Data bytes only: the last two are the reply's CRC.
                        for (int i = 3; i <= ret.length - 3; i++) {
                            // Reply byte i goes to the same index in MyApplication.ret, so
                            // initUI's register layout stays aligned; the header bytes 0..2 and
                            // the two CRC bytes are not copied.
                            MyApplication.ret[i] = ret[i];
                        }
                        handlerRefreshProcess.sendEmptyMessage(0);
                        // The flags are set again before initUI because its setSelection calls
                        // would otherwise be taken as user choices and written back.
                        runOnUiThread(() -> {
                            isInitSen = true;
                            isInitFre = true;
                            isInitPon = true;
                            isInitOpt = true;
                            initUI();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("设备查询失败");
                    handlerRefreshProcess.sendEmptyMessage(0);
                    runOnUiThread(() -> {
                        // A reply with a bad CRC shows a query-failed dialog on the UI thread; a
                        // failing pass-through code does the same below.
                        AlertDialog.Builder buidler = new AlertDialog.Builder(context)
                                        .setTitle(R.string.control_device_query_fail);
                        buidler.setPositiveButton(getString(R.string.yes), null);
                        buidler.create().show();
                    });
                }
            } else {
                System.out.println("设备查询失败");
                handlerRefreshProcess.sendEmptyMessage(0);
                runOnUiThread(() -> {
                    AlertDialog.Builder buidler = new AlertDialog.Builder(context)
                                    .setTitle(R.string.control_device_query_fail);
                    buidler.setPositiveButton(getString(R.string.yes), null);
                    buidler.create().show();
                });
            }
        } catch (Exception cee) {
            // Any exception, such as a missing JSON member, only restores the refresh button.
            handlerRefreshProcess.sendEmptyMessage(0);
        }
    }

    /**
     * Builds the edit dialog for the field chosen by txt_no. The seek bar holds an offset from the
     * field's minimum, the minus and plus images move it by one, and confirming starts the
     * register write with retries.
     */
    private void setting_temp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setTitle(getString(R.string.advance_setting_title));

        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.sv_alertdialog2, null);
        final TextView txt_set_temp = (TextView) layout.findViewById(R.id.txt_pv);
        seekbar1 = (SeekBar) layout.findViewById(R.id.seekBar1);
        img_temp_sub = (ImageView) layout.findViewById(R.id.img_temp_sub);
        img_temp_add = (ImageView) layout.findViewById(R.id.img_temp_add);

        // Progress is the value minus the field's minimum: osv, svh and svl span 5..99 (max 94),
        // dif and dfi 1..9 (max 8), adj and sce -10..10 half-degree steps (max 20, progress =
        // value + 10), and backlight 0..99 as is. For example, osv 25 starts at progress 20.
        switch (txt_no) {
            case 0:
                set_temp = osv;
                seekbar1.setMax(94);
                seekbar1.setProgress(set_temp - 5);
                break;
            case 1:
                set_temp = dif;
                seekbar1.setMax(8);
                seekbar1.setProgress(dif - 1);
                break;
            case 2:
                set_temp = svh;
                seekbar1.setMax(94);
                seekbar1.setProgress(svh - 5);
                break;
            case 3:
                set_temp = svl;
                seekbar1.setMax(94);
                seekbar1.setProgress(svl - 5);
                break;
            case 4:
                set_temp = adj;
                seekbar1.setMax(20);
                // adj is a signed half-degree count; for example, adj -4 (-2.0 degrees) gives
                // progress 6.
                seekbar1.setProgress(adj + 10);
                break;
            case 5:
                set_temp = dfi;
                seekbar1.setMax(8);
                seekbar1.setProgress(dfi - 1);
                txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                break;
            case 6:
                set_temp = sce;
                seekbar1.setMax(20);
                seekbar1.setProgress(sce + 10);
                txt_set_temp.setText((set_temps + ((float) set_temp / 2f) + getString(R.string.Centigrade)));
                break;
            case 7:
                set_temp = backlight;
                // The title is the backlight label with its colon removed.
                builder.setTitle(getString(R.string.advance_setting_backlight_82).replace(":", ""));
                seekbar1.setMax(99);
                seekbar1.setProgress(backlight);
                txt_set_temp.setText(set_temp + "");
                break;
        }

        // Rows 0..3 show whole degrees and row 4 shows half-degree steps; rows 5..7 already set
        // their label in the switch above.
        if (txt_no < 4) {
            txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
        } else if (txt_no == 4) {
            txt_set_temp.setText((set_temps + ((float) set_temp / 2f) + getString(R.string.Centigrade)));
        }
        builder.setView(layout);

        // Steps the seek bar down by one. setProgress fires onProgressChanged, which recomputes
        // set_temp and the label from the new progress, so the shown value comes from the
        // progress; for example, osv at progress 20 goes to 19, which is 24 degrees.
        img_temp_sub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int num = seekbar1.getProgress();
                switch (txt_no) {
                    case 0:
                        set_temp = osv + num;
                        if (set_temp > osv) {
                            set_temp--;
                            seekbar1.setProgress(num - 1);
                        } else {
                            // At progress 0 the bar cannot move, so set_temp is set to the field's
                            // minimum directly; setProgress(0) leaves the bar unchanged and fires
                            // no callback.
                            set_temp = 5;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 1:
                        set_temp = dif + num;
                        if (set_temp > dif) {
                            set_temp--;
                            seekbar1.setProgress(num - 1);
                        } else {
                            set_temp = 1;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 2:
                        set_temp = svh + num;
                        if (set_temp > svh) {
                            set_temp--;
                            seekbar1.setProgress(num - 1);
                        } else {
                            set_temp = 5;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 3:
                        set_temp = svl + num;
                        if (set_temp > svl) {
                            set_temp--;
                            seekbar1.setProgress(num - 1);
                        } else {
                            set_temp = 5;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 4:
                        set_temp = adj * 2 + num;
                        if (set_temp > adj * 2) {
                            set_temp--;
                            seekbar1.setProgress(num - 1);
                        } else {
                            // The minimum for the half-degree fields is -10, which is -5.0 degrees
                            // at progress 0.
                            set_temp = -10;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp.setText(set_temps + ((float) set_temp / 2f) + getString(R.string.Centigrade));
                        break;
                    case 5:
                        set_temp = dfi + num;
                        if (set_temp > dfi) {
                            set_temp--;
                            seekbar1.setProgress(num - 1);
                        } else {
                            set_temp = 1;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 6:
                        set_temp = sce * 2 + num;
                        if (set_temp > sce * 2) {
                            set_temp--;
                            seekbar1.setProgress(num - 1);
                        } else {
                            set_temp = -10;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp.setText((set_temps + ((float) set_temp / 2f) + getString(R.string.Centigrade)));
                        break;
                    case 7:
                        // Backlight has no offset: the level equals the progress, and the minimum
                        // is 0.
                        set_temp = num;
                        if (set_temp > 0) {
                            set_temp--;
                            seekbar1.setProgress(num - 1);
                        } else {
                            set_temp = 0;
                            seekbar1.setProgress(0);
                        }
                        txt_set_temp.setText(set_temp + "");
                        break;
                }
            }
        });

        // Steps up only below the top: osv, svh and svl stop at progress 94 (99 degrees), dif and
        // dfi at 8 (9 degrees), and adj and sce at 20 (10 half-degree steps).
        img_temp_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (txt_no) {
                    case 0:
                        int num = seekbar1.getProgress();
                        set_temp = num + 5;
                        if (set_temp < 99) {
                            set_temp++;
                            seekbar1.setProgress(num + 1);
                            txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        }
                        break;
                    case 1:
                        num = seekbar1.getProgress();
                        set_temp = num + 1;
                        if (set_temp < 9) {
                            set_temp++;
                            seekbar1.setProgress(num + 1);
                            txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        }
                        break;
                    case 2:
                        num = seekbar1.getProgress();
                        set_temp = num + 5;
                        if (set_temp < 99) {
                            set_temp++;
                            seekbar1.setProgress(num + 1);
                            txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        }
                        break;
                    case 3:
                        num = seekbar1.getProgress();
                        set_temp = num + 5;
                        if (set_temp < 99) {
                            set_temp++;
                            seekbar1.setProgress(num + 1);
                            txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        }
                        break;
                    case 4:
                        num = seekbar1.getProgress();
                        set_temp = num - 10;
                        if (set_temp < 10) {
                            set_temp++;
                            seekbar1.setProgress(num + 1);
                            txt_set_temp.setText(
                                            set_temps + (float) set_temp / 2 + getString(R.string.Centigrade));
                        }
                        break;
                    case 5:
                        num = seekbar1.getProgress();
                        set_temp = num + 1;
                        if (set_temp < 9) {
                            set_temp++;
                            seekbar1.setProgress(num + 1);
                            txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        }
                        break;
                    case 6:
                        num = seekbar1.getProgress();
                        set_temp = num - 10;
                        if (set_temp < 10) {
                            set_temp++;
                            seekbar1.setProgress(num + 1);
                            txt_set_temp.setText(
                                            (set_temps + (float) set_temp / 2 + getString(R.string.Centigrade)));
                        }
                        break;
                    case 7:
                        num = seekbar1.getProgress();
                        set_temp = num + 1;
                        // Backlight steps up while num + 1 < 99, so the plus image stops at
                        // progress 98; dragging the bar can still reach its max of 99.
                        if (set_temp < 99) {
                            set_temp++;
                            seekbar1.setProgress(num + 1);
                            txt_set_temp.setText(set_temp + "");
                        }
                        break;
                }
            }
        });

        seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The single place where progress becomes set_temp, for drags and for the buttons'
            // setProgress calls alike; it uses the same offsets as the initial mapping.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (txt_no) {
                    case 0:
                        set_temp = progress + 5;
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 1:
                        set_temp = progress + 1;
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 2:
                        set_temp = progress + 5;
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 3:
                        set_temp = progress + 5;
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 4:
                        set_temp = progress - 10;
                        txt_set_temp.setText(set_temps + (float) set_temp / 2 + getString(R.string.Centigrade));
                        break;
                    case 5:
                        set_temp = progress + 1;
                        txt_set_temp.setText(set_temps + set_temp + getString(R.string.Centigrade));
                        break;
                    case 6:
                        set_temp = progress - 10;
                        txt_set_temp.setText(set_temps + (float) set_temp / 2 + getString(R.string.Centigrade));
                        break;
                    case 7:
                        set_temp = progress;
                        txt_set_temp.setText(set_temp + "");
                        break;
                }

            }
        });
        // Confirming starts the write and the dialog closes at once; the result appears later as a
        // redrawn row or the failure toast.
        builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The field and value confirmed here; another dialog opened meanwhile changes the
                // fields txt_no and set_temp, not these.
                final int txt_no = AdvanceSettingGeneralSen3.this.txt_no, set_temp = AdvanceSettingGeneralSen3.this.set_temp;

                new Thread() {
                    @Override
                    public void run() {
                        // Same countdown as the spinner writes: the toast appears only after the
                        // last attempt fails.
                        int tryCount = MyApplication.MODBUS_RETRY_COUNT;
                        while (tryCount > 0) {
                            tryCount--;
                            try {
                                // index is the register written, highByte / lowByte its high and low byte
                                int index = 0;
                                byte highByte = 0, lowByte = 0;
                                // Each register pairs two settings, so the untouched half is
                                // filled from the current field; for example, setting osv to 30
                                // while dif is 2 writes register 3 with high 30 and low 2. Rows 4,
                                // 6 and 7 hold a register's low byte on their own and send 0 as
                                // the high byte.
                                switch (txt_no) {
                                    case 0:
                                        index = 3;
                                        highByte = (byte) set_temp;
                                        lowByte = dif;
                                        break;
                                    case 1:
                                        index = 3;
                                        highByte = osv;
                                        lowByte = (byte) set_temp;
                                        break;
                                    case 2:
                                        index = 4;
                                        highByte = (byte) set_temp;
                                        lowByte = svl;
                                        break;
                                    case 3:
                                        index = 4;
                                        highByte = svh;
                                        lowByte = (byte) set_temp;
                                        break;
                                    case 4:
                                        index = 5;
                                        // set_temp may be negative; the byte cast keeps its
                                        // two's-complement form, so -4 becomes 0xFC.
                                        lowByte = (byte) set_temp;
                                        break;
                                    case 5:
                                        index = 23;
                                        highByte = (byte) set_temp;
                                        lowByte = opt;
                                        break;
                                    case 6:
                                        index = 24;
                                        lowByte = (byte) set_temp;
                                        break;
                                    case 7:
                                        index = 25;
                                        lowByte = (byte) set_temp;
                                        break;
                                }
                                final String dataHex = davellUtils.CreatData(6, index, highByte, lowByte);
                                JsonObject returnJson = openSdkPackaging.passThrough(selectDeviceMac, dataHex);
                                if (returnJson.get("code").getAsInt() == 0) {
                                    if (returnJson.get("data").getAsString().equalsIgnoreCase(dataHex) && CRCCheck(returnJson.get("data").getAsString()) == true) {
                                        // The confirmed value goes into the field and into
                                        // MyApplication.ret at its register byte, keeping the
                                        // cache in step for initUI.
                                        switch (txt_no) {
                                            case 0:
                                                osv = (byte) set_temp;
                                                MyApplication.ret[9] = osv;
                                                break;
                                            case 1:
                                                dif = (byte) set_temp;
                                                MyApplication.ret[10] = dif;
                                                break;
                                            case 2:
                                                svh = (byte) set_temp;
                                                MyApplication.ret[11] = svh;
                                                break;
                                            case 3:
                                                svl = (byte) set_temp;
                                                MyApplication.ret[12] = svl;
                                                break;
                                            case 4:
                                                adj = (byte) set_temp;
                                                MyApplication.ret[14] = adj;
                                                break;
                                            case 5:
                                                dfi = (byte) set_temp;
                                                MyApplication.ret[49] = dfi;
                                                break;
                                            case 6:
                                                sce = (byte) set_temp;
                                                MyApplication.ret[52] = sce;
                                                break;
                                            case 7:
                                                backlight = (byte) set_temp;
                                                MyApplication.ret[54] = backlight;
                                                break;
                                        }
                                        // arg1 carries txt_no so myHandler redraws only that row;
                                        // return leaves the retry loop and skips the sleep.
                                        myHandler.obtainMessage(5, txt_no, 0).sendToTarget();
                                        return;
                                    } else {
                                        // There is nothing to roll back here, because the row is
                                        // redrawn only on success; the last failed attempt just
                                        // shows the toast.
                                        if (tryCount == 0) {
                                            myHandler.sendEmptyMessage(setFail);
                                        }
                                    }
                                } else {
                                    if (tryCount == 0) {
                                        myHandler.sendEmptyMessage(setFail);
                                    }
                                }
                            } catch (Exception e) {
                                if (tryCount == 0) {
                                    myHandler.sendEmptyMessage(setFail);
                                }
                            }

                            try {
                                Thread.sleep(MyApplication.MODBUS_RETRY_SLEEP);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }.start();

            }
        });
        // 创建对话框
        AlertDialog alertDialog = builder.create();
        // 显示对话框
        alertDialog.show();

    }

    /**
     * Parses the hex reply, two characters per byte, into the shared ret field, and compares the
     * CRC over all but the last two bytes with those two bytes read low byte first; for example,
     * trailing bytes 0x84, 0x0A give 0x0A84. ret is replaced on every call, an odd trailing
     * character is ignored, and non-hex text or a reply under two bytes throws, which every caller
     * catches.
     */
    public boolean CRCCheck(String data) {
        ret = new byte[data.length() / 2];
        for (int i = 0; i < data.length() / 2; i++) {
            ret[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        }

        int crc = 0;
        crc = MyApplication.Modbus_CRC16(ret, ret.length - 2); // 计算 校验
        int crc2 = ((ret[ret.length - 1] & 0xFF) << 8) | (ret[ret.length - 2] & 0xFF);
        if (crc == crc2) {
            return true;
        }
        return false;
    }

    /**
     * Reads register 25 on its own and shows its low byte as backlight; it builds the pass-through
     * JSON itself and sends it through mBlNetwork.requestDispatch.
     */
    private void loadBacklight() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String dataHex = "";

                    byte buff[] = new byte[8];
                    buff[0] = 0x01; // 地址
                    buff[1] = 0x03; // 读取 03h
                    buff[2] = 0x00; // w起始位置 高字节
                    // Start 0x0019 is register 25, the register the dialog writes for backlight.
                    buff[3] = 0x19; // w起始位置 低字节
                    buff[4] = 0x00; // 数据长度 高字节
                    buff[5] = 0x01; // 数据长度 低字节
                    buff[6] = (byte) (MyApplication.Modbus_CRC16(buff, 6) & 0xFF); // 校验 低字节
                    buff[7] = (byte) ((MyApplication.Modbus_CRC16(buff, 6) >> 8) & 0xFF); // 校验 高字节

                    for (int i = 0; i < 8; i++) {
                        String hex = Integer.toHexString(buff[i] & 0xFF);
                        if (hex.length() == 1) {
                            dataHex += '0';
                        }
                        dataHex += hex;
                    }

                    // 发送
                    JsonObject cmdJson = new JsonObject();
                    cmdJson.addProperty(api_id, 9000);
                    cmdJson.addProperty(command, "passthrough");
                    cmdJson.addProperty("mac", selectDeviceMac);
                    cmdJson.addProperty("format", "string");
                    System.out.println(dataHex);
                    cmdJson.addProperty("data", dataHex);

                    String returnStr = cmdJson.toString();

                    // The call blocks, which is why it runs on its own thread.
                    String returnData = mBlNetwork.requestDispatch(returnStr);

                    JsonParser parser = new JsonParser();
                    JsonObject returnJson = parser.parse(returnData).getAsJsonObject();
                    int code = returnJson.get("code").getAsInt();
                    if (code == 0) {
                        String data_s = returnJson.get("data").getAsString();
                        byte[] data = new byte[data_s.length() / 2];
                        for (int i = 0; i < data_s.length() / 2; i++) {
                            data[i] = (byte) Integer.parseInt(data_s.substring(2 * i, 2 * i + 2), 16);
                        }
                        if (MyApplication.Modbus_CRC16(data, data.length - 2) == (((data[data.length - 1] & 0xFF) << 8)
                                        | (data[data.length - 2] & 0xFF))) {
                            // In a single-register read reply, byte 3 is the high data byte and
                            // byte 4 the low one, so data[4] is register 25's low byte, the same
                            // byte as MyApplication.ret[54].
                            backlight = data[4];
                            Message msg = new Message();
                            msg.what = 0;
                            Bundle bundle = new Bundle();
                            bundle.putInt("backlight", backlight);
                            msg.setData(bundle);
                            handlerLoadBacklight.sendMessage(msg);
                        } else {
                            String errorStr = getString(R.string.control_device_query_fail);
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("error", errorStr);
                            msg.setData(bundle);
                            handlerLoadBacklight.sendMessage(msg);
                        }
                    } else {
                        // A nonzero code is turned into error text by davellUtils.SwitchErrorCode
                        // and sent as message 1.
                        String errorStr = davellUtils.SwitchErrorCode(code);
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("error", errorStr);
                        msg.setData(bundle);
                        handlerLoadBacklight.sendMessage(msg);
                    }
                } catch (Exception ce) {
                    Log.e("err", ce.getMessage());
                }
            }

        }

        ).start();
    }

    /**
     * Main-looper handler for loadBacklight: message 0 stores the level and updates the row; any
     * other message carries error text in the bundle.
     */
    Handler handlerLoadBacklight = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (msg.what == 0) {
                backlight = (byte) bundle.getInt("backlight");
                txtBacklight.setText(backlight + "");
            } else {
                String errorStr = bundle.getString("error");
                Toast.makeText(mContext, errorStr, Toast.LENGTH_LONG);
            }
        }
    };
}
