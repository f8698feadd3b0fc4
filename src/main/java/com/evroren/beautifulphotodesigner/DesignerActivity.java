/*
 * Builds a framed photo in three pages: the POPSTEPTWO page picks a frame from a gallery and gets
 * a photo from the image picker or the camera, the POPSTEPTHREE page edits the photo under the
 * frame in a custom view, and the POPSTEPFOUR page shows the finished picture for wallpaper,
 * saving or sharing. changePop switches pages by toggling three layouts and records the page in
 * currentPopedId, which the Back key also reads. onActivityResult decodes the returned photo and
 * the chosen frame, hands both to the editing view, and opens the editor only when both decoded.
 * Bitmaps are recycled as pages are left. The frame list may be reloaded through a Handler while a
 * progress dialog shows. Save, share and wallpaper run on worker threads that report through
 * showToast.
 */
package com.evroren.beautifulphotodesigner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.common.AppConnect;
import android.common.UpdatePointsLinstener;
import android.common.appoffer.PointHelper;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evroren.artphotodesigner.domain.MyGallery;
import com.evroren.artphotodesigner.domain.PhotoFrame;
import com.evroren.artphotodesigner.view.MyView;
import com.evroren.beautifulphotodesigner.adapter.StepTwoImageAdapter;
import com.evroren.beautifulphotodesigner.database.DataBaseAdapter;
import com.evroren.beautifulphotodesigner.service.ImageManager;
import com.evroren.beautifulphotodesigner.util.DataSet;
import com.evroren.beautifulphotodesigner.util.MyAD;
import com.evroren.beautifulphotodesigner.util.MyUtil;
import com.evroren.beautifulphotodesigner.util.OnlineDatas;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DesignerActivity extends Activity {

    /**
     * Request codes given to startActivityForResult; onActivityResult uses them to tell a picked
     * image (1000) from a camera shot (1001).
     */
    private static final int FROMLOCALSTEPTWO = 1000;
    private static final int FROMCAMERALSTEPTWO = 1001;

    /**
     * Page ids for changePop and currentPopedId: POPSTEPTWO is frame choice, POPSTEPTHREE photo
     * editing, POPSTEPFOUR the finished picture.
     */
    private static final int POPSTEPTWO = 100;
    private static final int POPSTEPTHREE = 101;
    private static final int POPSTEPFOUR = 102;

    /**
     * Message codes for RefreshHandler: REFRESHNULL reloads the frame list, REFRESHCOMPLETED
     * dismisses the progress dialog.
     */
    private static final int REFRESHNULL = 38;
    private static final int REFRESHCOMPLETED = 39;
    /**
     * StepOne的相框选择*
     */
    private MyGallery myGallery;
    private StepTwoImageAdapter galleryStepTwoAdapter;
    private Button leftButtonStepTwo;
    private Button rightButtonStepTwo;
    private Button backStepTwo;
    /**
     * StepTwo的图片编辑及效果查看*
     */
    private MyView myView;
    private Button imgScaleDown;
    private Button imgScaleUp;
    private Button imgRotateLeft;
    private Button imgRotateRight;
    private Button imgReset;
    private Button imgSave;
    /**
     * StepThree的作品分享和保存*
     */
    private ImageView showBitmap;
    private Button setWallpaperStepFour;
    private Button saveButtonStepFour;
    private Button shareButtonStepFour;
    private Button backStepThree;
    private Button backStepFour;
    /**
     * 相关数据对象*
     */
    // 相框列表
    public List<PhotoFrame> photoFramesDesigner = new ArrayList<>();
    // 头像或者jpg图片的获取
    private Bitmap currentDesignPhoto = null;
    // 当前相框
    private Bitmap currentFrame;
    // 当前选择的相框ID
    private int currentPhotoFrameId = 0;
    // 制作好的最终成品图片，供后期设置壁纸，保存，分享等用
    private Bitmap designedPhotoForSave = null;
    // 当前的pop页面
    private int currentPopedId = POPSTEPTWO;
    // 当前积分
    private int currentMoney = 0;
    // 相机拍照输出的uri
    private Uri photoUri;

    private LayoutInflater inflater;
    // 刷新进度条
    private ProgressDialog refreshProgressDialog;
    /**
     * Created in onCreate on the main thread, so its messages run on the main looper; getAllDatas
     * uses it to run the frame reload only after onCreate returns.
     */
    private RefreshHandler refreshHandler;

    // 各步骤的Views
    private View viewStepTwo;
    private View viewStepThree;
    private View viewStepFour;

    /**
     * Set after the finished picture is written, so a second save only reports it and share reuses
     * savedName; changePop clears it on every page switch, so a picture reached again after
     * editing is saved as a new file.
     */
    private boolean isSaved = false;
    /**
     * Base file name, without .png, from the last successful save through the save button; share
     * builds its path from it while isSaved is true.
     */
    private String savedName = "";

    // 广告和积分墙布局
    private MyAD myAd;
    private RelativeLayout adLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView, so the layout is inflated into a
        // full-screen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle("艺术照制作");

        setContentView(R.layout.design);
        // The handler must exist before getAllDatas, which may post a reload through it.
        refreshHandler = new RefreshHandler();
        // 取得数据保存类对象
        DataSet.gameStateSP = getSharedPreferences("dataset",
                MainActivity.MODE_PRIVATE);

        // 获取从上一级获得的选中相框ID
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the first frame is preselected; otherwise photoFrameId serves both as the
        // gallery selection and as the index into photoFramesDesigner.
        if (bundle == null) {
            currentPhotoFrameId = 0;
        } else {
            currentPhotoFrameId = bundle.getInt("photoFrameId", 0);
        }

        // getAllViews must run first: getAllDatas binds the adapter to myGallery, and
        // initViewsListener attaches listeners to the buttons it looks up.
        this.getAllViews();
        this.getAllDatas();
        // 显示步骤一
        this.changePop(POPSTEPTWO);
        this.initViewsListener();

        MyUtil.initTextViewRecomemed(this);
    }

    @Override
    protected void onResume() {
        // Paired with MobclickAgent.onPause in onPause; both are called before the superclass
        // method.
        MobclickAgent.onResume(this);
        super.onResume();
        // initAdState needs adLayout, which getAllViews finds during onCreate, before any
        // onResume.
        initAdState();
    }

    // 初始化广告状态，在onResume里面调用
    private void initAdState() {
        // Because isChannelExist is set true just below, the outcome is: ad layout visible only
        // when AppConnect reports ads are shown and the stored AD state is true, hidden otherwise.
        DataSet.isADExist = DataSet.getADState(DataSet.gameStateSP);
        DataSet.isChannelExist = true;
        if (DataSet.isChannelExist) {
            DataSet.isChannelOpened = AppConnect.getInstance(this).isShowAd();
            if (DataSet.isChannelOpened) {
                if (DataSet.isADExist) {
                    adLayout.setVisibility(View.VISIBLE);
                } else {
                    adLayout.setVisibility(View.GONE);
                }
            } else {
                adLayout.setVisibility(View.GONE);
            }
        } else {
            if (DataSet.isADExist) {
                adLayout.setVisibility(View.VISIBLE);
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false only when a channel exists and AppConnect reports ads off; as a side effect it
     * refreshes DataSet.isChannelOpened.
     */
    private boolean getChannelState() {
        boolean showAds = true;
        if (DataSet.isChannelExist) {
            DataSet.isChannelOpened = AppConnect.getInstance(this).isShowAd();
            if (!DataSet.isChannelOpened) {
                showAds = false;
            }
        }
        return showAds;
    }

    /**
     * brief: 从相关数据类中得到数据
     */
    private void getAllDatas() {
        // 初始化广告栏
        myAd = new MyAD(this, R.id.adlayout, 0);

        // 取得数据保存类对象
        DataSet.gameStateSP = getSharedPreferences("dataset",
                MainActivity.MODE_PRIVATE);

        // 获取屏幕信息
        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        // Screen size goes into static DataSet fields that other classes read.
        DataSet.screenHeight = d.getHeight();
        DataSet.screenWidth = d.getWidth();

        // 初始化图片管理器
        DataSet.imageManager = new ImageManager(this, DataSet.cachePath,
                DataSet.cacheCount);

        // 初始化数据库接口并打开数据库
        DataSet.dataBaseAdapter = new DataBaseAdapter(this);
        DataSet.dataBaseAdapter.openDB();

        myAd.initAd();

        // Takes MainActivity's static list by reference; only when that is null are the frames
        // read from files.
        photoFramesDesigner = MainActivity.photoFramesDesigner;
        if (photoFramesDesigner == null) {
            photoFramesDesigner = new OnlineDatas(this).getFrameFromFiles();
        }
        // 初始化数据
        if ((photoFramesDesigner == null)
                || (photoFramesDesigner.size() == 0)) {
            // With no frames, the reload is posted 10 ms ahead and the dialog is shown right
            // after; both run on the main thread, so the message cannot be handled before this
            // method returns and the dialog exists when REFRESHCOMPLETED dismisses it.
            refreshHandler.sleep(10, REFRESHNULL);
            // 显示等待框
            refreshProgressDialog = ProgressDialog.show(DesignerActivity.this, null,
                    "正在更新数据。。。");
        } else {
            // The adapter also receives the gallery; the selection is then restored from
            // currentPhotoFrameId so the frame passed in the intent is shown first.
            galleryStepTwoAdapter = new StepTwoImageAdapter(this,
                    photoFramesDesigner, myGallery);
            myGallery.setAdapter(galleryStepTwoAdapter);
            // 设置默认选中项目
            myGallery.setSelection(currentPhotoFrameId);
        }

    }

    /**
     * brief: 取得各个pop页面及其中的控件
     */
    private void getAllViews() {
        inflater = LayoutInflater.from(this);
        // 取得各个pop对象
        viewStepTwo = findViewById(R.id.layout_step_two);
        viewStepThree = findViewById(R.id.layout_step_three);
        viewStepFour = findViewById(R.id.layout_step_four);

        /** StepTwo **/
        myGallery = (MyGallery) findViewById(R.id.gallery_steptwo);
        // Each button id is resolved inside its own page layout: viewStepTwo, viewStepThree or
        // viewStepFour.
        backStepTwo = (Button) viewStepTwo.findViewById(R.id.back_step_two);
        leftButtonStepTwo = (Button) viewStepTwo
                .findViewById(R.id.button_left_steptwo);
        rightButtonStepTwo = (Button) viewStepTwo
                .findViewById(R.id.button_right_steptwo);
        /** StepThree **/
        backStepThree = (Button) viewStepThree
                .findViewById(R.id.back_step_three);
        myView = (MyView) viewStepThree.findViewById(R.id.myview_stepthree);
        imgScaleDown = (Button) viewStepThree
                .findViewById(R.id.scale_down_stepthree);
        imgScaleUp = (Button) viewStepThree
                .findViewById(R.id.scale_up_stepthree);
        imgRotateLeft = (Button) viewStepThree
                .findViewById(R.id.rotate_left_stepthree);
        imgRotateRight = (Button) viewStepThree
                .findViewById(R.id.rotate_right_stepthree);
        imgReset = (Button) viewStepThree.findViewById(R.id.reset_stepthree);
        imgSave = (Button) viewStepThree.findViewById(R.id.save_stepthree);
        /** StepFour **/
        backStepFour = (Button) viewStepFour.findViewById(R.id.back_step_four);
        showBitmap = (ImageView) viewStepFour
                .findViewById(R.id.bitmap_stepfour);
        setWallpaperStepFour = (Button) viewStepFour
                .findViewById(R.id.button_left_stepfour);
        saveButtonStepFour = (Button) viewStepFour
                .findViewById(R.id.button_middle_stepfour);
        shareButtonStepFour = (Button) viewStepFour
                .findViewById(R.id.button_right_stepfour);

        // 广告和积分墙布局
        adLayout = (RelativeLayout) findViewById(R.id.adlayout);
    }

    /**
     * brief: 给各个控件添加各自的监听器
     */
    private void initViewsListener() {
        // 记录gallery中选中的相框
        myGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The selected position becomes the index that onActivityResult uses to pick the
                // frame bitmap and that save and share use for the file name.
                currentPhotoFrameId = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 设置默认选择的项目为第一个
                currentPhotoFrameId = 0;
            }
        });

        // Each button gets its own ButtonListener, which dispatches on the view id, so one class
        // serves all of them.
        leftButtonStepTwo.setOnClickListener(new ButtonListener());
        rightButtonStepTwo.setOnClickListener(new ButtonListener());
        backStepTwo.setOnClickListener(new ButtonListener());
        backStepThree.setOnClickListener(new ButtonListener());
        backStepFour.setOnClickListener(new ButtonListener());

        setWallpaperStepFour.setOnClickListener(new ButtonListener());
        saveButtonStepFour.setOnClickListener(new ButtonListener());
        shareButtonStepFour.setOnClickListener(new ButtonListener());

        imgScaleDown.setOnClickListener(new ImageViewListener());
        imgScaleUp.setOnClickListener(new ImageViewListener());
        imgRotateLeft.setOnClickListener(new ImageViewListener());
        // A long press on a rotate button calls the view's long-rotate method; a plain click goes
        // through ImageViewListener.
        imgRotateLeft.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                myView.rotateLeftLong();
                return true;
            }
        });
        imgRotateRight.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                myView.rotateRightLong();

                return true;
            }
        });
        imgRotateRight.setOnClickListener(new ImageViewListener());
        imgReset.setOnClickListener(new ImageViewListener());
        imgSave.setOnClickListener(new ImageViewListener());
    }

    /**
     * brief: 负责各个pop页面之间的切换 params: popId: 类型为int，代表要切换的pop的ID
     */

    private void changePop(int popId) {
        // Every switch clears isSaved, so the save and share buttons write a fresh file after any
        // return to the editor.
        isSaved = false;
        currentPopedId = popId;
        if (popId == POPSTEPTWO) {
            viewStepTwo.setVisibility(View.VISIBLE);
            viewStepThree.setVisibility(View.GONE);
            viewStepFour.setVisibility(View.GONE);
        } else if (popId == POPSTEPTHREE) {
            viewStepTwo.setVisibility(View.GONE);
            viewStepThree.setVisibility(View.VISIBLE);
            viewStepFour.setVisibility(View.GONE);
            // 每次切换到图片编辑页面，要将已经制作好的成品删除
            if (designedPhotoForSave != null && !designedPhotoForSave.isRecycled()) {
                designedPhotoForSave.recycle();
            }
        } else if (popId == POPSTEPFOUR) {
            viewStepTwo.setVisibility(View.GONE);
            viewStepThree.setVisibility(View.GONE);
            viewStepFour.setVisibility(View.VISIBLE);

            // 显现已经制作好的图片
            showBitmap.setImageBitmap(designedPhotoForSave);
        }
    }

    /**
     * brief: 相关按钮的监听器类
     */
    class ButtonListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // Each branch starts the system picker for any image type; the result returns to
                // onActivityResult under FROMLOCALSTEPTWO.
                case R.id.button_left_steptwo: {
                    // 从SD卡中获取照片
                    if (getChannelState()) {
                        if (DataSet.getIsCompleted(DataSet.gameStateSP)) {
                            Intent getAlbum = new Intent();
                            getAlbum.setType("image/*");
                            getAlbum.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(getAlbum, FROMLOCALSTEPTWO);
                        } else {
                            Intent getAlbum = new Intent();
                            getAlbum.setType("image/*");
                            getAlbum.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(getAlbum, FROMLOCALSTEPTWO);
                        }
                    } else {
                        Intent getAlbum = new Intent();
                        getAlbum.setType("image/*");
                        getAlbum.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(getAlbum, FROMLOCALSTEPTWO);
                    }

                }
                break;
                case R.id.button_right_steptwo: {
                    // 从手机获取照片
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ContentValues values = new ContentValues();
                    // An empty media row is inserted first and its URI passed as the output, so
                    // the camera writes there; onActivityResult reads the file path back from the
                    // row or deletes the row when the shot is cancelled.
                    photoUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // Each branch starts the same capture request under FROMCAMERALSTEPTWO.
                    if (getChannelState()) {
                        if (DataSet.getIsCompleted(DataSet.gameStateSP)) {
                            startActivityForResult(intent, FROMCAMERALSTEPTWO);
                        } else {
                            if (DataSet.getMakeTimes(DataSet.gameStateSP) < DataSet.freeMakeTimes) {
                                startActivityForResult(intent, FROMCAMERALSTEPTWO);
                            } else {
                                startActivityForResult(intent, FROMCAMERALSTEPTWO);
                            }
                        }
                    } else {
                        startActivityForResult(intent, FROMCAMERALSTEPTWO);
                    }
                }
                break;
                // On the frame page the back button closes the activity.
                case R.id.back_step_two:
                    // 返回到首页面
                    DesignerActivity.this.finish();
                    break;
                case R.id.back_step_three: {
                    // Leaving the editor recycles the source photo and frame and clears both
                    // fields, so later null checks skip them.
                    if (currentDesignPhoto != null
                            && (!currentDesignPhoto.isRecycled())) {
                        currentDesignPhoto.recycle();
                    }
                    currentDesignPhoto = null;
                    if (currentFrame != null && (!currentFrame.isRecycled())) {
                        currentFrame.recycle();
                    }
                    currentFrame = null;
                    changePop(POPSTEPTWO);
                }
                break;
                case R.id.back_step_four:
                    // From the result page back returns to the editor, and changePop recycles the
                    // finished picture there.
                    changePop(POPSTEPTHREE);
                    break;
                case R.id.button_left_stepfour: {

                    showToast("设置中，请稍等....", Toast.LENGTH_SHORT);
                    // 耗时操作放在子线程中
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Toasts go to the UI thread, so this worker needs no looper and ends
                            // when its work is done.
                            try {
                                // setWallpaper throws IOException on failure, so the make count is
                                // bumped only after it returns.
                                DesignerActivity.this.setWallpaper(designedPhotoForSave);
                                // 制作次数加一
                                DataSet.saveMakeTimes(DataSet.gameStateSP);
                                showToast("设置成功", Toast.LENGTH_SHORT);

                            } catch (IOException e) {
                                showToast("设置失败，请重试", Toast.LENGTH_SHORT);
                            }
                        }
                    }).start();
                }

                break;
                case R.id.button_middle_stepfour: {
                    showToast("正在保存，请稍等....", Toast.LENGTH_SHORT);
                    // 耗时操作放在子线程中
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // isSaved is read on this worker thread; after a successful save only
                            // a notice is shown.
                            if (isSaved == true) {
                                showToast("图片已保存", Toast.LENGTH_SHORT);
                            } else {
                                // Passing num 1 names the file after the frame plus the first free
                                // number: frame "rose" with rose1.png present gives rose2.png and
                                // saveInfo "rose2".
                                String saveInfo = saveImage(
                                        designedPhotoForSave,
                                        photoFramesDesigner.get(currentPhotoFrameId)
                                                .getName(), 1);
                                savedName = saveInfo;
                                // saveImage reports failure with the string "false", not null, so
                                // that string is compared here.
                                if (saveInfo.equals("false")) {
                                    showToast("保存失败，请重试", Toast.LENGTH_SHORT);
                                } else {
                                    // 制作次数加一
                                    DataSet.saveMakeTimes(DataSet.gameStateSP);
                                    isSaved = true;
                                    // The toast writes the folder with backslashes; the file lies
                                    // in the designer folder of external storage.
                                    showToast("相框已保存到\n\\sdcard\\designer\\" + saveInfo
                                            + ".png", Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }).start();
                }
                break;
                case R.id.button_right_stepfour: {
                    // The notice appears only when a save is still needed; otherwise the stored
                    // file is shared directly.
                    if (isSaved == false) {
                        showToast("正在保存图片....", Toast.LENGTH_SHORT);
                    } // 耗时操作放在子线程中
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String shareImage;
                            // A prior save is reused through savedName, which only the save button
                            // sets.
                            if (isSaved == true) {
                                shareImage = Environment
                                        .getExternalStorageDirectory()
                                        .getAbsolutePath()
                                        + "/designer/" + savedName + ".png";
                            } else {
                                String saveInfo = saveImage(
                                        designedPhotoForSave,
                                        photoFramesDesigner.get(currentPhotoFrameId)
                                                .getName(), 1);
                                if (saveInfo.equals("false")) {
                                    showToast("保存失败，无法分享",
                                            Toast.LENGTH_SHORT);
                                    shareImage = null;
                                } else {
                                    // 制作次数加一
                                    DataSet.saveMakeTimes(DataSet.gameStateSP);
                                    isSaved = true;
                                    shareImage = Environment
                                            .getExternalStorageDirectory()
                                            .getAbsolutePath()
                                            + "/designer/"
                                            + saveInfo
                                            + ".png";
                                }
                            }
                            if (shareImage != null) {
                                // The chooser lists apps that accept an image/png stream, with a
                                // file URI pointing at the saved PNG.
                                Intent sendIntent = new Intent(Intent.ACTION_SEND,
                                        Uri.parse("mms://"));
                                sendIntent.setType("image/png");
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.fromFile(new File(shareImage)));
                                startActivity(Intent.createChooser(sendIntent,
                                        "请选择发送方式"));
                            }

                        }
                    }).start();
                }
                default:
                    break;
            }

        }

    }

    /**
     * brief: StepThree部分工具栏的监听器
     */
    class ImageViewListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Rotate, scale and reset only change the view's state; nothing is stored until
                // save.
                case R.id.rotate_right_stepthree:
                    myView.rotateRight();
                    break;
                case R.id.rotate_left_stepthree:
                    myView.rotateLeft();
                    break;
                case R.id.scale_up_stepthree:
                    myView.scaleUp();
                    break;
                case R.id.scale_down_stepthree:
                    myView.scaleDown();
                    break;
                case R.id.reset_stepthree:
                    myView.resetBitmap();
                    break;
                case R.id.save_stepthree:

                    // The view renders photo and frame into one bitmap; it is assigned before
                    // changePop(POPSTEPFOUR) puts it in the ImageView.
                    designedPhotoForSave = myView.getBitmapForSave();

                    changePop(POPSTEPFOUR);
                    break;
                default:
                    break;
            }
        }

    }

    // 处理相册或相机返回的图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are decoded; any other result reaches the cancel branch at the
        // end.
        if (resultCode == RESULT_OK) {
            if (requestCode == FROMLOCALSTEPTWO) {
                // 获取本地图片（相册获取）
                Uri uri = data.getData();
                Log.e("uri", uri.toString());
                ContentResolver cr = this.getContentResolver();
                try {
                    // The old photo is recycled before a new one is decoded, so only one source
                    // bitmap is held.
                    if (currentDesignPhoto != null
                            && (!currentDesignPhoto.isRecycled())) {
                        currentDesignPhoto.recycle();
                    }
                    // The stream is read in full only to measure the size; readInputStream closes
                    // it, so it is reopened for each decode.
                    InputStream is = cr.openInputStream(uri);
                    // If reading fails, readInputStream returns null and imageBytes.length throws. The
                    // catch below then shows the failure toast.
                    byte[] imageBytes = readInputStream(is);
                    Log.e("test", "bitmap=" + imageBytes.length / 1024);
                    currentDesignPhoto = null;

                    // 大于200KB的图片缩小一半解码
                    if (imageBytes.length / 1024 > 200) {
                        // Size is counted in whole kilobytes by integer division: 205,000 bytes
                        // gives 200 and decodes at full size, while 300,000 bytes gives 292 and
                        // decodes with inSampleSize 2, halving width and height.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = false;
                        opts.inSampleSize = 2;
                        is = cr.openInputStream(uri);
                        currentDesignPhoto = BitmapFactory.decodeStream(is, null, opts);

                    } else {
                        is = cr.openInputStream(uri);
                        currentDesignPhoto = BitmapFactory.decodeStream(is);
                    }
                    is.close();

                    // A null bitmap means the data could not be decoded as an image.
                    if (currentDesignPhoto == null) {
                        showToast("获取本地图片失败", Toast.LENGTH_SHORT);
                    } else {

                        if (currentFrame != null && (!currentFrame.isRecycled())) {
                            currentFrame.recycle();
                        }

                        // The frame is decoded from its local file first; if that fails, six known
                        // frame ids map to bundled drawables, and any other id leaves the frame
                        // null.
                        PhotoFrame photoFrame = photoFramesDesigner.get(currentPhotoFrameId);
                        currentFrame = BitmapFactory.decodeFile(photoFramesDesigner
                                .get(currentPhotoFrameId).getLocalPath());
                        if (currentFrame == null) {
                            if (photoFrame.getId().equals("433")) {
                                currentFrame = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.img01);
                            } else if (photoFrame.getId().equals("456")) {
                                currentFrame = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.img02);
                            } else if (photoFrame.getId().equals("466")) {
                                currentFrame = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.img03);
                            } else if (photoFrame.getId().equals("604")) {
                                currentFrame = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.img04);
                            } else if (photoFrame.getId().equals("639")) {
                                currentFrame = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.img05);
                            } else if (photoFrame.getId().equals("702")) {
                                currentFrame = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.img06);
                            } else {
                                currentFrame = null;
                            }
                        }
                        // initView runs even with a null frame, but the editor page opens only
                        // when both bitmaps exist; otherwise the frame page stays.
                        myView.initView(this, currentDesignPhoto, currentFrame);
                        if ((currentFrame != null) && (currentDesignPhoto != null)) {
                            changePop(POPSTEPTHREE);
                        }
                    }

                } catch (Exception e) {

                    // Any exception, the null byte array included, shows the failure toast and
                    // returns without calling super.onActivityResult.
                    e.printStackTrace();
                    showToast("获取本地图片失败", Toast.LENGTH_SHORT);
                    Log.e("error", "getBitmapForResult");
                    return;
                }
            } else if (requestCode == FROMCAMERALSTEPTWO) {
                // 获取相机拍摄的图片

                ContentResolver cr = this.getContentResolver();
                ContentValues values = new ContentValues();
                if (photoUri == null) {
                    photoUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // The row inserted before the shot is queried with all columns, and column 1 is
                // read as the picture's file path.
                Cursor c = cr.query(photoUri, null, null, null, null);
                c.moveToFirst();

                try {
                    if (c != null) {
                        String img_path = c.getString(1); // 图片文件路径

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = false;
                        // The camera picture is always decoded subsampled through inSampleSize 3,
                        // with no size check as in the picker path.
                        opts.inSampleSize = 3;
                        currentDesignPhoto = BitmapFactory.decodeFile(img_path, opts);

                        if (currentDesignPhoto == null) {
                            showToast("获取照相机图片失败", Toast.LENGTH_SHORT);
                        } else {

                            if (currentFrame != null && (!currentFrame.isRecycled())) {
                                currentFrame.recycle();
                            }

                            // Same frame lookup as the picker path: local file first, then the
                            // bundled drawable for the six known ids.
                            PhotoFrame photoFrame = photoFramesDesigner.get(currentPhotoFrameId);
                            currentFrame = BitmapFactory.decodeFile(photoFramesDesigner
                                    .get(currentPhotoFrameId).getLocalPath());
                            if (currentFrame == null) {
                                if (photoFrame.getId().equals("433")) {
                                    currentFrame = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img01);
                                } else if (photoFrame.getId().equals("456")) {
                                    currentFrame = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img02);
                                } else if (photoFrame.getId().equals("466")) {
                                    currentFrame = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img03);
                                } else if (photoFrame.getId().equals("604")) {
                                    currentFrame = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img04);
                                } else if (photoFrame.getId().equals("639")) {
                                    currentFrame = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img05);
                                } else if (photoFrame.getId().equals("702")) {
                                    currentFrame = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.img06);
                                } else {
                                    currentFrame = null;
                                }
                            }
                            myView.initView(this, currentDesignPhoto, currentFrame);
                            if ((currentFrame != null) && (currentDesignPhoto != null)) {
                                changePop(POPSTEPTHREE);
                            }
                        }

                    } else {
                        showToast("获取照相机图片失败", Toast.LENGTH_SHORT);
                    }
                    // The cursor is closed both here and in the exception path.
                    c.close();
                } catch (Exception e) {
                    showToast("获取照相机图片失败", Toast.LENGTH_SHORT);
                    c.close();
                    e.printStackTrace();
                    Log.e("error", "getBitmapForResult");
                    return;
                }
            }

        } else if (requestCode == FROMCAMERALSTEPTWO && photoUri != null) {
            // A cancelled shot leaves the media row made for it empty: it goes.
            getContentResolver().delete(photoUri, null, null);
            photoUri = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the stream into memory in 1024-byte chunks and closes it when the copy completes; any
     * read error yields null instead of throwing.
     */
    public static byte[] readInputStream(InputStream inStream) {

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        int len = 0;

        byte[] data;
        try {
            while ((len = inStream.read(buffer)) != -1) {

                outStream.write(buffer, 0, len);

            }
            inStream.close();
            data = outStream.toByteArray();
        } catch (Exception e) {
            data = null;
        }
        return data;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back mirrors the on-screen buttons: from the editor it frees both bitmaps and
            // returns to frame choice, and from the result page it returns to the editor.
            if (currentPopedId == POPSTEPTHREE) {
                if (currentDesignPhoto != null
                        && (!currentDesignPhoto.isRecycled())) {
                    currentDesignPhoto.recycle();
                }
                currentDesignPhoto = null;
                if (currentFrame != null && (!currentFrame.isRecycled())) {
                    currentFrame.recycle();
                }
                currentFrame = null;
                changePop(POPSTEPTWO);
            } else if (currentPopedId == POPSTEPFOUR) {
                changePop(POPSTEPTHREE);
            } else {
                // On the frame page the default handling runs, which finishes the activity.
                return super.onKeyDown(keyCode, event);
            }
            // Returning true marks the key as consumed, so the activity stays open.
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentDesignPhoto != null && (!currentDesignPhoto.isRecycled())) {
            currentDesignPhoto.recycle();
        }
    }

    @Override
    protected void onPause() {
        // Paired with MobclickAgent.onResume in onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * getPoints calls back at once, so the message shows the current points.
     */
    private void showCompletedDialog() {
        PointHelper.getInstanse(DesignerActivity.this).getPoints(
                new UpdatePointsLinstener() {

                    @Override
                    public void getUpdatePointsFailed(String name) {

                    }

                    @Override
                    public void getUpdatePoints(String name, int points) {
                        currentMoney = points;
                    }
                });
        String title = "温馨提示";
        // The message reads currentMoney when it is built, so it shows whatever value the points
        // callback has stored by then; completedMoney is the price shown.
        String message = "只需要<font color='red'><b>" + DataSet.completedMoney
                + "积分</b></font>即可"
                + "<font color='red'><b>免费获取完整版</b></font>！"
                + "<br /><font color='red'><b>免费下载安装</b></font>推荐软件即可获得积分，所有推荐软件均为<font color='red'><b>免费实用</b></font>软件，请放心下载！"
                + "<br />您当前积分为： <font color='red'><b>" + currentMoney
                + "</b></font>";
        String textLeftButton = "获取完整版";
        String textRightButton = "免费获积分";
        String textMiddleButton = "取消";
        AlertDialog completedDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(textLeftButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Spends completedMoney points under the key "NOAD": on failure
                                // the offer wall opens to earn points, on success the full-version
                                // flag is stored in preferences.
                                PointHelper.getInstanse(DesignerActivity.this)
                                        .spendPoints("NOAD", DataSet.completedMoney,
                                                new UpdatePointsLinstener() {

                                                    @Override
                                                    public void getUpdatePointsFailed(String name) {
                                                        AppConnect.getInstance(DesignerActivity.this)
                                                                .showAppOffers(DesignerActivity.this,
                                                                        true);
                                                    }

                                                    @Override
                                                    public void getUpdatePoints(String name,
                                                                                int points) {
                                                        showToast("恭喜获取完整版成功", Toast.LENGTH_SHORT);
                                                        DataSet.saveIsCompleted(
                                                                DataSet.gameStateSP, true);
                                                    }
                                                });

                            }
                        })
                .setNegativeButton(textRightButton,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the offer wall so points can be earned.
                                AppConnect.getInstance(getApplicationContext())
                                        .showAppOffers(DesignerActivity.this, true);
                            }
                        })
                .setNeutralButton(textMiddleButton,
                        new DialogInterface.OnClickListener() {

                            // Cancel has an empty handler; the dialog's button handling dismisses
                            // it.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
        completedDialog.show();
    }

    /**
     * Confirming returns RESULT_OK to the caller and finishes; cancel only dismisses.
     */
    private void showExitDialog() {
        String title = "温馨提示";
        String message = "正在制作艺术照\n确定要返回吗？";
        String textLeftButton = "确定";
        String textRightButton = "取消";
        AlertDialog exitDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(textLeftButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent intent = new Intent(DesignerActivity.this, MainActivity.class);
                                setResult(RESULT_OK, intent);
                                finish();

                            }
                        })
                .setNegativeButton(textRightButton,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        })
                .create();
        exitDialog.show();
        Log.e("test", "test");
    }

    /**
     * Writes bmp as PNG to the designer folder of external storage and returns the base name used,
     * or "false" when storage is not mounted or any write step throws. num 0 writes imagePath.png
     * and replaces an existing file; num above 0 probes imagePath plus num and moves to the next
     * number while that file exists.
     */
    private String saveImage(Bitmap bmp, String imagePath, int num) {
        String saveFile;
        // 判断SD是否存在
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdFile = Environment.getExternalStorageDirectory();
            String sdPath = sdFile.getAbsolutePath() + "/designer";
            File dir = new File(sdPath);
            if (!dir.exists()) {
                // If the folder cannot be created, opening the output stream below throws and the
                // method returns "false".
                dir.mkdirs();
            }

            String filePath = null;
            if (num == 0) {
                filePath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + "/designer/"
                        + imagePath
                        + ".png";
            } else {
                filePath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + "/designer/"
                        + imagePath + num + ".png";
            }

            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

            FileOutputStream out = null;
            File file = null;
            try {
                file = new File(filePath);

                if (num == 0) {
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument 100 does not change the output.
                    bmp.compress(format, 100, out);
                    out.flush();
                    out.close();
                    saveFile = imagePath;

                } else {
                    // 文件已存在时递增编号重新保存
                    if (file.exists()) {
                        // Each existing numbered file adds one recursion level: with rose1 and
                        // rose2 present, the call for 1 recurses to 2, then 3, and returns
                        // "rose3".
                        saveFile = saveImage(bmp, imagePath, ++num);
                    } else {
                        out = new FileOutputStream(file);
                        bmp.compress(format, 100, out);
                        out.flush();
                        out.close();
                        saveFile = imagePath + num;
                    }
                }

            } catch (Exception e) {
                saveFile = "false";
            }
        } else {
            saveFile = "false";
        }
        return saveFile;
    }

    /**
     * Checks only the unnumbered name, the one saveImage writes when num is 0.
     */
    private boolean isFileExist(String imagePath) {
        String filePath = null;
        {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/designer/" + imagePath + ".png";
        }

        File file = new File(filePath);
        return file.exists();
    }

    /**
     * duration is a Toast duration constant, not seconds. The toast is shown on the UI thread, from
     * any thread.
     */
    public void showToast(final String strToast, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DesignerActivity.this, strToast, duration).show();
            }
        });
    }

    /**
     * Runs on the main thread: REFRESHNULL reads the frame list from files, binds a new adapter
     * and restores the selection, then posts REFRESHCOMPLETED 100 ms later to dismiss the progress
     * dialog.
     */
    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESHNULL:
                    // The reloaded list replaces the field, so later index lookups in
                    // onActivityResult, save and share use it.
                    photoFramesDesigner = new OnlineDatas(DesignerActivity.this)
                            .getFrameFromFiles();
                    galleryStepTwoAdapter = new StepTwoImageAdapter(
                            DesignerActivity.this, photoFramesDesigner,
                            myGallery);
                    myGallery.setAdapter(galleryStepTwoAdapter);
                    // 设置默认选中项目
                    myGallery.setSelection(currentPhotoFrameId);
                    sleep(100, REFRESHCOMPLETED);
                    break;
                case REFRESHCOMPLETED:
                    // The null check covers a reload with no dialog shown; the field is cleared
                    // afterwards.
                    if ((refreshProgressDialog != null)
                            && refreshProgressDialog.isShowing()) {
                        refreshProgressDialog.dismiss();
                    }
                    refreshProgressDialog = null;
                    break;

                default:
                    break;
            }
        }

        public void sleep(long delayMillis, int id) {

            // Removing pending messages with the same code first keeps at most one of each queued,
            // so repeated calls restart the delay instead of stacking.
            this.removeMessages(id);
            sendMessageDelayed(obtainMessage(id), delayMillis);

        }
    }
}
