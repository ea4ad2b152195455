/*
 * Runs a background service that queues video-conversion requests received by broadcast and
 * transcodes them one at a time with ffmpeg into the app's save directory. The receiver adds a
 * ConvertTask to pendingTasks and starts ConvertThread when none is running. The thread takes the
 * head of the list, works out a scale factor when none was supplied, converts the video, and then
 * removes the task. After that, for type 1, it records the output path in the database and
 * broadcasts a result. pendingTasks is the lock that guards both the list and the convertThread
 * field, so a thread that is finishing and a new request cannot race.
 */
package com.zendatec.sweetalk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import app.util.FileUtils2;
import app.util.TextUtil;
import com.alvotor.ffmpeg.Convert;
import com.alvotor.media.MetadataRetriever;
import com.zendatec.sweetalk.activity.APP;
import app.db.ChatDao;
import com.zendatec.sweetalk.moments.MomentsEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CoreService extends Service {

	/**
	 * One queued conversion; taskId plus typeId identify it, and guid names the output file.
	 */
	public class ConvertTask {
		public long taskId;
		public int typeId;
		public String path; //视频路径
		public String savePath; //保存路径
		public String guid;
		public int width;
		public int height;
		/**
		 * A scale of 0 means "not given": the worker then derives it from the video's own
		 * dimensions.
		 */
		public float scale;
	}

	private SetBroadcastReceiver receiver = null;
	private ConvertThread convertThread;
	/**
	 * A task stays in this list while it is being converted, not only while it waits, so duplicate
	 * requests are also caught for work in progress.
	 */
	private ArrayList<ConvertTask> pendingTasks = new ArrayList<ConvertTask>();
	
	private ChatDao videoDao = new ChatDao();
	
	/**
	 * Resolves the save directory to a canonical path ending in a separator, then checks that the
	 * file's canonical path starts with it. The trailing separator stops a sibling such as "save2"
	 * from matching "save". A guid containing ".." that resolves outside the directory fails the
	 * check. Any IOException counts as outside.
	 */
	private static boolean isInSaveDir(File file){
		try {
			File base = new File(APP.getInstance().getSaveDir(), ".mp4").getAbsoluteFile().getParentFile();
			if(base == null){
				return false;
			}
			String basePath = base.getCanonicalPath();
			if(!basePath.endsWith(File.separator)){
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Only called while holding the pendingTasks lock, so the null check cannot race with the
	 * worker clearing the field on exit.
	 */
	private void startConvertThread(){
		if(convertThread == null){
			convertThread = new ConvertThread();
			convertThread.start();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		registerConvertReceiver();
	}
	
	private void registerConvertReceiver(){
		if (null == receiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zendatec.sweetalk.CONVERT_VIDEO_ACTION");
			receiver = new SetBroadcastReceiver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		registerConvertReceiver();
		// Registering again here is harmless because registerConvertReceiver does nothing once a
		// receiver exists.
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
    public void onDestroy() {
        if(null!=receiver){
        	unregisterReceiver(receiver);
        }
        // Asks for the service to be restarted by broadcasting the start action as it goes down.
        sendBroadcast(new Intent("com.zendatec.sweetalk.START_CORE_SERVICE_ACTION"));
        super.onDestroy();
    }
	
	public class SetBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.zendatec.sweetalk.CONVERT_VIDEO_ACTION")){
            	String path = intent.getStringExtra("path");
            	int width = intent.getIntExtra("width", 0);
            	int height = intent.getIntExtra("height", 0);
            	float scale = intent.getFloatExtra("scale_rate", 0.f);
            	long id = intent.getLongExtra("id", 0);
            	int typeId = intent.getIntExtra("type_id", 1);
            	String guid = intent.getStringExtra("guid");
            	// A missing or empty source drops the matching moment and still broadcasts a
            	// result with an empty save_path, so listeners learn the request ended.
            	if(TextUtils.isEmpty(path) || !FileUtils2.exists(path)){
            		MomentsEntity entity = new MomentsEntity();
            		entity.momentId = id;
            		videoDao.deleteMoment(entity);
            		
					Intent dintent = new Intent();
					dintent.putExtra("id", id);
					dintent.putExtra("path", path);
					dintent.putExtra("save_path", "");
					dintent.setAction("com.zendatec.sweetalk.CONVERT_VIDEO_RESULT_ACTION");
					sendBroadcast(dintent);
                	return;
                }
            	synchronized (pendingTasks) {
            	boolean canContinue = false;
            	// Scans for a pending or running task with the same id and type; if one is found
            	// the request is ignored, and the new extras are discarded.
            	for(int i=pendingTasks.size()-1;i>=0;i--){
            		if(i >= pendingTasks.size()) continue;
            		ConvertTask task = pendingTasks.get(i);
            		if(task != null){
            			if(task.taskId == id && task.typeId == typeId){
                			//找到正在进行的任务 
                			//正在进行的任务 不需要args做任何改变 没必要再次创建新的
                			canContinue = true;
                			break;
                        }
            		}
                }
                if(canContinue){
                	return;
                }
            	//create new task
            	ConvertTask newTask = new ConvertTask();
            	newTask.height = height;
            	newTask.width = width;
            	newTask.scale = scale;
            	newTask.path = path;
            	newTask.taskId = id;
            	newTask.typeId = typeId;
            	newTask.guid = guid;
            	pendingTasks.add(newTask);
        		//start convert thread
        		startConvertThread();
            	}
            }
		}	
	}

	class ConvertThread extends Thread {
		public void run() {
			while(true){
				ConvertTask task;
				synchronized(pendingTasks){
					// Clearing convertThread under the lock before exiting lets the next request
					// start a fresh thread.
					if(pendingTasks.size() == 0){
						convertThread = null;
						break;
					}
					// The task is read but not removed, so it keeps blocking duplicates until
					// conversion finishes.
					task = pendingTasks.get(0);
				}
				String path = task.path;
				//上传视频宽高
				if(task.scale == 0.0f){//0.0为缺省值
					MetadataRetriever retriever = new MetadataRetriever();
					String heightStr, widthStr ;
					try {
						retriever.setDataSource(path);
						//19: 视频高度, 18: 视频宽度
						heightStr = retriever.extractMetadata(19);
						widthStr = retriever.extractMetadata(18);
					} catch (Exception e) {
						// If the metadata can't be read, the task is dropped and the loop moves on
						// to the next one.
						retriever.release();
						synchronized(pendingTasks){ pendingTasks.remove(task); }
						continue;
					} finally{
						retriever.release();
					}

					int min = Math.min(TextUtil.toIntOrZero(widthStr), TextUtil.toIntOrZero(heightStr));
					//缩放比例
					task.scale = min >= 720 ? (720f/min) : 1f;
					
				}
				
				File tempFile = new File(APP.getInstance().getSaveDir(), task.guid + ".mp4");
				// A task whose output would land outside the save directory is dropped without
				// converting.
				if(!isInSaveDir(tempFile)){
					synchronized(pendingTasks){ pendingTasks.remove(task); }
					continue;
				}
				float scale = task.scale;
				//create commands
				ArrayList<String> args2 = new ArrayList<String>();
				args2.add("ffmpeg");
				args2.add("-i");
				args2.add(path);
				args2.add("-c:a");
				args2.add("aac");
				args2.add("-c:v");
				args2.add("libx264");
				args2.add("-crf");
				args2.add("26");
				args2.add("-preset");
				args2.add("superfast");
				args2.add("-pix_fmt");
				args2.add("yuv420p");
				args2.add("-maxrate");
				args2.add("1000k");
				args2.add("-bufsize");
				args2.add("2000k");
				// Produces, for example, "scale=iw*0.6666667:ih*0.6666667"; a scale of exactly 1
				// skips the filter.
				if(scale != 1f){
					args2.add("-vf");
					args2.add("scale=iw*" + scale + ":ih*" + scale);
				}
				args2.add("-y");
				args2.add("-movflags");//放到最前面  视频就可以直接播放
				args2.add("+faststart");
				args2.add(tempFile.getAbsolutePath());
				//convert args
				String[] args = new String[args2.size()];
				for (int i=0;i<args2.size();i++){
					args[i] = args2.get(i);
				}
				//convert
				Convert.execute(args);
				//finish convert
				task.savePath = tempFile.getAbsolutePath();
				// Removed only after Convert.execute returns, so it is treated as in progress for
				// the whole conversion.
				synchronized(pendingTasks){ pendingTasks.remove(task); }
				
				if(task.typeId == 1){		
					// The database update is tried up to 5 times, 500 ms apart, which is at most
					// about 2 seconds of waiting; the result is broadcast whether or not it
					// succeeded.
					int tryNum = 5;
					while (tryNum > 0 ) {
						if (videoDao.updateVideoPath(task.taskId, tempFile.getAbsolutePath())) {
							break;
						}
						tryNum--;
						try {
							sleep(500);
						} catch (Exception e) {
						}
					}
				}
				
				Intent dintent = new Intent();
                dintent.putExtra("id", task.taskId);
                dintent.putExtra("type_id", task.typeId);
                dintent.putExtra("path", task.path);
                dintent.putExtra("save_path", tempFile.getAbsolutePath());
                dintent.setAction("com.zendatec.sweetalk.CONVERT_VIDEO_RESULT_ACTION");
                sendBroadcast(dintent);
			}
		}
	}
	
}
