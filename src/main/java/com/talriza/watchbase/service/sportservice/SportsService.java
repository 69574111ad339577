/*
 * Runs a bound Android service that tracks one workout at a time. Start, pause, resume and stop
 * calls move a shared status code through 1 to 4, while five periodic timers refresh totals, save
 * snapshots, switch sensors, count seconds and broadcast a heartbeat. Pedometer callbacks only
 * store the latest cumulative reading; the refresh timer turns the change since stored baselines
 * into running totals, and riding distance comes from position fixes instead. Snapshots and
 * segment rows go into a local database through DbUtils, and results reach the listener through a
 * Handler rather than from the timer task. A broadcast asks for one sport's zip file to be sent
 * over an AIDL link, and the reply either deletes that sport's rows or queues its id in
 * preferences.
 */
package com.talriza.watchbase.service.sportservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.talriza.commonbase.communication.aidl.AidlCommunicate;
import com.talriza.commonbase.communication.listener.ICommonAidlListener;
import com.talriza.commonbase.communication.message.transmite.BTLocation;
import com.talriza.commonbase.communication.message.transmite.SportHealth;
import com.talriza.watchbase.location.LocationBean;
import com.talriza.watchbase.location.LocationListener;
import com.talriza.watchbase.location.LocationWizard;
import com.talriza.watchbase.sensor.ISensor;
import com.talriza.watchbase.sensor.heartrate.HeartRate;
import com.talriza.watchbase.sensor.heartrate.HeartRateData;
import com.talriza.watchbase.sensor.motion_sense.MotionSense;
import com.talriza.watchbase.sensor.motion_sense.MotionSenseData;
import com.talriza.watchbase.sensor.off_wrist_detection.OffWrist;
import com.talriza.watchbase.sensor.off_wrist_detection.OffWristData;
import com.talriza.watchbase.sensor.pedometer.Pedometer2;
import com.talriza.watchbase.sensor.pedometer.PedometerData2;
import com.talriza.watchbase.service.sportservice.bean.LngLat;
import com.talriza.watchbase.service.sportservice.bean.PartSport;
import com.talriza.watchbase.service.sportservice.bean.SportGoal;
import com.talriza.watchbase.service.sportservice.bean.SportNodeInfo;
import com.talriza.watchbase.service.sportservice.bean.SportType;
import com.talriza.watchbase.service.sportservice.timer.SportsTimer;
import com.talriza.watchbase.service.sportservice.timer.SportsTimerTask;
import com.talriza.watchbase.service.sportservice.utils.CompressUtil;
import com.talriza.watchbase.service.sportservice.utils.Constants;
import com.talriza.watchbase.service.sportservice.utils.DisUtils;
import com.talriza.watchbase.service.sportservice.utils.HProfile;
import com.talriza.watchbase.service.sportservice.utils.SportDBHelper;
import com.talriza.watchbase.service.sportservice.utils.SportMathUtil;
import com.talriza.watchbase.service.sportservice.utils.SystemUtil;
import com.talriza.watchbase.service.sportservice.utils.UploadSportUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.TimerTask;

import talriza_os_api.talriza_os_api_msg;

public class SportsService extends Service implements IService {
    /**
     * Directory name under external storage, used by getDeleteSrc for the files cleared after each
     * transfer reply.
     */
    private final String SPORT_TXT = "SPORT_TXT";
    /**
     * Directory name under external storage that holds one zip file per sport id, checked and
     * resolved by isInsideDir and getDesZipPath.
     */
    private final String SPORT_ZIP = "SPORT_ZIP";
    private Context mContext;

    private IService.IDataChangedListener mListener;

    private Pedometer2 mPedometer;
    private HeartRate mHeartRate;
    private LocationWizard mLocation;
    private MotionSense mMotionSense;
    private OffWrist mOffWrist;

    private PedometerData2 mPedometerData;
    /**
     * The one snapshot object that the timers, sensor callbacks and every save share and keep
     * rewriting. It is static, so its values stay in place across service instances in the same
     * process.
     */
    private static SportNodeInfo mSport = new SportNodeInfo();
    /**
     * Reused for every segment row: insertPartSport refills and saves this same object at each
     * start and resume.
     */
    private PartSport mPart = new PartSport();
    private LocationBean mLocationBean = new LocationBean();
    /**
     * Replaced whole by each phone-location broadcast; setLocation compares its location time with
     * the current time to judge freshness.
     */
    private BTLocation mBTLocation = new BTLocation() ;

    private DbUtils mDbUtils;
    private SportType type;
    private SportGoal goal;
    private PhoneGPSReceiver mPhoneGPSReceiver ;


    //  上次存储时的距离
    private static double oldDistance;
    /**
     * Distance added since the previous snapshot save, set in insertSportNodeInfo.
     */
    private double perDistance;

    //  系统定位接口
    private talriza_os_api_msg mOsApi;
    /**
     * Set only from the OS API's connect callback; until then the location-mode calls are skipped.
     */
    private boolean hasOSConnected;

    //  单次传输完成后清理数据
    private AidlCommunicate mCommunicate;
    /**
     * Follows the AIDL connect and disconnect callbacks and gates sending in SingleSportReceiver.
     */
    private boolean hasConnected;
    private ICommonAidlListener<SportHealth> mSportHealthListener;

