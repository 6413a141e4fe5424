/*
 * Lets the user pick a Wi-Fi network and password and sends them to a camera so that it joins that
 * network. onCreate binds a MyCamera session, then fills the network list in one of two ways: from
 * the phone's own scan when the phone's SSID starts with HDSPCAM after its first character, or
 * else by asking the camera which networks it sees. Camera replies arrive in receiveIOCtrlData,
 * which forwards them to the main-thread handler; the handler parses either the network list or
 * the set-Wi-Fi result. Each request posts a delayed timeout that a matching reply removes, and a
 * successful set returns to NewMultiViewActivity after a delay.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirex.fcm.GoogleFcmPush;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetWiFiActivity extends Activity implements IRegisterIOTCListener, Custom_OkCancle_Dialog.OkCancelDialogListener
{
    public static final int RESULT_SUCCESS = 0;

    private MyCamera camera = null;
    private String devName;
    private String devUuid;
    private String devUid;
    private String viewAcc;
    private String viewPwd;

    private EditText ssidEdit;
    private EditText passwordEdit;
    private Button connectButton;
    private ImageButton seePasswordButton;
    private ImageButton refreshButton;
    private RelativeLayout loadingLayout;

    private ListView wifiListView;
    NicnameAdapter adapter;

    private String ssid;
    private String ssidPassword;

    /**
     * Rebuilt by refreshWifiAdapter from m_wifiList with the same indices, so a list row position
     * indexes both arrays.
     */
    private String[] wifiNames = null;
    /**
     * Index into m_wifiList and wifiNames of the row the user tapped, or -1 when none is picked;
     * refreshWifiAdapter keeps it pointing at the same name across reloads.
     */
    private int selectedWifiIndex = -1;
    /**
     * Set when a listed network's status byte is 1 to 4; nothing in this class sets it back to
     * false.
     */
    private boolean hasEncryptedAp = false;
    /**
     * Static and shared by both list sources: the phone scan and the camera reply each clear it
     * and refill it.
     */
    public static List<SWifiAp> m_wifiList = new ArrayList<SWifiAp>();
    /**
     * Cleared on each entry to this screen and set to true only by setWifiSuccessRunnable.
     */
    public static Boolean resetDevice=false;

    Boolean  passwordVisible = false;
    /**
     * True from a refresh click until a list reply or the timeout arrives; the list reply clears
     * the loading view only while this is set.
     */
    Boolean  waitingForWifiList = false;
    /**
     * Marks a request in flight; it is set and cleared together with the loading view.
     */
    Boolean  settingWifi = false;
    Boolean isCameraWifi = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView textView = (TextView) findViewById(R.id.bar_text);
        textView.setText(getText(R.string.txtWiFiSetting));
        // Reset here so that a value of true left over from an earlier visit does not carry into
        // this one.
        resetDevice=false;

        setContentView(R.layout.wifi_setting_activity );

        ssidEdit = (EditText)findViewById(R.id.edtSSID);
        passwordEdit = (EditText)findViewById(R.id.edtPW);
        connectButton = (Button)findViewById(R.id.btn_WifiCon);
        seePasswordButton = (ImageButton)findViewById(R.id.btnSeePW);
        refreshButton = (ImageButton)findViewById(R.id.btn_refreshWifi);
        loadingLayout = (RelativeLayout)findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);

        wifiListView = (ListView)findViewById(R.id.lvWiFi);

        seePasswordButton.setOnClickListener(seePasswordClickListener);
        refreshButton.setOnClickListener(refreshClickListener);
        connectButton.setOnClickListener(connectClickListener);

        // When the multi-view screen raised its flag, the flag is consumed and the camera is
        // looked up from the intent extras instead of taken from EditDeviceActivity.
        if (NewMultiViewActivity.isNewMultiViewActivitySetWifi) {
            NewMultiViewActivity.isNewMultiViewActivitySetWifi = false;
            camera = null;
        } else {
            camera = EditDeviceActivity.mCamera;
        }

        if( camera == null ) {
            Bundle bundle = this.getIntent().getExtras();
            devUuid = bundle.getString("dev_uuid");
            devUid = bundle.getString("dev_uid");
            viewAcc = bundle.getString("view_acc");
            viewPwd = bundle.getString("view_pwd");
            // A camera matches only if both its UUID and its UID equal the extras, ignoring case;
            // if none match, camera stays null and no list is requested.
            for(MyCamera camera: NewMultiViewActivity.CameraList) {
                if( devUuid.equalsIgnoreCase(camera.getUUID()) && devUid.equalsIgnoreCase(camera.getUID()) ) {
                    this.camera = camera;
                    break;
                }
            }
            if(this.camera != null) {
                // The UID, name and password are taken from the matched camera, but the account
                // still comes from the view_acc extra.
                devUid = this.camera.getUID();
                devName = this.camera.getName();
                viewPwd = this.camera.getPassword();
                this.camera.registerIOTCListener(this);
                this.camera.connect(devUid);
                this.camera.start(0, viewAcc, viewPwd);
            }
        } else {
            devUid = this.camera.getUID();
            devName = this.camera.getName();
            viewPwd = this.camera.getPassword();
            viewAcc = "admin";
            // The existing session is stopped and reopened with this activity registered as
            // listener, so that later IO control replies reach receiveIOCtrlData; channel 0 is
            // started with the fixed admin account.
            this.camera.stop(0);
            this.camera.disconnect();
            this.camera.unregisterIOTCListener(this);
            this.camera.registerIOTCListener(this);
            this.camera.connect(devUid);
            this.camera.start(0, "admin", camera.getPassword());

        }

        if( this.camera != null ) {
            isCameraWifi = isCameraWifi();
            // On the camera's own Wi-Fi the phone's scan is used. Otherwise the camera is asked,
            // and refresh stays disabled until refreshWifiAdapter re-enables it when the reply
            // arrives.
            if( isCameraWifi ) {
                requestWifiScan();
            } else {
                this.camera.commandListWifiApReq();
                refreshButton.setEnabled(false);
            }
        }
    }

    /**
     * Posted 8000 ms after a successful set reply. It closes the session, maps push for devUid,
     * flags resetDevice, and opens NewMultiViewActivity before finishing this screen.
     */
    private Runnable setWifiSuccessRunnable = new Runnable() {
        public void run() {
            if(camera != null) {
                camera.stop(0);
                camera.disconnect();
                camera.unregisterIOTCListener(SetWiFiActivity.this);
            }
            Toast toast = Toast.makeText(SetWiFiActivity.this, getText(R.string.wifi_set_ok).toString(), Toast.LENGTH_SHORT);
            toast.show();
            GoogleFcmPush.mapping(SetWiFiActivity.this,devUid);

            loadingLayout.setVisibility(View.GONE);
            resetDevice=true;
            Intent intent = new Intent(SetWiFiActivity.this, NewMultiViewActivity.class);
            SetWiFiActivity.this.startActivity(intent);
            SetWiFiActivity.this.finish();
        }
    };

    /**
     * Posted 20000 ms after each set or list request. It runs only if no matching reply removed it
     * first, and it clears the busy state before showing the timeout dialog.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            settingWifi = false;
            loadingLayout.setVisibility(View.GONE);
            waitingForWifiList = false;
            refreshButton.setEnabled(true);
            Custom_Ok_Dialog customDialog = new Custom_Ok_Dialog(SetWiFiActivity.this,getText(R.string.txtTimeout).toString(),getText(R.string.ok).toString());
            customDialog.setCanceledOnTouchOutside(false);
            customDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            customDialog.show();
        }
    };

    /**
     * Posted 3000 ms after a refresh on the camera's Wi-Fi, then reads the phone's scan results
     * and clears the loading state.
     */
    private Runnable requestWifiListRunnable = new Runnable() {
        public void run() {
                requestWifiScan();
            settingWifi = false;
            loadingLayout.setVisibility(View.GONE);
            waitingForWifiList = false;
            refreshButton.setEnabled(true);
        }
    };

    /**
     * Called before every postDelayed of timeoutRunnable, so that at most one timeout is pending
     * at a time.
     */
    private void removeTimeoutCallbacks()
    {
        if( timeoutRunnable != null )
        {
            handler.removeCallbacks(timeoutRunnable);
        }
    }
    private OnClickListener connectClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            NewMultiViewActivity.noResetWiFi = false;
            // Both values are trimmed, so leading or trailing spaces never reach the camera, and a
            // password of only spaces counts as empty.
            ssid = ssidEdit.getText().toString().trim();
            ssidPassword = passwordEdit.getText().toString().trim();
            if( ssid.length() == 0 )
            {
                Custom_Ok_Dialog customDialog= new Custom_Ok_Dialog(SetWiFiActivity.this,getText(R.string.txt_select_Wifi).toString(),getText(R.string.ok).toString());
                customDialog.setCanceledOnTouchOutside(false);
                customDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                // 我身定制的
                // dialog弹出动画
                customDialog.show();
                return;
            }
            // An empty password does not send anything yet. The yes/no dialog reports back through
            // ok() or cancel() on this activity, which is registered as its listener first.
            if( ssidPassword.length() == 0 )
            {
                Custom_OkCancle_Dialog.SetDialogListener(SetWiFiActivity.this);
                Custom_OkCancle_Dialog mcustomDialog=new Custom_OkCancle_Dialog(SetWiFiActivity.this, getText(R.string.txtWifiPasswordInNeed).toString(), getText(R.string.btnYes).toString(), getText(R.string.btnNo).toString());
                mcustomDialog.setCanceledOnTouchOutside(false);
                mcustomDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);// 我身定制的
                // dialog弹出动画
                mcustomDialog.show();
            } else {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ssidEdit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                loadingLayout.setVisibility(View.VISIBLE);
                settingWifi = true;
                removeTimeoutCallbacks();
                handler.postDelayed(timeoutRunnable, 20000);

                // A picked row supplies its own mode and enctype. After a phone scan those are
                // both 0 (see getWifiList); with no pick the fixed values 1 and 6 are sent. The
                // SSID sent is always the edit text, even if it was typed over after picking.
                if(selectedWifiIndex > -1) {
                    SWifiAp wifi = m_wifiList.get(selectedWifiIndex);
                    if(camera != null) {
                        camera.commandSetWifiReq(ssid.getBytes(), ssidPassword.getBytes(), wifi.mode, wifi.enctype);
                    }
                } else {
                    if(camera != null) {
                        camera.commandSetWifiReq(ssid.getBytes(), ssidPassword.getBytes(), (byte) 1, (byte) 6);
                    }
                }

            }
        }
    };

    private OnClickListener seePasswordClickListener = new OnClickListener()
    {
        public void onClick(View v) {
            // Changing the transformation method can move the cursor, so its position is saved
            // here and restored at the end.
            int nSelection= passwordEdit.getSelectionStart();

            passwordVisible = !passwordVisible;
            if (passwordVisible)
            {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                seePasswordButton.setBackgroundResource(R.drawable.bt_see_n);
            } else
            {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                seePasswordButton.setBackgroundResource(R.drawable.bt_see_h);
            }

            passwordEdit.setSelection(nSelection);
        }
    };

    private OnClickListener refreshClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            if(camera != null) {
                // Reopens the session first if it dropped, using the same account and password as
                // onCreate.
                if(!camera.isSessionConnected())
                {
                    camera.connect(devUid);
                    camera.start(0, viewAcc, viewPwd);
                }
                if( isCameraWifi ) {
                    waitingForWifiList = true;
                    refreshButton.setEnabled(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    settingWifi = true;
                    // On the camera's Wi-Fi no timeout is posted; requestWifiListRunnable itself
                    // clears the loading view after 3 s.
                    handler.postDelayed(requestWifiListRunnable, 3000);
                }else {
                    camera.commandListWifiApReq();
                    Debug_Log.i("SetWiFiActivity", "==== clickrefreshWifi IOTYPE_USER_IPCAM_LISTWIFIAP_REQ send =====");

                    waitingForWifiList = true;
                    refreshButton.setEnabled(false);
                    loadingLayout.setVisibility(View.VISIBLE);
                    settingWifi = true;
                    removeTimeoutCallbacks();
                    handler.postDelayed(timeoutRunnable, 20000);
                }

            }
        }
    };

    /**
     * Created on the main thread, so replies forwarded from receiveIOCtrlData are handled on the
     * UI thread. msg.what carries the IO control type and the data bundle key holds the payload.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            switch(msg.what)
            {
                // wifi AP list response
                case 833:
                {
                    // The entry count is read as a little-endian int from the first 4 bytes; a
                    // shorter payload counts as 0.
                    int ap_count = data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : 0;
                    int nSize = SWifiAp.getTotalSize();

                    // Cleared before any check, so a failed reply leaves an empty list, which
                    // refreshWifiAdapter then shows.
                    m_wifiList.clear();

                    // 40 bytes is the 4-byte count plus the 36 bytes one entry needs, so anything
                    // shorter cannot hold even a single network.
                    if( ap_count <= 0 || data.length < 40 ){
                        Custom_Ok_Dialog customDialog= new Custom_Ok_Dialog(SetWiFiActivity.this,getText(R.string.tips_failed_get_wifilist).toString(),getText(R.string.ok).toString());
                        customDialog.setCanceledOnTouchOutside(false);
                        customDialog.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                        // 我身定制的
                        // dialog弹出动画
                        customDialog.show();

                    } else {
                        for(int i = 0; i < ap_count; i++)
                        {
                            // Entry i starts at nSize * i + 4; for i = 1 the SSID is at nSize + 4
                            // and the status at nSize + 39. Parsing stops at the first entry whose
                            // 36 bytes would run past the end, so a short payload yields fewer
                            // networks than ap_count.
                            if( (nSize * i + 4 + 36) > data.length )
                                break;
                            byte[] ssid = new byte[32];
                            System.arraycopy(data, nSize * i + 4, ssid, 0, ssid.length);
                            byte mode = data[nSize * i + 4 + 32];
                            byte enctype = data[nSize * i + 4 + 33];
                            byte signal = data[nSize * i + 4 + 34];
                            byte status = data[nSize * i + 4 + 35];

                            m_wifiList.add(new SWifiAp(ssid, mode, enctype, signal, status));
                            if( status >= 1 && status <= 4 )
                            {
                                hasEncryptedAp = true;
                                if(waitingForWifiList) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        if( !hasEncryptedAp )
                        {
                        }
                    }
                    // Only a refresh sets waitingForWifiList. The list requested in onCreate posts
                    // no timeout, so there is nothing here to undo for it.
                    if(waitingForWifiList) {
                        loadingLayout.setVisibility(View.GONE);
                        waitingForWifiList = false;
                        settingWifi = false;
                        removeTimeoutCallbacks();
                    }
                    refreshWifiAdapter();
                }
                break;

                // set wifi response
                case 835:
                {
                    byte[] param = new byte[4];
                    // A payload shorter than 4 bytes or a nonzero little-endian result code is
                    // ignored, so the pending timeout still fires and shows the timeout dialog.
                    if (data.length < param.length)
                        break;
                    System.arraycopy(data, 0, param, 0, param.length);
                    int resultCode = Packet.byteArrayToInt_Little(param);
                    if (resultCode != 0)
                        break;
                    removeTimeoutCallbacks();

                    Debug_Log.i("SetWiFiActivity", "==== dev_nickname ==== " + devName);

                    Bundle bundle2 = new Bundle();
                    bundle2.putString("ssid", ssid);
                    bundle2.putString("ssidpw", ssidPassword);
                    // The caller's db_id extra is passed back with the SSID and password,
                    // defaulting to 0 when the intent lacks it.
                    bundle2.putLong("db_id", getIntent().getLongExtra("db_id", 0));
                    Intent result = new Intent();
                    result.putExtras(bundle2);
                    setResult(RESULT_OK, result);

                    waitingForWifiList = false;
                    settingWifi = false;
                    // Success is acted on only after 8000 ms; onDestroy removes this callback if
                    // the screen closes first.
                    handler.postDelayed(setWifiSuccessRunnable, 8000);
                }
                break;
            }
        }
    };

    /**
     * getSSID returns the name in double quotes, so the first character is skipped and the next 7
     * are compared. For "HDSPCAM_01" in quotes, substring(1, 8) gives HDSPCAM and the result is
     * true; a name shorter than 8 characters gives false.
     */
    private boolean isCameraWifi() {
        String SSID = "";
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(mWifiManager != null) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String wifiIdentifier = "\"";
                SSID = wifiInfo.getSSID();
                if (SSID.length() >= (7+wifiIdentifier.length()))
                    SSID = SSID.substring(wifiIdentifier.length(),wifiIdentifier.length()+7);// try to get ssid name;
                else
                    SSID = "";
                if (SSID.equals("HDSPCAM"))
                    return true;
            }
        }
        return false;
    }
    /**
     * Fills m_wifiList from the phone's last scan results. If there are none, it falls back to
     * asking the camera and disables refresh until that reply arrives.
     */
    public List<ScanResult> getWifiList()
    {
        List<ScanResult> ssidList = new ArrayList<>();
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        m_wifiList.clear();
        if(scanResults!=null&&scanResults.size()>0) {
            Map<String, Integer> nameMap = new HashMap<>();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanResult = scanResults.get(i);
                String name = scanResult.SSID;
                // Networks with an empty SSID are skipped.
                if (name.isEmpty())
                    continue;  //过滤掉ssid为空的wifi
                // Entries are deduplicated by name plus capabilities, so two access points with
                // the same name and security show once, while the same name with different
                // security shows twice.
                String key=name+" "+scanResult.capabilities;
                if (!nameMap.containsKey(key)){
                    //加入name到map
                    nameMap.put(key,i);
                    byte[] ssid = name.getBytes();
                    // Only the name is known from a phone scan; mode, enctype, signal and status
                    // are all stored as 0.
                    m_wifiList.add(new SWifiAp(ssid, (byte)0, (byte)0, (byte)0, (byte)0));
                }
            }
            refreshWifiAdapter();
        } else {
            camera.commandListWifiApReq();
            refreshButton.setEnabled(false);
        }
        return ssidList;
    }

    private void requestWifiScan() {
        // From Android M on, scan results need location permission. Without it the permission is
        // requested with code 100, and the list is read later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            } else {
                getWifiList();
            }
        } else {
            getWifiList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 matches requestWifiScan, so the scan list is read for it; any other code asks
        // the camera for its list instead.
        if(requestCode==100){

            getWifiList();

        }else {
            camera.commandListWifiApReq();
            refreshButton.setEnabled(false);
        }
    }

    @SuppressWarnings({ "deprecation", "unused" })
    private void refreshWifiAdapter()
    {
        // wifiNames is rebuilt from m_wifiList with each SSID cut at its first zero byte; indices
        // stay equal, so a row position indexes both. A new adapter and click listener are
        // installed each time. A picked row is picked again by its name in the new list, or
        // dropped when the name is gone.
        String picked = selectedWifiIndex > -1 ? wifiNames[selectedWifiIndex] : null;
        // Reset before the rebuild, so a name missing from the new list leaves nothing picked.
        selectedWifiIndex = -1;
        wifiNames = new String[m_wifiList.size()];
        for(int i = 0; i < m_wifiList.size(); i++)
        {
            wifiNames[i] = bytesToString(m_wifiList.get(i).ssid);
            // Only the first equal name is taken. If "Home" was at index 3 and is now at index 0,
            // selectedWifiIndex becomes 0.
            if(selectedWifiIndex == -1 && wifiNames[i].equals(picked))
                selectedWifiIndex = i;
        }
        adapter = new NicnameAdapter(this);
        wifiListView.setAdapter(adapter);
        wifiListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedWifiIndex = position;
                ssidEdit.setText( wifiNames[selectedWifiIndex] );
                SWifiAp wifi = m_wifiList.get(selectedWifiIndex);
                Debug_Log.i("SetWiFiActivity","wifi mode = "+wifi.mode+" enctype = "+wifi.enctype+" signal = "+wifi.signal );
            }
        });
        // Refresh is re-enabled on every rebuild, which ends the disable set when the camera list
        // was requested.
        refreshButton.setEnabled(true);
    }

    private static String bytesToString(byte[] b)
    {
        // the name ends at the first zero byte, or at the end of the array
        int count=b.length;
        for(int i = 0; i < b.length; i++)
        {
            if( b[i] == 0 )
            {
                count = i;
                break;
            }
        }
        // Decoded with the platform default charset; bytes a, b, 0, c give "ab", and an array with
        // no zero byte is used whole.
        return new String(b, 0, count);
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isKeyFrame)
    {

    }

    /**
     * Shows one row per entry of wifiNames. It reads the activity's current array, so the array
     * must not be replaced without installing a new adapter.
     */
    public class NicnameAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        public NicnameAdapter(Context context)
        {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return wifiNames.length;
        }

        @Override
        public Object getItem(int position)
        {
            return wifiNames[position];
        }

        @Override
        public long getItemId(int position)
        {
            // Rows have no stable ids; each returns -1.
            return -1;
        }

        public class ViewHolder
        {
            public TextView Nickname;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewholder = null;

            // New rows are inflated and given a ViewHolder tag; recycled rows reuse the tagged
            // TextView instead of looking it up again.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_wifi_list, null);
                viewholder = new ViewHolder();

                viewholder.Nickname = (TextView) convertView.findViewById(R.id.txtName);

                convertView.setTag(viewholder);
            } else
            {
                viewholder = (ViewHolder) convertView.getTag();
            }

            if(viewholder != null)
            {
                viewholder.Nickname.setText(wifiNames[position]);
            }
            return convertView;
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode)
    {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
    {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
    {

        Debug_Log.i("SetWiFiActivity", "==== IOTYPE_USER_IPCAM_LISTWIFIAP_REQ send =====");

        // Only replies from the camera bound here are forwarded; any other camera this listener
        // sees is ignored.
        if( SetWiFiActivity.this.camera == camera ) {
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", avChannel);
            bundle.putByteArray("data", data);

            // Packs the reply into a message for the handler, with the IO control type as what and
            // the payload under data.
            Message msg = handler.obtainMessage();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount)
    {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frameType, byte[] header,boolean isKeyFrame, int codecId)
    {
    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int result) {
    }

    @Override
    public void retStartListen(Camera camera, int avChannel, Boolean result) {
    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int size, byte[] data) {
    }

    @Override
    public void ok() {
    }

    /**
     * Runs the same send path as a connect click with a non-empty password, so the empty password
     * is sent as it stands.
     */
    @Override
    public void cancel() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ssidEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        loadingLayout.setVisibility(View.VISIBLE);
        settingWifi = true;
        removeTimeoutCallbacks();
        handler.postDelayed(timeoutRunnable, 20000);

        if(selectedWifiIndex > -1) {
            SWifiAp wifi = m_wifiList.get(selectedWifiIndex);
            if(camera != null) {
                camera.commandSetWifiReq(ssid.getBytes(), ssidPassword.getBytes(), wifi.mode, wifi.enctype);
            }
        } else {
            if(camera != null) {
                camera.commandSetWifiReq(ssid.getBytes(), ssidPassword.getBytes(), (byte) 1, (byte) 6);
            }
        }
    }

    /**
     * Expects a picked row: both m_wifiList and wifiNames are read at selectedWifiIndex. It sends
     * the request, then returns the picked name to the caller and finishes at once, without
     * waiting for the reply.
     */
    public void ok(String str) {
        SWifiAp wifi = m_wifiList.get(selectedWifiIndex);
        if(camera != null) {
            camera.commandSetWifiReq(ssid.getBytes(), ssidPassword.getBytes(), wifi.mode, wifi.enctype);
        }
        Intent intent = new Intent();
        intent.putExtra("ssid", wifiNames[selectedWifiIndex]);
        SetWiFiActivity.this.setResult(RESULT_OK, intent);
        SetWiFiActivity.this.finish();
    }

    @Override
    protected void onDestroy()
    {
        // Dropping the pending timeout, success and rescan keeps them from acting after the screen
        // is gone.
        settingWifi = false;
        removeTimeoutCallbacks();
        handler.removeCallbacks(setWifiSuccessRunnable);
        handler.removeCallbacks(requestWifiListRunnable);
        if(camera != null)
        {
            Debug_Log.d("SetWiFiActivity", " ==== onDestroy ====");
            // Unregistering stops this destroyed activity from receiving further camera replies;
            // the session itself is left open here.
            camera.unregisterIOTCListener(SetWiFiActivity.this);
        }
        super.onDestroy();

    }

}
