/*
 * Represents one app offered by the market and runs its download, install and open lifecycle as a
 * small state machine. Entries are built from JSON by createFromJson (SMB-sourced listings) or
 * createOnLineApk (HTTP-sourced listings). init() then inspects the installed package and the
 * cached APK file to pick a starting state. Every state change goes through updateStatus. It calls
 * leave() on the old state, points the click listeners of all attached widgets at the new state,
 * calls enter() and notifies every ApkStateListener. Widgets from three screens are attached
 * through the inflate4 methods and repainted from shared fields such as mDownloadedProgress and
 * loadStatedValue, while a shared Timer animates install progress and a local package-added
 * broadcast moves the entry to the open state.
 */
package com.evreria.cathaymarket.service.smb;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.actionrecord.UserActionRecord;
import com.evreria.cathaymarket.pcserver.MktServer;
import com.evreria.cathaymarket.pcserver.ReadNativeFile;
import com.evreria.cathaymarket.service.cmd.AbsCmdSmbDownload;
import com.evreria.cathaymarket.service.cmd.AbsFileHttpAsynDownloader;
import com.evreria.cathaymarket.service.cmd.CmdServiceFetchIds;
import com.evreria.cathaymarket.service.cmd.IAsynDownload;
import com.evreria.cathaymarket.service.database.CathayTableApkInfo;
import com.evreria.cathaymarket.service.database.EnumApkType;
import com.evreria.cathaymarket.service.database.MktDBMgr;
import com.evreria.cathaymarket.ui.ActivitySearch;
import com.evreria.cathaymarket.ui.component.MyButtonView;
import com.evreria.cathaymarket.ui.component.MyProgressBar;
import com.evreria.cathaymarket.util.Crc32Util;
import com.evreria.cathaymarket.util.EnumApkStatus;
import com.evreria.cathaymarket.util.MktConst;
import com.evreria.cathaymarket.util.MktUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class Apk implements Comparable<Apk> {

    /**
     * Both the initial delay and the period of the simulated install-progress task scheduled by
     * startInstall, in milliseconds.
     */
    private static final int PROGRESS_INTERVAL_MILLIS = 606;

    private static final String APK = "apk";
    private static final String PNG = "png";

    /**
     * Static, so one Timer and one worker thread named "apk" serve every Apk instance; progress
     * tasks of all entries run on that thread one after another.
     */
    private static final Timer mTimer = new Timer(APK);

    /**
     * Progress as a percentage, 0 to 100. checkInstalledApk derives it from a partial cache file,
     * download callbacks overwrite it, and the startInstall task increments it.
     */
    public int mDownloadedProgress = 0;
    /**
     * A HashSet, so registering the same listener twice keeps one entry; each registered listener
     * is called after every applied state change.
     */
    private final Set<ApkStateListener> mListeners = new HashSet<ApkStateListener>();
    /**
     * Filled from the JSON "indexes" field; compareTo does not use it.
     */
    private int indexs; // 排序参数值

    // data fields
    private String mPackageName = null;
    private String mName = null;
    /**
     * createFromJson withholds type 2 entries while the USB link flag is set.
     */
    private int pushType = 1; // 地推类型，为 1 或 2
    /**
     * For SMB entries this is the JSON source path of the APK; for online entries it is a name
     * generated from package name and version code.
     */
    private String mApkFilename = null;
    /**
     * For SMB entries this is the JSON logo path used as the icon download source and as the cache
     * file name that loadApkIcon looks for.
     */
    private String mImgFilename = null;

    /**
     * Expected APK size in bytes. checkInstalledApk treats a cached file of exactly this length as
     * complete, and isValidApk requires it to be positive.
     */
    private int mFileSize = 0;
    private String mDescription = null;
    private int mStar = 0;
    private String mVersion = null;
    private int mId = 0;
    private int mVersionCode = 0;
    /**
     * -1 means no category; createFromJson links a category only when this is zero or more.
     */
    private int mCateId = -1;
    /**
     * Download source used only when mIsSmbSrc is false.
     */
    private String downloadApkUrl = null;
    private String imageUrl = null; // 从在线地址下载的图片地址
    private String mDownloadCnt; // 下载次数字符串

    /**
     * APK handed to the installer. checkInstalledApk points it at the cache path, and
     * onDownloadSuccess replaces it with the file the downloader returned.
     */
    private File mLocalFile = null;

    //state machine
    private IApkStatus mStatus = new StatusDummy();
    /**
     * Screen-scaled icon; the inflate methods test it for null to choose between the placeholder
     * plus loadApkIcon and showing it directly.
     */
    public Bitmap mImgIcon = null;

    /**
     * Built from mImgIcon for the show-all button; its alpha encodes the state, 200 while not open
     * and 40 once StatusOpen.enter runs.
     */
    public Drawable mDrawable = null;

    /**
     * Set when setApkIcon applies alpha 200 and cleared by StatusOpen.enter; the pending and
     * update states reapply alpha 200 only while it is set.
     */
    public boolean isChangeGray = false;// 是否变灰

    // ui components
    private Button mBtnControl4Manage;
    private ProgressBar mProgressBar4Manage;
    private MyProgressBar mProgressBar4Cate = null;
    public ImageView mImageView4Manage = null;
    public ImageView mImageView4Cate = null;
    private CheckBox mCheckBox4Manage = null;
    private final View mView4Cate = null;
    public MyButtonView mBtndownload4ShowAll;
    private final View mView4ShowAll = null;
    private final View mView4Manager = null;


    private Category mCate = null;
    private BroadcastReceiver mIntentReceiver;

    /**
     * Set only by StatusPause.enter; the install, installing, open and pending states clear it, as
     * does StatusDelete when it cancels a running download.
     */
    public boolean isPause = false;

    /**
     * Selection for batch actions on the manage screen, kept apart from the CheckBox so it
     * survives binding a different CheckBox in inflate4Manage.
     */
    private boolean mSelected4Manage = false;

    /**
     * Scheduled icon download; once set it is never cleared, so downloadAppImage schedules the
     * icon at most once per entry.
     */
    private IAsynDownload<Bitmap> mAsyncImageMission = null;
    /**
     * Running APK download. StatusDownloading.enter starts one only while this is null, and the
     * pause and delete states cancel it and set it back to null.
     */
    private IAsynDownload<File> mAsyncMission = null;

    /**
     * Chooses the SMB downloader and the JSON file paths when true, or the HTTP downloader with
     * the URLs when false.
     */
    public boolean mIsSmbSrc = false;

    /**
     * Text for the current state, reassigned by the state methods; during a download it holds the
     * bare percentage digits.
     */
    public String loadStatedValue = MktApp.instance().getString(R.string.download);
    /**
     * Task created by startInstall; null whenever no simulated progress is running.
     */
    private TimerTask mTask4ProgressBar = null;

    /**
     * json解析
     *
     * @param obj
     * @param cates
     * @param hideApk:隐藏USB上的APK
     * @return
     */
    public static Apk createFromJson(JSONObject obj, final List<Category> cates, final List<Apk> hideApk) {
        Apk apk = null;

        // Null JSON or a null or empty category list gives null. After parsing, three cases also
        // give null: the USB link flag is set with push type 2, and the entry goes into hideApk
        // instead; the package is already installed at the listed version code or newer; or
        // isValidApk rejects the fields.
        if (obj != null && cates != null && cates.size() > 0) {

            apk = new Apk();
            apk.mName = MktConst.instance().getNameFB64(obj.optString("appName"));
            apk.mApkFilename = obj.optString("appUrl");
            apk.mImgFilename = obj.optString("appLogoUrl");
            apk.mFileSize = obj.optInt("appSize");
            apk.mDescription = obj.optString("appIntroduction");
            apk.mStar = obj.optInt("starLevel");
            apk.mVersion = "v" + obj.optString("appVersion");
            apk.mId = obj.optInt("appId");
            apk.mPackageName = obj.optString("packageName");
            apk.mVersionCode = obj.optInt("versionCode");
            apk.mCateId = obj.optInt("catagoryId");
            // Raw count becomes display text, for example "123456" becomes "12万".
            apk.mDownloadCnt = downloadCount(obj.optString("downloadNum"));
            apk.downloadApkUrl = obj.optString("apkurl");
            apk.indexs = obj.optInt("indexes");
            apk.pushType = obj.optInt("pushType");
            // Marks the entry SMB-sourced, which selects AbsCmdSmbDownload and the JSON paths as
            // download sources.
            apk.mIsSmbSrc = true;

            try {
                // getPushType() reads the pushType assigned just above, so this tests the JSON
                // value.
                if (MktServer.getInstance().isUSBAlive && apk.getPushType() == 2) {
                    hideApk.add(apk);
                    apk = null;
                } else {
                    final PackageInfo pi = MktApp.instance().getPackageManager()
                            .getPackageInfo(apk.mPackageName, 0);
                    // Example: installed version code 5 with listed 7 keeps the entry as an
                    // update; installed 7 with listed 7 drops it. A NameNotFoundException means
                    // not installed, so the catch below keeps the entry.
                    if (pi.versionCode < apk.mVersionCode) {
                        // not installed or version less
                    } else {
                        // installed latest version already
                        LocalBroadcastManager.getInstance(MktApp.instance()).unregisterReceiver(apk.mIntentReceiver);
                        apk = null;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            if (apk != null) {
                // Links the entry to the first category with a matching id: the category gets the
                // entry appended, and the entry keeps a back-reference in mCate.
                if (apk.mCateId >= 0) {
                    for (int i = 0; i < cates.size(); i++) {
                        Category tmp = cates.get(i);
                        if (apk.mCateId == tmp.getId()) {
                            tmp.addApk(apk);
                            apk.mCate = tmp;
                            break;
                        }
                    }
                }

                // Required fields are checked after the category step; a rejected entry has its
                // receiver unregistered and null is returned.
                if (!apk.isValidApk()) {
                    LocalBroadcastManager.getInstance(MktApp.instance()).unregisterReceiver(apk.mIntentReceiver);
                    apk = null;
                }
            }
        }

        return apk;
    }

    /**
     * 下载在线APK
     *
     * @param obj
     * @return
     */
    public static Apk createOnLineApk(JSONObject obj) {
        Apk apk = null;
        // A null object gives null. No category link, installed-version filter or validity check
        // is applied to these entries, and the short JSON keys are read as they stand.
        if (obj != null) {
            apk = new Apk();
            apk.mName = obj.optString("ae");
            apk.mFileSize = obj.optInt("am");
            apk.mDescription = obj.optString("ao");
            apk.mId = (int) obj.optLong("a7");
            apk.mPackageName = obj.optString("af");

            apk.mVersionCode = obj.optInt("ac");
            // Both cache names come from package name and version code; StatusDownloading and
            // checkInstalledApk generate the same APK name, so a download lands where the status
            // check looks.
            apk.mApkFilename = MktUtil.genFileName(apk.mPackageName,
                    apk.mVersionCode, APK);
            apk.mImgFilename = MktUtil.genFileName(apk.mPackageName,
                    apk.mVersionCode, PNG);

            apk.downloadApkUrl = obj.optString("aa");
            apk.imageUrl = obj.optString("ah");

            apk.mDownloadCnt = downloadCount(obj.optString("b0"));

            apk.mIsSmbSrc = false;

        }

        return apk;
    }

    /**
     * 转换下载次数字符串格式
     *
     * @param downloadCntStr
     * @return
     */
    private static String downloadCount(String downloadCntStr) {
        // Empty input counts as 10000 and so shows as "1万". Values of 10000 or more show in units
        // of ten thousand with integer division: "123456" gives 12, then "12万". Smaller values
        // stay as digits, so "9999" stays "9999". A non-numeric string makes Long.valueOf throw
        // NumberFormatException, which this method does not catch.
        long downloadCnt = 0;
        if (!TextUtils.isEmpty(downloadCntStr)) {
            // 解析出来的downloadnum 不为空
            downloadCnt = Long.valueOf(downloadCntStr);
        } else {
            downloadCnt = 10000L;
        }
        if (downloadCnt >= 10000L) {
            // 不少于1万
            long count = (downloadCnt / 10000L);
            downloadCntStr = String.valueOf(count) + "万";
        } else {
            // 小于1万
            downloadCntStr = String.valueOf(downloadCnt);
        }
        return downloadCntStr;

    }

    /**
     * Each instance registers a receiver with LocalBroadcastManager when constructed, so code that
     * discards an entry unregisters mIntentReceiver, as createFromJson does.
     */
    Apk() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                .getInstance(MktApp.instance());
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String packageName = intent
                        .getStringExtra("market.key.pkg.name");
                final int versionCode = intent.getIntExtra(
                        "market.key.pkg.vercode", 0);

                // Only an exact match of package name and version code counts; an install of
                // another version code leaves the state alone. The move to StatusOpen still passes
                // through the sequence check in updateStatus.
                if (mPackageName != null && mPackageName.equals(packageName) && mVersionCode == versionCode) {
                    updateStatus(new StatusOpen());
                }
            }
        };
        localBroadcastManager.registerReceiver(mIntentReceiver, new IntentFilter(
                "market.action.pkg.added"));
    }


    public void addListener(ApkStateListener lnr) {
        // A null listener is ignored.
        if (lnr != null) {
            mListeners.add(lnr);
        }
    }

    private void checkInstalledApk() {
        // Resetting to the dummy state first makes updateStatus compare the chosen state against
        // DUMMY's sequence, not the old state's. It also makes dealUpdateStatus call leave() on
        // the dummy, so the previous state's leave() does not run.
        mStatus = new StatusDummy();

        IApkStatus currStatus = null;

        // do/while(false) serves as a breakable block: an installed package decides the state and
        // break skips the cache check, while NameNotFoundException falls through to the cache-file
        // test.
        do {
            try {
                final PackageManager pm = MktApp.instance().getPackageManager();
                final PackageInfo pi = pm.getPackageInfo(mPackageName, 0);
                // Installed but older than listed gives UPDATE; equal or newer gives OPEN.
                if (pi.versionCode < mVersionCode) {
                    loadStatedValue = MktApp.instance().getString(R.string.update);
                    currStatus = new StatusUpdate();
                } else {
                    loadStatedValue = MktApp.instance().getString(R.string.download_open);
                    currStatus = new StatusOpen();
                }
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            mLocalFile = new File(MktConst.instance().CACHE_APK_DIR,
                    MktUtil.genFileName(mPackageName, mVersionCode, "apk"));
            // An exact size match counts as a finished download, and so does any SMB entry while
            // the USB link flag is set, whatever the file holds. File.length() returns 0 for a
            // missing file.
            if (mFileSize == mLocalFile.length() || (MktServer.getInstance().isUSBAlive && mIsSmbSrc)) {
                // File is valid
                loadStatedValue = MktApp.instance().getString(R.string.download_install);
                currStatus = new StatusInstall();
            } else {
                long localFileSize = mLocalFile.length();
                long totalSize = mFileSize;
                // A partial file gives PAUSE with a percentage computed in long arithmetic before
                // the division. Example: 3,000,000 of 12,000,000 bytes gives 25. A missing or
                // empty file, or one larger than expected, gives PENDING at 0.
                if (0 < localFileSize && localFileSize <= totalSize) {
                    // 有部分下载, 暂停
                    mDownloadedProgress = (int) (localFileSize * 100 / totalSize);
                    loadStatedValue = MktApp.instance().getString(R.string.download_goon);
                    currStatus = new StatusPause();
                } else {
                    mDownloadedProgress = 0;
                    loadStatedValue = MktApp.instance().getString(R.string.download);
                    currStatus = new StatusPending();
                }
            }
        } while (false);

        updateStatus(currStatus);
    }

    @Override
    public int compareTo(final Apk apk) {
        int ret = 0;

        if (this != apk) {
            if (apk != null) {
                ret = mStar - apk.mStar;
            } else {
                ret = mStar;
            }
        }

        return ret;
    }

    private void dealUpdateStatus(IApkStatus status) {
        // The old state's leave() runs before the field changes. The new state is stored before
        // enter(), so getStatus() and nested updateStatus calls made from enter() see it.
        mStatus.leave();
        mStatus = status;

        //状态显示
        if (mProgressBar4Cate != null) {
            mProgressBar4Cate.setOnClickListener(mStatus);
        }
        if (mProgressBar4Manage != null) {
            mProgressBar4Manage.setOnClickListener(mStatus);
        }
        if (mBtndownload4ShowAll != null) {
            mBtndownload4ShowAll.setOnClickListener(mStatus);
        }
        if (mBtnControl4Manage != null) {
            mBtnControl4Manage.setOnClickListener(mStatus);
        }

        if (mCheckBox4Manage != null) {
            // A fresh listener replaces the previous one on each change and mirrors the checkbox
            // into mSelected4Manage.
            mCheckBox4Manage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    mSelected4Manage = isChecked;
                }
            });
        }

        mStatus.enter();

        // Listeners run after enter(). When enter() changes state itself, as StatusDelete.enter
        // does through checkInstalledApk, the nested call notifies them first and this loop
        // notifies them again.
        for (final ApkStateListener lnr : mListeners) {
            lnr.onStateChanged();
        }

    }

    /**
     * The SMB variant downloads from the JSON logo path and the HTTP variant from imageUrl; both
     * write into the image cache under the PNG name built from package name and version code.
     */
    private void downloadAppImage() {
        if (mAsyncImageMission == null) {
            mAsyncImageMission = getAsynApkIcon();
            if (mAsyncImageMission != null) {
                mAsyncImageMission.setSrcDir(MktConst.instance().SUB_DIR_IMGS);
                if (mIsSmbSrc) {
                    mAsyncImageMission.setSrcFilename(getmImgFilename());
                } else {
                    mAsyncImageMission.setSrcFilename(getImageUrl());
                }
                mAsyncImageMission.setDstDir(MktConst.instance().CACHE_IMG_DIR
                        .toString());
                mAsyncImageMission.setDstFileName(MktUtil.genFileName(
                        getPackageName(), getVersionCode(), PNG));
                MktSmbMgr.instance().execute(mAsyncImageMission);
            }
        }
    }

    public String getApkFileName() {
        return mApkFilename;
    }

    public int getApkSize() {
        return mFileSize;

    }

    public String getApkUrl() {
        return downloadApkUrl;

    }

    public int getAppId() {
        return mId;
    }

    /**
     * Both variants decode the downloaded file in postBackground, and on success scale the bitmap
     * and push it to the bound widgets. Progress and failure callbacks are empty, so a failed icon
     * download leaves the placeholder in place.
     */
    private IAsynDownload<Bitmap> getAsynApkIcon() {
        return mIsSmbSrc ? new AbsCmdSmbDownload<Bitmap>() {
            @Override
            public Bitmap postBackground(File result) {
                Bitmap bmp = null;
                if (result != null) {
                    try {
                        bmp = BitmapFactory.decodeStream(new FileInputStream(result));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return bmp;
            }

            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(Bitmap result) {
                if (result != null) {
                    mImgIcon = MktUtil.getScreenScaleBitmap(result);
                    setApkIcon();
                }
            }
        } : new AbsFileHttpAsynDownloader<Bitmap>() {
            @Override
            public Bitmap postBackground(File result) {
                Bitmap bmp = null;
                if (result != null) {
                    try {
                        bmp = BitmapFactory.decodeStream(new FileInputStream(result));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return bmp;
            }

            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(Bitmap result) {
                if (result != null) {
                    mImgIcon = MktUtil.getScreenScaleBitmap(result);
                    setApkIcon();
                }
            }
        };
    }

    /**
     * Both variants record the file through saveToDb in postBackground, forward progress to
     * onDownloadProgressUpdate and pass the file to onDownloadSuccess. onFailure is empty, so a
     * failed download leaves the current state unchanged.
     */
    private IAsynDownload<File> getAsynDownloader() {

        return mIsSmbSrc ? new AbsCmdSmbDownload<File>() {
            @Override
            public File postBackground(File result) {
                // 保存下载文件的信息
                if (result != null) {
                    saveToDb(result);
                }
                return result;
            }

            @Override
            public void onProgressUpdate(int progress) {
                onDownloadProgressUpdate(progress);
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(File result) {
                onDownloadSuccess(result);
            }
        } : new AbsFileHttpAsynDownloader<File>(){
            @Override
            public File postBackground(File result) {
                // 保存下载文件的信息
                if (result != null) {
                    saveToDb(result);
                }
                return result;
            }

            @Override
            public void onProgressUpdate(int progress) {
                onDownloadProgressUpdate(progress);
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(File result) {
                onDownloadSuccess(result);
            }
        };
    }

    public String getDownloadCnt() {
        return mDownloadCnt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getIndexs() {
        return indexs;
    }

    // 获的正在安装状态
    public StatusInstalling getInstallingStatus() {
        // Each getter of this kind returns a new state object, which takes effect only once passed
        // to updateStatus.
        return new StatusInstalling();
    }

    // 获的安装状态
    public StatusInstall getInstallStatus() {
        return new StatusInstall();
    }

    public int getmFileSize() {
        return mFileSize;
    }

    public String getmImgFilename() {
        return mImgFilename;
    }

    public MyButtonView getMyButtonView() {
        return mBtndownload4ShowAll;
    }

    public String getName() {
        return mName;
    }

    // 获的打开状态
    public StatusOpen getOpenStatus() {
        return new StatusOpen();
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getPushType() {
        return pushType;
    }

    /**
     * Delegates to the current state object, so DUMMY is reported until init() or a state change
     * has run.
     */
    public EnumApkStatus getStatus() {
        return mStatus.getStatus();
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void inflate4Cate(ImageView img, MyProgressBar progressBar) {
        // Binds the category-screen widgets. Without an icon it shows the scaled placeholder and
        // starts loadApkIcon, which may paint the real icon at once or after a download.
        mImageView4Cate = img;
        mProgressBar4Cate = progressBar;

        if (mImgIcon == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(MktApp.instance().getResources(), R.drawable.empty_icon);
            bitmap = MktUtil.getScreenScaleBitmap(bitmap);
            mImageView4Cate.setImageBitmap(bitmap);
            loadApkIcon();
        } else {
            mImageView4Cate.setImageBitmap(mImgIcon);
        }
        // Re-applying the current state passes the sequence test because the sequences are equal.
        // This reruns leave() and enter(), which paint the new widgets and attach the click
        // listener.
        updateStatus(mStatus);
    }

    public void inflate4Manage(ImageView img, ProgressBar progressBar, Button btn, CheckBox checkbox) {
        mImageView4Manage = img;
        mProgressBar4Manage = progressBar;
        mBtnControl4Manage = btn;
        mCheckBox4Manage = checkbox;

        if (mImgIcon == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(MktApp.instance().getResources(), R.drawable.empty_icon);
            bitmap = MktUtil.getScreenScaleBitmap(bitmap);
            mImageView4Manage.setImageBitmap(bitmap);
            loadApkIcon();
        } else {
            mImageView4Manage.setImageBitmap(mImgIcon);
        }

        // The CheckBox may previously have shown another entry, so it is set from the saved
        // selection before the state is re-applied.
        mCheckBox4Manage.setChecked(mSelected4Manage);
        updateStatus(mStatus);
    }


    public void inflate4ShowAll(MyButtonView btnAll) {
        mBtndownload4ShowAll = btnAll;
        // The tag stores mId; progress updates compare the tag with mId, so a button rebound to
        // another entry is not painted with this entry's progress.
        mBtndownload4ShowAll.setTag(mId);
        mBtndownload4ShowAll.setText(mName);
        if (mDrawable != null) {
            mBtndownload4ShowAll.setCompoundDrawablesWithIntrinsicBounds(null, mDrawable, null, null);
        } else {
            loadApkIcon();
        }

        //界面展开时进度条为0,重新显示
        mBtndownload4ShowAll.setProgress(mDownloadedProgress);
        updateStatus(mStatus);
    }

    /**
     * Call after the fields are filled, since the state is computed from the package name, version
     * code, size and the USB link flag.
     */
    public void init() {
        // state depend on:
        // MKT local cache ok? installed? which version?
        // i don't care if is available on net
        checkInstalledApk();
    }

    private void installAppNotRoot() {
        // Opens the system installer through ACTION_VIEW with the package-archive MIME type.
        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the application
        // instance rather than an activity. Without a cached file the state is recomputed, and if
        // no activity handles the intent a toast is shown.
        if (mLocalFile != null && mLocalFile.exists() && mLocalFile.isFile()) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("oneshot", false);
            intent.putExtra("configchange", false);
            intent.setDataAndType(Uri.fromFile(mLocalFile),
                    "application/vnd.android.package-archive");
            try {
                MktApp.instance().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                MktApp.instance().toast("安装程序无法打开");
            }
        } else {
            checkInstalledApk();
        }
    }

    public boolean ismSelected4Manage() {
        return mSelected4Manage;
    }

    //check the necessary field exists
    private boolean isValidApk() {
        // Every one of package name, name, APK path and image path must be non-empty, and size and
        // id must be positive.
        return !TextUtils.isEmpty(mPackageName) && !TextUtils.isEmpty(mName)
                && !TextUtils.isEmpty(mApkFilename) && !TextUtils.isEmpty(mImgFilename) && mFileSize > 0 && mId > 0;
    }

    private void loadApkIcon() {
        final File pic = new File(
                MktConst.instance().CACHE_IMG_DIR,
                getmImgFilename());
        // A decodable cached icon is scaled and shown. A missing or undecodable file triggers
        // downloadAppImage, which does nothing if an icon download was already scheduled.
        if (pic != null && pic.exists()) {
            try {
                mImgIcon = BitmapFactory.decodeStream(new FileInputStream(pic));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (mImgIcon != null) {
                mImgIcon = MktUtil.getScreenScaleBitmap(mImgIcon);
                setApkIcon();
            } else {
                downloadAppImage();
            }
        } else {
            downloadAppImage();
        }
    }

    /**
     * Keeps the attached CheckBox and the stored flag in step; without a CheckBox only the flag
     * changes.
     */
    public void onChecked4Manage(boolean isChecked) {

        if (mCheckBox4Manage != null) {
            mCheckBox4Manage.setChecked(isChecked);
        }
        mSelected4Manage = isChecked;
    }

    /**
     * 下载进度条更新
     *
     * @param progress
     */
    private void onDownloadProgressUpdate(int progress) {

        // Each widget is painted only while its tag still equals mId; the (Integer) cast unboxes
        // the tag for comparison with the int id.
        if (mProgressBar4Manage != null && ((Integer) mProgressBar4Manage.getTag()) == mId) {
            mProgressBar4Manage.setProgress(progress);
        }

        if (mBtndownload4ShowAll != null && (Integer) mBtndownload4ShowAll.getTag() == mId) {
            mBtndownload4ShowAll.setProgress(progress);
            mBtndownload4ShowAll.setText(progress + "%");
        }

        if (mProgressBar4Cate != null && (Integer) mProgressBar4Cate.getTag() == mId) {
            mProgressBar4Cate.setProgress(progress);
            mProgressBar4Cate.setText(progress);
        }
        mDownloadedProgress = progress;
        // The label becomes bare digits, for example progress 42 gives "42".
        loadStatedValue = progress + "";
    }

    private void onDownloadSuccess(File result) {
        // download success
        if (result != null) {
            mLocalFile = result;
            final StatusInstall status = new StatusInstall();
            updateStatus(status);
            status.onClick(null);
        }
    }

    private void recordUserClickAppStated(IApkStatus mStatus) {
        // Logs a user action labelled by the state that received the click: pause, install, open,
        // continue, update or download. Other states log nothing. The parameter shadows the field
        // of the same name and holds the clicked state.
        if (mStatus.getStatus() == EnumApkStatus.DOWNLOADING) {
            UserActionRecord.instance().addUserAction(
                    1, "点击暂停", this.mName);
        } else if (mStatus.getStatus() == EnumApkStatus.INSTALL) {
            UserActionRecord.instance().addUserAction(
                    1, "点击安装", this.mName);
        } else if (mStatus.getStatus() == EnumApkStatus.OPEN) {
            UserActionRecord.instance().addUserAction(
                    1, "点击打开", this.mName);
        } else if (mStatus.getStatus() == EnumApkStatus.PAUSE) {
            UserActionRecord
                    .instance()
                    .addUserAction(1, "点击继续",
                            this.mName);
        } else if (mStatus.getStatus() == EnumApkStatus.UPDATE) {
            UserActionRecord.instance().addUserAction(
                    1, "点击更新", this.mName);
        } else if (mStatus.getStatus() == EnumApkStatus.PENDING) {
            UserActionRecord.instance().addUserAction(
                    1, "点击下载", this.mName);
        }
    }

    public void removeListener(ApkStateListener lnr) {
        mListeners.remove(lnr);
    }

    /**
     * 下载完成存储文件信息
     */
    private void saveToDb(File result) {

        // Builds a database record from the package info read out of the downloaded archive, plus
        // download time, size, CRC32 and device ids, stores it under mId and creates or updates
        // the row. The fetch command is executed before its ids are read.
        final PackageManager pm = MktApp.instance().getPackageManager();
        final PackageInfo info = pm.getPackageArchiveInfo(result.getPath(), 0);
        final CathayTableApkInfo apk = new CathayTableApkInfo();
        apk.setDownloadTime(new Date());
        apk.setFileSize(FileUtils.sizeOf(result));
        apk.setVersion(info.versionName);
        apk.setType(EnumApkType.SOFTWARE);
        apk.setCrc32(Crc32Util.getApkFileSFCrc32(result.getPath()));

        CmdServiceFetchIds cmd = new CmdServiceFetchIds();
        MktApp.instance().execute(cmd);
        apk.setRouterId(cmd.getDevIdFromRouter());
        apk.setSmbId(cmd.getDevIdFromSmb());

        apk.setPackageName(info.packageName);
        apk.setVersioncode(info.versionCode);
        apk.setId(mId);
        MktDBMgr.instance().createOrUpdate(apk);

    }

    public void selectedDelete() {
        // 单独走这个位置是因为我强制改变状态，会使得状态不对
        if ((mCheckBox4Manage != null && mCheckBox4Manage.isChecked()) || mSelected4Manage) {
            updateStatus(new StatusDelete());
            if (mBtndownload4ShowAll != null) {
                mBtndownload4ShowAll.setText(mName);
            }
            if (mBtndownload4ShowAll != null && (Integer) mBtndownload4ShowAll.getTag() == mId) {
                mBtndownload4ShowAll.setProgress(0);
            }
            mDownloadedProgress = 0;
        }
    }

    public void selectedDownload4Manage() {
        // Selection means a checked CheckBox, or the flag when no CheckBox is attached. An entry
        // already installable starts installing, and any other is asked to move to DOWNLOADING,
        // subject to the sequence check in updateStatus.
        if ((mCheckBox4Manage != null && mCheckBox4Manage.isChecked())
                || (mCheckBox4Manage == null && mSelected4Manage)) {

            if (mStatus.getStatus() == EnumApkStatus.INSTALL) {
                if (mStatus instanceof StatusInstall) {
                    mStatus.onClick(null);
                }
            } else {
                updateStatus(new StatusDownloading());
            }
        }
    }

    public void selectedInstall() {
        // Acts only on selected entries whose current state object is a StatusInstall.
        if (((mCheckBox4Manage != null && mCheckBox4Manage.isChecked()) || (mCheckBox4Manage == null && mSelected4Manage))
                && mStatus instanceof StatusInstall) {
            mStatus.onClick(null);
        }
    }

    public void selectedPause() {
        // 直接暂停，不记录用户点击的步骤
        if ((mCheckBox4Manage != null && mCheckBox4Manage.isChecked()) || (mCheckBox4Manage == null && mSelected4Manage)) {
            // Cancels any running download through StatusPause.enter, if updateStatus accepts the
            // change.
            updateStatus(new StatusPause());
        }
    }

    private void setApkIcon() {
        // The drawable is rebuilt from the bitmap on each call, and alpha 200 with the gray flag
        // applies unless the current state is OPEN. The bitmap goes to the two image views.
        if (mBtndownload4ShowAll != null) {
            mDrawable = MktConst.instance().getDrawableFromBitmap(mImgIcon);
            if (getStatus() != EnumApkStatus.OPEN) {
                mDrawable.setAlpha(200);// 灰色背景
                isChangeGray = true;
            }
            mBtndownload4ShowAll.setCompoundDrawablesWithIntrinsicBounds(null,
                    mDrawable, null, null);
        }
        if (mImageView4Cate != null) {
            mImageView4Cate.setImageBitmap(mImgIcon);//设置ICON
        }
        if (mImageView4Manage != null) {
            mImageView4Manage.setImageBitmap(mImgIcon);//设置ICON
        }

    }

    public void setChangeGray(boolean isChangeGray) {
        this.isChangeGray = isChangeGray;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setmSelected4Manage(boolean mSelected) {
        this.mSelected4Manage = mSelected;
    }

    /**
     * Swaps the state object directly: no leave(), enter(), listener rebinding or listener
     * notification takes place.
     */
    public void setStatus(IApkStatus status) {
        mStatus = status;
    }


    private void startInstall() {
        // Any earlier task is cancelled and purged from the shared timer before a new one is
        // scheduled, so each entry has at most one running.
        if (mTask4ProgressBar != null) {
            mTask4ProgressBar.cancel();
            mTimer.purge();
        }
        mTask4ProgressBar = new TimerTask() {
            @Override
            public void run() {
                // Each tick adds 1 and paints the tagged widgets; at 99 or more the task cancels
                // itself. Example: starting at 40 it stops after 59 ticks, about 36 seconds at 606
                // ms per tick.
                mDownloadedProgress += 1;
                if (mProgressBar4Cate != null &&
                        (Integer) mProgressBar4Cate.getTag() == mId) {
                    mProgressBar4Cate.setProgress(mDownloadedProgress);
                    mProgressBar4Cate.setText(mDownloadedProgress);
                }
                if (mProgressBar4Manage != null
                        && (Integer) mProgressBar4Manage.getTag() == mId) {
                    mProgressBar4Manage.setProgress(mDownloadedProgress);
                }
                if (mBtndownload4ShowAll != null && (Integer) mBtndownload4ShowAll.getTag() == mId) {
                    mBtndownload4ShowAll.setProgress(mDownloadedProgress);
                }
                if (mDownloadedProgress >= 99) {
                    mTask4ProgressBar.cancel();
                    mTask4ProgressBar = null;
                }
            }
        };
        mTimer.schedule(mTask4ProgressBar, PROGRESS_INTERVAL_MILLIS, PROGRESS_INTERVAL_MILLIS);
    }

    /**
     * Called by StatusInstall.enter and StatusOpen.enter, so the simulated progress stops once
     * either state is reached.
     */
    public void stopTimerTaskProgress() {
        if (mTask4ProgressBar != null) {
            mTask4ProgressBar.cancel();
            mTask4ProgressBar = null;
            mTimer.purge();

        }
    }

    @Override
    public String toString() {
        return mName;
    }

    public synchronized void updateStatus(IApkStatus status) {
        // A null status is ignored. While the USB link flag is set any transition is applied.
        // Otherwise the change applies only if the new state's sequence is at least the current
        // one, and a lower one is dropped silently. The method is synchronized, and nested calls
        // from enter() re-enter the same lock.
        if (status != null && mStatus != null && MktServer.getInstance().isUSBAlive) {
            dealUpdateStatus(status);
        } else if (status != null && mStatus != null && status.getStatus().getSequance() >= mStatus.getStatus().getSequance()) {
            dealUpdateStatus(status);
        }
    }

    /**
     * Called after each applied state change, once enter() of the new state has run.
     */
    public interface ApkStateListener {
        void onStateChanged();
    }



    /**
     * A transient state: enter() cancels any running download, deletes the cached APK, resets
     * progress and selection, then checkInstalledApk replaces this state with the computed one.
     */
    private class StatusDelete implements IApkStatus {

        public StatusDelete() {
            super();
        }

        @Override
        public void enter() {
            // 停止下载
            if (mAsyncMission != null) {
                mAsyncMission.cancel();
                mAsyncMission = null;
                isPause = false;
            }
            if (mLocalFile != null && mLocalFile.exists() && mLocalFile.isFile()) {
                mLocalFile.delete();
                mDownloadedProgress = 0;
                if (mCheckBox4Manage != null) {
                    mSelected4Manage = false;
                    mCheckBox4Manage.setChecked(mSelected4Manage);
                }
            }
            checkInstalledApk();
        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.DELETE;
        }

        @Override
        public void leave() {
            // Do nothing
        }

        @Override
        public void onClick(View v) {

        }
    }


    /**
     * enter() and leave() bracket the time a state is current; onClick handles taps on every
     * widget bound by dealUpdateStatus.
     */
    public interface IApkStatus extends View.OnClickListener {
        void enter();

        EnumApkStatus getStatus();

        void leave();
    }

    /**
     * enter() shows pause and waiting labels and starts a download only when none is running, so
     * re-applying the state from an inflate method does not start a second one.
     */
    private class StatusDownloading implements IApkStatus {
        public StatusDownloading() {
        }

        @Override
        public void enter() {
            if (mBtnControl4Manage != null) {
                mBtnControl4Manage.setText(R.string.download_pause);
            }
            if (mProgressBar4Manage != null) {
                mProgressBar4Manage.setProgress(mDownloadedProgress);
            }
            if (mBtndownload4ShowAll != null) {
                mBtndownload4ShowAll.setText(R.string.download_wait);
            }
            // 开始下载
            if (mAsyncMission == null) {
                mAsyncMission = getAsynDownloader();
                mAsyncMission.setSrcDir(MktConst.instance().SUB_DIR_APKS);

                if (mIsSmbSrc) {
                    mAsyncMission.setSrcFilename(mApkFilename);
                } else {
                    mAsyncMission.setSrcFilename(downloadApkUrl);
                }

                mAsyncMission.setDstDir(MktConst.instance().CACHE_APK_DIR
                        .toString());
                // The destination name matches the one checkInstalledApk inspects, so a partial
                // file is later reported as paused with its percentage.
                mAsyncMission.setDstFileName(MktUtil.genFileName(mPackageName,
                        mVersionCode, APK));
                mAsyncMission.setSrcFileSize(mFileSize);

                MktSmbMgr.instance().execute(mAsyncMission);

            }
        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.DOWNLOADING;
        }

        @Override
        public void leave() {
            // The download is cancelled here only once progress has reached 100. A running
            // download continues after leaving unless the next state cancels it, as the pause and
            // delete states do.
            if (mAsyncMission != null && mDownloadedProgress >= 100) {
                mAsyncMission.cancel();
                mAsyncMission = null;
            }
            if (ActivitySearch.getInstance() != null) {
                ActivitySearch.getInstance().notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v) {
            // Logs the click as a pause, then asks to move to PAUSE and refreshes the search
            // screen if it exists.
            recordUserClickAppStated(this);
            updateStatus(new StatusPause());// 暂停下载
            if (ActivitySearch.getInstance() != null) {
                ActivitySearch.getInstance().notifyDataSetChanged();
            }

        }
    }

    /**
     * Placeholder state with no effects, used at construction and by checkInstalledApk before a
     * real state is chosen.
     */
    private class StatusDummy implements IApkStatus {

        @Override
        public void enter() {
            // do nothing
        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.DUMMY;
        }

        @Override
        public void leave() {
            // do nothing
        }

        @Override
        public void onClick(View v) {
            Log.d("onClick", "--------StatusDummy");
        }
    }
    /**
     * enter() stops the simulated progress. While the USB link flag is set, the show-all button
     * returns to the app name at 0 and the manage bar is hidden; otherwise it shows the install
     * label at 100.
     */
    public class StatusInstall implements IApkStatus {
        /**
         * 执行安装
         */
        public StatusInstall() {
            super();
        }

        @Override
        public void enter() {
            isPause = false;
            stopTimerTaskProgress();
            if (mProgressBar4Cate != null &&
                    (Integer) mProgressBar4Cate.getTag() == mId) {
                mProgressBar4Cate.setProgress(100);
                loadStatedValue = MktApp.instance().getString(R.string.download_install);
                mProgressBar4Cate.setTextStr(loadStatedValue);
            }
            if (mBtndownload4ShowAll != null) {
                if (MktServer.getInstance().isUSBAlive) {// 成功安装后修改进度条
                    mBtndownload4ShowAll.setText(mName);
                    mBtndownload4ShowAll.setProgress(0);
                } else {
                    mBtndownload4ShowAll.setText(R.string.download_install);
                    mBtndownload4ShowAll.setProgress(100);
                }

            }

            if (mBtnControl4Manage != null) {
                mBtnControl4Manage.setText(R.string.download_install);
            }
            if (mProgressBar4Manage != null
                    && (100 != mProgressBar4Manage.getProgress())) {
                mProgressBar4Manage.setProgress(100);
                if (MktServer.getInstance().isUSBAlive) {
                    mProgressBar4Manage.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.INSTALL;
        }

        @Override
        public void leave() {

        }


        @Override
        public void onClick(View v) {
            if (v != null) {
                recordUserClickAppStated(this);
            }

            if (MktServer.getInstance().sendInstallCommend(Apk.this)) {
                startInstall();
                updateStatus(new StatusInstalling());
            } else {
                installAppNotRoot();
            }
        }

    }

    /**
     * Shows the installing labels while the startInstall timer advances progress; taps do nothing.
     * The package-added broadcast is what moves the entry on to OPEN.
     */
    private class StatusInstalling implements IApkStatus {
        /**
         * 正在安装
         */
        public StatusInstalling() {
            super();
        }

        @Override
        public void enter() {
            isPause = false;
            if (mProgressBar4Cate != null &&
                    (Integer) mProgressBar4Cate.getTag() == mId) {
                mProgressBar4Cate.setProgress(mDownloadedProgress);
                mProgressBar4Cate.setText(mDownloadedProgress);
            }

            if (mBtndownload4ShowAll != null) {
                mBtndownload4ShowAll.setText(R.string.download_installing);
            }

            if (mBtnControl4Manage != null) {
                mBtnControl4Manage.setText(R.string.download_installing);
            }
            if (mProgressBar4Manage != null &&
                    (Integer) mProgressBar4Manage.getTag() == mId) {
                mProgressBar4Manage.setProgress(mDownloadedProgress);
                // The manage bar is hidden only while the USB link flag is clear.
                if (!MktServer.getInstance().isUSBAlive) {
                    mProgressBar4Manage.setVisibility(View.INVISIBLE);
                }
            }

        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.INSTALLING;
        }

        @Override
        public void leave() {
            // Do nothing
        }

        @Override
        public void onClick(View v) {

        }


    }

    /**
     * The constructor is private, so code outside Apk obtains this state through getOpenStatus.
     */
    public class StatusOpen implements IApkStatus {

        /**
         * 打开
         */
        private StatusOpen() {
            super();
        }

        @Override
        public void enter() {
            isPause = false;
            if (mProgressBar4Cate != null) {
                mProgressBar4Cate.setProgress(100);
                loadStatedValue = MktApp.instance().getString(R.string.download_open);
                mProgressBar4Cate.setTextStr(loadStatedValue);
            }
            if (mBtndownload4ShowAll != null) {
                if (mDrawable != null) {
                    mDrawable.setAlpha(40);
                    isChangeGray = false;
                    mBtndownload4ShowAll.setTextColor(MktApp.instance().getResources().getColor(R.color.tb_text_color_dgray));
                }
                mBtndownload4ShowAll.setText(R.string.download_open);// 文字改变
                mBtndownload4ShowAll.setProgress(100);// 背景改变
            }


            if (mBtnControl4Manage != null) {
                mBtnControl4Manage.setText(R.string.download_open);
            }

            // 删除单独保存的数据
            File path = MktConst.instance().CACHE_APK_DIR;

            String filename = MktUtil.genFileName(mPackageName, mVersionCode, APK);
            File file = new File(path, filename);
            if (file != null && file.exists() && file.isFile()) {
                file.delete();
                if (mCheckBox4Manage != null) {
                    mCheckBox4Manage.setChecked(false);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                            .getInstance(MktApp.instance());
                    localBroadcastManager.sendBroadcast(new Intent("com.evreria.cathaymarket.ui.checkbox"));// 发送广播删除选中的次数

                }
            }
            // Stops the simulated install progress in case this state is reached while it still
            // runs.
            stopTimerTaskProgress();

        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.OPEN;
        }

        @Override
        public void leave() {
            // Do nothing
        }

        @Override
        public void onClick(View v) {
            recordUserClickAppStated(this);
            Intent intent = MktApp.instance().getPackageManager().getLaunchIntentForPackage(mPackageName);
            if (intent != null) {
                try {
                    MktApp.instance().startActivity(intent);
                } catch (Exception e) {
                    // not found?
                    e.printStackTrace();
                }
                try {// 标记为已激活
                    CathayTableApkInfo apkInfo = new CathayTableApkInfo();
                    apkInfo.setPackageName(mPackageName);
                    apkInfo.setVersioncode(mVersionCode);
                    apkInfo.setId(mId);
                    List<CathayTableApkInfo> apkInfoArrayList = MktDBMgr.instance().qbe(apkInfo);
                    if (apkInfoArrayList != null && apkInfoArrayList.size() > 0) {

                        apkInfo = apkInfoArrayList.get(0);
                        apkInfo.setActivated(true);
                        MktDBMgr.instance().createOrUpdate(apkInfo);
                    }


                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                checkInstalledApk();
            }
        }

    }

    /**
     * enter() sets isPause, cancels and clears the running download so the next DOWNLOADING state
     * starts a fresh one, and paints the current percentage.
     */
    private class StatusPause implements IApkStatus {
        public StatusPause() {
        }

        @Override
        public void enter() {
            isPause = true;
            // 停止下载
            if (mAsyncMission != null) {
                mAsyncMission.cancel();
                mAsyncMission = null;
            }
            if (mProgressBar4Cate != null) {
                mProgressBar4Cate.setProgress(mDownloadedProgress);
                loadStatedValue = MktApp.instance().getString(R.string.download_goon);
                mProgressBar4Cate.setTextStr(loadStatedValue);
            }

            // 暂停的面板更新
            if (mProgressBar4Manage != null) {
                if (mDownloadedProgress != mProgressBar4Manage.getProgress()) {
                    mProgressBar4Manage.setProgress(mDownloadedProgress);
                }
            }

            if (mBtndownload4ShowAll != null && (Integer) mBtndownload4ShowAll.getTag() == mId) {
                mBtndownload4ShowAll.setProgress(mDownloadedProgress);
            }

            // controlBtn-显示下载
            if (mBtnControl4Manage != null) {
                mBtnControl4Manage.setText(R.string.download_goon);
            }

        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.PAUSE;
        }

        @Override
        public void leave() {
            // Do nothing
        }


        @Override
        public void onClick(View v) {
            recordUserClickAppStated(this);
            // 开始下载
            if (mProgressBar4Cate != null) {
                mProgressBar4Cate.setProgress(mDownloadedProgress);
                loadStatedValue = MktApp.instance().getString(R.string.download_wait);
                mProgressBar4Cate.setTextStr(loadStatedValue);
            }
            updateStatus(new StatusDownloading());
            if (ActivitySearch.getInstance() != null) {
                ActivitySearch.getInstance().notifyDataSetChanged();
            }
        }
    }

    /**
     * enter() resets the progress widgets to 0 and grays the icon again if it was grayed before.
     */
    private class StatusPending implements IApkStatus {
        public StatusPending() {
        }

        @Override
        public void enter() {
            isPause = false;
            if (mProgressBar4Cate != null) {
                mProgressBar4Cate.setProgress(0);
                loadStatedValue = MktApp.instance().getString(R.string.download);
                mProgressBar4Cate.setTextStr(loadStatedValue);
            }
            if (isChangeGray && mDrawable != null) {
                mDrawable.setAlpha(200);
            }

            if (mBtndownload4ShowAll != null) {
                mBtndownload4ShowAll.setProgress(0);
            }

        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.PENDING;
        }

        @Override
        public void leave() {
            // Do nothing
        }

        @Override
        public void onClick(View v) {
            // 移动到管理里面
            if (MktServer.getInstance().isUSBAlive) {
                ReadNativeFile.getInstace().addLineDownloadApk(Apk.this);
            } else {
                MktSmbMgr.instance().addLineInstalledApk(Apk.this);
            }
            recordUserClickAppStated(this);
            mSelected4Manage = false;
            // 开始下载
            if (mProgressBar4Cate != null) {
                mProgressBar4Cate.setProgress(mDownloadedProgress);
                loadStatedValue = MktApp.instance().getString(R.string.download_wait);
                mProgressBar4Cate.setTextStr(loadStatedValue);
            }
            updateStatus(new StatusDownloading());// 进入等待
            if (ActivitySearch.getInstance() != null) {
                ActivitySearch.getInstance().notifyDataSetChanged();
            }

        }
    }

    /**
     * enter() shows the update label and re-grays the icon if needed; a tap installs through the
     * server when it accepts the command and otherwise downloads the newer APK.
     */
    private class StatusUpdate implements IApkStatus {
        public StatusUpdate() {
        }

        @Override
        public void enter() {
            if (mProgressBar4Cate != null) {
                loadStatedValue = MktApp.instance().getString(R.string.update);
                mProgressBar4Cate.setTextStr(loadStatedValue);
            }
            if (isChangeGray && mDrawable != null) {
                mDrawable.setAlpha(200);
            }
        }

        @Override
        public EnumApkStatus getStatus() {
            return EnumApkStatus.UPDATE;
        }

        @Override
        public void leave() {
            // Do nothing
        }

        @Override
        public void onClick(View v) {
            // 判断是否可以安装,router
            if (MktServer.getInstance().sendInstallCommend(Apk.this)) {
                startInstall();
                updateStatus(new StatusInstalling());
            } else {
                updateStatus(new StatusDownloading());
            }
            if (ActivitySearch.getInstance() != null) {
                ActivitySearch.getInstance().notifyDataSetChanged();
            }
        }
    }
}
