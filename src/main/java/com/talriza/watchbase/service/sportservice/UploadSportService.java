/*
 * Uploads finished sport records from the local database to a server, one IntentService request at
 * a time. Each intent carries one or more IDs joined by "_", and batch requests also merge the IDs
 * left in the HProfile key "upload_id". For each ID, the node and part rows are written to a text
 * file and zipped, and all the zips are posted in one multipart request along with the IMEI. The
 * worker thread waits on a latch for the HTTP callback. On success the callback deletes the rows
 * and files; on failure it deletes only the files and records the IDs in "upload_id" for a later
 * batch.
 */
package com.talriza.watchbase.service.sportservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talriza.watchbase.service.sportservice.bean.PartSport;
import com.talriza.watchbase.service.sportservice.bean.SportNodeInfo;
import com.talriza.watchbase.service.sportservice.utils.CompressUtil;
import com.talriza.watchbase.service.sportservice.utils.HProfile;
import com.talriza.watchbase.service.sportservice.utils.SportDBHelper;
import com.talriza.watchbase.service.sportservice.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传运动
 * 
 * @function: 入参是运动ID,多个ID以"_"分隔.按ID查询出内容,组装到txt里,然后zip上传.
 *            批量补传时,与sp中未上传的运动ID合并去重,然后创建txt,zip,上传;
 *            上传成功,数据库数据,txt,zip文件全删除;上传失败则将ID设置到sp中,数据库数据不删除;
 */
public class UploadSportService extends IntentService {
	private final String TAG = "UploadSportService";
	/**
	 * Folder name under external storage for the per-ID text files; deleteAll removes it after
	 * each upload result.
	 */
	private final String SPORT_TXT = "SPORT_TXT";
	private final String SPORT_ZIP = "SPORT_ZIP";
	/**
	 * Per-request state set in onHandleIntent and read later by the HTTP callback, which is why
	 * uploadSport blocks until that callback finishes.
	 */
	private String[] sports; //sport_id数组
	private List<SportNodeInfo> sportNodeInfoList;//运动节点
	private List<PartSport> partSportList;//合体运动

	private HProfile sp;//存储ID的sp
	private Context mContext;
	private DbUtils mDbUtils;
	private HttpUtils mHttpUtils;
	
	private String imei; // 设备IMEI
	/**
	 * Snapshot of "upload_id" taken at the start of each request; setSP appends to this snapshot,
	 * not to a fresh read.
	 */
	private String false_id;//sp中上传失败的ID



