/*
 * Drives the app's main screen: a two-page ViewPager with a grid of frames ready for design on the
 * left and a two-tab downloader on the right, whose lists MoreAsync fills through OnlineDatas.
 * onCreate finds the views and posts a delayed message so that getDatas builds the data and
 * adapters on the main thread. Tapping a downloader cell starts DownloadService with the chosen
 * frame, and the bound service reports back through onChanged and onCompleted, which update cell
 * labels and push finished frames onto the shared photoFramesDesigner list. On first run, six
 * built-in images are written to external storage on a worker thread, and MainRefreshHandler
 * carries UI updates from that thread and from the ad callback back to the main thread.
 */
package com.evroren.beautifulphotodesigner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.common.AppConnect;
import android.common.IUpdateListener;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroren.artphotodesigner.domain.PhotoFrame;
import com.evroren.beautifulphotodesigner.abstracts.DesignerLoadCompleted;
import com.evroren.beautifulphotodesigner.abstracts.OnDownloadData;
import com.evroren.beautifulphotodesigner.adapter.GridViewDesignerAdapter;
import com.evroren.beautifulphotodesigner.adapter.GridViewDownloaderAdapter;
import com.evroren.beautifulphotodesigner.adapter.ViewPagerAdapter;
import com.evroren.beautifulphotodesigner.database.DataBaseAdapter;
import com.evroren.beautifulphotodesigner.service.DownloadService;
import com.evroren.beautifulphotodesigner.service.ImageManager;
import com.evroren.beautifulphotodesigner.util.DataSet;
import com.evroren.beautifulphotodesigner.util.MyAD;
import com.evroren.beautifulphotodesigner.util.MyUtil;
import com.evroren.beautifulphotodesigner.util.OnlineDatas;
import com.mobclick.android.MobclickAgent;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnDownloadData so DownloadService can report progress and completion here, and
 * DesignerLoadCompleted so a finished frame load can replace the designer list.
 */
public class MainActivity extends Activity implements OnDownloadData,DesignerLoadCompleted
{
	/**
	 * Message codes for MainRefreshHandler: REFRESHUI triggers getDatas and REFRESHFIRSTIN
	 * refreshes the designer grid during the first-run save; the codes 12 and 13 used inline show
	 * and hide the ad layout.
	 */
	private final static int REFRESHUI = 5;
	private final static int REFRESHUICOMPLETED = 6;
	private final static int REFRESHFIRSTIN = 136;
	/**
	 * Request code passed to startActivityForResult when DesignerActivity is opened from the
	 * designer grid.
	 */
	private final static int REQUESTCODETODESIGNER = 135;
	/**
	 * All three handlers are instances of the same class, created in onCreate on the main thread,
	 * so handleMessage runs on the UI thread whichever thread calls sleep.
	 */
	private MainRefreshHandler uiRefreshHandler;
	private MainRefreshHandler refreshHandlerFirstIn;
	private Display display;
	private MyAD myAd = null;
	private RelativeLayout adLayout;
	private MainRefreshHandler adHandler;
	
	private TextView leftTextViewMain;
	private TextView rightTextViewMain;
	private TextView leftTextViewDownloader;
	private TextView rightTextViewDownloader;
	
	private TextView moreLeftTextView;
	private TextView moreRightTextView;
	
	/**
	 * Selection codes for changeTitleMainBg (1, 2) and changeTitleDownloaderBg (3, 4); each method
	 * does nothing for codes that are not its own.
	 */
	private static final int CHOOSELEFT = 1;
	private static final int CHOOSERIGHT = 2;
	private static final int CHOOSELEFTDOWNLOADER = 3;
	private static final int CHOOSERIGHTDOWNLOADER = 4;

	private LayoutInflater inflater;
	private ViewPager viewPager ; 
	private View viewLeft  ;
	private View viewRight  ;
	
	private GridView gridviewDesigner;
	private GridViewDesignerAdapter designerAdapter;
	
	private GridView gridviewLeftDownloader;
	private GridView gridviewRightDownloader;
	private GridViewDownloaderAdapter leftDownloaderAdapter;
	private GridViewDownloaderAdapter rightDownloaderAdapter;
	private RelativeLayout leftLayout;
	private RelativeLayout rightLayout;
	/**
	 * Holds the two inflated pages, designer first and downloader second; the order matches the
	 * ViewPager positions 0 and 1 used by the title listeners.
	 */
	private List<View> viewPagers = new ArrayList<View>();
	private ViewPagerAdapter viewPagerAdapter;
	
	
	private LinearLayout loadingLeft;
	private LinearLayout loadingRight;
	private RelativeLayout errorLeftLayout;
	private RelativeLayout errorRightLayout;
	private Button setLeftDownload;
	private Button refreshLeftDownload;
	private Button setRightDownload;
	private Button refreshRightDownload;

	private PopupWindow popWindow;

	private OnlineDatas onlineDatas;

	/**
	 * Static and public so other classes can read the frames ready for design; onCompleted inserts
	 * at index 0 and the first-run thread writes local paths into entries 0 to 5.
	 */
	public static List<PhotoFrame> photoFramesDesigner = new ArrayList<PhotoFrame>();
	private List<PhotoFrame> photoFramesLeftDownloader = new ArrayList<PhotoFrame>();
	private List<PhotoFrame> photoFramesRightDownloader = new ArrayList<PhotoFrame>();

	/**
	 * Stores the tapped designer grid position, which is also sent to DesignerActivity as
	 * photoFrameId.
	 */
	private int currentPhotoFrameId = 0;
	/**
	 * Per-tab guard against overlapping "more" requests: the click listener sets it before
	 * starting a MoreAsync and onPostExecute clears it; the scroll listeners read it to pick the
	 * footer text.
	 */
	private boolean isLeftLoading=false;
	private boolean isRightLoading=false;

	/**
	 * The same intent binds the service in onResume and carries frame extras to startService; each
	 * putExtras call overwrites the position, location and photoFrame keys.
	 */
	private Intent downloadIntent;//用于下载图片

	private DownloadService downloadService;//用于更新UI

	private DownloadService.MyBinder downloadBinder;//用于调用下载服务

	private ProgressDialog firstInProgressDialog;//第一次安装时的弹出的进度条

