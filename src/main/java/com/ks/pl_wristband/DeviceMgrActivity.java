/*
 * Lets the user find a wristband over BLE, bind to it, or unbind the stored one. A scan keeps only
 * advertisements that list RX_SERVICE_UUID, sorts them into data by signal strength and shows them
 * in the list. Tapping a row broadcasts a connect request, and the rest of the flow is driven by
 * replies that MyBroadcastReceiver handles. Bind and unbind share the action field, the loading
 * dialog and the 20-second failNotice timeout. A bind counts as done only after
 * ACTION_GET_FUNCTION_SUC; the address is then saved under DEVICE_ADDRESS and the screen closes.
 */
package com.ks.pl_wristband;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ks.pl_wristband.adapter.DeviceAdapter;
import com.ks.pl_wristband.common.BLEUtil;
import com.ks.pl_wristband.common.Code;
import com.ks.pl_wristband.common.ScannerServiceParser;
import com.ks.pl_wristband.common.SharedPrefereceUtil;
import com.ks.pl_wristband.common.Tools;
import com.ks.pl_wristband.dialog.AlertDialog;
import com.ks.pl_wristband.dialog.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceMgrActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "DeviceMgrActivity";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True while an LE scan started by searchDevice is running. It blocks a second start, and is
     * cleared by stopScanRunnable or by the first accepted result.
     */
    private volatile boolean isSearching=false;
    private TextView tv_search_info;
    private View btn_bind,btn_refresh;
    private SharedPreferences spf;
    private DeviceAdapter adapter;
    /**
     * Scan results, one map per device with string values under device_name, device_address and
     * device_RSSI. Kept in descending RSSI order, and replaced by a new list on each scan.
     */
    private List<HashMap<String, String>> data;
    private Handler mHandler=new Handler();
    private ListView device_lv;
    /**
     * Address of the tapped row. It is written to preferences only when ACTION_GET_FUNCTION_SUC
     * arrives.
     */
    private String tempAddress;
    private  AlertDialog dialog;
    private LoadingDialog loadingDialog;
    private BroadcastReceiver mReceiver=new MyBroadcastReceiver();
    /**
     * Timeout posted for 20000 ms whenever a bind or unbind step starts, and removed when
     * ACTION_BIND_RESULT arrives. For unbind it broadcasts ACTION_BIND_RESULT with result 0, which
     * MyBroadcastReceiver handles like any unbind result of 0. Otherwise it clears the row
     * highlight, shows a failure toast and asks for the connection to be closed.
     */
    private Runnable failNotice=new Runnable() {
        @Override
        public void run() {
            if (loadingDialog!=null){
                loadingDialog.cancel();
                if (action==ACTION_UNBIND){
                    Intent intent=new Intent("com.ks.wristband.ACTION_BIND_RESULT");
                    intent.putExtra("result",0);
                    sendBroadcast(intent);
                }else{
                    if (adapter!=null){
                        adapter.setSelectePos(-1);
                    }
                    Toast.makeText(DeviceMgrActivity.this, R.string.device_mgr_operate_fail, Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("com.ks.wristband.ACTION_CLOSE_CONN_COMPLETELY"));
                }
            }
        }
    };
    /**
     * Which flow is in progress, ACTION_BIND or ACTION_UNBIND; it starts at 0, meaning neither.
     * MyBroadcastReceiver and failNotice read it to tell apart broadcasts that both flows share.
     */
    private int action;
    private static final int ACTION_BIND=1;
    private static final int ACTION_UNBIND=2;

    // duration of one BLE scan: 30s
    private static final long SCAN_PERIOD=30000;

    /**
     * Advertising data type codes for the shortened and complete local name; decodeDeviceName
     * accepts either.
     */
    private static final int SHORTENED_LOCAL_NAME = 0x08;
    private static final int COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Only advertisements whose service data lists this UUID, as judged by ScannerServiceParser,
     * are offered in the list.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("00000a60-0000-1000-8000-00805f9b34fb");

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_manager);
        loadingDialog=new LoadingDialog(this);
        spf=getSharedPreferences("data",MODE_PRIVATE);
        tv_search_info=findViewById(R.id.device_mgr_search_info);
        btn_bind=findViewById(R.id.btn_bind_device);
        btn_bind.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_unbind_device).setOnClickListener(this);
        btn_refresh=findViewById(R.id.btn_refresh_device);
        btn_refresh.setOnClickListener(this);

        device_lv=findViewById(R.id.device_lv);
        device_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private long delayMillis;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With Bluetooth off, no bind starts; the dialog offers the system Bluetooth
                // settings instead.
                if (!BLEUtil.isBluetoothOpen(DeviceMgrActivity.this)){
                    dialog=new AlertDialog(DeviceMgrActivity.this)
                            .setContent(getString(R.string.home_open_bluetooth))
                            .setOkBtn(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent=new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivityForResult(intent,Code.REQUEST_FOR_OPEN_BLUETOOTH);
                                    dialog.cancel();
                                }
                            },getString(R.string.global_btn_setting))
                            .setCancelBtn(getString(R.string.global_btn_cancel));
                    dialog.show();
                }else{
                    if (mBluetoothAdapter!=null){
                        Log.v(TAG,"stop scan");
                        // The scan is stopped so later callbacks cannot reorder data after
                        // position has been used to read it.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    // Bind sequence: mark the flow, highlight the row, keep the address, and
                    // broadcast ACTION_HAND_SCAN carrying the MAC. Then show the dialog and arm
                    // the timeout. The next step arrives as ACTION_GATT_SERVICES_DISCOVERED.
                    action=ACTION_BIND;
                    adapter.setSelectePos(position);
                    tempAddress=data.get(position).get("device_address");
                    Intent intent=new Intent("com.ks.wristband.ACTION_HAND_SCAN");
                    intent.putExtra("bind_device_macAddress",data.get(position).get("device_address"));
                    sendBroadcast(intent);
                    loadingDialog.show(getString(R.string.device_mgr_binding));
                    mHandler.postDelayed(failNotice,20000L);
                }
            }
        });
        //判断是否绑定过设备
        if (spf.getString("DEVICE_ADDRESS",null)!=null){
            // A stored address means a device is already bound, so the info panel is shown and no
            // scan starts.
            showPanel(R.id.device_info_panel);
        }else{
            showPanel(R.id.device_search_panel);
            // Posted so it runs after onCreate returns. When the manufacturer name matches the
            // fixed string, classic discovery runs first and its finish starts the LE scan;
            // otherwise the LE scan starts directly.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String manufacturer = Build.MANUFACTURER;
                    Log.v("phone",manufacturer);
                    if (manufacturer.equalsIgnoreCase("HUAWEI")){
                        startDiscovery(DeviceMgrActivity.this);
                    }else{
                        searchDevice();
                    }
                }
            });
        }
        // Replies from the connection side; the receiver is unregistered in onDestroy.
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.ks.wristband.ACTION_BIND_RESULT");
        filter.addAction("com.ks.wristband.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.ks.wristband.ACTION_GET_FUNCTION_SUC");
        Tools.registerReceiver(this,mReceiver,filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_refresh_device:
                // While classic discovery is running, isDiscoverySuccess is false and both refresh
                // and bind do nothing, because mDiscoveryReceiver will start the scan itself.
                if (isDiscoverySuccess) {
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    // Refresh stops any current scan, goes back to the search panel, starts a new
                    // scan and clears the row highlight.
                    showPanel(R.id.device_search_panel);
                    searchDevice();
                    if (adapter != null) {
                        adapter.setSelectePos(-1);
                    }
                }
                break;
            case R.id.btn_bind_device:
                if (isDiscoverySuccess) {
                    searchDevice();
                }
                break;
            case R.id.btn_unbind_device:
                // Set before the Bluetooth check, so the flow is already marked as unbind if the
                // user goes to settings.
                action=ACTION_UNBIND;
                if (!BLEUtil.isBluetoothOpen(DeviceMgrActivity.this)){
                    dialog=new AlertDialog(DeviceMgrActivity.this).setContent(getString(R.string.home_open_bluetooth))
                            .setOkBtn(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent=new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivityForResult(intent,Code.REQUEST_FOR_OPEN_BLUETOOTH);
                                    dialog.cancel();
                                }
                            },getString(R.string.global_btn_setting))
                            .setCancelBtn(getString(R.string.global_btn_cancel));
                    dialog.show();
                }else{
                    // Not connected: a connect is requested first, with no address. The unbind
                    // request is then sent from MyBroadcastReceiver once services are discovered.
                    if(UARTService.mConnectionState!=BluetoothProfile.STATE_CONNECTED){
                        loadingDialog.show(getString(R.string.home_connecting));
                        mHandler.postDelayed(failNotice,20000L);
                        sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SCAN"));
                        return;
                    }
                    // Already connected: unbind is requested at once, and the answer comes back as
                    // ACTION_BIND_RESULT.
                    mHandler.postDelayed(failNotice,20000L);
                    loadingDialog.show(getString(R.string.device_mgr_unbinding));
                    sendBroadcast(new Intent("com.ks.wristband.ACTION_UNBIND_DEVICE"));
                }
                break;
        }
    }

    /**
     * Posted by searchDevice to end the scan after SCAN_PERIOD. It is not removed when results
     * arrive, so it still stops the scan at 30 s and re-enables the bind button.
     */
    private Runnable stopScanRunnable=new Runnable() {
        @Override
        public void run() {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            isSearching=false;
            tv_search_info.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.device_mgr_not_find,0,0);
            tv_search_info.setText(R.string.device_mgr_not_find);
            btn_bind.setVisibility(View.VISIBLE);
            btn_bind.setEnabled(true);
        }
    };
    /**
     * Starts an LE scan only when none is running, BLE is supported and Bluetooth is on. It makes
     * a fresh data list, gets the adapter on first use, and schedules stopScanRunnable 30000 ms
     * later.
     */
    private void searchDevice(){
        // Removed first so a stop left over from an earlier scan cannot cut a new one short.
        mHandler.removeCallbacks(stopScanRunnable);
        if (!isSearching){
            if (!BLEUtil.isSupportBLE(DeviceMgrActivity.this)){
                Toast.makeText(DeviceMgrActivity.this,getString(R.string.device_mgr_not_support),Toast.LENGTH_LONG).show();
                return;
            }
            if (!BLEUtil.isBluetoothOpen(DeviceMgrActivity.this)){
                Toast.makeText(DeviceMgrActivity.this,getString(R.string.device_mgr_not_open),Toast.LENGTH_LONG).show();
            }else{
                // The adapter keeps the old list until the first result of this scan hands it the
                // new one.
                if (data!=null){
                    data.clear();
                    data=null;
                }
                data=new ArrayList<HashMap<String,String>>();
                isSearching=true;
                btn_bind.setEnabled(false);
                tv_search_info.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.device_mgr_search,0,0);
                tv_search_info.setText(R.string.device_mgr_searching);
                if (mBluetoothAdapter==null){
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                }
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                mHandler.postDelayed(stopScanRunnable,SCAN_PERIOD);
            }
        }
    }
    /**
     * Hides all four panels and then shows the one given, so exactly one of them is visible when
     * pannelId is one of the four.
     */
    private void showPanel(int pannelId) {
        findViewById(R.id.device_info_panel).setVisibility(View.GONE);
        findViewById(R.id.device_search_panel).setVisibility(View.GONE);
        findViewById(R.id.device_choose_panel).setVisibility(View.GONE);
        findViewById(R.id.device_unbind_suc_panel).setVisibility(View.GONE);
        findViewById(pannelId).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        // Ends the LE scan when the screen is no longer visible; isSearching and the pending
        // stopScanRunnable are left as they are.
        if (mBluetoothAdapter!=null){
            Log.v(TAG,"stop scan");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        if (!isDiscoverySuccess) { // left while the classic discovery runs
            unregisterReceiver(mDiscoveryReceiver);
        }
        if (data!=null){
            data.clear();
            data=null;
        }
        super.onDestroy();
    }

    /**
     * Handles the replies that drive bind and unbind: services discovered, the bind or unbind
     * result, and the function query succeeding.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ks.wristband.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
                // Bind: once services are discovered, the bind request is sent after 200 ms.
                if (DeviceMgrActivity.this.action==ACTION_BIND){
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(new Intent("com.ks.wristband.ACTION_BIND_DEVICE"));
                        }
                    }, 200);
                }else if(DeviceMgrActivity.this.action==ACTION_UNBIND){//解绑
                    // Unbind after a connect: a fresh 20 s timeout is armed, the dialog text
                    // switches to unbinding, and the unbind request is sent after 800 ms.
                    mHandler.postDelayed(failNotice,20000L);
                    loadingDialog.show(getString(R.string.device_mgr_unbinding));
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(new Intent("com.ks.wristband.ACTION_UNBIND_DEVICE"));
                        }
                    }, 800);
                }
            }else if("com.ks.wristband.ACTION_BIND_RESULT".equals(action)){//绑定结果
                // A missing extra defaults to 2, which counts as failure; only 0 counts as
                // success. Removing failNotice stops the pending timeout.
                int result=intent.getIntExtra("result",2);
                mHandler.removeCallbacks(failNotice);
                if (DeviceMgrActivity.this.action==ACTION_BIND){
                    if (result==0){
                        // Bind result 0 does not finish the bind. Device functions are requested
                        // next and the dialog stays open. failNotice was removed above, so this
                        // step has no timeout.
                        sendBroadcast(new Intent("com.ks.wristband.ACTION_GET_FUNCTION"));
                    }else{
                        adapter.setSelectePos(-1);
                        Toast.makeText(DeviceMgrActivity.this,R.string.device_mgr_bind_fail,Toast.LENGTH_SHORT).show();
                        sendBroadcast(new Intent("com.ks.wristband.ACTION_CLOSE_CONN_COMPLETELY"));
                        loadingDialog.cancel();
                    }
                }else{
                    if (result==0){
                        Toast.makeText(DeviceMgrActivity.this,R.string.device_mgr_unbind_suc,Toast.LENGTH_SHORT).show();
                        // Unbind success: forget the address, set each change flag to true, report
                        // the unbind to the caller and store DEVICE_STATUS 1. Then return to the
                        // search panel, start a new search the same way as onCreate, and close the
                        // connection.
                        SharedPrefereceUtil.remove(spf,"DEVICE_ADDRESS");
                        SharedPrefereceUtil.save(spf,"FLAG_TIME_CHANGE",true);
                        SharedPrefereceUtil.save(spf,"FLAG_USERINFO_CHANGE",true);
                        SharedPrefereceUtil.save(spf,"FLAG_TARGET_CHANGE",true);
                        SharedPrefereceUtil.save(spf,"FLAG_CLOCK_CHANGE",true);
                        SharedPrefereceUtil.save(spf,"FLAG_FIRWARM_CHANGE",true);
                        SharedPrefereceUtil.save(spf,"FLAG_REMIND_LOST",true);
                        SharedPrefereceUtil.save(spf,"FLAG_REMIND_ACT_CHANGE",true);
                        DeviceMgrActivity.this.setResult(Code.RESULT_DEVICE_MGR_UNBIND_SUC);
                        SharedPrefereceUtil.save(spf,"DEVICE_STATUS",1);
                        showPanel(R.id.device_search_panel);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String manufacturer = Build.MANUFACTURER;
                                if (manufacturer.equalsIgnoreCase("HUAWEI")){
                                    startDiscovery(DeviceMgrActivity.this);
                                }else{
                                    searchDevice();
                                }
                            }
                        });
                        sendBroadcast(new Intent("com.ks.wristband.ACTION_CLOSE_CONN_COMPLETELY"));
                    }else{
                        Toast.makeText(DeviceMgrActivity.this, R.string.device_mgr_unbind_fail, Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.cancel();
                }
            }else if("com.ks.wristband.ACTION_GET_FUNCTION_SUC".equals(action)){//获取设备功能成功后认为绑定成功
                loadingDialog.cancel();
                Toast.makeText(DeviceMgrActivity.this, R.string.device_mgr_bind_suc, Toast.LENGTH_SHORT).show();
                DeviceMgrActivity.this.setResult(Code.RESULT_DEVICE_MGR_BIND_SUC);
                // The address is saved only here, taken from the tapped row. A sync is then
                // requested and the activity closes with the bind result set.
                SharedPrefereceUtil.save(spf,"DEVICE_ADDRESS",tempAddress);
                Log.v(TAG,"ACTION_GET_FUNCTION_SUC");
                sendBroadcast(new Intent("com.ks.wristband.ACTION_HAND_SYNC"));
                finish();
            }
        }
    }


    /**
     * Matching results are posted to mHandler, which was created with the activity, so data and
     * the views are only touched from that handler's thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    final String deviceName = decodeDeviceName(scanRecord);
                    Log.v(TAG,"deviceName = " + deviceName);
                        if (ScannerServiceParser.decodeDeviceAdvData(scanRecord,RX_SERVICE_UUID)){
                            Log.v(TAG,"devices:"+data.toString()+"-----"+ Arrays.toString(scanRecord));
                            mHandler.post(new Runnable() {//运行于UI线程
                                @Override
                                public void run() {
                                    HashMap<String, String> map=new HashMap<String, String>();
                                    map.put("device_name",deviceName);
                                    map.put("device_address",device.getAddress());
                                    map.put("device_RSSI",String.valueOf(rssi));
                                    // An address already in the list is dropped, and its RSSI is
                                    // not updated. A new entry goes before the first entry with a
                                    // lower RSSI, or at the end. Example: [-50, -70] plus -60
                                    // becomes [-50, -60, -70]; plus -80, no entry is lower, so it
                                    // is appended when i reaches the last index.
                                    if (data.size()!=0){
                                        for (int i=0;i<data.size();i++){
                                            if(data.get(i).get("device_address").equals(device.getAddress())){
                                                return;
                                            }
                                        }
                                        for (int i=0;i<data.size();i++){
                                            HashMap<String, String> map2=data.get(i);
                                            if (rssi>Integer.parseInt(map2.get("device_RSSI"))){
                                                data.add(i,map);
                                                break;
                                            }else{
                                                if (i==data.size()-1){
                                                    data.add(map);
                                                    break;
                                                }
                                            }
                                        }
                                    }else{
                                        data.add(map);
                                    }
                                    // The first accepted result switches to the list and clears
                                    // isSearching, though the radio scan runs on until
                                    // stopScanRunnable.
                                    showPanel(R.id.device_choose_panel);
                                    isSearching=false;
                                    btn_bind.setEnabled(true);
                                    // The adapter is created once; later scans pass it the new
                                    // list.
                                    if (adapter==null){
                                        adapter=new DeviceAdapter(data,DeviceMgrActivity.this);
                                        device_lv.setAdapter(adapter);
                                    }else{
                                        adapter.notifymDataSetChanged(data);
                                    }
                                }
                            });
                        }
                }
            };

    /**
     * Walks the advertising record as length-type-value fields, where the length byte counts the
     * type byte plus the value. Example: 02 01 06 05 09 61 62 63 64. At index 0 the length is 2
     * and type 01 is skipped, giving index 1+2=3. There the length is 5 and the type is 09, so 4
     * bytes from index 5 decode to "abcd". It returns null if no name field appears before a zero
     * length or the end.
     */
    public String decodeDeviceName(final byte[] data) {
        String name = null;
        int packetLength = data.length;
        int index = 0;
        while (index < packetLength) {
            // Masking reads the byte as 0..255.
            int fieldLength = data[index] & 0xFF;
            if (fieldLength == 0) {
                break;
            }
            index++;
            if (index >= packetLength) {
                break;
            }
            int fieldName = data[index] & 0xFF;
            if (fieldName == COMPLETE_LOCAL_NAME || fieldName == SHORTENED_LOCAL_NAME) {
                name = decodeLocalName(data, index + 1, fieldLength - 1);
                break;
            }
            index += fieldLength;
        }
        return name;
    }

    /**
     * Returns null when start plus length runs past the array end. UTF-8 is always available on
     * Java, so the first catch only satisfies the checked exception.
     */
    public String decodeLocalName(final byte[] data, final int start, final int length) {
        String localName;
        try {
            localName = new String(data, start, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unable to convert the complete local name to UTF-8", e);
            localName = null;
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Error when reading complete local name", e);
            localName = null;
        }
        return localName;
    }

    /**
     * Classic discovery is run before the LE scan. mDiscoveryReceiver is registered on the given
     * context and removes itself when discovery finishes, or at once when discovery does not start
     * (Bluetooth off), since then no finished broadcast comes.
     */
    public void startDiscovery(Context context) {

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched again here, replacing any one already held.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        Log.e(TAG, "startDiscovery...");
        // False while discovery runs. It blocks the refresh and bind buttons and tells onDestroy
        // that mDiscoveryReceiver is still registered.
        isDiscoverySuccess = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mDiscoveryReceiver,filter);

        if (!mBluetoothAdapter.startDiscovery()) {
            mDiscoveryReceiver.onReceive(context, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }

    }

    /**
     * Starts true, meaning no classic discovery is in progress.
     */
    private boolean isDiscoverySuccess = true;
    // classic discovery must finish before the LE scan starts
    private BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Started and found events are registered but ignored; only the finish starts the LE
            // scan.
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                isDiscoverySuccess = true;

                context.unregisterReceiver(mDiscoveryReceiver);
                Log.e(TAG, "discovery finished , startLeScan...");
                searchDevice();
            }
        }
    };
}
