/*
 * Gathers helpers shared by the device screens. They load the saved device and history lists, pick
 * control or settings screens from a hardware byte, and map state, error and fan-speed values to
 * resources. They also throttle taps, build Modbus request frames as hex strings, draw a
 * day-schedule bitmap, and merge probe results by MAC or key. The stored Context supplies strings,
 * resources and startActivity. SwitchUI and SwitchAdvanceSettingUI route through getType,
 * getStateDrawable goes through getState, and CreatTimeData reads CurrentTime. The two click
 * checks share lastClickTime, so each one sees the timestamps the other records.
 */
package com.privelix.davell.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.privelix.davell.AdvanceSettingGeneral;
import com.privelix.davell.AdvanceSettingHybrid;
import com.privelix.davell.AdvanceSettingRF;
import com.privelix.davell.ControlDeviceGeneral;
import com.privelix.davell.ControlDeviceHybrid;
import com.privelix.davell.DVconstant.DVConstants;
import com.privelix.davell.DeviceInfo;
import com.privelix.davell.R;
import com.privelix.davell.data.FileManager;
import com.privelix.davell.modbus.MyApplication;
import com.privelix.davell.openSdkPackaging.openSdkPackaging;

import java.io.IOException;
import java.util.ArrayList;

public class DavellUtils {
    private long lastClickTime = 0;
    public static final int DELAY = 1000;
    Context mContext;
    //0x00定频类、0x01一拖二、0x02C/B
    int OrdinaryType = 0x00;
    int TwoInOneType = 0x01;
    int CBType = 0x02;
    public DavellUtils(Context context){
        mContext = context;
    }