	//与下载服务的绑定
	private ServiceConnection downloadServiceConnection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			downloadService = null;
		}

		// Casts the binder to the service's own binder type to reach the DownloadService instance,
		// then registers this activity as its listener; that registration is what routes onChanged
		// and onCompleted here.
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			downloadBinder = (DownloadService.MyBinder) binder;
			downloadService = downloadBinder.getDownloadService();
			//设置监听
			downloadService.setOnDownLoad(MainActivity.this);
		}
	};
	/**
	 * Handed to Dalvik's VMRuntime in onCreate: a target heap utilization of 0.95 and a minimum
	 * heap of 10*1024*1024 = 10485760 bytes.
	 */
	private static final float TARGET_HEAP_UTILIZATION = 0.95f;
	private static final int CWJ_HEAP_SIZE =  10*1024*1024;

	/**
	 * The order of steps matters: getAllViews must run before the title and tab setters and the
	 * listener setup, which dereference those views. It must also run before REFRESHUI fires
	 * getDatas 500 ms later, which uses them too. Data loading goes through the handler, so it
	 * runs after onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//定义全屏参数
		int flag =WindowManager.LayoutParams.FLAG_FULLSCREEN;
		//获得窗口对象
		Window myWindow = this.getWindow();
		//设置Flag标识
		myWindow.setFlags(flag, flag);
		//设置应用程序名称
		MainActivity.this.setTitle("免费大头贴艺术照设计");
		setContentView(R.layout.main);

		uiRefreshHandler = new MainRefreshHandler(); //处理一般的UI更新
		
		refreshHandlerFirstIn=new MainRefreshHandler();//处理第一次进入时的UI更新
		
		adHandler = new MainRefreshHandler();//处理广告
	
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		VMRuntime.getRuntime().setMinimumHeapSize(CWJ_HEAP_SIZE);
		Log.e("test", "getTargetHeapUtilization=" + VMRuntime.getRuntime().getTargetHeapUtilization());
		downloadIntent = new Intent();
		downloadIntent.setAction("com.evroren.artphotodesigner.service.download");
		downloadIntent.setClass(MainActivity.this, DownloadService.class);
		// Every DataSet preference read and write in this class goes through this "dataset"
		// preferences file, including the first-run flag and the per-frame saved flags.
		DataSet.gameStateSP = getSharedPreferences("dataset", MODE_PRIVATE);
		
		//检测广告
		AppConnect.getInstance(this).update(
	          this,
	          new IUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus) {
					// Decides ad visibility. When a channel exists, the ad shows only if the
					// channel reports showing ads and the stored ad state is set; otherwise the
					// stored state alone decides. The result goes through adHandler as code 12
					// (show) or 13 (hide) after 10 ms, so the layout change happens on the main
					// thread.
					DataSet.isADExist = DataSet.getADState(DataSet.gameStateSP);
					if(DataSet.isChannelExist){
						//判断广告状态
						DataSet.isChannelOpened = AppConnect.getInstance(MainActivity.this).isShowAd();
						if(DataSet.isChannelOpened){
							if(DataSet.isADExist){
								//显示广告
								adHandler.sleep(10,12);
							}else{
								adHandler.sleep(10,13);
							}
						}
						else{
							adHandler.sleep(10,13);
						}
					}else{
						if(DataSet.isADExist){
							//显示广告
							adHandler.sleep(10,12);
						}else{
							adHandler.sleep(10,13);
						}
					}
					
					
					// A status of 0 from the update check opens the library's update dialog; every
					// other status is ignored.
					switch (updateStatus) {
					case 0: // has update 
						AppConnect.getInstance(MainActivity.this).showUpdateDialog(MainActivity.this);
						break;
					default:
						break;
					}
				}
	          });
		
		//第一次进入应用程序
		if(DataSet.getFirstIn(DataSet.gameStateSP)==true){
			//启动带消息循环的后台线程
			Thread looperThread=new Thread(new Runnable(){
				public void run() {
					// Looper.prepare gives this thread a message queue and Looper.loop blocks on
					// it, so the thread stays alive until that looper is quit.
					Looper.prepare();  
					Looper.loop();
				}
			});  
			looperThread.start();  
		} 

		getAllViews();//获得布局中的控件，此代码与界面布局的代码位置不能颠倒
		// Posts REFRESHUI after 500 ms; handleMessage then calls getDatas on the main thread.
		uiRefreshHandler.sleep(500, REFRESHUI);//处理UI
		changeTitleMainBg(CHOOSELEFT);
		changeTitleDownloaderBg(CHOOSELEFTDOWNLOADER);
		initViewsListener();
		//初始化textview的点击效果，放上“推荐”两个字
		MyUtil.initTextViewRecomemed(this);
	}


	/**
	 * Binding here and unbinding in onPause keeps the service listener attached only while the
	 * activity is in the foreground; BIND_AUTO_CREATE starts the service if it is not running.
	 */
	@Override
	protected void onResume()
	{
		MobclickAgent.onResume(this);
		super.onResume();
		//绑定下载服务
		bindService(downloadIntent, downloadServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause()
	{
		MobclickAgent.onPause(this);
		super.onPause();
		//解除绑定
		if (downloadServiceConnection != null)
		{
			unbindService(downloadServiceConnection);
		}
	}
/**
 * 初始化数据
 */
	private void getDatas()
	{
		// Runs from MainRefreshHandler on REFRESHUI, after getAllViews, because it touches the
		// loading overlays, the more footers and the grids. Screen size, the database adapter, the
		// cache path and the image manager are stored in static DataSet fields for other classes
		// to read.
		myAd = new MyAD(this, R.id.adlayout, 0);
		display = MainActivity.this.getWindowManager().getDefaultDisplay();
		DataSet.screenHeight = display.getHeight();
		DataSet.screenWidth = display.getWidth();
		DataSet.dataBaseAdapter = new DataBaseAdapter(MainActivity.this);
		DataSet.dataBaseAdapter.openDB();
		
		// The cache directory is <external storage>/designer/.designerCache; only the path string
		// is built here, and ImageManager receives it together with DataSet.cacheCount.
		File file = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/" + ".designerCache");
		DataSet.cachePath = file.getAbsolutePath();
		Log.e("cachePath", DataSet.cachePath);

		DataSet.imageManager = new ImageManager(MainActivity.this, DataSet.cachePath, DataSet.cacheCount);
		
		onlineDatas=new OnlineDatas(this);
		
		// Both branches show the two loading overlays and start page-1 loads for both tabs;
		// MoreAsync hides each overlay in onPostExecute because page is 1.
		if (DataSet.getFirstIn(DataSet.gameStateSP) == false)
		{//不是第一次进入
			loadingLeft.setVisibility(View.VISIBLE);
			loadingRight.setVisibility(View.VISIBLE);
			photoFramesDesigner = onlineDatas.getFrameFromFiles();
			new MoreAsync(moreLeftTextView,1,1, DataSet.downloadCount).execute("firstIn");
			new MoreAsync(moreRightTextView,2,1, DataSet.downloadCount).execute("firstIn");
		}else{//第一次进入安装
			loadingLeft.setVisibility(View.VISIBLE);
			loadingRight.setVisibility(View.VISIBLE);	
			photoFramesDesigner = onlineDatas.getFrameFromFiles();
			// On first run, fewer than six frames from local files means the built-in set is not
			// on disk yet. The six fixed entries are shown at once, and a worker thread writes
			// their images and fills entries 0 to 5 in place.
			if(photoFramesDesigner==null||photoFramesDesigner.size()<6){
				photoFramesDesigner=getFirstInDatas();
				Thread saveData=new Thread(new Runnable(){

					@Override
					public void run() {
						firstInSaveDatas();
						
					}
					
				});
				saveData.start();
			}
			new MoreAsync(moreLeftTextView,1,1, DataSet.downloadCount).execute("firstIn");
			new MoreAsync(moreRightTextView,2,1, DataSet.downloadCount).execute("firstIn");
		}
	
		// The null guards let the adapters below always receive a list object. The MoreAsync tasks
		// started above finish on the main thread after this method returns, so the adapters exist
		// by the time onPostExecute notifies them.
		if(photoFramesDesigner==null){
			photoFramesDesigner = new ArrayList<PhotoFrame>();
		}
		if(photoFramesLeftDownloader==null){
			photoFramesLeftDownloader = new ArrayList<PhotoFrame>();
		}
		if(photoFramesRightDownloader==null){
			photoFramesRightDownloader = new ArrayList<PhotoFrame>();
		}
		designerAdapter = new GridViewDesignerAdapter(this, photoFramesDesigner,gridviewDesigner);
		gridviewDesigner.setAdapter(designerAdapter);
		
		leftDownloaderAdapter = new GridViewDownloaderAdapter(this, gridviewLeftDownloader,photoFramesLeftDownloader);
		rightDownloaderAdapter = new GridViewDownloaderAdapter(this, gridviewRightDownloader,photoFramesRightDownloader);
		gridviewLeftDownloader.setAdapter(leftDownloaderAdapter);
		gridviewRightDownloader.setAdapter(rightDownloaderAdapter);
	}
	
/**
 * 获得主界面和下载界面中的控件，数据改变要在此处进行修改。
 */
	private void getAllViews()
	{
		//ViewPager及其上一级控件的加载
		inflater = LayoutInflater.from(this);
		//文字控件
		leftTextViewMain = (TextView) MainActivity.this.findViewById(R.id.textview_left_title_main);
		rightTextViewMain = (TextView) MainActivity.this.findViewById(R.id.textview_right_title_main);
		
		// The downloader grids, tabs, footers and error panels live inside viewRight and the
		// designer grid inside viewLeft, so they are looked up on those inflated views; only the
		// titles, the pager and the ad layout come from the activity layout.
		viewPager   = (ViewPager)  MainActivity.this.findViewById(R.id.viewpager_main); 
		viewLeft    = inflater.inflate(R.layout.designer, null); 
		viewRight    = inflater.inflate(R.layout.downloader, null); 
		viewPagers.add(viewLeft);  
		viewPagers.add(viewRight); 
		
        // Page 0 is the designer and page 1 the downloader; TextViewListener and onPageSelected
        // rely on this order.
        viewPagerAdapter = new ViewPagerAdapter(this, viewPagers);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(0);
		//ViewPager下级控件
		
		//设计器
		gridviewDesigner = (GridView) viewLeft.findViewById(R.id.gridview_designer);
		//左侧Downloader
		gridviewLeftDownloader = (GridView) viewRight.findViewById(R.id.gridview_left_downloader);
		//右侧Downloader
		gridviewRightDownloader = (GridView) viewRight.findViewById(R.id.gridview_right_downloader);
		leftTextViewDownloader = (TextView) viewRight.findViewById(R.id.textview_left_downloader);
		rightTextViewDownloader = (TextView) viewRight.findViewById(R.id.textview_right_downloader);
		moreLeftTextView=(TextView)viewRight.findViewById(R.id.left_more_downloader);
		moreRightTextView=(TextView)viewRight.findViewById(R.id.right_more_downloader);
		
		//下载器左右两侧的布局
		leftLayout = (RelativeLayout) viewRight.findViewById(R.id.layout_left_downloader);
		rightLayout = (RelativeLayout) viewRight.findViewById(R.id.layout_right_downloader);
		//广告控制层，是否显示
		adLayout = (RelativeLayout) MainActivity.this.findViewById(R.id.adlayout);
		
		loadingLeft=(LinearLayout)viewRight.findViewById(R.id.loading_left_layout);
		loadingRight=(LinearLayout)viewRight.findViewById(R.id.loading_right_layout);
		errorLeftLayout=(RelativeLayout)viewRight.findViewById(R.id.error_left_layout);
		setLeftDownload=(Button)viewRight.findViewById(R.id.set_left_download);
		refreshLeftDownload=(Button)viewRight.findViewById(R.id.refresh_left_download);
		errorRightLayout=(RelativeLayout)viewRight.findViewById(R.id.error_right_layout);
		setRightDownload=(Button)viewRight.findViewById(R.id.set_right_download);
		refreshRightDownload=(Button)viewRight.findViewById(R.id.refresh_right_download);
		
		// The error panels start hidden; MoreAsync shows one only when a page-1 load returns no
		// frames.
		errorLeftLayout.setVisibility(View.GONE);
		errorRightLayout.setVisibility(View.GONE);
		
	}

	/*
	 * 改变主界面标题的背景颜色
	 */
	private void changeTitleMainBg(int chooseId)
	{
		if (chooseId == CHOOSELEFT)
		{
			leftTextViewMain.setBackgroundResource(R.drawable.bg_choose_selected);
			rightTextViewMain.setBackgroundResource(R.drawable.bg_choose_unselected);
		}
		else if (chooseId == CHOOSERIGHT)
		{
			leftTextViewMain.setBackgroundResource(R.drawable.bg_choose_unselected);
			rightTextViewMain.setBackgroundResource(R.drawable.bg_choose_selected);
		}
	}
	/**
	 * 下载器的TextView选中状态切换
	 * @param chooseId
	 */
	private void changeTitleDownloaderBg(int chooseId)
	{
		// Besides the tab backgrounds, this swaps which tab's layout is visible, so only one
		// downloader grid shows at a time.
		if (chooseId == CHOOSELEFTDOWNLOADER)
		{
			leftTextViewDownloader.setBackgroundResource(R.drawable.bg_button_left_downloader_selected);
			rightTextViewDownloader.setBackgroundResource(R.drawable.bg_button_right_downloader_unselected);
			leftLayout.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.GONE);
		}
		else if (chooseId == CHOOSERIGHTDOWNLOADER)
		{
			leftTextViewDownloader.setBackgroundResource(R.drawable.bg_button_left_downloader_unselected);
			rightTextViewDownloader.setBackgroundResource(R.drawable.bg_button_right_downloader_selected);
			leftLayout.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
		}

	}
	//初始化所有控件的监听器
	private void initViewsListener()
	{
		//主界面
		TextViewListener listener=new TextViewListener();
		// A single TextViewListener serves the titles, the downloader tabs and both more footers,
		// dispatching on view id.
		leftTextViewMain.setOnClickListener(listener);
		rightTextViewMain.setOnClickListener(listener);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the title highlight in step with swipes: position 0 highlights the left
				// title, and any other position highlights the right one.
				if(position==0){
					changeTitleMainBg(CHOOSELEFT);
				}else{
					changeTitleMainBg(CHOOSERIGHT);
				}
			}
	
		});
		
		leftTextViewDownloader.setOnClickListener(listener);
		rightTextViewDownloader.setOnClickListener(listener);
		
		//设计器监听
		gridviewDesigner.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The frame is copied field by field into a new PhotoFrame and sent as a
				// Serializable extra along with its index; the result returns under
				// REQUESTCODETODESIGNER, and onActivityResult only defers to the superclass.
				currentPhotoFrameId = position;
				//新建一个intent，用于开启相应的界面
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, DesignerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("photoFrameId", currentPhotoFrameId);	
				PhotoFrame pf = new PhotoFrame();
				pf.setName(photoFramesDesigner.get(position).getName());
				pf.setAddTime(photoFramesDesigner.get(position).getAddTime());
				pf.setId(photoFramesDesigner.get(position).getId());
				pf.setDownloadCount(photoFramesDesigner.get(position).getDownloadCount());
				pf.setDownloadPath(photoFramesDesigner.get(position).getDownloadPath());
				pf.setLocalPath(photoFramesDesigner.get(position).getLocalPath());
				pf.setCachePath(photoFramesDesigner.get(position).getCachePath());
				pf.setSize(photoFramesDesigner.get(position).getSize());
				bundle.putSerializable("photoFrame", pf);
				intent.putExtras(bundle);
				//打开designer界面
				MainActivity.this.startActivityForResult(intent,REQUESTCODETODESIGNER);
			}
		});
		
		//监听左侧下载界面
		gridviewLeftDownloader.setOnScrollListener(new AbsListView.OnScrollListener(){
			private int state=0;

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//左侧手动加载
				
				if(firstVisibleItem+visibleItemCount>= totalItemCount&&totalItemCount>0){
					if (isLeftLoading) {
						moreLeftTextView.setText("正在加载....");
					} else {
						moreLeftTextView.setText("点击加载更多相框..");
					}
					if(moreLeftTextView.getVisibility()!=View.VISIBLE){
					    moreLeftTextView.setVisibility(View.VISIBLE);
					}
				}else{
				    moreLeftTextView.setVisibility(View.GONE);
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				state=scrollState;
				
			}
			});
		//监听右侧下载界面
		gridviewRightDownloader.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//右侧手动加载
				
				if(firstVisibleItem+visibleItemCount>= totalItemCount&&totalItemCount>0){
					
					if(isRightLoading){
						moreRightTextView.setText("正在加载....");
					}else{
						moreRightTextView.setText("点击加载更多相框..");
					}
					if(moreRightTextView.getVisibility()!=View.VISIBLE){
					    moreRightTextView.setVisibility(View.VISIBLE);
					}
				}else{
					moreRightTextView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			});
		
		// Both footers start hidden; the scroll listeners reveal them at the end of each list.
		moreRightTextView.setVisibility(View.GONE);
		moreLeftTextView.setVisibility(View.GONE);
		
		moreLeftTextView.setOnClickListener(listener);
		moreRightTextView.setOnClickListener(listener);
		moreLeftTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {//按下效果
				// Returning false leaves the event unconsumed, so the footer's click listener
				// still fires after this press highlight.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					moreLeftTextView.setBackgroundResource(R.color.grayText);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					moreLeftTextView.setBackgroundResource(R.color.whiteText);
				}
				return false;
			}
		});
		moreRightTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {//按下效果
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					moreRightTextView.setBackgroundResource(R.color.grayText);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					moreRightTextView.setBackgroundResource(R.color.whiteText);
				}
				return false;
			}
		});
		
		//监听左侧下载界面
		gridviewLeftDownloader.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A frame already marked saved in preferences is not downloaded again. Otherwise
				// the extras carry position 1 for the left tab, the grid index as location, and
				// the frame; onCompleted uses position and location to find this same list entry.
				if (DataSet.getIsFrameSaved(DataSet.gameStateSP,photoFramesLeftDownloader.get(position).getId())) {
					showToast("该相框已下载", Toast.LENGTH_SHORT);
				}  else {
					Bundle bundle = new Bundle();
					bundle.putInt("position", 1);
					bundle.putInt("location", position);
					bundle.putSerializable("photoFrame", photoFramesLeftDownloader.get(position));
					downloadIntent.putExtras(bundle);
					startService(downloadIntent);
				}
			}
		});
		//监听右侧下载界面
		gridviewRightDownloader.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Right-tab counterpart: position 2 routes onCompleted to
				// photoFramesRightDownloader.
				if (DataSet.getIsFrameSaved(DataSet.gameStateSP,photoFramesRightDownloader.get(position).getId())) {
					showToast("该相框已下载", Toast.LENGTH_SHORT);
				}else {
					Bundle bundle = new Bundle();
					bundle.putInt("position", 2);
					bundle.putInt("location", position);
					bundle.putSerializable("photoFrame", photoFramesRightDownloader.get(position));
					downloadIntent.putExtras(bundle);
					startService(downloadIntent);
				}
			}
		});
		
	    setLeftDownload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the system wireless settings so the user can enable a network before
				// pressing refresh.
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				
			}
	    	
	    });
		refreshLeftDownload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Retries page 1 of the left tab with the loading overlay showing; onPostExecute
				// hides the overlay and shows the error panel again if no frames arrive.
				loadingLeft.setVisibility(View.VISIBLE);
				errorLeftLayout.setVisibility(View.GONE);
				new MoreAsync(moreLeftTextView,1,1, DataSet.downloadCount).execute("firstIn");
			}
	    	
	    });
	    setRightDownload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				
			}
	    	
	    });
		refreshRightDownload.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				loadingRight.setVisibility(View.VISIBLE);
				errorRightLayout.setVisibility(View.GONE);
				new MoreAsync(moreRightTextView,2,1, DataSet.downloadCount).execute("firstIn");
			}
	    	
	    });
	}
	//监听点击事件
	class TextViewListener implements View.OnClickListener
	{
		private Context context;

		public void onClick(View v)
		{
			switch (v.getId())
			{

				case R.id.textview_left_title_main :
					viewPager.setCurrentItem(0);
					break;
				case R.id.textview_right_title_main :
					viewPager.setCurrentItem(1);
					break;
				case R.id.textview_left_downloader :
					changeTitleDownloaderBg(CHOOSELEFTDOWNLOADER);
					
					break;
				case R.id.textview_right_downloader :
					changeTitleDownloaderBg(CHOOSERIGHTDOWNLOADER);
					break;
				// The isLeftLoading check drops clicks while a request for this tab is running;
				// the flag is set before the task starts and cleared in its onPostExecute.
				case R.id.left_more_downloader:
					if (isLeftLoading) {
						break;
					}
					((TextView)v).setText("正在加载....");
					isLeftLoading=true;
					new MoreAsync(v, 1, DataSet.downloadCount).execute("more");
				    break;
				case R.id.right_more_downloader:
					if (isRightLoading) {
						break;
					}
					((TextView)v).setText("正在加载....");
					isRightLoading=true;
					new MoreAsync(v, 2, DataSet.downloadCount).execute("more");
				    break;
				default :
					break;
			}
		}
	}
	
	//用于从网络上获取图片的异步方法
	class MoreAsync extends AsyncTask<String, String, String>{
        /**
         * Results of doInBackground, read on the main thread in onPostExecute; null means the
         * request failed.
         */
        List<PhotoFrame> frames; 
        View v;
        /**
         * Type 1 is the left tab and 2 the right. count is the batch size for "more" requests;
         * page and size serve "firstIn" requests. The three-argument view constructor leaves page
         * at 0, so "more" results never touch the loading or error overlays.
         */
        int type=1;
        int count=1;
        int size=0;
        int page;
        /**
         * The mode string passed to execute, kept so onPostExecute can tell "more" from an initial
         * load.
         */
        String requestString;
		
        //手动更新
        public MoreAsync(View v,int type,int count){
        	this.v=v;
        	this.type=type;
        	this.count=count;
        }
		public MoreAsync(int type,int page,int size){
			this.page=page;
			this.type=type;
			this.size=size;
		}
		//重新请求网络
		public MoreAsync(View v,int type,int page,int size){
			this.page=page;
			this.type=type;
			this.size=size;
			this.v=v;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			String result=null;
			requestString=params[0];
			
			// For "more", the next page number comes from how many frames the tab already holds:
			// with 25 frames and count 10, (25 + 9) / 10 + 1 = 4; with exactly 20 frames it is 3.
			if (params[0].equals("more")) {
				if (type == 1) {
					int pageHot = (photoFramesLeftDownloader.size() + count - 1) / count + 1;

					// The left tab first reads count frames from the database, using the current
					// list size as the offset; a null or short result falls back to the online
					// source for pageHot.
					frames = new OnlineDatas(MainActivity.this).getFrameFromDatabase(1, photoFramesLeftDownloader.size(),count);
					if(frames==null||frames.size()<count){
						frames = new OnlineDatas(MainActivity.this).getFramesFromOnline(1, pageHot, count,0);
					}	
					
				} else {
					int pageNew = (photoFramesRightDownloader.size() + count - 1) / count + 1;
					frames = new OnlineDatas(MainActivity.this).getFramesFromOnline(2, pageNew, count,0);
				}	
				if(frames==null){
					result="false";
				}else{
					result="true";
				}
				
			} else {
				// Any mode other than "more" loads the page and size given to the constructor;
				// type 2 targets the right tab's source and any other type the left.
				if (type == 2) {
					frames = new OnlineDatas(MainActivity.this).getFramesFromOnline(2, page,size,0);
					if(frames==null){
						result="false";
					}else{
						result="true";
					}
				}else {
					frames = new OnlineDatas(MainActivity.this).getFramesFromOnline(1, page,size,0);
					if(frames==null){
						result="false";
					}else{
						result="true";
					}
				}
				
			}
			// Always "true" or "false" here, never null, so onPostExecute can call equals on it.
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the new frames are appended to the tab's list and its adapter is
			// notified.
			if (result.equals("true")) {
				if (type ==1) {
					if(frames!=null){
						for(int i=0;i<frames.size();i++){
							photoFramesLeftDownloader.add(frames.get(i));
						}
						leftDownloaderAdapter.notifyDataSetChanged();
					}
				} else {
					if(frames!=null){
						for(int i=0;i<frames.size();i++){
							photoFramesRightDownloader.add(frames.get(i));
						}	
					rightDownloaderAdapter.notifyDataSetChanged();
					}
				}
			}
			// The loading flag is cleared whether or not the load succeeded, which re-enables the
			// footer.
			if(type==1){
				isLeftLoading=false;
			}else{
				isRightLoading=false;
			}
			// For "more", success hides the footer and resets its prompt, while failure leaves it
			// visible with a retry message. For other modes the footer is hidden with the failure
			// text set, which the scroll listener overwrites whenever the footer reappears.
			if (requestString.equals("more")) {
				if(frames!=null){
					if (v != null) {
						// 成功获取图片
						v.setVisibility(View.GONE);
						((TextView) v).setText("点击加载更多相框..");
					}
				}else{
					if (v != null) {
						((TextView) v).setText("获取失败，请重试");
					}
				}
				
			} else {
				if (v != null) {
					v.setVisibility(View.GONE);
					((TextView) v).setText("获取失败，请重试");
				}
			}
			// The overlays are touched only for page 1, the initial or retried load: the spinner
			// is hidden, and the error panel follows whether frames is null.
			if(type==1&&page==1){
				loadingLeft.setVisibility(View.GONE);
			}else if(page==1&&type==2){
				loadingRight.setVisibility(View.GONE);
			}
			if(frames==null){
				if(page==1 && type==1){
					errorLeftLayout.setVisibility(View.VISIBLE);
				}else if(page==1 && type==2){
					errorRightLayout.setVisibility(View.VISIBLE);
				}
			}else{
				if(page==1 && type==1){
					errorLeftLayout.setVisibility(View.GONE);
				}else if(page==1 && type==2){
					errorRightLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 异步更新ui的函数（下载完成时调用）
	 * 
	 * @param frame
	 * @param filePath
	 * @param progress
	 * @param position
	 * @param location
	 */
	public void onCompleted(Object frame, String filePath, int progress, int position, int location)
	{
		// Called by DownloadService through the listener set in onServiceConnected. position picks
		// the tab (1 for left, anything else for right), location is the list index sent with the
		// request, and a progress of -1 marks failure.
		PhotoFrame photoFrame = (PhotoFrame) frame;
		photoFrame.setLocalPath(filePath);
		// The cell label is found by tag, frame id plus "content" (id 433 gives "433content"); it
		// stays null when that cell is not currently laid out, so each use below is null-checked.
		TextView textView = null;
		if (position == 1)
		{
			if(progress!=-1){
				showToast("下载完成,请到相框列表中选择", Toast.LENGTH_SHORT);
				
				// The download count is stored as a string, so it is parsed, incremented and
				// written back: "7" becomes "8".
				photoFramesLeftDownloader.get(location).setDownloadCount(""+(Integer.parseInt(photoFramesLeftDownloader.get(location).getDownloadCount())+1));
				leftDownloaderAdapter.notifyDataSetChanged();
			}
			//查找view控件
			
			textView= (TextView)gridviewLeftDownloader.findViewWithTag(photoFrame.getId() + "content");
			
		} 
		else
		{
			if(progress!=-1){
				showToast("下载完成,请到相框列表中选择", Toast.LENGTH_SHORT);
				photoFramesRightDownloader.get(location).setDownloadCount(""+(Integer.parseInt(photoFramesRightDownloader.get(location).getDownloadCount())+1));
				rightDownloaderAdapter.notifyDataSetChanged();
			}
			textView = (TextView)gridviewRightDownloader.findViewWithTag(photoFrame.getId() + "content");
		}
		if (progress != -1)
		{
			if (textView != null)
				textView.setText("已下载");
			// A finished frame goes to the front of the designer list only once: filePath "false"
			// means the image was not saved, and the saved flag stops a second insert.
			if (!filePath.equals("false")&&!DataSet.getIsFrameSaved(DataSet.gameStateSP, photoFrame.getId()))
			{
				photoFramesDesigner.add(0,photoFrame);
				designerAdapter.notifyDataSetChanged();
				DataSet.saveIsFrameSaved(DataSet.gameStateSP, photoFrame.getId(), true);
			}
			
		}
		else
		{
			// On failure the label is reset from progress text to the frame's download count.
			showToast("下载失败，请重试", Toast.LENGTH_SHORT);
			if (textView != null)
				textView.setText("下载次数：" + Integer.parseInt(photoFrame.getDownloadCount()));
		}

	}

	/**
	 * PopWindow浮层函数
	 */
	private int showPopWindow(View mview, PhotoFrame photoFrame, int type, int index)
	{
		// Shows a download/cancel popup anchored to a grid cell; type 1 or 2 selects the tab,
		// index the list entry, and the method returns index unchanged.
		int currentIndex = index;
		final int typeId = type;

		//创建一个浮层视图
		View view = inflater.inflate(R.layout.popwindow, null);
		
		
		
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.download_layout_pop);
		LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.cancel_layout_pop);
		ImageView bottomOne = (ImageView)view.findViewById(R.id.img_bottom_one_pop);
		ImageView topOne = (ImageView)view.findViewById(R.id.img_top_one_pop);
		ImageView imgDownload = (ImageView)view.findViewById(R.id.img_download_pop);
		ImageView imgCancel = (ImageView)view.findViewById(R.id.img_cancel_pop);

		//视图，宽，长
		popWindow = new PopupWindow(view, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		//点击外部区域可关闭
		popWindow.setOutsideTouchable(true);
		//根据条目位置决定向下或向上弹出
		if(type==1&&index<=gridviewLeftDownloader.getLastVisiblePosition()-2
		 ||type==2&&index<=gridviewRightDownloader.getLastVisiblePosition()-2)
		{
			// Opens below the cell when the index is at least two positions before the last
			// visible one (a last visible position of 11 allows indexes up to 9). Otherwise it
			// opens above, shifted up by twice the cell height minus 35, so 165 px for a 100 px
			// cell, with the arrow image swapped to match.
			popWindow.showAsDropDown(mview);
			topOne.setVisibility(View.VISIBLE);
			bottomOne.setVisibility(View.GONE);
		}
		else
		{
			popWindow.showAsDropDown(mview,0,-(mview.getHeight()*2-35));
			topOne.setVisibility(View.GONE);
			bottomOne.setVisibility(View.VISIBLE);
		}
		popWindow.setAnimationStyle(R.style.popAnimation);
		popWindow.update();
		popWindow.setTouchable(true);
		popWindow.setFocusable(true);
		
		// An ACTION_OUTSIDE touch on the content view dismisses the popup; returning false lets
		// other touch handling continue.
		popWindow.getContentView().setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE)
				{
					popWindow.dismiss();
				}
				return false;
			}
		});

		imgDownload.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				popWindow.dismiss();
				// Sends the same request as a direct grid tap, without the saved check.
				if (typeId == 1)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("position", 1);
					bundle.putInt("location", currentIndex);
					bundle.putSerializable("photoFrame", photoFramesLeftDownloader.get(currentIndex));
					downloadIntent.putExtras(bundle);
					startService(downloadIntent);
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putInt("position", 2);
					bundle.putInt("location", currentIndex);
					bundle.putSerializable("photoFrame", photoFramesRightDownloader.get(currentIndex));
					downloadIntent.putExtras(bundle);
					startService(downloadIntent);
				}
			}
		});
		//取消
		imgCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				popWindow.dismiss();
			}
		});
		return index;
	}
	//显示dialog
	private void showExitDialog(){
		String title = "温馨提示";
		String message = "确定退出吗？";
		String textLeftButton = "确定";
		String textRightButton = "取消";
		// Confirm finishes the activity; cancel only closes the dialog.
		AlertDialog exitDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
			.setPositiveButton(textLeftButton, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finish();
			}
			}).setNegativeButton(textRightButton, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create();
			exitDialog.show();
			Log.e("test","test");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed and replaced by the exit confirmation; other keys get default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			showExitDialog();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 将图片保存到SD卡，成功返回文件名（不含扩展名），失败返回"false"
	 *
	 * @param bitmap
	 * @return
	 */
	private String saveImage(Bitmap bitmap, String name,String ID,int change) {
		// Writes to <external storage>/designer/download. With change 0 the file is name&ID.png,
		// created or overwritten: name "10" with ID "433" gives 10&433.png and returns "10&433". A
		// positive change is appended to the name, and if that file exists the method recurses
		// with change+1, so change 1 with 101&433.png present tries 102&433.png. Unmounted storage
		// or any exception returns "false".
		String result;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File storageDir = android.os.Environment.getExternalStorageDirectory();
			String path = storageDir.getAbsolutePath() + "/designer/download";
			File dir = new File(path);
			if (!dir.exists()) {
				// mkdirs creates both the designer and download levels when they are missing.
				dir.mkdirs();
			}
			if(change==0){
				path = path + "/" + name +"&"+ID+".png";
			}else{
				path = path + "/" + name + change +"&"+ID+".png";
			}
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		
			OutputStream stream = null;
			try {

				File file = new File(path);
				if(change==0){
					if(file.exists()==false){
						file.createNewFile();
					}
					stream = new FileOutputStream(file);
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					bitmap.compress(format, 100, stream);
					stream.flush();
					stream.close();
					result=name+"&"+ID;
				}
				else {
					if(file.exists()==true)
					{
						result = saveImage(bitmap,name,ID,change+1);
				    }
					else
					{
						stream = new FileOutputStream(file);
						bitmap.compress(format, 100, stream);
						stream.flush();
						stream.close();
						result = name+change+"&"+ID;
					}
				}
			
			} catch (Exception e)
			{
				
				result = "false";
			
			}
			
			
		} else
		{
			result = "false";
		
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		AppConnect.getInstance(getApplicationContext()).getPushAd(172800000, 3600000);

		super.onDestroy();
		// Closes the database opened in getDatas; the null check covers the case where it was
		// never created.
		if (DataSet.dataBaseAdapter != null)
		{
			DataSet.dataBaseAdapter.closeDB();
		}

	}

	/**
	 * 异步更新UI，更新进度条
	 */
	public void onChanged(Object frame, String percent, final int position)
	{
		// Called by the service while a download runs; finds the tab's cell label by the same id
		// plus "content" tag as onCompleted and shows the percent, so "42" is displayed as 下载进度:
		// 42%.
		PhotoFrame photoFrame = (PhotoFrame) frame;
		TextView textView;
		if(position==1){
			  textView= (TextView)gridviewLeftDownloader.findViewWithTag(photoFrame.getId() + "content");
		}else{
			  textView= (TextView)gridviewRightDownloader.findViewWithTag(photoFrame.getId() + "content");
		}
		if (textView != null)
		{
			textView.setText("下载进度:  " + percent + "%");
		}
	}

	/**
	 * Left empty, so bitmap loads reported through this callback change nothing on this screen.
	 */
	public void onLoadCompleted(PhotoFrame photoFrame, Bitmap bitmap, String result)
	{
	}
                 
	//第一次安装时将内置相框图片保存到SD卡
	private void firstInSaveDatas()
	{
		// Runs on the worker thread started in getDatas. Each of the six built-in drawables is
		// decoded, saved through saveImage with change 0, recycled, and its path written into the
		// matching entry 0 to 5 of photoFramesDesigner, whose names and ids getFirstInDatas set
		// identically. Each step posts REFRESHFIRSTIN so the grid redraws on the main thread, and
		// marks the id saved so the downloader refuses it.
		PhotoFrame pf1 = new PhotoFrame();
		pf1.setName("10");
		pf1.setId("433");
		Bitmap b1=BitmapFactory.decodeResource(this.getResources() , R.drawable.img01);
		String name1 =saveImage(b1,pf1.getName(),pf1.getId(),0);
		// The bitmap is recycled as soon as its PNG is written, releasing its pixel memory before
		// the next image is decoded.
		b1.recycle();
		pf1.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +name1 + ".png");
		photoFramesDesigner.get(0).setLocalPath(pf1.getLocalPath());
		refreshHandlerFirstIn.sleep(10,REFRESHFIRSTIN);
		DataSet.saveIsFrameSaved(DataSet.gameStateSP,pf1.getId(), true);
		
		PhotoFrame pf2 = new PhotoFrame();
		pf2.setName("32");
		pf2.setId("456");
		Bitmap b2=BitmapFactory.decodeResource(this.getResources() , R.drawable.img02);
		String name2 =saveImage(b2,pf2.getName(),pf2.getId(),0);
		b2.recycle();
		pf2.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +name2 + ".png");
		DataSet.saveIsFrameSaved(DataSet.gameStateSP,pf2.getId(), true);
		photoFramesDesigner.get(1).setLocalPath(pf2.getLocalPath());
		refreshHandlerFirstIn.sleep(10,REFRESHFIRSTIN);
		
		PhotoFrame pf3 = new PhotoFrame();
		pf3.setName("29");
		pf3.setId("466");
		Bitmap b3=BitmapFactory.decodeResource(this.getResources() , R.drawable.img03);
		String name3 =saveImage(b3,pf3.getName(),pf3.getId(),0);
		b3.recycle();
		pf3.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +name3 + ".png");
		photoFramesDesigner.get(2).setLocalPath(pf3.getLocalPath());
		refreshHandlerFirstIn.sleep(10,REFRESHFIRSTIN);
		DataSet.saveIsFrameSaved(DataSet.gameStateSP,pf3.getId(), true);
		
		PhotoFrame pf4 = new PhotoFrame();
		pf4.setName("0");
		pf4.setId("604");
		Bitmap b4=BitmapFactory.decodeResource(this.getResources() , R.drawable.img04);
		String name4 =saveImage(b4,pf4.getName(),pf4.getId(),0);
		b4.recycle();
		pf4.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +name4 + ".png");
		photoFramesDesigner.get(3).setLocalPath(pf4.getLocalPath());
		refreshHandlerFirstIn.sleep(10,REFRESHFIRSTIN);
		DataSet.saveIsFrameSaved(DataSet.gameStateSP,pf4.getId(), true);
		
		PhotoFrame pf5 = new PhotoFrame();
		pf5.setName("48");
		pf5.setId("639");
		Bitmap b5=BitmapFactory.decodeResource(this.getResources() , R.drawable.img05);
		String name5 =saveImage(b5,pf5.getName(),pf5.getId(),0);
		b5.recycle();
		pf5.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +name5 + ".png");
		photoFramesDesigner.get(4).setLocalPath(pf5.getLocalPath());
		refreshHandlerFirstIn.sleep(10,REFRESHFIRSTIN);
		DataSet.saveIsFrameSaved(DataSet.gameStateSP,pf5.getId(), true);
		
		PhotoFrame pf6 = new PhotoFrame();
		pf6.setName("23");
		pf6.setId("702");
		Bitmap b6=BitmapFactory.decodeResource(this.getResources() , R.drawable.img06);
		String name6 =saveImage(b6,pf6.getName(),pf6.getId(),0);
		b6.recycle();
		pf6.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +name6 + ".png");
		photoFramesDesigner.get(5).setLocalPath(pf6.getLocalPath());
		refreshHandlerFirstIn.sleep(10,REFRESHFIRSTIN);
		DataSet.saveIsFrameSaved(DataSet.gameStateSP,pf6.getId(), true);
		
		// Cleared last, after all six files are written, so the next launch takes the
		// non-first-run branch in getDatas.
		DataSet.saveFirstIn(DataSet.gameStateSP,false);
	}
	//获得第一次进入的数据
	private List<PhotoFrame> getFirstInDatas(){
		// Builds the six built-in entries with local paths in the name&ID.png form that saveImage
		// writes with change 0; name "10" with id "433" points at
		// .../designer/download/10&433.png, so the grid can show each image once firstInSaveDatas
		// has written it.
		List<PhotoFrame> photoFrames=new ArrayList<PhotoFrame>();
		PhotoFrame pf1 = new PhotoFrame();
		pf1.setName("10");
		pf1.setId("433");
		pf1.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +pf1.getName()+"&"+pf1.getId() + ".png");
		photoFrames.add(pf1);
		
		PhotoFrame pf2 = new PhotoFrame();
		pf2.setName("32");
		pf2.setId("456");
		pf2.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" + pf2.getName()+"&"+pf2.getId() + ".png");
		photoFrames.add(pf2);
		
		PhotoFrame pf3 = new PhotoFrame();
		pf3.setName("29");
		pf3.setId("466");
		pf3.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +pf3.getName()+"&"+pf3.getId() + ".png");
		photoFrames.add(pf3);
		
		PhotoFrame pf4 = new PhotoFrame();
		pf4.setName("0");
		pf4.setId("604");
		pf4.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +pf4.getName()+"&"+pf4.getId() + ".png");
		photoFrames.add(pf4);
		
		PhotoFrame pf5 = new PhotoFrame();
		pf5.setName("48");
		pf5.setId("639");
		pf5.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +pf5.getName()+"&"+pf5.getId() + ".png");	
		photoFrames.add(pf5);
		
		PhotoFrame pf6 = new PhotoFrame();
		pf6.setName("23");
		pf6.setId("702");
		pf6.setLocalPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/designer/download/" +pf6.getName()+"&"+pf6.getId() + ".png");
		photoFrames.add(pf6);
		return photoFrames;
	}
	//显示提示
	public void showToast(String text,int duration){
		Toast.makeText(this, text, duration).show();
	}
	//处理界面刷新消息
	class MainRefreshHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// REFRESHFIRSTIN closes the first-run progress dialog once the designer list has at
			// least six entries, then clears the reference so later messages skip it.
			switch(msg.what){
			case REFRESHUI:
				MainActivity.this.getDatas();
				break;
			case REFRESHFIRSTIN:
				MainActivity.this.designerAdapter.notifyDataSetChanged();
				if(MainActivity.photoFramesDesigner!=null&&MainActivity.photoFramesDesigner.size()>=6){
					if(firstInProgressDialog!=null&&firstInProgressDialog.isShowing())
					{
						firstInProgressDialog.dismiss();
					}
					firstInProgressDialog=null;
				}
			    break;
			case 12:
				adLayout.setVisibility(View.VISIBLE);
				break;
			case 13:
				adLayout.setVisibility(View.GONE);
				break;
			}
		}
		/**
		 * Queues a message whose what code is id to be handled after delayMillis; the calling
		 * thread does not block.
		 */
		public void sleep(long delayMillis, int id) {
			this.removeMessages(0);
			this.sendMessageDelayed(this.obtainMessage(id), delayMillis);
		}
	}
	
	//从异步中获得完成后的数据
	@Override
	public void onLoadFramesCompleted(List<PhotoFrame> photoFrames, String result) {
		// Replaces the static list reference with the loaded frames and asks the designer adapter
		// to redraw.
		photoFramesDesigner=photoFrames;
		designerAdapter.notifyDataSetChanged();
	}
}
