/*
 * Lists devices found by a LAN search and lets the user pick one, scan a QR code or type a UID,
 * each leading to an add-device screen. onCreate starts the first search on a background thread;
 * when it returns, a message with what 100 reaches the handler, which calls initList on the main
 * thread to attach the adapter, unblock the back key, wire the refresh button and handle item
 * clicks. searchResults is the list the adapter reads, and every search rewrites it. Results from
 * the add, scan or manual screens come back through onActivityResult and are passed up to the
 * caller before this screen closes.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;
import com.tutk.kalay.camera.MyCamera;

import java.util.ArrayList;
import java.util.List;

public class LanSerchActivity extends Activity
{	
	/**
	 * Shared by the search threads, the handler and the adapter; each search clears it and refills
	 * it from the returned array.
	 */
	private List<FoundDevice> searchResults = new ArrayList<FoundDevice>();	
	/**
	 * Size of the first search's result, read by initList to decide whether to show the no-device
	 * dialog; refresh does not update it.
	 */
	private int foundCount = 0;

	private ListView listView;
	private ImageButton refreshButton;
	private SearchResultListAdapter adapter;
	
	private ImageButton backButton;
	private ImageButton qrCodeButton;
	private ImageButton manualButton;
	
	public static final int REQUEST_IMAGE = 2;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not branch on them.
	 */
	public static final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
	public static final int REQUEST_CODE_GETUID_BY_MANUAL = 1;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);     
    	
    	// The back key is ignored until initList runs after the first search; the on-screen back
    	// button still finishes at any time.
    	backKeyBlocked = true;  
    	
  	    setContentView(R.layout.lan_serch_activity);
    	
		listView = (ListView) findViewById(R.id.lv);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		qrCodeButton = (ImageButton) findViewById(R.id.btn_QRCode);
		manualButton = (ImageButton) findViewById(R.id.btn_manual);
		
		backButton.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		qrCodeButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(checkCameraPermission(LanSerchActivity.this))
				{
					startQrCodeScan();
				}
			}
		});
		
		manualButton.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{		
				Intent intent = new Intent();
			    Bundle bundle=new Bundle();	
			    // The caller's dev_tmptype extra, or 0 if absent, is passed on unchanged to
			    // AddDeviceActivity.
			    bundle.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));	
				intent.putExtras(bundle);
				intent.setClass(LanSerchActivity.this, AddDeviceActivity.class);
				startActivityForResult(intent,REQUEST_CODE_GETUID_BY_MANUAL);		
			}
		});	

        new Thread(new Runnable() 
        {			
       		@Override
       		public void run() 
       		{
    			searchResults.clear();	
    			
    			// Blocks until the LAN search returns. UID and IP are turned into Strings and
    			// trimmed, which also strips NUL padding, since trim removes every character up to
    			// U+0020 at either end.
    			st_LanSearchInfo[] arrLanSearch = Camera.SearchLAN();

    			// A null array and an empty array both count as nothing found.
    			if(arrLanSearch != null && arrLanSearch.length > 0)                                                                                                                                                                                                                                                                                                         
    			{					
    				for (st_LanSearchInfo lanSearchInfo : arrLanSearch) 
    				{
    					searchResults.add(new FoundDevice(new String(lanSearchInfo.UID).trim(), new String(lanSearchInfo.IP).trim(), lanSearchInfo.port));	
    				}
      
    				foundCount = arrLanSearch.length;
    			}
    			else
    			{
    				foundCount = 0;
    			}
    			
    			// search finished, build the list on the UI thread
    			handler.obtainMessage(100).sendToTarget();
       		}

		}).start();
    }
    
	/**
	 * Created while the activity is built on the main thread, so its messages and posted runnables
	 * run on the main thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			// A search that ends after the screen is gone has no window to show its list or dialog on.
			if(msg.what == 100 && !destroyed)
			{
				initList();
			}
		}
	};
	
	/**
	 * Read by onKeyDown; while true, key presses return false without reaching super.onKeyDown, so
	 * the default back handling does not run.
	 */
	private boolean backKeyBlocked = true;
	/**
	 * Set in onDestroy; a search that returns later leaves the screen alone.
	 */
	private boolean destroyed = false;
	
	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event ) {

		if(backKeyBlocked) {
			return false;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void initList()
	{
		adapter = new SearchResultListAdapter();
		listView.setAdapter(adapter);
		
		// The dialog shows only when the first search found nothing and InitCamActivity.CameraList
		// is empty; for example, foundCount 0 with 2 saved cameras shows just the empty list.
		if(foundCount == 0 && InitCamActivity.CameraList.size() == 0){
			Custom_Ok_Dialog ok_dlg = new Custom_Ok_Dialog(LanSerchActivity.this, LanSerchActivity.this.getText(R.string.no_find_dev_title).toString(), LanSerchActivity.this.getText(R.string.no_find_dev_tips1).toString() + "\n" + 
									LanSerchActivity.this.getText(R.string.no_find_dev_tips2).toString() + "\n" + 
									LanSerchActivity.this.getText(R.string.no_find_dev_tips3).toString() + "\n" + 
									LanSerchActivity.this.getText(R.string.no_find_dev_tips4).toString(), LanSerchActivity.this.getText(R.string.ok).toString());
	        ok_dlg.setCanceledOnTouchOutside(false);
            ok_dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
            ok_dlg.show();
		}
				
		backKeyBlocked = false;
		
		// The refresh button is wired only here, so tapping it does nothing before the first
		// search finishes.
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Stops repeated taps. The button is enabled again 1000 ms after the search's result
				// is shown, through the handler.
				refreshButton.setEnabled(false);
				
				// The search blocks on the network, so it runs off the main thread; the list is
				// rebuilt on the main thread once it returns.
				new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						final st_LanSearchInfo[] arrLanSearch = Camera.SearchLAN();
						handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								if(destroyed)
								{
									return;
								}
       			searchResults.clear();	
       			

       			// Unlike the first search, an empty result here leaves foundCount untouched, and
       			// the dialog depends only on InitCamActivity.CameraList being empty.
       			if(arrLanSearch != null && arrLanSearch.length > 0)
       			{					
       				for (st_LanSearchInfo lanSearchInfo : arrLanSearch) 
       				{
       					searchResults.add(new FoundDevice(new String(lanSearchInfo.UID).trim(), new String(lanSearchInfo.IP).trim(), lanSearchInfo.port));	
       				}
       			}
       			else
       			{
       				if(InitCamActivity.CameraList.size() == 0 ) {
						Custom_Ok_Dialog ok_dlg = new Custom_Ok_Dialog(LanSerchActivity.this, LanSerchActivity.this.getText(R.string.no_find_dev_title).toString(), LanSerchActivity.this.getText(R.string.no_find_dev_tips1).toString() + "\n" + 
												LanSerchActivity.this.getText(R.string.no_find_dev_tips2).toString() + "\n" + 
												LanSerchActivity.this.getText(R.string.no_find_dev_tips3).toString() + "\n" + 
												LanSerchActivity.this.getText(R.string.no_find_dev_tips4).toString(), LanSerchActivity.this.getText(R.string.ok).toString());
					    ok_dlg.setCanceledOnTouchOutside(false);
			            ok_dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
			            ok_dlg.show();
       				}
       			}
       			// Tells the list view the shared list was refilled so it redraws every row.
       			adapter.notifyDataSetChanged();
				
				handler.postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						refreshButton.setEnabled(true);
					}
				}, 1000);
							}
						});
					}
				}).start();
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The position indexes searchResults directly, matching the adapter, since getItem
				// reads the same list.
				FoundDevice data = searchResults.get(position);
				
				boolean isDeviceDuplicated = false;		
				// Duplicates are checked against NewMultiViewActivity.CameraList by UID, ignoring
				// case, so abc and ABC count as the same device.
				for(MyCamera camera : NewMultiViewActivity.CameraList) 
				{
					if(data.uid.equalsIgnoreCase(camera.getUID())) 
					{
						isDeviceDuplicated = true;
						break;
					}
				}
				
				if(isDeviceDuplicated) 
				{
 					Toast t = Toast.makeText(LanSerchActivity.this, getText(R.string.txt_add_camera_duplicated), Toast.LENGTH_SHORT);
 					t.setGravity(Gravity.CENTER, 0, 0);
 					t.show();
				}
				else
				{
					Intent intent =new Intent();
					
					Bundle bundle=new Bundle();
					bundle.putString("uid", data.uid);
					bundle.putInt("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
					intent.putExtras(bundle);					
					intent.setClass(LanSerchActivity.this, AddDeviceActivity.class);
					// Uses request code 101; its result comes back through onActivityResult like
					// the scan and manual ones.
					startActivityForResult(intent,101);
				}
			}
		});
	}
	
	/**
	 * Row index that isEnabled turns off; -1 matches no row, so every row keeps the adapter's
	 * default.
	 */
	private int disabledPosition = -1;
	private class SearchResultListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return searchResults.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// The row position doubles as the id, so an id only holds until the list is refilled.
			return position;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			if(position == disabledPosition)
			{
				return false;
			}
			else
			{
				return super.isEnabled(position);
			}
		}
		
		public final class ViewHolder 
		{
			public TextView uid;
			public TextView ip;
		}

		@Override  
		public View getView(int position, View convertView, ViewGroup parent)
		{
			FoundDevice data = (FoundDevice)getItem(position);
			ViewHolder holder;
			
			// A non-null convertView is a recycled row; its ViewHolder tag saves repeated
			// findViewById calls.
			if(convertView == null)
			{
				convertView = View.inflate(getApplicationContext(), R.layout.search_device_result, null);
				holder = new ViewHolder();
				holder.uid = (TextView) convertView.findViewById(R.id.uid);
				holder.ip = (TextView) convertView.findViewById(R.id.ip);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.uid.setText(data.uid);
			holder.ip.setText(data.ip);
			
			// Enabled state and black text are set on every bind, so a recycled row looks the same
			// as a new one.
			holder.uid.setEnabled(true);
			holder.ip.setEnabled(true);
			holder.uid.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.black));
			holder.ip.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.black));
			
			return convertView;
		}
	}
	
	private class FoundDevice
	{
		public String uid;
		public String ip;
		
		public FoundDevice(String uid, String ip, int port)
		{
			this.uid = uid;
			this.ip = ip;
		}
	}
	
	private void startQrCodeScan()
	{
		Intent intent = new Intent();
	
		// Sent as a plain extra rather than through a Bundle as on the manual path; both end up in
		// the target intent's extras.
		intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));	
		intent.setClass(LanSerchActivity.this, qr_codeActivity.class);
		startActivityForResult(intent,REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
	}
	
	private boolean checkCameraPermission(Activity context)
	{
		int result = 1;    //default all permission granted, for android versions < 6.0
		if(android.os.Build.VERSION.SDK_INT >= 23)
		{
			// Written fully qualified because this package's own Manifest class would otherwise
			// shadow android.Manifest. Request code 100 is the one onRequestPermissionsResult
			// handles.
			result = getPermission(context, android.Manifest.permission.CAMERA, 100)?1:0;
		}
		
		return result==0?false:true;
	}
	
	/**
	 * Returns true only if the permission is already granted; otherwise it starts the system
	 * request and returns false, and the answer arrives later in onRequestPermissionsResult. The
	 * context must be an Activity, or the cast throws ClassCastException.
	 */
	public static boolean getPermission(final Context context, final String permission, final int requestCode)
    {
    	boolean result = true;
    	
    	int permissionCheck = ContextCompat.checkSelfPermission(context,permission);
    	if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    	{
    		ActivityCompat.requestPermissions((Activity)context, new String[]{permission}, requestCode);      		
    		
    		result = false;
    	}
    	
    	return result;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) 
	{
		// An empty grantResults does nothing. For code 100, a grant starts the scan that the
		// button tap deferred, and a denial shows a toast.
		if(grantResults.length > 0)
		{
			switch(requestCode)
			{
			case 100:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startQrCodeScan();
				}
				else
				{
					Toast.makeText(this, getText(R.string.txt_permission), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A duplicated QR result is passed up with an empty intent, and this screen closes.
		if(resultCode == NewMultiViewActivity.RESULT_QR_DUPLICATED )
		{
			setResult(NewMultiViewActivity.RESULT_QR_DUPLICATED, new Intent()); 
			finish();	
		}
		else
		{
			// Any other result carrying data, whatever its request code or resultCode, is
			// forwarded as RESULT_OK with the same extras; a result with no data leaves this
			// screen open.
			if(data != null)
			{
				Bundle bundle = data.getExtras();
				Intent intent = new Intent();
				intent.putExtras(bundle);
	
				setResult(RESULT_OK, intent); 
				finish();		
			}
		}	
	}
	
	@Override
    protected void onDestroy() 
	{
		destroyed = true;
        super.onDestroy(); 
    }
}