    //  判断是否满足条件
    private static int lastStep;

    /**
     * Random 11-character id made at each start; it keys the snapshot rows (belongid) and segment
     * rows (part_belongid) of that sport.
     */
    protected static String currentSportId;
    /**
     * The current* fields are totals summed across segments; the start* fields are the last
     * cumulative pedometer values already folded into them, so each refresh adds only reading
     * minus baseline.
     */
    private static int currentSteps;
    private static int startSteps;
    private static double currentDistance;
    private static double startDistance;
    private static double currentCal;
    private static double startCal;

    /**
     * getSportTime, onDestroy and stopSport branch on these codes.
     */
    private static int sportCondition = -1;  // 记录运动状态  -1: 未运动   1: 正在运动  2: 运动暂停  3：运动继续  4： 运动结束
    private static long startTime = 0;       // 记录运动起始时间  触发暂停开始或者运动开始都会重置
    private static long allTime = 0;     // 记录运动使用总时间

    private LngLat lastLngLat = new LngLat() ;//   上次经纬度
    private LngLat curLngLat = new LngLat() ;//     这次经纬度

    private SportsTimer mTimer;
    /**
     * Refresh tick: updates the totals, then posts the shared snapshot with UI_CODE so the goal
     * check and listener run through the Handler.
     */
    private SportsTimerTask mTimerTask = new SportsTimerTask(new TimerTask() {
        @Override
        public void run() {
            calculateSport() ;
            Message msg = Message.obtain();
            msg.what = Constants.UI_CODE;
            msg.obj = mSport;
            mHandler.sendMessage(msg);
        }
    });

    private SportsTimer mSaveTimer;
    /**
     * Save tick: stores a snapshot tagged as a timed save.
     */
    private SportsTimerTask mSaveTask = new SportsTimerTask(new TimerTask() {
        @Override
        public void run() {
            insertSportNodeInfo("定时");
        }
    });

