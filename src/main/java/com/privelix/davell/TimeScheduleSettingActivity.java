/*
 * Loads eight schedule slots from the shared MyApplication.ret byte cache. Each slot is an hour, a
 * minute and a temperature counted in half degrees. It also loads a loop mode chosen with the
 * spinner, and lets the user edit all of these in picker dialogs. onResume runs initData and then
 * initView. Click listeners record which slot is being edited in shared fields before opening a
 * dialog, and the dialog writes its result back into the arrays and the label. Synchronize sends
 * the mode and then the schedule through openSdkPackaging.passThrough as CRC-checked hex frames,
 * mirrors both into MyApplication.ret and finishes. Refresh re-reads the device instead.
 */
package com.privelix.davell;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;
import com.privelix.davell.tools.CustomDialog;
import com.privelix.davell.tools.DavellUtils;

public class TimeScheduleSettingActivity extends AppCompatActivity {
    private Context mContext = this;
    private RelativeLayout mFinish, mRefresh;
    private TextView txt_timer1, txt_timer2, txt_timer3, txt_timer4, txt_timer5, txt_timer6, txt_timer7, txt_timer8;
    private TextView mTextSv1, mTextSv2, mTextSv3, mTextSv4, mTextSv5, mTextSv6, mTextSv7, mTextSv8;
    /**
     * loop and loop_backup are the low and high nibbles of cache byte 7. sen is read only so that
     * it can be sent back unchanged in the mode write. svh and svl are whole-degree bounds that
     * limit the temperature seekbar.
     */
    private byte loop, loop_backup, sen, svh, svl;
    private LinearLayout workend;
    private Spinner spinner;
    private ArrayAdapter<String> mAdapter;
    /**
     * The spinner position plus one is the mode value that gets written. Position 2 hides the
     * workend row.
     */
    private String[] loop_mode = {"12345,67", "123456,7", "1234567"};
    /**
     * Index n in each array is slot n (0..7). A setTemp of 45 means 22.5 degrees, and 0 is treated
     * as off by the temperature dialog.
     */
    private byte[] timer_hour, timer_min;
    private int[] setTemp;
    private DavellUtils davellUtils;
    /**
     * Replaced on every CRCCheck call with the bytes of the last reply parsed, so it always holds
     * the most recent response.
     */
    private byte[] ret;
    /**
     * Copied from MyApplication in onCreate and used as the target of every passThrough call.
     */
    static String selectDeviceMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_schedule_setting);
        davellUtils = new DavellUtils(mContext);
        selectDeviceMac = MyApplication.selectDeviceMac;
        findView();
        setListener();
    }

    @Override
    protected void onResume() {
        // The arrays are rebuilt from the shared cache on each resume, so edits not yet
        // synchronised are replaced. initData must run first because initView only renders the
        // arrays.
        initData(MyApplication.ret);
        initView();
        super.onResume();
    }

    private void initData(byte[] ret) {
        // Example: a byte 7 of 0x21 gives loop 1 and loop_backup 2.
        loop = (byte) (ret[7] & 0x0f);
        loop_backup = (byte) ((ret[7] >> 4) & 0x0f);
        sen = ret[8];
        svh = ret[11];
        svl = ret[12];
        timer_hour = new byte[8];
        timer_min = new byte[8];
        setTemp = new int[8];
        for (int n = 0; n < 8; n++) {
            // Slot n's hour sits at 23+2n and its minute at 24+2n, so slot 3 reads bytes 29 and
            // 30. Temperatures sit at 39+n and are masked to 0..255.
            timer_hour[n] = ret[23 + 2 * n];
            timer_min[n] = ret[24 + 2 * n];
            setTemp[n] = ret[39 + n] & 0xff;
        }
    }

    /**
     * 點擊手機的實體back鍵控制保存
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The key is consumed, so the screen closes only through finish() after both
                // writes succeed; on a failure the user gets a retry dialog instead.
                Synchronize();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void findView() {
        mFinish = (RelativeLayout) findViewById(R.id.finish);
        mRefresh = (RelativeLayout) findViewById(R.id.refresh);
        txt_timer1 = (TextView) findViewById(R.id.txt_timer1);
        txt_timer2 = (TextView) findViewById(R.id.txt_timer2);
        txt_timer3 = (TextView) findViewById(R.id.txt_timer3);
        txt_timer4 = (TextView) findViewById(R.id.txt_timer4);
        txt_timer5 = (TextView) findViewById(R.id.txt_timer5);
        txt_timer6 = (TextView) findViewById(R.id.txt_timer6);
        txt_timer7 = (TextView) findViewById(R.id.txt_timer7);
        txt_timer8 = (TextView) findViewById(R.id.txt_timer8);
        mTextSv1 = (TextView) findViewById(R.id.txt_sv1);
        mTextSv2 = (TextView) findViewById(R.id.txt_sv2);
        mTextSv3 = (TextView) findViewById(R.id.txt_sv3);
        mTextSv4 = (TextView) findViewById(R.id.txt_sv4);
        mTextSv5 = (TextView) findViewById(R.id.txt_sv5);
        mTextSv6 = (TextView) findViewById(R.id.txt_sv6);
        mTextSv7 = (TextView) findViewById(R.id.txt_sv7);
        mTextSv8 = (TextView) findViewById(R.id.txt_sv8);
        workend = (LinearLayout) findViewById(R.id.txt_wordend);
        spinner = (Spinner) findViewById(R.id.spinner1);
        // The entries are fixed, so a spinner position maps directly to a loop_mode index.
        mAdapter = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item, loop_mode);
        mAdapter.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner.setAdapter(mAdapter);
    }

    private void initView() {
        // Stored modes 1..3 map to spinner positions 0..2. Other values fall back to the first
        // entry.
        if (loop_backup - 1 > 2 || loop_backup < 1) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(loop_backup - 1);
        }
        String[] timer = new String[8];
        for (int n = 0; n < 8; n++) {
            // Hours are not padded but minutes are: 7 and 5 give "7:05", and 13 and 30 give
            // "13:30".
            timer[n] = Integer.toString(timer_hour[n]);
            timer[n] = timer[n] + ":";
            String temp = Integer.toString(timer_min[n]);
            if (temp.length() == 1)
                temp = "0" + temp;
            timer[n] = timer[n] + temp;
        }
        txt_timer1.setText(timer[0]);
        txt_timer2.setText(timer[1]);
        txt_timer3.setText(timer[2]);
        txt_timer4.setText(timer[3]);
        txt_timer5.setText(timer[4]);
        txt_timer6.setText(timer[5]);
        txt_timer7.setText(timer[6]);
        txt_timer8.setText(timer[7]);
        for (int n = 0; n < 8; n++) {
            // Half-degree units become one decimal: 45 gives "22.5" and 44 gives "22.0", followed
            // by the unit string.
            if (setTemp[n] % 2 == 0)
                timer[n] = (setTemp[n] / 2) + ".0";
            else
                timer[n] = (setTemp[n] / 2) + ".5";
            timer[n] = timer[n] + getString(R.string.Centigrade);
        }
        mTextSv1.setText(timer[0]);
        mTextSv2.setText(timer[1]);
        mTextSv3.setText(timer[2]);
        mTextSv4.setText(timer[3]);
        mTextSv5.setText(timer[4]);
        mTextSv6.setText(timer[5]);
        mTextSv7.setText(timer[6]);
        mTextSv8.setText(timer[7]);
    }

    /**
     * These fields pass state from a click listener to the dialog it opens. The listener sets
     * txt_no and the target view, and the dialog reads them. Each click overwrites them, so the
     * dialog acts on the slot clicked last.
     */
    AlertDialog.Builder builder;
    int set_temp;
    String set_temps;
    TextView textSv;
    TextView txt_timer;
    int txt_no;
    private SeekBar seekbar;
    private ImageView img_temp_sub, img_temp_add;

    private void setting_timer() {
        // Opens in 24-hour mode, starting from the stored time of slot txt_no.
        new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                // The casts keep the values, since hours are 0..23 and minutes 0..59.
                timer_hour[txt_no] = (byte) hourOfDay;
                timer_min[txt_no] = (byte) minute;
                String temp = Integer.toString(hourOfDay);
                temp = temp + ":";
                String temp2 = Integer.toString(minute);
                if (temp2.length() == 1)
                    temp2 = "0" + temp2;
                temp = temp + temp2;
                txt_timer.setText(temp);
            }
        }, timer_hour[txt_no], timer_min[txt_no], true).show();
    }

    private void setTempMethod() {
        builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.advance_setting_title);
        LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.sv_alertdialog2, null);
        final TextView txt_set_temp = (TextView) item.findViewById(R.id.txt_pv);
        // Starting from the stored value means confirming without any change writes back the same
        // number.
        set_temp = setTemp[txt_no];
        txt_set_temp.setText(set_temps + (set_temp / 2) + ((set_temp % 2 == 0) ? ".0" : ".5") + getString(R.string.Centigrade));
        builder.setView(item);
        seekbar = (SeekBar) item.findViewById(R.id.seekBar1);
        img_temp_sub = (ImageView) item.findViewById(R.id.img_temp_sub);
        img_temp_add = (ImageView) item.findViewById(R.id.img_temp_add);
        // A value counts as valid when it lies between svl*2 and svh*2, or when it is 0 (off) and
        // the bounds are ordered. Example: with svl=5 and svh=35 the bar max is 60, and a setTemp
        // of 45 sits at progress 35.
        if ((setTemp[txt_no] >= svl * 2 && setTemp[txt_no] <= svh * 2) || (setTemp[txt_no] == 0 && svh >= svl)) {
            if (setTemp[txt_no] != 0) {
                seekbar.setMax((svh - svl) * 2);
                seekbar.setProgress(setTemp[txt_no] - (svl * 2));
                seekbar.setEnabled(true);
            } else {
                // Off is shown as a disabled bar at progress 0. The add button re-enables it.
                seekbar.setMax((svh - svl) * 2);
                seekbar.setProgress(0);
                seekbar.setEnabled(false);
            }
        } else {
            // Builds one message that covers every failed check, then falls back to fixed bounds
            // so the bar can still be used.
            String resend = "";
            if (setTemp[txt_no] < svl * 2) {
                resend += getString(R.string.remind_sv) + setTemp[txt_no] / (float) 2 + getString(R.string.remind_sv_svlerror) + (int) svl + getString(R.string.remind_sv_degree);
            }
            if (setTemp[txt_no] > svh * 2) {
                resend += getString(R.string.remind_sv) + setTemp[txt_no] / (float) 2 + getString(R.string.remind_sv_svherror) + (int) svh + getString(R.string.remind_sv_degree);
            }
            if (svh < svl) {
                resend += getString(R.string.remind_svh_error) + (int) svh + getString(R.string.remind_svh_svlerror) + (int) svl + getString(R.string.remind_sv_degree);
            }
            resend += getString(R.string.remind_reset);
            new CustomDialog(mContext).createHint(getString(R.string.remind_title), resend);
            // These overwrite the fields until the next initData call. Synchronize does not send
            // svh or svl to the device.
            svh = 99;
            svl = 5;
            seekbar.setMax((svh - svl) * 2);
            seekbar.setProgress(setTemp[txt_no] - (svl * 2));
            seekbar.setEnabled(true);
        }
        img_temp_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Progress above 0 steps down half a degree. At progress 0 the value becomes 0
                // (off) and the bar is disabled. Example with svl=5: progress 0 gives set_temp 10,
                // which is not above 10, so the result is 0.
                int progress = seekbar.getProgress();
                set_temp = svl * 2 + progress;
                if (set_temp > svl * 2) {
                    set_temp--;
                    // setProgress triggers onProgressChanged, which recomputes the same set_temp
                    // from the new progress.
                    seekbar.setProgress(progress - 1);
                } else {
                    set_temp = 0;
                    seekbar.setProgress(0);
                    seekbar.setEnabled(false);
                }
                txt_set_temp.setText(set_temps + (set_temp / 2) + ((set_temp % 2 == 0) ? ".0" : ".5") + getString(R.string.Centigrade));
            }
        });
        img_temp_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int progress;
                // Starting one step below svl*2 with progress -1 makes the increment land on svl*2
                // at progress 0. The svh*2 check stops it at the top of the range.
                set_temp = svl * 2 - 1;
                if (seekbar.isEnabled()) {
                    progress = seekbar.getProgress();
                    set_temp = svl * 2 + progress;
                } else {
                    // a disabled bar means "off"; the next step is the lowest temperature
                    seekbar.setEnabled(true);
                    progress = -1;
                }
                if (set_temp < svh * 2) {
                    set_temp++;
                    seekbar.setProgress(progress + 1);
                    txt_set_temp.setText(set_temps + (set_temp / 2) + ((set_temp % 2 == 0) ? ".0" : ".5") + getString(R.string.Centigrade));
                }
            }
        });
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress p to svl*2+p. Example: svl=5 and p=35 give 45, shown as 22.5.
                set_temp = progress + (svl * 2);
                txt_set_temp.setText(set_temps + (set_temp / 2) + ((set_temp % 2 == 0) ? ".0" : ".5") + getString(R.string.Centigrade));
            }
        });
        builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String temp = "";
                if (set_temp % 2 == 0) {
                    temp = (set_temp / 2) + ".0" + getString(R.string.Centigrade);
                } else {
                    temp = (set_temp / 2) + ".5" + getString(R.string.Centigrade);
                }
                // The slot changes only on this button. Closing the dialog any other way leaves
                // setTemp as it was.
                setTemp[txt_no] = set_temp;
                textSv.setText(temp);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The reply is parsed by CRCCheck into the ret field, and that field is what initData reads
     * here. Its registers also go into MyApplication.ret, so a later onResume shows them again.
     */
    private void Refresh() {
        JsonObject jsonObject;
        // A fixed request frame whose CRC is already included, so it is sent as it stands.
        String init = "010300000016c404";
        jsonObject = openSdkPackaging.passThrough(selectDeviceMac, init);
        // A code of 0 is the only reply treated as delivered. The data string is then checked for
        // its own CRC.
        if (jsonObject.get("code").getAsInt() == 0) {
            if (CRCCheck(jsonObject.get("data").getAsString())) {
                // The copy skips the 3 leading bytes and excludes the 2 CRC bytes. Example: a
                // 49-byte reply copies 44 bytes into indices 3..46, which covers every offset
                // initData reads.
                System.arraycopy(ret, 3, MyApplication.ret, 3, Math.min(44, ret.length - 5));
                initData(ret);
                initView();
            } else {
                new CustomDialog(mContext).createHint(null, getString(R.string.control_device_query_fail));
            }
        } else {
            new CustomDialog(mContext).createHint(null, getString(R.string.control_device_query_fail));
        }
    }

    private void Synchronize() {
        String data = "";
        JsonObject jsonObject;
        // For an ArrayAdapter the item id equals the position, so this gives a mode from 1 to 3.
        int spinner_id = (int) (spinner.getSelectedItemId() + 1);    // 不同策略
        // Example: selecting "123456,7" gives 2, sent as 0x22 when loop is nonzero and as 0x20
        // when it is 0. A zero low nibble stays zero.
        if (loop != 0) {
            spinner_id = spinner_id | (spinner_id << 4);
        } else {
            spinner_id = spinner_id << 4;
        }

        data = davellUtils.CreatData(6, 2, spinner_id, sen);
        jsonObject = openSdkPackaging.passThrough(selectDeviceMac, data);
        if (jsonObject.get("code").getAsInt() == 0) {
            if (CRCCheck(jsonObject.get("data").getAsString())) {
                // Runs only after the mode write is confirmed, so cache byte 7 never gets ahead of
                // the device.
                loop_backup = (byte) (spinner.getSelectedItemId() + 1);
                if (loop != 0) {
                    loop = loop_backup;
                }
                MyApplication.ret[7] = (byte) ((loop_backup << 4) | loop);
                // The frame is 7 fixed header bytes, then 16 bytes of hour/minute pairs, 8
                // temperature bytes and 2 CRC bytes, for 33 in total.
                byte[] temp = new byte[33];
                temp[0] = 0x01;
                temp[1] = 0x10;
                temp[2] = 0x00;
                temp[3] = 0x0a;
                temp[4] = 0x00;
                temp[5] = 0x0c;
                temp[6] = 0x18;
                temp[7] = timer_hour[0];
                temp[8] = timer_min[0];
                temp[9] = timer_hour[1];
                temp[10] = timer_min[1];
                temp[11] = timer_hour[2];
                temp[12] = timer_min[2];
                temp[13] = timer_hour[3];
                temp[14] = timer_min[3];
                temp[15] = timer_hour[4];
                temp[16] = timer_min[4];
                temp[17] = timer_hour[5];
                temp[18] = timer_min[5];
                temp[19] = timer_hour[6];
                temp[20] = timer_min[6];
                temp[21] = timer_hour[7];
                temp[22] = timer_min[7];
                temp[23] = (byte) (setTemp[0] & 0xff);
                temp[24] = (byte) (setTemp[1] & 0xff);
                temp[25] = (byte) (setTemp[2] & 0xff);
                temp[26] = (byte) (setTemp[3] & 0xff);
                temp[27] = (byte) (setTemp[4] & 0xff);
                temp[28] = (byte) (setTemp[5] & 0xff);
                temp[29] = (byte) (setTemp[6] & 0xff);
                temp[30] = (byte) (setTemp[7] & 0xff);
                // The CRC covers the first 31 bytes and is stored low byte first, which is the
                // order CRCCheck reads it back in.
                temp[31] = (byte) (MyApplication.Modbus_CRC16(temp, temp.length - 2) & 0xff);
                temp[32] = (byte) ((MyApplication.Modbus_CRC16(temp, temp.length - 2) >> 8) & 0xff);
                data = "";
                // Each byte becomes two lowercase hex digits, so 0x0a becomes "0a" and the string
                // is 66 characters long.
                for (int n = 0; n < temp.length; n++) {
                    String hex = Integer.toHexString(temp[n] & 0xff);
                    if (hex.length() == 1)
                        data += "0";
                    data += hex;
                }
                // The schedule is sent only after the mode write succeeded. Every retry reruns
                // Synchronize from the start, mode write included.
                jsonObject = openSdkPackaging.passThrough(selectDeviceMac, data);
                if (jsonObject.get("code").getAsInt() == 0) {
                    if (CRCCheck(jsonObject.get("data").getAsString())) {
                        // The schedule is mirrored at the same offsets initData reads, so the next
                        // screen to read MyApplication.ret sees the new values.
                        MyApplication.ret[23] = timer_hour[0];
                        MyApplication.ret[24] = timer_min[0];
                        MyApplication.ret[25] = timer_hour[1];
                        MyApplication.ret[26] = timer_min[1];
                        MyApplication.ret[27] = timer_hour[2];
                        MyApplication.ret[28] = timer_min[2];
                        MyApplication.ret[29] = timer_hour[3];
                        MyApplication.ret[30] = timer_min[3];
                        MyApplication.ret[31] = timer_hour[4];
                        MyApplication.ret[32] = timer_min[4];
                        MyApplication.ret[33] = timer_hour[5];
                        MyApplication.ret[34] = timer_min[5];
                        MyApplication.ret[35] = timer_hour[6];
                        MyApplication.ret[36] = timer_min[6];
                        MyApplication.ret[37] = timer_hour[7];
                        MyApplication.ret[38] = timer_min[7];
                        MyApplication.ret[39] = (byte) setTemp[0];
                        MyApplication.ret[40] = (byte) setTemp[1];
                        MyApplication.ret[41] = (byte) setTemp[2];
                        MyApplication.ret[42] = (byte) setTemp[3];
                        MyApplication.ret[43] = (byte) setTemp[4];
                        MyApplication.ret[44] = (byte) setTemp[5];
                        MyApplication.ret[45] = (byte) setTemp[6];
                        MyApplication.ret[46] = (byte) setTemp[7];
                        // This is the only path that closes the screen, and it is reached only
                        // when both replies pass their checks.
                        finish();
                    } else {
                        // A bad CRC and a nonzero code lead to the same retry prompt.
                        new CustomDialog(mContext).createDialog(getString(R.string.hint), getString(R.string.advance_setting_retry_title2), reset -> {
                            Synchronize();
                        });
                    }
                } else {
                    new CustomDialog(mContext).createDialog(getString(R.string.hint), getString(R.string.advance_setting_retry_title2), reset -> {
                        Synchronize();
                    });

                }
            } else {
                new CustomDialog(mContext).createDialog(getString(R.string.hint), getString(R.string.advance_setting_retry_title2), reset -> {
                    Synchronize();
                });
            }
        } else {
            new CustomDialog(mContext).createDialog(getString(R.string.hint), getString(R.string.advance_setting_retry_title2), reset -> {
                Synchronize();
            });
        }

    }

    private void setListener() {
        mFinish.setOnClickListener(finish -> {
            Synchronize();
        });
        mRefresh.setOnClickListener(refresh -> {
            Refresh();
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 is "1234567", the only entry without a split after the comma, and the
                // only one that hides workend.
                if (position != 2) {
                    workend.setVisibility(View.VISIBLE);
                } else {
                    workend.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        txt_timer1.setOnClickListener(toggle -> {
            txt_no = 0;
            // Looks up the same view that txt_timer1 already holds, then leaves it for onTimeSet
            // to update.
            txt_timer = (TextView) findViewById(R.id.txt_timer1);
            setting_timer();
        });

        txt_timer2.setOnClickListener(toggle -> {
            txt_no = 1;
            txt_timer = (TextView) findViewById(R.id.txt_timer2);
            setting_timer();
        });

        txt_timer3.setOnClickListener(toggle -> {
            txt_no = 2;
            txt_timer = (TextView) findViewById(R.id.txt_timer3);
            setting_timer();
        });

        txt_timer4.setOnClickListener(toggle -> {
            txt_no = 3;
            txt_timer = (TextView) findViewById(R.id.txt_timer4);
            setting_timer();
        });

        txt_timer5.setOnClickListener(toggle -> {
            txt_no = 4;
            txt_timer = (TextView) findViewById(R.id.txt_timer5);
            setting_timer();
        });

        txt_timer6.setOnClickListener(toggle -> {
            txt_no = 5;
            txt_timer = (TextView) findViewById(R.id.txt_timer6);
            setting_timer();
        });

        txt_timer7.setOnClickListener(toggle -> {
            txt_no = 6;
            txt_timer = (TextView) findViewById(R.id.txt_timer7);
            setting_timer();
        });

        txt_timer8.setOnClickListener(toggle -> {
            txt_no = 7;
            txt_timer = (TextView) findViewById(R.id.txt_timer8);
            setting_timer();
        });

        mTextSv1.setOnClickListener(toggle -> {
            txt_no = 0;
            // set_temps is the label prefix that setTempMethod puts in front of the value in its
            // dialog.
            textSv = (TextView) findViewById(R.id.txt_sv1);
            set_temps = getString(R.string.setting_set_temps1);
            setTempMethod();
        });

        mTextSv2.setOnClickListener(toggle -> {
            txt_no = 1;
            textSv = (TextView) findViewById(R.id.txt_sv2);
            set_temps = getString(R.string.setting_set_temps2);
            setTempMethod();
        });

        mTextSv3.setOnClickListener(toggle -> {
            txt_no = 2;
            textSv = (TextView) findViewById(R.id.txt_sv3);
            set_temps = getString(R.string.setting_set_temps3);
            setTempMethod();
        });

        mTextSv4.setOnClickListener(toggle -> {
            txt_no = 3;
            textSv = (TextView) findViewById(R.id.txt_sv4);
            set_temps = getString(R.string.setting_set_temps4);
            setTempMethod();
        });

        mTextSv5.setOnClickListener(toggle -> {
            txt_no = 4;
            textSv = (TextView) findViewById(R.id.txt_sv5);
            set_temps = getString(R.string.setting_set_temps5);
            setTempMethod();
        });

        mTextSv6.setOnClickListener(toggle -> {
            txt_no = 5;
            textSv = (TextView) findViewById(R.id.txt_sv6);
            set_temps = getString(R.string.setting_set_temps6);
            setTempMethod();
        });

        // Slots 7 and 8 take their dialog labels from different string resources than slots 1 to
        // 6.
        mTextSv7.setOnClickListener(toggle -> {//no1
            txt_no = 6;
            textSv = (TextView) findViewById(R.id.txt_sv7);
            set_temps = getString(R.string.setting_set_temps_no1);
            setTempMethod();
        });

        mTextSv8.setOnClickListener(toggle -> {//no2
            txt_no = 7;
            textSv = (TextView) findViewById(R.id.txt_sv8);
            set_temps = getString(R.string.setting_set_temps_no2);
            setTempMethod();
        });
    }

    /**
     * Parses the hex reply into the ret field as a side effect and returns whether its CRC
     * matches. Callers that read ret afterwards, such as Refresh, depend on that field being
     * replaced.
     */
    public boolean CRCCheck(String data) {
        boolean flag = false;
        // Each pair of hex digits becomes one byte. With an odd-length string the last digit is
        // dropped.
        ret = new byte[data.length() / 2];
        for (int i = 0; i < data.length() / 2; i++) {
            ret[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        }
        // The received CRC is read with the byte at length-2 as the low byte and the byte at
        // length-1 as the high byte. This matches the way Synchronize appends its own CRC.
        if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == (((ret[ret.length - 1] & 0xff) << 8) | (ret[ret.length - 2] & 0xff)))
            flag = true;
        else
            flag = false;
        return flag;
    }
}