    /**
     * Returns the list stored under DEVICE_KEY. An IOException or a null result gives an empty
     * list, so callers never receive null. A stored object of another type fails the cast with
     * ClassCastException.
     */
    public ArrayList<DeviceInfo> getDeviceList(){
        ArrayList<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
        try {

            DeviceList = (ArrayList<DeviceInfo>)FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);


        } catch (IOException e) {
            e.printStackTrace();

        }
        if(DeviceList==null){
            DeviceList = new ArrayList<DeviceInfo>();
        }
        return DeviceList;
    }

    /**
     * Uses the same fallback as getDeviceList but reads HISTORY_KEY.
     */
    public ArrayList<DeviceInfo> getHistoryList(){
        ArrayList<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
        try {

            DeviceList = (ArrayList<DeviceInfo>)FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);


        } catch (IOException e) {
            e.printStackTrace();

        }
        if(DeviceList==null){
            DeviceList = new ArrayList<DeviceInfo>();
        }
        return DeviceList;
    }

    public void SwitchUI(int hard){
        // Types 0 and 2 both open ControlDeviceGeneral; only type 1 gets the hybrid screen.
        switch (getType(hard)){
            case 0:
                mContext.startActivity(new Intent(mContext,ControlDeviceGeneral.class));
                break;
            case 1:
                mContext.startActivity(new Intent(mContext,ControlDeviceHybrid.class));
                break;

            case 2:
                mContext.startActivity(new Intent(mContext,ControlDeviceGeneral.class));
                break;
            default:

                break;
        }
    }

    //判断机型高级UI
    public void SwitchAdvanceSettingUI(int hard){
        // Unlike SwitchUI, type 2 gets its own AdvanceSettingRF screen here.
        switch (getType(hard)){
            case 0:
                mContext.startActivity(new Intent(mContext,AdvanceSettingGeneral.class));
                break;
            case 1:
                mContext.startActivity(new Intent(mContext,AdvanceSettingHybrid.class));
                break;

            case 2:
                mContext.startActivity(new Intent(mContext,AdvanceSettingRF.class));
                break;
            default:

                break;
        }
    }
    //判断机型
    public int getType(int hard){
        // Masking keeps only the low byte, so negative bytes read as 128-255. For example, hard =
        // 0x41 gives 65 and type 1, while hard = -127 gives 129 and type 2. Values outside 0-15,
        // 64-79 and 128-143 fall back to type 0.
        int hardInt = hard&0xff;
        if(hardInt>=0&&hardInt<=15){
            return OrdinaryType;
        }else if(hardInt>=64&&hardInt<=79){
            return TwoInOneType;
        }else if(hardInt>=128&&hardInt<=143){
            return CBType;
        }else {
            return OrdinaryType;
        }

    }

    //获得校对状态码
    public int getState(String state){
        // Any unlisted string maps to 3. A null state throws NullPointerException, as any String
        // switch does.
        int intState;
        switch (state){
            case "NOT_INIT":
                intState = 0;
                break;
            case "LOCAL":
                intState = 1;
                break;
            case "REMOTE":
                intState = 2;
                break;
            default:
                intState = 3;
                break;
        }
        return intState;
    }

    //根据状态获得图片
    public int getStateDrawable(String state){
        // State 3, which covers any unknown string, keeps the s_off_line default.
        int intState = getState(state);
        int drawable = R.drawable.s_off_line;
        switch(intState){
            case 0:
                drawable = R.drawable.s_init;
                break;
            case 1:
                drawable = R.drawable.s_local;
                break;
            case 2:
                drawable = R.drawable.s_remote;
                break;
            default:
                break;

        }
        return drawable;
    }

    //错误码
    public String SwitchErrorCode(int error_code){
        // Codes -1 to -7 each have their own text; any other value, including 0, shows the generic
        // query-failure string.
        String ErrorCode="";
        switch(error_code){
            case -1:
                ErrorCode = mContext.getString(R.string.probe_list_code_error_1);
                break;
            case -2:
                ErrorCode = mContext.getString(R.string.probe_list_code_error_2);
                break;
            case -3:
                ErrorCode = mContext.getString(R.string.probe_list_code_error_3);
                break;
            case -4:
                ErrorCode = mContext.getString(R.string.probe_list_code_error_4);
                break;
            case -5:
                ErrorCode = mContext.getString(R.string.probe_list_code_error_5);
                break;
            case -6:
                ErrorCode = mContext.getString(R.string.probe_list_code_error_6);
                break;
            case -7:
                ErrorCode = mContext.getString(R.string.probe_list_code_error_7);
                break;
            default:
                ErrorCode = mContext.getString(R.string.control_device_query_fail);
                break;
        }
        return ErrorCode;
    }

    //获取版本名字
    public synchronized String getVersionName() {
        //上下文中的包管理器   0:表示要查询的版本信息
        PackageManager pm = mContext.getPackageManager();
        // Flag 0 asks only for basic package info, which includes versionName. Any failure returns
        // null, so callers must check the result.
        try {
            //传0表示查询当前配置清单文件中版本信息
            PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
     * + 0.5 = 28.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //避免点击的过快
    public boolean isNotFastClick(){
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastClickTime;
        // Only an accepted tap moves lastClickTime, so steady rapid tapping still lets one tap
        // through every DELAY ms. The gap must exceed 1000 ms, not just equal it.
        if (elapsedTime > DELAY) {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }
    public static final int interval = 500;
    /**
     * Counts spaced calls to isFastClickGreaterThan5 and is reset only when a call comes within
     * interval.
     */
    int count = 0;
    /**
     * Each call more than interval ms after the last counted call increments count and moves
     * lastClickTime. A call within interval resets count to 0 without moving the time. With calls
     * 600 ms apart, the first five return false and the sixth and later ones return true.
     */
    public boolean isFastClickGreaterThan5(){
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastClickTime;
        if (elapsedTime > interval) {
            lastClickTime = currentTime;
            count ++;
            if(count > 5){
                return true;
            }

        }else {
            count = 0;
        }
        return false;
    }

    //得到星期
    public String getWeek(int week){
        String WeekString;
        // 1 is Monday and 7 is Sunday, as CurrentTime.getWeek returns; out-of-range values show Monday.
        switch(week){
            case 1:
                WeekString = mContext.getString(R.string.week_mon);
                break;
            case 2:
                WeekString = mContext.getString(R.string.week_tue);
                break;
            case 3:
                WeekString = mContext.getString(R.string.week_wed);
                break;
            case 4:
                WeekString = mContext.getString(R.string.week_thu);
                break;
            case 5:
                WeekString = mContext.getString(R.string.week_fri);
                break;
            case 6:
                WeekString = mContext.getString(R.string.week_sat);
                break;
            case 7:
                WeekString = mContext.getString(R.string.week_sun);
                break;
            default:
                WeekString = mContext.getString(R.string.week_mon);
                break;
        }
        return WeekString;
    }
    //1功能码 2寄存器地址 3高字节 4低字节
    public String CreatData(int FunctionCode,int RegisterAdd,int HighByte,int LowByte){

            // The frame is laid out as slave address 1, the function code, the register address
            // with a high byte of 0, two data bytes, then the CRC of the first six bytes with the
            // low byte first. The returned string covers 8 bytes, which is 16 hex digits.
            byte[] SendDataByte = new byte[10];
            SendDataByte[0] = 0x01;
            SendDataByte[1] = (byte) FunctionCode;
            SendDataByte[2] = 0x00;
            // RegisterAdd is cast to one byte, so an address above 255 keeps only its low byte.
            SendDataByte[3] = (byte) RegisterAdd;
            SendDataByte[4] = (byte) HighByte;
            SendDataByte[5] = (byte) LowByte;
            SendDataByte[6] = (byte) (MyApplication.Modbus_CRC16(SendDataByte, 6) & 0xFF);
            SendDataByte[7] = (byte) (MyApplication.Modbus_CRC16(SendDataByte, 6) >> 8 & 0xFF);
        String SendDataString = "";
        String tempDataString;
            // Each byte is masked to 0-255 and padded to two lowercase hex digits, so 0x0A becomes
            // "0a". CreatData(3, 5, 0, 1) yields "010300050001" followed by the four CRC digits.
            for (int i = 0; i < 8; i++) {
                tempDataString = Integer.toHexString(SendDataByte[i]&0xff);
                if(tempDataString.length()==1){
                    tempDataString = "0"+tempDataString;
                }
                SendDataString = SendDataString+tempDataString;
            }
            return SendDataString;

    }

    /**
     * Builds a Modbus write of two registers starting at address 0x0008 with 4 data bytes: hour,
     * minute, second and weekday (Monday 1 to Sunday 7). The CRC over the first 11 bytes follows
     * with the low byte first, and the result is 26 hex digits, encoded as in CreatData.
     */
    public String CreatTimeData(){

        byte[] TempSendByte = new byte[13];
        TempSendByte[0] = 0x01;
        TempSendByte[1] = 0x10;
        TempSendByte[2] = 0x00;
        TempSendByte[3] = 0x08;
        TempSendByte[4] = 0x00;
        TempSendByte[5] = 0x02;
        TempSendByte[6] = 0x04;
        CurrentTime currenttime = new CurrentTime();
        TempSendByte[7] = (byte) currenttime.getHour();
        TempSendByte[8] = (byte) currenttime.getMinute();
        TempSendByte[9] = (byte) currenttime.getSecond();
        TempSendByte[10]= (byte) currenttime.getWeek();
        TempSendByte[11] = (byte) (MyApplication.Modbus_CRC16(TempSendByte, 11) & 0xFF);
        TempSendByte[12] = (byte) (MyApplication.Modbus_CRC16(TempSendByte, 11)  >> 8 & 0xFF);
        String TimeData = "";
        String tempDataString;
        for (int i = 0; i < 13; i++) {
            tempDataString = Integer.toHexString(TempSendByte[i]&0xff);
            if(tempDataString.length()==1){
                tempDataString = "0"+tempDataString;
            }
            TimeData = TimeData+tempDataString;
        }
        return TimeData;

    }

    /*
    func	  type
    0x00	定频类
    0x01	 一拖二
    0x02	 RF
     */
    public Bitmap disp_time_schedule(Context mContext, int enable, byte[] hours, int func_type) {
        //将XML解析成位图（R.drawable.time_schedule）
        Bitmap TimeSchedule_BM = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.time_schedule);
        // The time_schedule drawable is decoded only to size the output bitmap; its pixels are
        // never drawn.
        int width = TimeSchedule_BM.getWidth();
        int height = TimeSchedule_BM.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This color is fully transparent, so the new bitmap stays transparent behind the bars.
        canvas.drawColor(0x000000);

        Paint paint = new Paint();
        // func_type 为 2 时切换成蓝色
        if(func_type == 2){
            paint.setColor(mContext.getResources().getColor(R.color.color_blue));
        }else{
            paint.setColor(Color.rgb(255, 142, 0));
        }

        float rectWidth = width;
        float rectHeight = height;
        float rectHalfHeight = (float) (rectHeight / 2.0);

        //画笔样式，空心
        paint.setStyle(Paint.Style.STROKE);
        //线的粗细
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        // Even slots 0, 2, ..., 46 give 24 bars across the top half, one per hour i/2. Each bar is
        // 1/47 of the width, with an empty slot between bars.
        for (int i=0; i<47; i++) {
            if((i % 2) != 1) {
                float left = rectWidth / 47.0F * i;
                float right = rectWidth / 47.0F * (i+1);
                // With enable 0, every bar is a gray outline. Otherwise the half-open ranges
                // hours[1]-hours[2] and hours[3]-hours[4] are drawn yellow, so hours needs at
                // least 5 entries and hours[0] is not read. With {0, 8, 12, 18, 22}, hours 9 and
                // 20 are yellow, but hours 12 and 22 are not.
                if(enable == 0) {
                    paint.setColor(Color.rgb(153, 153, 153));
                    paint.setStyle(Paint.Style.STROKE);
                } else if(((i/2) >= hours[1] && (i/2) < hours[2]) ||
                        ((i/2) >= hours[3] && (i/2) < hours[4])) {
                    paint.setColor(Color.rgb(255, 245, 25));
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    if(func_type == 2){
                        paint.setColor(mContext.getResources().getColor(R.color.color_blue));
                    }else{
                        paint.setColor(Color.rgb(255, 142, 0));
                    }
                    paint.setStyle(Paint.Style.FILL);
                }
                canvas.drawRect(left, 0, right, rectHalfHeight, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        float radius = (float) (height / 8.0);
        paint.setTextSize(rectHalfHeight);
        float text_x, text_y;

        // The paint keeps the color of the last bar, hour 23, so labels and dots take that color
        // (gray when enable is 0). Even slots that are multiples of 6 draw hour labels 0, 3, ...,
        // 21 at the bottom edge. The other even slots draw a dot at three-quarter height, centered
        // on their bar.
        for (int i=0; i<47; i++) {
            if((i % 2) != 1) {
                if((i % 6) == 0) {
                    if(i < 20) {
                        text_x = rectWidth / 47.0F * i;
                    } else {
                        // Labels from slot 20 on (hour 12 onward, two digits) start half a slot
                        // left of their bar.
                        text_x = (float) ((rectWidth / 47.0F) * ((double)i-0.5));
                    }
                    text_y = height;
                    canvas.drawText(Integer.toString(i/2), text_x, text_y, paint);
                } else {
                    text_x = (float) ((rectWidth / 47.0F) * ((double)i + 0.5));
                    text_y = (float) (height * 3.0 / 4.0);
                    canvas.drawCircle(text_x, text_y, radius, paint);
                }
            }

        }

        return bitmap;
    }

    //判断欧盟国家
    public boolean isEUcountry() {
        // Returns true when the locale's country code, such as "DE", exactly equals an entry of
        // the R.array.EU string array.
        Resources res = mContext.getResources();
        // 获得res资源对象
        Configuration conf = res.getConfiguration();
        // 获得设置对象
        String[] EU = res.getStringArray(R.array.EU);
        ArrayList<String> EUCountry = new ArrayList<>();
        for(String str:EU){
            EUCountry.add(str);
        }
        String country = conf.locale.getCountry();
        Log.e("Country", "Country=" );
        if (EUCountry.contains(country)) {
            return true;
        }

        return false;
    }

    //判断两个MAC值一样的List是否相等
    public boolean ListIsContainsByMac(ArrayList<DeviceInfo> ListA,ArrayList<DeviceInfo> ListB){
        // Returns true when every MAC in ListB equals some MAC in ListA. Extra entries in ListA
        // and duplicates are ignored, so this tests containment, not equality, and an empty ListB
        // gives true.
        boolean isContains = true;

        for(DeviceInfo BDeviceInfo:ListB){
            boolean isNotContains = true;
            for(DeviceInfo ADeviceInfo:ListA){
                if(BDeviceInfo.getMac().equals(ADeviceInfo.getMac())){
                    isNotContains = false;
                }
            }
            if(isNotContains){
                isContains = false;
            }

        }

        return isContains;
    }

    //检查列表有没有重复的设备在探测一下,后一种是替换
    public ArrayList<DeviceInfo> probeListAndAmass(ArrayList<DeviceInfo> List,boolean valuesOnlyIsUpdated){

        // Changes and returns the caller's List. An empty List takes every probed device as is.
        // Otherwise each probed device is matched by MAC, and unmatched devices are appended. When
        // valuesOnlyIsUpdated is true, key, name, password, lock, id and subdevice are copied onto
        // every match. For example, List [A, B] with probe [B', C] gives [A, B, C], with B updated
        // only when the flag is set.
        ArrayList<DeviceInfo> ProbeList =  openSdkPackaging.probeList();
        if(List.size()==0){
            List.addAll(ProbeList);
        }else {
            for (DeviceInfo ProbeForListInfo:ProbeList) {
                //判断这个list没有的话那就往list里面加
                boolean NoThis = true;
                for (DeviceInfo ListForListInfo:List) {
                    if(ProbeForListInfo.getMac().equals(ListForListInfo.getMac())){
                        NoThis = false;
                        if(valuesOnlyIsUpdated){
                            ListForListInfo.setKey(ProbeForListInfo.getKey());
                            ListForListInfo.setName(ProbeForListInfo.getName());
                            ListForListInfo.setPassword(ProbeForListInfo.getPassword());
                            ListForListInfo.setLock(ProbeForListInfo.getLock());
                            ListForListInfo.setId(ProbeForListInfo.getId());
                            ListForListInfo.setSubdevice(ProbeForListInfo.getSubdevice());
                        }
                    }
                }
                if(NoThis){
                    List.add(ProbeForListInfo);
                }

            }
        }
        Log.e("List", "List=" + List.size());
        return  List;
    }

    //配网成功就是有新的设备添加进来
    public boolean isConfigSucced(ArrayList<DeviceInfo> allProbeList,ArrayList<DeviceInfo> allProbeListQIAN){
        // Returns true as soon as any device in allProbeList has a key not found in
        // allProbeListQIAN. Keys [k1, k2] against [k1] give true; [k1] against [k1, k2] gives
        // false.
        boolean foundNew = false;
        for(DeviceInfo ProbeDevice:allProbeList){
            boolean isNew = true;
            for(DeviceInfo ProbeDeviceQian:allProbeListQIAN){
                if(ProbeDevice.getKey().equals(ProbeDeviceQian.getKey())){
                    isNew = false;
                }
            }
            if(isNew){
                foundNew = true;
            }
        }
        return foundNew;
    }

    //查询新加入的设备
    public ArrayList<DeviceInfo> FindingNewDevices(ArrayList<DeviceInfo> allProbeList,ArrayList<DeviceInfo> allProbeListQIAN){
        //去除allProbeList与QIAN相同的部分，那么新加入的便在这个list
        for(int i=0;i<allProbeList.size();i++){
            // Removes from allProbeList itself every entry whose key appears in allProbeListQIAN.
            // The i-- rechecks the index that the next element has shifted into, so [A, B, C]
            // against [A, C] leaves [B].
            for(int j=0;j<allProbeListQIAN.size();j++){
                if(allProbeList.get(i).getKey().equals(allProbeListQIAN.get(j).getKey())){
                    allProbeList.remove(i);
                    i--;
                    break;
                }
            }
        }
        // An empty result returns null, not an empty list, so callers must check for null.
        if(allProbeList.isEmpty()){
            return null;
        }else{
            return allProbeList;
        }

    }

    //加冒号
    public String AddColon(String Mac){
        // Needs at least 12 characters, and any extra ones are dropped. "AABBCCDDEEFF" becomes
        // "AA:BB:CC:DD:EE:FF", while a shorter string throws StringIndexOutOfBoundsException.
        return Mac.subSequence(0,2)+":"+Mac.subSequence(2,4)+":"+Mac.subSequence(4,6)+":"+Mac.subSequence(6,8)+":"+Mac.subSequence(8,10)+":"+Mac.subSequence(10,12);
    }

    //强弱风 (1：low。2-：middle。3：high)
    public int switchSpeedImg(int speed){
        // Speeds 1, 2 and 3 pick the low, middle and high icons; any other value keeps the
        // automatic icon.
        int speedRId = R.drawable.wind_auto;
        switch (speed){
            case 1:
                speedRId = R.drawable.wind_low;
                break;
            case 2:
                speedRId = R.drawable.wind_middle;
                break;
            case 3:
                speedRId = R.drawable.wind_high;
                break;
            default:
                break;
        }
        return speedRId;
    }
}