    private SportsTimer mSwitchTimer;
    /**
     * Switch tick only posts SWITCH_CODE; the sensor switching itself runs in the Handler.
     */
    private SportsTimerTask mSwitchTask = new SportsTimerTask(new TimerTask() {
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = Constants.SWITCH_CODE;
            mHandler.sendMessage(msg);
        }
    });

    private SportsTimer mCountTimer;
    /**
     * Count tick: adds one to second, the elapsed-time counter that the time goal and pace read.
     */
    private SportsTimerTask mCountTask = new SportsTimerTask(new TimerTask() {
        @Override
        public void run() {
            second ++;
        }
    });
    /**
     * Reset to 0 by initSportData. The time goal reads it as second/60 minutes, and the pace is
     * second divided by distance.
     */
    private int second ;


    private SportsTimer mHeartTimer;
    /**
     * Heartbeat tick; startTimer runs it only for sport types with code above 2, the same types
     * that get location.
     */
    private SportsTimerTask mHeartTask = new SportsTimerTask(new TimerTask() {
        @Override
        public void run() {
            Log.d("SportsService","发送心跳包") ;
            sendHeartBroadcast() ;
        }
    });

    /**
     * Sends a broadcast that carries only its action and no extras.
     */
    private void sendHeartBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.talriza.bt.location");
        sendBroadcast(intent);
    }

    /*
    *   计算运动的具体数据  和下方 calculatePause  区别在于
    *
    *   计算运动数据的时候 累加增量后同时更新起始基准值
    *   计算暂停时数据的时候  只累加增量
    *
    * */
    private synchronized void calculateSport() {
        // Position is chosen first, so a riding refresh measures from the freshest fix.
        Log.d("SportsService","(mPedometerData==null):"+(mPedometerData==null)) ;
        setLocation() ;

        // Before the first pedometer reading, only the position changes.
        if (mPedometerData != null) {
            // Example: baseline 1200 and reading 1260 add 60 steps, and the baseline moves to
            // 1260, so the next refresh adds only newer steps.
            currentSteps += mPedometerData.getSteps() - startSteps;
            startSteps = mPedometerData.getSteps();
            mSport.setStep(currentSteps);

            // Riding adds the line distance between the previous and current fix, then copies
            // current into previous so the same stretch is not counted again; startDistance
            // mirrors the total.
            if (isRide()) {
                currentDistance += DisUtils.calculateLineDistance(lastLngLat, curLngLat);
                startDistance = currentDistance;
                lastLngLat.setLongitude(curLngLat.getLongitude());
                lastLngLat.setLatitude(curLngLat.getLatitude());
            } else {
                // Reading minus baseline is added, then the baseline moves to the reading, as with
                // the steps.
                currentDistance += SportMathUtil.sub(mPedometerData.getDistance(), startDistance);
                startDistance = mPedometerData.getDistance();
            }
            // Distance is rounded to 3 decimals and calories to 1 when written into the snapshot.
            mSport.setDistance(SportMathUtil.round(currentDistance, 3));

            currentCal += SportMathUtil.sub(mPedometerData.getCal(), startCal);
            startCal = mPedometerData.getCal();
            mSport.setCal(SportMathUtil.round(currentCal, 1));
        }
    }

    /**
     * Run once at pause. It adds the increments since the baselines but leaves the baselines
     * unchanged, and resumeSport later resets them from the latest reading. Example: baseline 1260
     * and reading 1300 at pause add 40 steps; if the reading reaches 1500 during the pause, resume
     * sets the baseline to 1500, so those 200 steps never count.
     */
    private synchronized void calculatePause() {
        setLocation() ;

        if (mPedometerData != null) {
            currentSteps += mPedometerData.getSteps() - startSteps;
            mSport.setStep(currentSteps);

            if (isRide()) {
                 // The previous fix still moves forward here, so resuming measures riding distance
                 // from the pause position.
                 currentDistance += DisUtils.calculateLineDistance(lastLngLat, curLngLat);
                lastLngLat.setLongitude(curLngLat.getLongitude());
                lastLngLat.setLatitude(curLngLat.getLatitude());
            } else {
                currentDistance += SportMathUtil.sub(mPedometerData.getDistance(), startDistance);
            }
            mSport.setDistance(SportMathUtil.round(currentDistance, 3));

            currentCal += SportMathUtil.sub(mPedometerData.getCal(), startCal);
            mSport.setCal(SportMathUtil.round(currentCal, 1));
        }
    }


    /**
     * Picks the position source. It uses the phone fix if it is at most 6 s old, otherwise the
     * watch fix if its callback is at most 12 s old, and otherwise it keeps the previous position.
     * Each choice is also appended to a log file through writeFileData.
     */
    private void setLocation() {

        //  1   距离上次手机发送位置的时间(秒)
        long phoneSpan = (System.currentTimeMillis() - mBTLocation.getLocationTime())/1000 ;
        Log.d("SportsService","手机差:"+phoneSpan) ;



        //  2   距离上次手表定位回调的时间(秒)
        if(mLocationBean.getCallBackTime() != null) {
            // The callback time is a string parsed as milliseconds; a non-numeric value makes
            // Long.valueOf throw NumberFormatException. This first span is only logged.
            long watchSpan = (System.currentTimeMillis() - Long.valueOf(mLocationBean.getCallBackTime())) / 1000 ;
            Log.d("SportsService","手表差:"+watchSpan) ;
        }else{
            Log.d("SportsService","手表没有定位") ;
        }



        // Example: a phone fix 4500 ms old gives 4, so the phone position is used even when the
        // watch fix is newer.
        if(phoneSpan <= 6){
            Log.d("SportsService","采用手机定位") ;
            SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "采用手机定位\n");

            mSport.setLongitude(mBTLocation.getLongitude()) ;
            mSport.setLatitude(mBTLocation.getLatitude()) ;

            curLngLat.setLongitude(mBTLocation.getLongitude()) ;
            curLngLat.setLatitude(mBTLocation.getLatitude()) ;
        }else{
            if(mLocationBean.getCallBackTime() != null){
                long watchSpan = (System.currentTimeMillis() - Long.valueOf(mLocationBean.getCallBackTime())) / 1000 ;
                // The watch fix gets a wider 12-second window. Beyond it, curLngLat keeps its old
                // value.
                if(watchSpan <= 12){
                    Log.d("SportsService","采用手表定位") ;
                    SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "采用手表定位\n");
                    mSport.setLongitude(mLocationBean.getLongitude()) ;
                    mSport.setLatitude(mLocationBean.getLatitude()) ;

                    curLngLat.setLongitude(mLocationBean.getLongitude()) ;
                    curLngLat.setLatitude(mLocationBean.getLatitude()) ;
                }else{
                    Log.d("SportsService","采用上一次定位") ;
                    SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "采用上一次定位\n");
                }
            }else{
                Log.d("SportsService","采用上一次定位") ;
                SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "采用上一次定位\n");
            }
        }
    }


    //    1.定时刷新运动数据并判断目标是否完成
    //    2.每3分钟根据步数增量开关gps/心率
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.UI_CODE:
                    SportNodeInfo data = (SportNodeInfo) msg.obj;
                    // Slots are 0 distance, 1 time in minutes and 2 calories. A goal value of 0
                    // means no goal and leaves that slot false. goal and type are read here
                    // without null checks, so setMode and setGoal must run before startSport.
                    boolean[] isDone = new boolean[3];
                    if (goal.getDistance() == 0) {
                        isDone[0] = false;
                    } else {
                        // BigDecimal compares the exact binary values. Example: distance 5.0
                        // against goal 5 gives compareTo 0, which counts as done.
                        isDone[0] = new BigDecimal(data.getDistance()).compareTo(new BigDecimal(goal.getDistance())) >= 0;
                    }
                    if (goal.getTime() == 0) {
                        isDone[1] = false;
                    } else {
                        // Whole minutes only: 1799 ticks give 29, below a 30-minute goal, and 1800
                        // give 30, which meets it.
                        isDone[1] = Integer.compare(second / 60, goal.getTime()) >= 0;
                    }
                    if (goal.getCal() == 0) {
                        isDone[2] = false;
                    } else {
                        isDone[2] = new BigDecimal(data.getCal()).compareTo(new BigDecimal(goal.getCal())) >= 0;
                    }
                    Log.d("SportsService","data:" + data);
                    if (mListener != null) {
                        mListener.onResult(data, isDone);
                    }
                    break;
                case Constants.SWITCH_CODE:
                    // Riding leaves the heart-rate and location sensors unchanged.
                    if (isRide()) {

                    } else {
                        // Step gain since the last switch tick. Example: 1030 after 1000 gives 30,
                        // under 50, so heart rate closes and, for codes above 2, location stops. A
                        // gain of 50 or more reopens them, and a negative gain changes nothing.
                        int add = currentSteps - lastStep;
                        lastStep = currentSteps;
                        if (add >= 0 && add < 50) {
                            Log.d("SportsService","不满足条件,关闭gps/心率");
                            mHeartRate.close();
                            if (type.getCode() > 2) {
                                mLocation.stopLocation();
                                if (hasOSConnected) {
                                    mOsApi.talriza_api_setlocation_data(mContext, "0");
                                }
                            }
                        } else if (add >= 50) {
                            Log.d("SportsService","满足条件,开启gps/心率");
                            mHeartRate.open();
                            if (type.getCode() > 2) {
                                if (hasOSConnected) {
                                    mOsApi.talriza_api_setlocation_data(mContext, "gps,network");
                                }
                                mLocation.startLocation(mContext, Constants.LOCATION_INTERVAL);
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SportsService", "onCreate");
        init();
        registerSingleSportReceiver(mContext);
        initRemoteService();
        setSportListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("SportsService", "onBind");
        return new SportsBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SportsService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("SportsService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("SportsService", "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d("SportsService", "onDestroy");
        super.onDestroy();
        unRegisterSingleSportReceiver(mContext);
        // A sport still running or paused has its timers stopped and its sensors closed here.
        if (type != null && sportCondition > 0 && sportCondition < 4) {
            stopTimer();
            closeSensor();
        }
        if (mCommunicate != null) {
            // The AIDL instance is released and nulled so later checks see no link.
            mCommunicate.onDestroy();
            mCommunicate = null;
        }
    }

    @Override
    public void setMode(SportType type) {
        this.type = type;
        sp.setInt("sport_mode", type.getCode());
    }

    @Override
    public int getMode() {
        return sp.getInt("sport_mode");
    }

    @Override
    public void setGoal(SportGoal goal) {
        this.goal = goal;
        sp.setFloat("distance", goal.getDistance());
        sp.setInt("time", goal.getTime());
        sp.setInt("cal", goal.getCal());
    }

    @Override
    public String getSportTime() {
        if (sportCondition == -1) {
            return "00:00:00" ;
        } else if (sportCondition == 1) {
            long temp = System.currentTimeMillis() - startTime;
            return SystemUtil.transLongToString((int) (temp / 1000));
        } else if (sportCondition == 2) {
            return SystemUtil.transLongToString((int) (allTime / 1000));
        } else if (sportCondition == 3) {
            long temp = allTime + System.currentTimeMillis() - startTime;
            return SystemUtil.transLongToString((int) (temp / 1000));
        } else if(sportCondition == 4){
            return "00:00:00" ;
        }
        return "00:00:00" ;
    }

    @Override
    public int getSportCondition() {
        return sportCondition ;
    }

    @Override
    public SportGoal getGoal() {
        SportGoal goal = new SportGoal();
        goal.setDistance(sp.getFloat("distance"));
        goal.setTime(sp.getInt("time"));
        goal.setCal(sp.getInt("cal"));
        return goal;
    }

    @Override
    public void startSport() {
        Log.d("SportsService", "startSport");

        sportCondition = 1 ;
        startTime = System.currentTimeMillis();
        allTime = 0;
        startTimer();
        openSensor();

        // The baselines come from the latest pedometer reading. If the pedometer was closed, it is
        // reopened here and its first new reading becomes the baseline. For riding, the
        // distance baseline is 0 because the distance comes from position fixes.
        if (mPedometer.isOpen()) {
            if (mPedometerData != null) {
                startSteps = mPedometerData.getSteps();
                if (isRide()) {
                    startDistance = 0 ;
                } else {
                    startDistance = mPedometerData.getDistance();
                }
                startCal = mPedometerData.getCal();
            }
        } else {
            Log.d("SportsService","开始运动再次打开传感器") ;
            // Clearing the reading lets the pedometer callback treat its first new value as the
            // baseline.
            mPedometerData = null;
            mPedometer.open();
        }
        Log.d("SportsService", "startSport开始步数：" + startSteps + ",距离:" + startDistance + ",热量:" + startCal);
        initSportData();
        insertPartSport();
        SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "开始:"+currentSportId+"\n") ;
    }

    @Override
    public void pauseSport() {
        Log.d("SportsService", "pauseSport");

        SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "暂停:"+currentSportId+"\n") ;

        sportCondition = 2 ;
        allTime += System.currentTimeMillis() - startTime;
        pauseTimer();
        calculatePause();
        updatePartEndTime();
        insertSportNodeInfo("暂停");
        mMotionSense.close();
    }

    /**
     * Takes the first row for the current sport when ordered by id with the descending flag set,
     * that is the newest segment, and writes only its part_endtime column.
     */
    private void updatePartEndTime() {
        try {
            PartSport part = mDbUtils.findFirst(Selector.from(PartSport.class).where("part_belongid", "=", currentSportId).orderBy("id", true));
            part.setPartEndTime(SystemUtil.getSystemDateStr());
            mDbUtils.update(part, new String[]{"part_endtime"});
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares against SportType.RIDE by identity.
     */
    private boolean isRide() {
        if (type == SportType.RIDE) {
            return true;
        }
        return false;
    }

    @Override
    public void resumeSport() {
        Log.d("SportsService", "resumeSport");

        SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "继续:"+currentSportId+"\n") ;

        sportCondition = 3 ;
        startTime = System.currentTimeMillis();
        mMotionSense.open();
        if (mPedometerData != null) {
            startSteps = mPedometerData.getSteps();
            if (isRide()) {
                startDistance = mSport.getDistance();
            } else {
                startDistance = mPedometerData.getDistance();
            }
            startCal = mPedometerData.getCal();
        }
        resumeTimer();
        insertPartSport();
    }

    @Override
    public void stopSport() {
        Log.d("SportsService", "stopSport");

        SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "停止:"+currentSportId+"\n") ;


        // A sport stopped while paused keeps the totals and the segment end taken at the pause.
        boolean paused = sportCondition == 2;
        sportCondition = 4 ;
        allTime += System.currentTimeMillis() - startTime;
        stopTimer();
        // When not paused, one last refresh and segment end time are recorded before the sensors
        // close.
        if (!paused) {
            calculateSport() ;
            updatePartEndTime();
        }
        // Closing includes the pedometer, so the next startSport reopens it and takes its baseline
        // from the first new reading.
        closeSensor();
        insertSportNodeInfo("结束");
    }

    @Override
    public void saveData() {
        Log.d("SportsService", "saveData");
        if (mSport.getDistance() <= 0) {
            try {
                // 删除运动数据
                mDbUtils.delete(SportNodeInfo.class, WhereBuilder.b("belongid", "=", currentSportId));
                // 删除运动时段数据
                mDbUtils.delete(PartSport.class, WhereBuilder.b("part_belongid", "=", currentSportId));
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("SportsService", "上传时id:" + currentSportId);
            new UploadSportUtil(mContext).execute(currentSportId, "false");
        }
    }

    @Override
    public void setDataChangedListener(IService.IDataChangedListener listener) {
        mListener = listener;
    }

    /**
     * Binder handed to bound clients so they can call this service's methods directly.
     */
    public class SportsBinder extends Binder {
        public SportsService getService() {
            return SportsService.this;
        }
    }


    // 存储当前运动节点数据
    private synchronized void insertSportNodeInfo(String ps) {
        double currentDistance = mSport.getDistance();
        perDistance = currentDistance - oldDistance;
        double speed = SystemUtil.formatDouble(3, (perDistance / Constants.SAVE_INTERVAL) * 3600000 + "");
        String pace;
        if (mSport.getDistance() <= 0) {
            pace = "00'00\"";
        } else {
            // Pace is elapsed seconds per unit of distance: 1500 s over 5.0 rounds to 300, passed
            // to secToTime.
            long round = Math.round(second / mSport.getDistance());
            pace = SystemUtil.secToTime((int) round);
        }
        mSport.setPace(pace);
        // Every save moves this reference, including pause, state-change and final saves, so the
        // next perDistance counts only newer distance.
        oldDistance = currentDistance;

        mSport.setPerDistance(SystemUtil.formatDouble(3, perDistance + ""));
        mSport.setSpeed(speed);
        mSport.setPerEndTime(SystemUtil.getSystemDateStr());

        try {
            mDbUtils.save(mSport);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Types with code above 2 also turn on location: the OS location mode when connected, the
     * watch location updates, and the phone-location receiver. Heart rate, motion and off-wrist
     * open for every type. The pedometer is not opened here; startSport handles it.
     */
    private void openSensor() {
        if (type.getCode() > 2) {
            if (hasOSConnected) {
                mOsApi.talriza_api_setlocation_data(mContext, "gps,network");
            }
            mLocation.startLocation(mContext, Constants.LOCATION_INTERVAL);
            registerPhoneGPSReceiver();
        }

        mHeartRate.open();
        mMotionSense.open();
        mOffWrist.open();
    }


    /**
     * Mirrors openSensor, and it also closes the pedometer.
     */
    private void closeSensor() {
        if (type.getCode() > 2) {
            if (hasOSConnected) {
                mOsApi.talriza_api_setlocation_data(mContext, "0");
            }
            mLocation.stopLocation();
            unRegisterPhoneGPSReceiver();
        }

        mHeartRate.close();
        mPedometer.close();
        mMotionSense.close();
        mOffWrist.close();
    }

    /**
     * The end time stays blank until updatePartEndTime fills it, and the current goal is copied
     * into every segment row.
     */
    private void insertPartSport() {
        mPart.setPartBelongId(currentSportId);
        mPart.setPartStartTime(SystemUtil.getSystemDateStr());
        mPart.setPartEndTime("");
        mPart.setMode(type.getCode());
        mPart.setGoalDistance(goal.getDistance());
        mPart.setGoalTime(goal.getTime());
        mPart.setGoalCal(goal.getCal());
        try {
            mDbUtils.save(mPart);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The heartbeat timer joins only for type codes above 2. The same rule holds in the pause,
     * resume and stop helpers below.
     */
    private void startTimer() {
        mTimer.start();
        mSaveTimer.start();
        mSwitchTimer.start();
        mCountTimer.start();
        if(type != null){
            if (type.getCode() > 2) {
                mHeartTimer.start();
            }
        }

    }

    private void pauseTimer() {
        mTimer.pause();
        mSaveTimer.pause();
        mSwitchTimer.pause();
        mCountTimer.pause();
        if(type != null){
            if (type.getCode() > 2) {
                mHeartTimer.pause();
            }
        }
    }

    private void resumeTimer() {
        mTimer.resume();
        mSaveTimer.resume();
        mSwitchTimer.resume();
        mCountTimer.resume();
        if(type != null){
            if (type.getCode() > 2) {
                mHeartTimer.resume();
            }
        }
    }

    private void stopTimer() {
        mTimer.stop();
        mSaveTimer.stop();
        mSwitchTimer.stop();
        mCountTimer.stop();
        if(type != null){
            if (type.getCode() > 2) {
                mHeartTimer.stop();
            }
        }
    }

    /**
     * Preference store behind mode, goal and the queued upload ids.
     */
    private HProfile sp;

    private void init() {
        mContext = getApplicationContext();
        sp = new HProfile(mContext);
        mDbUtils = SportDBHelper.init(mContext);
        // The OS API connects asynchronously; its callback sets hasOSConnected, and location-mode
        // calls before that are skipped.
        mOsApi = new talriza_os_api_msg(mContext) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                hasOSConnected = true;
                Log.d("SportsService", "talriza_os_api_msg初始化成功");
            }
        };

        initTimer();
        initLocation();
        initHeartRate();
        initPedometer();
        initMotionSense();
        initOffWrist();
    }

    /**
     * Type 0 closes heart rate and zeroes the snapshot's value; type 1 reopens it; other types are
     * only ignored. The local variable type shadows the sport type field inside the callback.
     */
    private void initOffWrist() {
        mOffWrist = OffWrist.getInstance();
        mOffWrist.init(mContext, new ISensor.ISensorDataListener<OffWristData>() {
            @Override
            public void onSensorDataReceived(OffWristData data) {
                int type = data.getType();
                switch (type) {
                    case 0:
                        if (mHeartRate != null && mHeartRate.isOpen()) {
                            mHeartRate.close();
                            mSport.setHeartRate(0);
                        }
                        SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + " G6离腕\n");
                        break;
                    case 1:
                        if (mHeartRate != null && !mHeartRate.isOpen()) {
                            mHeartRate.open();
                        }
                        SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "G6非离腕\n");
                        break;
                }
            }
        });
    }

    /**
     * Riding always records snapshot type 4. Otherwise motion type 3 maps to 3 and any other value
     * to 2. Each change saves a snapshot.
     */
    private void initMotionSense() {
        mMotionSense = MotionSense.getInstance();
        mMotionSense.init(mContext, new ISensor.ISensorDataListener<MotionSenseData>() {
            @Override
            public void onSensorDataReceived(MotionSenseData data) {
                int temp = data.getType();
                Log.d("SportsService", "MotionSenseData:" + temp);
                if (type == SportType.RIDE) {
                    mSport.setType(4);
                } else {
                    if (temp == 3) {
                        mSport.setType(3);
                    } else {
                        mSport.setType(2);
                    }
                }
                insertSportNodeInfo("状态改变");
                SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + "状态:" + temp +"\n");
            }
        });
    }

    /**
     * The pedometer opens when the service is created, so a reading and baseline can exist before
     * any sport starts.
     */
    private void initPedometer() {
        mPedometer = Pedometer2.getInstance();
        boolean init = mPedometer.init(mContext, new ISensor.ISensorDataListener<PedometerData2>() {
            @Override
            public void onSensorDataReceived(PedometerData2 data) {
                Log.d("SportsService", "PedometerData2:" + data);
                // Only the latest cumulative reading is kept. The totals are updated from it on
                // the next refresh, not here. The first reading since the pedometer opened is also
                // the baseline.
                if (mPedometerData == null) {
                    startSteps = data.getSteps();
                    startDistance = data.getDistance();
                    startCal = data.getCal();
                }
                mPedometerData = data;
                SystemUtil.writeFileData(mContext, SystemUtil.getSystemDateStr() + " "+currentSportId+"数据:"+mPedometerData.toString() + "\n");
            }
        });
        Log.d("SportsService", "init:" + init);
        boolean isPeOpen = mPedometer.open();
        Log.d("SportsService", "isPeOpen:" + isPeOpen);
    }

    /**
     * Only the latest heart rate is kept, written straight into the shared snapshot.
     */
    private void initHeartRate() {
        mHeartRate = HeartRate.getInstance();
        mHeartRate.init(mContext, new ISensor.ISensorDataListener<HeartRateData>() {
            @Override
            public void onSensorDataReceived(HeartRateData data) {
                Log.d("SportsService", "data.getHeartrate():" + data.getHeartrate());
                mSport.setHeartRate(data.getHeartrate());
            }
        });
    }

    /**
     * Each non-null fix replaces mLocationBean, and setLocation judges its freshness from the
     * callback time. Failures are only logged.
     */
    private void initLocation() {
        mLocation = LocationWizard.getInstance();
        mLocation.setLocationListener(new LocationListener() {
            @Override
            public void onLocationSuccess(LocationBean locationBean) {
                Log.d("SportsService", "LocationData:" + locationBean);
                if(locationBean != null){
                    SportsService.this.mLocationBean = locationBean ;

                    Log.d("SportsService","回调时间:"+SportsService.this.mLocationBean.getCallBackTime()) ;
                }
            }

            @Override
            public void onLocationFailure(String locationResult) {
                Log.d("SportsService", "定位失败:" + locationResult);
            }
        });
    }

    /**
     * Each timer gets its own delay and interval from Constants and wraps one of the tasks above.
     */
    private void initTimer() {
        mTimer = new SportsTimer(mTimerTask, Constants.FRESH_DELAY, Constants.FRESH_INTERVAL) ;
        mSaveTimer = new SportsTimer(mSaveTask, Constants.SAVE_DELAY, Constants.SAVE_INTERVAL);
        mSwitchTimer = new SportsTimer(mSwitchTask, Constants.SWITCH_DELAY, Constants.SWITCH_INTERVAL);
        mCountTimer = new SportsTimer(mCountTask, Constants.COUNT_DELAY, Constants.COUNT_INTERVAL);
        mHeartTimer = new SportsTimer(mHeartTask, Constants.HEART_DELAY, Constants.HEART_INTERVAL);
    }

    // 开始运动的时候初始化
    private void initSportData() {
        // oldDistance resets so the first save's perDistance is the whole distance so far.
        // lastStep resets together with currentSteps so the first switch gain starts from zero.
        currentSportId = SystemUtil.createRandomId(11);
        Log.d("SportsService", "currentSportId" + currentSportId) ;
        oldDistance = 0;
        lastStep = 0;
        // A new sport has no position yet, so its first fix adds no distance.
        lastLngLat = new LngLat();
        curLngLat = new LngLat();
        currentSteps = 0;
        currentDistance = 0;
        currentCal = 0;

        second = 0 ;

        mSport.setBelongId(currentSportId) ;
        mSport.setStep(0) ;
        mSport.setHeartRate(0) ;
        // A latitude and longitude of -1 mark no position until setLocation picks a fix.
        mSport.setLatitude(-1) ;
        mSport.setLongitude(-1) ;



        mSport.setDistance(0) ;
        mSport.setCal(0) ;
        mSport.setSpeed(0) ;
        mSport.setPerDistance(0) ;
        mSport.setPace("00\'00\"") ;
        // Same type rule as the motion callback: 4 for riding, 2 otherwise.
        if(type == SportType.RIDE){
            mSport.setType(4);
        }else{
            mSport.setType(2) ;
        }
    }


    /**
     * Starts UploadSportService through the application context with the id under "sportid" and
     * the batch flag under "isbatch".
     */
    void uploadSport(Context context, String id, boolean isBatch) {
        Intent intent = new Intent(context.getApplicationContext(), UploadSportService.class);
        Bundle b = new Bundle();
        b.putString("sportid", id);
        b.putBoolean("isbatch", isBatch);
        intent.putExtras(b);
        context.getApplicationContext().startService(intent);
    }

    /**
     * Replaces mBTLocation with the parcelable extra "phone_location_ok" from each matching
     * broadcast.
     */
    private class PhoneGPSReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.talriza.bt.location.ok".equals(intent.getAction())) {
                mBTLocation  = intent.getParcelableExtra("phone_location_ok") ;
                Log.d("SportsService","收到手机定位"+mBTLocation) ;
            }
        }
    }

    /**
     * The receiver object is created once and registered on each call.
     */
    private void registerPhoneGPSReceiver() {
        Log.d("SportsService","注册手机GPS广播") ;

        if (mPhoneGPSReceiver == null) {
            mPhoneGPSReceiver = new PhoneGPSReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talriza.bt.location.ok");
        registerReceiver(mPhoneGPSReceiver, filter);
    }

    /**
     * An IllegalArgumentException whose message contains "Receiver not registered" is ignored, so
     * closing twice does not throw; any other one is rethrown.
     */
    private void unRegisterPhoneGPSReceiver() {
        Log.d("SportsService","移除手机GPS广播") ;

        if (mPhoneGPSReceiver != null) {
            try {
                unregisterReceiver(mPhoneGPSReceiver);
            } catch (IllegalArgumentException e) {
                if (e.getMessage().contains("Receiver not registered")) {
                } else {
                    throw e;
                }
            }
        }
    }




    private SingleSportReceiver mSingleSportReceiver;

    /**
     * Registered in onCreate and unregistered in onDestroy, both through the application context.
     */
    private void registerSingleSportReceiver(Context context) {
        if (mSingleSportReceiver == null) {
            mSingleSportReceiver = new SingleSportReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talriza.pass_single_sport");
        context.registerReceiver(mSingleSportReceiver, filter);
    }

    private void unRegisterSingleSportReceiver(Context context) {
        if (mSingleSportReceiver != null) {
            context.unregisterReceiver(mSingleSportReceiver);
        }
    }

    /**
     * The id must resolve to a zip inside the SPORT_ZIP directory. If the AIDL link and the
     * advertiser are both connected, a SportHealth with file type 0 and the id as name is sent
     * with that zip path. Otherwise the id is queued by setSP. A RemoteException is only logged.
     */
    private class SingleSportReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.talriza.pass_single_sport".equals(intent.getAction())) {
                Bundle data = intent.getExtras();
                String dataID = data.getString("id");

                if (!isInsideDir(SPORT_ZIP, dataID)) {
                    Log.d("SportsService", "id无效:" + dataID);
                    return;
                }

                Log.d("SportsService", "准备上传蓝牙");

                if (hasConnected && mCommunicate != null) {
                    if (mCommunicate.isAdvertiserConnect()) {
                        try {
                            SportHealth sh = new SportHealth();
                            sh.setFileType(0);
                            sh.setName(dataID);
                            mCommunicate.sendMessage(sh, getDesZipPath(SPORT_ZIP, dataID));
                            Log.d("SportsService", "蓝牙上传完成");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Log.d("SportsService", "蓝牙上传异常");
                        }
                    } else {
                        setSP(dataID);
                        Log.d("SportsService", "无连接");
                    }
                } else {
                    setSP(dataID);
                    Log.d("SportsService", "无连接");
                }
            }
        }
    }

    /**
     * Last value read from the "upload_id" preference by setSP.
     */
    private String false_id;

    // 手机没有连接上  保存未上传的运动id
    private void setSP(String sportid) {
        // Ids are joined with "_": an empty value gives "a", and adding "b" then gives "a_b". When
        // the stored value is null, nothing is recorded.
        false_id = sp.getString("upload_id");
        if (false_id != null) {
            if ("".equals(false_id)) {
                sp.setString("upload_id", sportid);
            } else {
                sp.setString("upload_id", false_id + "_" + sportid);
            }
        }
    }

    private void deleteAll() {
        // Both directory paths are passed to CompressUtil.deleteAll, whatever sport the reply
        // named.
        CompressUtil.deleteAll(getDeleteSrc(SPORT_TXT));
        CompressUtil.deleteAll(getDeleteSrc(SPORT_ZIP));
    }

    private String getDeleteSrc(String parent) {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + parent;
    }

    /**
     * Compares canonical paths, so ".." parts and links are resolved first. Example: "abc" gives
     * .../SPORT_ZIP/abc.zip and passes, while "../x" resolves outside the base and fails. An
     * IOException also gives false.
     */
    private boolean isInsideDir(String parent, String child) {
        try {
            File base = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + parent).getCanonicalFile();
            File target = new File(base, child + ".zip").getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * mkdir creates only the last directory level if it is missing; the returned path is the same
     * one isInsideDir checked.
     */
    private String getDesZipPath(String parent, String child) {
        File filepath = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + parent + File.separator);
        if (!filepath.exists()) {
            filepath.mkdir();
        }
        return Environment.getExternalStorageDirectory().getPath() + File.separator + parent + File.separator + child + ".zip";
    }

    /**
     * Any earlier instance is destroyed before the shared instance is fetched again. hasConnected
     * then follows the connect and disconnect callbacks, and initAIDL starts binding.
     */
    private void initRemoteService() {
        if (mCommunicate != null) {
            mCommunicate.onDestroy();
            mCommunicate = null;
        }
        mCommunicate = AidlCommunicate.getInstance();
        mCommunicate.setAidlServiceConnectListener(new AidlCommunicate.WatchServiceConnectListener() {
            @Override
            public void onAidlServiceConnected() {
                Log.d("SportsService", "aidl已连接");
                hasConnected = true;
            }

            @Override
            public void onAidlServiceDisconnected() {
                Log.d("SportsService", "aidl已断开");
                hasConnected = false;
            }
        });
        mCommunicate.initAIDL(mContext);
    }

    /**
     * Only file-type 0 replies are handled. Success deletes the named sport's snapshot and segment
     * rows, and failure queues the name through setSP. The local files are deleted in both cases.
     */
    private void setSportListener() {
        Log.d("SportsService", "设置监听");
        mSportHealthListener = new ICommonAidlListener<SportHealth>() {
            @Override
            public void onReceiveBleData(SportHealth sportHealth) {
                int fileType = sportHealth.getFileType();
                if (fileType == 0) {
                    String name = sportHealth.getName();
                    boolean success = sportHealth.isSuccess();// 传输是否成功
                    Log.d("SportsService", "蓝牙连接传输单次运动完成" + success);
                    if (success) {
                        try {
                            mDbUtils.delete(SportNodeInfo.class, WhereBuilder.b("belongid", "=", name));
                            mDbUtils.delete(PartSport.class, WhereBuilder.b("part_belongid", "=", name));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    } else {
                        setSP(name);
                    }
                    // 删除文件
                    deleteAll();
                }
            }
        };
        if (mCommunicate != null && mSportHealthListener != null) {
            mCommunicate.addOnAidlCallBack(mSportHealthListener, SportHealth.class);
        }
    }

}
