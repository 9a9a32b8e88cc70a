/*
 * Stores lists of alarms, alarm ids and timers using Java serialization. Lists go either to the
 * app's private files through the Context or to fixed folders on external storage that serve as
 * backups. Each loader starts with an empty list and returns it unchanged when opening or reading
 * fails, so callers get an empty list rather than an exception. Backup restores read through
 * openBackupStream, whose isBackupClass filter admits only primitives, java.* classes and classes
 * in the app package. openPBWFile copies a bundled watch app from raw resources to external
 * storage on a worker thread, then hands it to another package with a view intent.
 */
package ca.garbenia.simplyalarmholo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class FileIOService {

	private static final String TAG = "FileIOService";
	
	/**
	 * Private file names for openFileInput and openFileOutput; MConstants holds the same values,
	 * so the two copies must stay equal for stored lists to be found.
	 */
	protected static final String SAVED_ALARMS = "savedalarms";
	protected static final String PDO_ALARMS = "savedpebbledailyoverviews";
	private static final String ALARM_IDS = "savedalarmids";
	protected static final String SAVED_TIMERS = "savedtimers";
	
	/**
	 * Backup file names for the external-storage folder; the alarm backup methods take the name as
	 * a parameter rather than reading these directly.
	 */
	protected static final String SD_CARD_SAVED_ALARMS = "sdcardsavedalarms.alm";
	protected static final String SD_CARD_PDO_ALARMS = "sdcardsavedpebbledailyoverviews.alm";
	
	/**
	 * Reads a serialized ArrayList<Alarm> from a private file; the cast is unchecked, so at
	 * runtime only the list type is checked, not its elements.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Alarm> loadAlarmListFromFile(String fileName, Context mContext){
		// This empty list is what a first run with no saved file gets back.
		ArrayList<Alarm> alarmListItems  = new ArrayList<Alarm>();
		FileInputStream fis = null;
		try {

			fis = mContext.openFileInput (fileName);
			ObjectInputStream ois = new ObjectInputStream ( fis ) ;
			alarmListItems = ( ArrayList<Alarm> ) ois . readObject () ;
			ois.close(); 

		} catch (Exception e) {
			e.printStackTrace();
			// On success, closing the ObjectInputStream also closes fis; after a failure the
			// wrapper may not exist, so the raw stream is closed instead.
			closeAfterFailure(fis);
		}
		return alarmListItems;
	}

	/**
	 * Replaces the private file's contents with the serialized list, since MODE_PRIVATE overwrites
	 * rather than appends.
	 */
	public static void saveAlarmListToFile(String fileName, ArrayList<Alarm> alarmListItems, Context mContext) throws FileNotFoundException{

		FileOutputStream fos = null;
		try {

			fos = mContext.openFileOutput( fileName , Context.MODE_PRIVATE) ;
			ObjectOutputStream oos = new ObjectOutputStream(fos); 
			oos.writeObject ( alarmListItems ) ; 
			fos.close(); 

		} catch ( FileNotFoundException e) { 

		} catch ( IOException e) { 
			e.printStackTrace() ;
			closeAfterFailure(fos);
		}
	}

	/** Closes a stream that a failed read or write left open; a failure to close is only printed. */
	private static void closeAfterFailure(Closeable stream) {
		try {
			if (stream != null) stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the id list kept under ALARM_IDS; a missing or unreadable file yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Integer> loadAlarmIDsFromFile(Context mContext) {
		ArrayList<Integer> alarmIDs  = new ArrayList<Integer>();
		try {

			FileInputStream fis = mContext.openFileInput (ALARM_IDS);
			ObjectInputStream ois = new ObjectInputStream ( fis ) ;
			alarmIDs = ( ArrayList<Integer> ) ois . readObject () ;
			ois.close(); 

		} catch (Exception e) {
			e.printStackTrace();
		}
		return alarmIDs;
	}
	
	/**
	 * Overwrites the ALARM_IDS file with the given ids; failures are printed and not reported to
	 * the caller.
	 */
	public static void saveAlarmIDsToFile(ArrayList<Integer> alarmIDs, Context mContext) {
		try {

			FileOutputStream fos = mContext.openFileOutput( ALARM_IDS , Context.MODE_PRIVATE) ;
			ObjectOutputStream oos = new ObjectOutputStream(fos); 
			oos.writeObject ( alarmIDs ) ; 
			fos.close(); 

		} catch ( FileNotFoundException e) { 

		} catch ( IOException e) { 
			e.printStackTrace() ;
		}
	}
	
	
	/**
	 * Reads a backup alarm list from the SimplyAlarmHolo/Alarms folder on external storage; any
	 * failure leaves the empty list to be returned.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Alarm> restoreAlarmsFromSDCard(String fileName, Context mContext) {
		
		File f;
		ArrayList<Alarm> alarmList = new ArrayList<Alarm>();
		FileInputStream fileInputStream = null;

		String src = Environment.getExternalStorageState();
		// A backup can be read from storage mounted for writing or read-only; otherwise the
		// toast warns.
		if (Environment.MEDIA_MOUNTED.equals(src) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(src)) {
			File alarmsDirectory = new File(Environment.getExternalStorageDirectory(), "SimplyAlarmHolo/Alarms");
			try{
				// A missing folder is only logged, so the FileInputStream below throws and the
				// empty list is returned.
				if (!alarmsDirectory.exists()){
					Log.d(TAG, "No Such Directory Exists");
				}

				f=new File(alarmsDirectory, fileName);
				fileInputStream = new FileInputStream(f);
				// Each class named in the backup is checked before it is loaded, so a backup
				// naming any class outside java.* or the app package fails with
				// InvalidClassException.
				ObjectInputStream ois = openBackupStream(fileInputStream);
				alarmList = (ArrayList<Alarm>) ois.readObject();

				ois.close();     
			} catch (Exception e) { 
				e.printStackTrace(); 
				closeAfterFailure(fileInputStream);
			}
		} else {
			triggerToastMessage("WARNING: Restore failed, unmount external storage", mContext);
		}
		return alarmList;
	}
	

	/**
	 * Creates the backup directory on demand. A failure is logged and warned of with a toast, and
	 * false is returned.
	 */
	public static boolean saveAlarmsToSDCard(String fileName, ArrayList<Alarm> alarmList, Context mContext) {
		
		File f;

		String src = Environment.getExternalStorageState();
		// Writing needs storage mounted read-write, so unlike restore, the read-only state also
		// fails here.
		if (Environment.MEDIA_MOUNTED.equals(src)) {
			File alarmsDirectory = new File(Environment.getExternalStorageDirectory(), "SimplyAlarmHolo/Alarms");
			try{
				if (!alarmsDirectory.exists()){
					alarmsDirectory.mkdirs();
				}

				f=new File(alarmsDirectory, fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(f);
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

				objectOutputStream.writeObject(alarmList);
				// Closing the object stream flushes its buffer and closes the file before success
				// is reported.
				objectOutputStream.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				triggerToastMessage("WARNING: Save failed", mContext);
			} 
		} else {
			triggerToastMessage("WARNING: Save failed, unmount external storage", mContext);
		}
		return false;
	}
	
	/**
	 * Same pattern as loadAlarmListFromFile, for timers: an empty list comes back if the file is
	 * absent or unreadable.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<MyTimer> loadTimerListFromFile(String fileName, Context mContext){

		ArrayList<MyTimer> timerListItems  = new ArrayList<MyTimer>();
		try {

			FileInputStream fis = mContext.openFileInput (fileName);
			ObjectInputStream ois = new ObjectInputStream ( fis ) ;
			timerListItems = ( ArrayList<MyTimer> ) ois . readObject () ;
			ois.close(); 

		} catch (Exception e) {
			e.printStackTrace();
		}
		return timerListItems;
	}

	/**
	 * Overwrites the named private file with the serialized timer list.
	 */
	public static void saveTimerListToFile(String fileName, ArrayList<MyTimer> timerListItems, Context mContext) {

		try {

			FileOutputStream fos = mContext.openFileOutput( fileName , Context.MODE_PRIVATE) ;
			ObjectOutputStream oos = new ObjectOutputStream(fos); 
			oos.writeObject ( timerListItems ) ; 
			fos.close(); 

		} catch ( FileNotFoundException e) { 

		} catch ( IOException e) { 
			e.printStackTrace() ;
		}
	}
	
	/**
	 * Must be called on a thread with a Looper, since new Handler() binds to the calling thread;
	 * the package check, folder creation and resource copy then run on a new thread.
	 */
	protected static void openPBWFile(final Context context, final String sendToPackage, final String appName, final int sdkVer){
		
		
		final Handler mHandler = new Handler();
		
		final Runnable messageRunnable = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, appName +" is not installed, please install " 
						+ appName, Toast.LENGTH_LONG).show();
			}
		};
		
		Thread thread = new Thread(){
			@Override
			public void run(){

				if(appInstalledOrNot(context, sendToPackage )){

					final File sdLoc;
					final File sdFile;
					final InputStream in;
					
					sdLoc = new File(Environment.getExternalStorageDirectory(), "SimplyAlarmHolo/WatchApp/");
					if(!sdLoc.exists()){
						sdLoc.mkdirs();
					}
					
					Log.d(TAG, "Watch App Install SDK Version requested: " + String.valueOf(sdkVer));
					
					// sdkVer 1 picks the first bundled watch app and its file name; every other
					// value, including 2, picks the second.
					if(sdkVer == 1) {
					in = context.getResources().openRawResource(R.raw.sa_1_3);
					sdFile = new File(sdLoc, "simply_alarm_1.pbw");
					
					} else {
					in = context.getResources().openRawResource(R.raw.sa_2);
					sdFile = new File(sdLoc, "simply_alarm_2.pbw");	
					}

					FileOutputStream out = null;

					// If the file cannot be created, nothing is copied or handed on to install.
					try {
						out = new FileOutputStream(sdFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						closeAfterFailure(in);
						return;
					}

					// Copies in 1024-byte chunks until read signals end of stream with -1.
					byte[] buff = new byte[1024];
					int read = 0;
					boolean copied = false;
					try {
						while ((read = in.read(buff)) > 0) {
							out.write(buff, 0, read);
						}
						copied = true;
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// The install intent is sent only once the whole file is copied.
						final Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);                        

						i.setDataAndType(Uri.fromFile(sdFile), "pbw");
						i.setPackage(sendToPackage);
						if (copied) context.startActivity(i);
					}
				} else {
					// Posting to mHandler shows the not-installed toast on the caller's thread
					// rather than on this worker thread.
					mHandler.post(messageRunnable);
				}
			}
		};
		thread.start();	
	}
	
	/**
	 * Returns true if the package manager knows the package, false only on NameNotFoundException.
	 */
	public static boolean appInstalledOrNot(Context mContext, String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		boolean appInstalled = false;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			appInstalled =true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appInstalled;
	}
	
	public static void triggerToastMessage(String message, Context mContext){
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same flow as saveAlarmsToSDCard, but with the fixed timer backup name and the
	 * SimplyAlarmHolo/Timers folder.
	 */
	public static boolean saveTimersToSDCard(ArrayList<MyTimer> timers, Context mContext) {
		
		File f;
		String fileName = MConstants.SD_CARD_SAVED_TIMERS;

		String src = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(src)) {
			File alarmsDirectory = new File(Environment.getExternalStorageDirectory(), "SimplyAlarmHolo/Timers");
			try{
				if (!alarmsDirectory.exists()){
					alarmsDirectory.mkdirs();
				}

				f=new File(alarmsDirectory, fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(f);
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

				objectOutputStream.writeObject(timers);
				objectOutputStream.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				triggerToastMessage("WARNING: Save failed", mContext);
			} 
		} else {
			triggerToastMessage("WARNING: Save failed, unmount external storage", mContext);
		}
		return false;
		
	}

	/**
	 * Counterpart of restoreAlarmsFromSDCard for the fixed timer backup file, read through the
	 * same class filter; returns an empty list on failure or when storage is not mounted.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<MyTimer> restoreTimersFromSDCard(Context mContext) {

		String fileName = MConstants.SD_CARD_SAVED_TIMERS;
		File f;
		
		ArrayList<MyTimer> timers = new ArrayList<MyTimer>();
		FileInputStream fileInputStream = null;

		String src = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(src) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(src)) {
			File alarmsDirectory = new File(Environment.getExternalStorageDirectory(), "SimplyAlarmHolo/Timers");
			try{
				if (!alarmsDirectory.exists()){
					Log.d(TAG, "No Such Directory Exists");
				}

				f=new File(alarmsDirectory, fileName);
				fileInputStream = new FileInputStream(f);
				ObjectInputStream ois = openBackupStream(fileInputStream);
				timers = (ArrayList<MyTimer>) ois.readObject();

				ois.close();     
			} catch (Exception e) { 
				e.printStackTrace(); 
				closeAfterFailure(fileInputStream);
			}
		} else {
			triggerToastMessage("WARNING: Restore failed, unmount external storage", mContext);
		}
		return timers;
		
	}
	
	/**
	 * Checks every class descriptor before resolution: resolveClass admits only names passing
	 * isBackupClass, and dynamic proxy classes are always refused.
	 */
	private static ObjectInputStream openBackupStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isBackupClass(desc.getName())) {
					throw new java.io.InvalidClassException(desc.getName(), "Unexpected class in backup file");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new java.io.InvalidClassException("Unexpected proxy class in backup file");
			}
		};
	}

	/**
	 * Strips array brackets and any L...; wrapper before checking the name. For example
	 * "[Ljava.lang.Integer;" becomes "Ljava.lang.Integer;", then "java.lang.Integer", which
	 * passes; "[I" reduces to "I" and passes.
	 */
	private static boolean isBackupClass(String name) {
		while (name.startsWith("[")) {
			name = name.substring(1);
		}
		if (name.length() == 1) {
			return true;
		}
		if (name.startsWith("L") && name.endsWith(";")) {
			name = name.substring(1, name.length() - 1);
		}
		// The trailing dot keeps a package whose name only begins with the app package name from
		// matching.
		return name.startsWith("java.") || name.startsWith(MConstants.appPackageName + ".");
	}
	
	/**
	 * Opens the package's launch activity when the package manager knows the package; any
	 * exception from building or starting the intent is logged and shown as a toast.
	 */
	public static void checkIfInstalledAndLaunch(Context mContext, String packageName){
		if(FileIOService.appInstalledOrNot(mContext, packageName)){
			try{
				mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(packageName));	
			} catch (Exception e) {
				Log.d(TAG, "Could not launch app: " + e.toString());
				Toast.makeText(mContext, "This app doesn't seem to want to open from Music Boss, please open it using your launcher", Toast.LENGTH_SHORT).show();
			}
		} else {
			triggerToastMessage("App not installed.", mContext);
		}
	}
}