	public UploadSportService() {
		super("UploadSportService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		initUtils();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "UploadSportService_onDestroy");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Even a non-batch intent may carry several IDs, because the value is split on "_"
			// below.
			String sportid = bundle.getString("sportid");
			// Bundle.getBoolean returns false when the key is absent, so a missing flag means an
			// immediate, single upload.
			boolean isBatch = bundle.getBoolean("isbatch");
			false_id = sp.getString("upload_id");

			if (isBatch) {
				// Batch mode merges the new IDs with earlier failed ones, so a retry covers both;
				// for example "4" plus stored "1_2" gives the set {1, 2, 4}.
				sports = transToArray(sportid,false_id);
			}else{
				sports = sportid.split("_");
			}
			Log.d(TAG, "sports:"+sports.length);
			try {
				// These "in" queries collect every row for all the IDs, and they are exactly the
				// rows deleted after a successful upload.
				sportNodeInfoList = mDbUtils.findAll(Selector.from(SportNodeInfo.class).where( "belongid", "in", sports)); 

				partSportList = mDbUtils.findAll(Selector.from(PartSport.class).where("part_belongid", "in", sports));

				// If no node rows or no part rows exist across all the IDs, the request ends here
				// without writing files, uploading, or changing "upload_id".
				if (sportNodeInfoList == null || sportNodeInfoList.size() == 0 || 
						partSportList == null || partSportList.size() == 0) {
					Log.d(TAG, "初始查询有空");
					return;
				}
				
				Log.d(TAG, "准备写txt");
				
				creatSportZips(sports);

				Log.d(TAG, "准备上传");
				
				// getDataID rebuilds the "_"-joined string from the final ID array; this string is
				// what gets stored or broadcast on failure.
				analyseSport(isBatch, getDataID(sports));
				
			} catch (DbException e) {
				Log.d(TAG, "开始查询数据出错");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 逻辑判断
	 */
	private void analyseSport(boolean isBatch,String dataID){
		// With no network, a batch keeps the full merged ID string in "upload_id" for the next
		// batch. A single upload instead broadcasts its IDs and leaves "upload_id" untouched.
		if (isBatch) {//批量补传
			if (SystemUtil.ping()) {
				uploadSport(sports,dataID,isBatch);
			}else{
				sp.setString("upload_id", dataID);
			}
		}else{
			if (SystemUtil.ping()) {
				uploadSport(sports,dataID,isBatch);
			}else{ // 即时上传广播出去,上传失败
				sendTalrizaBroadcast(mContext, dataID);
			}
		}
	}
	
	/**
	 * 即时上传失败之后，发送广播
	 * @param context
	 */
	private void sendTalrizaBroadcast(Context context,String dataID){
		Intent intent = new Intent();  
        Bundle bundle = new Bundle();  
        // Receivers read the failed IDs from the "id" extra, in the same "_"-joined form as
        // "upload_id".
        bundle.putString("id", dataID);  
        intent.putExtras(bundle); 
        intent.setAction("com.talriza.pass_single_sport");
        context.sendBroadcast(intent);
	}

	/**
	 * 数据传送
	 * @param isBatch 是否批量上传
	 * @param sportid   以"_"拼接的运动ID
	 */
	private void uploadSport(String[] array,final String sportid,final boolean isBatch) {
		String url = "http://platform.example:8081/v2Sport/SetStepdatas";
		RequestParams params = new RequestParams();
		params.addBodyParameter("imei", imei);
		for (int i = 0; i < array.length; i++) {// 因为是以名字标注txt和zip文件,所以这里只要传zip即可
			String name = array[i];
			// The part name is the sport ID, and the file must match the zip path that
			// creatSportZips produced for that ID via getDesZipPath.
			params.addBodyParameter(name, new File(getDesZipPath(SPORT_ZIP, name)));
		}
		// 传送; 等回调结束再处理下一个intent, 它会改写这些字段
		final CountDownLatch done = new CountDownLatch(1);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if ( responseInfo != null ) {
							String result = responseInfo.result;
							Log.d(TAG, "运动上传结果:"+result);
							JSONObject jo;
							try {
								// The server reply must be a JSON object with a boolean "isOk"; a
								// missing key or non-JSON body throws JSONException.
								jo = new JSONObject(result);
								boolean isOK = jo.getBoolean("isOk");
								if (isOK) {//成功后,删除所有,去掉sp值
									Log.d(TAG, "上传运动成功");
									try {
										// The database rows are removed only when the server
										// confirms with isOk, so failed uploads keep their data
										// for a later batch.
										mDbUtils.deleteAll(sportNodeInfoList);
										mDbUtils.deleteAll(partSportList);
										deleteAll();
										if (isBatch) {
											sp.setString("upload_id", "");
										}
									} catch (DbException e) {
										e.printStackTrace();
									}

								} else {//失败之后,存储id
									Log.d(TAG, "上传运动失败");
									deleteAll();
									if (isBatch) {// 批量补传
										// A batch overwrites "upload_id" with the whole merged
										// string, which already contains the earlier failed IDs.
										sp.setString("upload_id", sportid);// 传过来的字符串
									}else{
										setSP(sportid);
									}
								}
							} catch (JSONException e) {
								Log.d(TAG, "解析json失败"+e.getMessage());
								e.printStackTrace();
								// A malformed reply reuses the failure path, which counts the
								// latch down; the later countDown here then has no effect because
								// the count is already zero.
								onFailure(new HttpException(e), e.getMessage());
							}
						}
						// Reached even when responseInfo is null, so the waiting worker thread is
						// always released after onSuccess.
						done.countDown();
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						Log.d(TAG, "上传运动失败"+error.getMessage());
						deleteAll();
						if (isBatch) {// 批量补传
							sp.setString("upload_id", sportid);// 传过来的字符串
						}else{
							setSP(sportid);
						}
						done.countDown();
					}
				});
		try {
			// Blocks the IntentService worker thread until a callback counts down; if interrupted,
			// the method returns without waiting further.
			done.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 在sp后添加错误运动
	 * @param sportid
	 */
	private void setSP(String sportid){
		// Appends to the snapshot, for example false_id "3_5" plus sportid "7" gives "3_5_7". An
		// empty snapshot stores just sportid, and a null snapshot stores nothing.
		if (false_id != null) {
			if ("".equals(false_id)) {
				sp.setString("upload_id", sportid);
			} else {
				sp.setString("upload_id", false_id + "_" + sportid);
			}
		}
	}

	private void deleteAll() {
		// Hands both working folders to CompressUtil.deleteAll, so the txt and zip files of every
		// ID in this request go together.
		CompressUtil.deleteAll(getDeleteSrc(SPORT_TXT));
		CompressUtil.deleteAll(getDeleteSrc(SPORT_ZIP));
	}

	private void creatSportZips(String[] sports) {
		// Each ID is queried again on its own so that its file holds only its rows; IDs lacking
		// nodes or parts are skipped and get no file.
		for (int i = 0; i < sports.length; i++) {// 得到一个合体ID,得到一个txt,一个zip
			try {
				List<SportNodeInfo> elementList = mDbUtils.findAll(Selector
						.from(SportNodeInfo.class).where("belongid", "=",sports[i]));

				List<PartSport> partList = mDbUtils.findAll(Selector
						.from(PartSport.class).where("part_belongid", "=", sports[i]));

				if (elementList == null || elementList.size() == 0
						|| partList == null || partList.size() == 0) {
					Log.d(TAG, "创建zip有空");
					continue;
				}

				// The header line's mode, type and goals come from the first part row only.
				PartSport sport = partList.get(0); // 得到合体数据

				File file = creatFile(SPORT_TXT, sport.getPartBelongId()); // 创建txt

				StringBuilder builder = new StringBuilder();
				builder.append("*");
				builder.append(sports[i]); // ID
				builder.append("," + sport.getMode());// mode
				builder.append("," + sport.getType());// type
				builder.append("," + sport.getGoalDistance());// 目标距离
				builder.append("," + sport.getGoalTime());// 目标时间
				builder.append("," + sport.getGoalCal() + "\n");// 目标卡路里


				for (int k = 0; k < partList.size(); k++) {
					PartSport partSport = partList.get(k);
					// Part records are separated by their "#" prefix, not by newlines, so all
					// parts share one line and only the last part ends it with "\n".
					builder.append("#");
					builder.append(partSport.getPartBelongId());// 运动ID
					builder.append("," + partSport.getPartStartTime());// 开始时间
					if (k == partList.size() - 1) {
						builder.append("," + partSport.getPartEndTime() + "\n");// 结束时间
					} else {
						builder.append("," + partSport.getPartEndTime());
					}
				}

				for (int j = 0; j < elementList.size(); j++) {

					SportNodeInfo variable = elementList.get(j);

					// Node records follow the same scheme with an "&" prefix and a 1-based serial
					// number, e.g. "&1,...,speed&2,...,speed\n".
					builder.append("&" + (j + 1));// 流水号，从1开始
					builder.append("," + variable.getBelongId());// ID
					builder.append("," + variable.getPerEndTime());// 时间
					builder.append("," + variable.getLongitude());// 经度
					builder.append("," + variable.getLatitude());// 纬度
					builder.append("," + variable.getDistance());// 距离
					builder.append("," + variable.getCal());// 卡路里
					builder.append("," + variable.getHeartRate());// 心率
					builder.append("," + variable.getStep());// 步数
					builder.append("," + variable.getPace());// 平均配速
					builder.append("," + variable.getType());// 类型
					if (j == elementList.size() - 1) {
						builder.append("," + variable.getSpeed() + "\n");// 速度
					} else {
						builder.append("," + variable.getSpeed());// 速度
					}
				}
				Log.d(TAG, "准备写文件"+builder.toString().length());
				writeToFile(file, builder.toString()); // 写入txt
				Log.d(TAG, "准备zip文件"+file.getPath());
				String zipFile = CompressUtil.zip(file.getPath(),
						getDesZipPath(SPORT_ZIP, sport.getPartBelongId()), false, "");
				Log.d(TAG, "zipFile:"+zipFile);
			} catch (DbException e) {
				Log.d(TAG, "写txt 查数据库出错");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 初始化工具类
	 */
	private void initUtils(){
		mContext = this;
		imei = SystemUtil.getIMEI(mContext);// 获取imei
		sp = new HProfile(mContext); // SP保存数据
		mDbUtils = SportDBHelper.init(mContext);// 初始化数据库
		initHttpUtils();// 初始化网络

	}
	
	
	/**
	 * 获取待删除文件夹的路径
	 * 
	 * @param src
	 * @return
	 */
	private String getDeleteSrc(String src) {
		// The folder path sits directly under the external storage root, e.g. ".../SPORT_ZIP".
		return Environment.getExternalStorageDirectory().getPath()
				+ File.separator + src;
	}

	/**
	 * 拼接数据库表id
	 * 
	 * @param sportids
	 * @return
	 */
	private String getDataID(String[] sportids) {
		// Joins IDs with "_", e.g. {"1","2"} becomes "1_2"; an empty array yields "".
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < sportids.length; i++) {
			if (i == 0) {
				str.append(sportids[0]);
			} else {
				str.append("_" + (sportids[i]));
			}
		}
		return str.toString();
	}

	/**
	 * 获取目的地zip文件路径
	 * 
	 * @param src
	 *            zip所在文件夹
	 * @param id
	 *            运动ID,作为文件名
	 * @return
	 */
	private String getDesZipPath(String src, String id) {
		File filepath = new File(Environment.getExternalStorageDirectory()
				.getPath() + File.separator + src + File.separator);
		if (!filepath.exists()) {
			// mkdir creates only the last folder level, and the check runs on every call as a side
			// effect of building the path.
			filepath.mkdir();
		}
		return Environment.getExternalStorageDirectory().getPath()
				+ File.separator + src + File.separator + id + ".zip";
	}

	/**
	 * 创建txt文件
	 * 
	 * @param src
	 *            txt所在文件夹
	 * @param id
	 *            运动ID,作为文件名
	 * @return
	 */
	private File creatFile(String src, String id) {
		File filepath = new File(Environment.getExternalStorageDirectory()
				.getPath() + File.separator + src + File.separator);
		if (!filepath.exists()) {
			filepath.mkdir();
		}

		File temp = new File(filepath, id + ".txt");
		// An existing file is reused as is; writeToFile truncates it before writing.
		if (!temp.exists()) {
			try {
				temp.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, "创建txt出错"+id+",信息:"+e.getMessage());
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * 写入txt
	 * 
	 * @param msg 需要写入的信息
	 */
	private void writeToFile(File file, String msg) {
		// If createNewFile failed in creatFile, the file is missing here and the ID's zip is built
		// from nothing written.
		if(!file.exists()){// 文件不存在,直接返回
			Log.d(TAG, "写文件时,txt不存在");
			return;
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);//覆盖写入, 不留上次未删的内容
			fos.write(msg.getBytes("utf-8"));
		} catch (IOException e) {
			Log.d(TAG, "写文件时异常");
			e.printStackTrace();
		}finally{
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					Log.d(TAG, "写文件关流异常");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 合并两组以"_"分隔的ID并去重
	 * @param s1
	 * @param s2
	 * @return
	 */
	private String[] transToArray(String s1,String s2){
		String[] strs1 = s1.split("_");
		String[] strs2 = s2.split("_");
		
		Set<String> ids = new HashSet<String>();
		
		ids.addAll(Arrays.asList(strs1));
		
		ids.addAll(Arrays.asList(strs2));
		// Splitting an empty stored value yields one empty element, which is removed here. A
		// HashSet does not keep the original ID order.
		ids.remove("");// 空串不是运动ID
		
		return ids.toArray(new String[] {});
	}
	
	/**
	 * 初始化httputils
	 */
	private void initHttpUtils() {
		mHttpUtils = new HttpUtils();

		// 设置缓存大小
		int cacheSize = (int) (Runtime.getRuntime().totalMemory() / 8);
		mHttpUtils.configHttpCacheSize(cacheSize);

		// 配置编码,响应字符
		mHttpUtils.configResponseTextCharset("utf-8");

		// 失败重试的次数
		mHttpUtils.configRequestRetryCount(2);

		// 线程池大小
		mHttpUtils.configRequestThreadPoolSize(4);

		// 默认缓存30分钟
		mHttpUtils.configDefaultHttpCacheExpiry(30*60*1000);

		// 配置最大超时时间
		mHttpUtils.configSoTimeout(90000);
	}
}
