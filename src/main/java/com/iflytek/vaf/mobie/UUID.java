/*
 * Gets a device identifier once and keeps copies of it in several places, so it can be recovered
 * when one copy is gone. The copies live in app SharedPreferences, in the system settings table,
 * and in a file under a fixed folder on primary external storage and on each mounted FAT or FUSE
 * volume. getUUID reads these places in that order and stores the first value it finds in
 * preferences. When nothing is found, init requests a new value over HTTP, retrying every 200 ms
 * for up to five seconds, and the result is then written everywhere on a background thread. The
 * IsSaveAll preference records that every copy was written; until it is set, a value found in
 * preferences is copied out again.
 */
package com.iflytek.vaf.mobie;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * All state is static. init must run first, because the network retry, saveUUID and the background
 * copy all use gContext and gHandler.
 */
public class UUID {
    public static final String ITVBaseURL="http://itv2-id.openspeech.cn/v3/";

    /**
     * Set by init; until then getUUID() returns "".
     */
    private static Context gContext;
    /**
     * Created in init on the calling thread, which therefore needs a Looper; it runs the network
     * request and its retries.
     */
    private static Handler gHandler;
    
    public static int scrollPos=0;
    public static int scrollTop=0;
    
    public static UUIDListener listener=null;
    /**
     * Start of the five-second window in which failed network requests are retried.
     */
    public static long startTime=0;
    
    /**
     * Name of the folder created under each storage root; it holds a file named UUID.
     */
    private static final String UUID_SAVE_DIR="com.iflytek.xiri.mobile";    
    
    //store UUID config
    private static final String IS_SAVE_ALL="IsSaveAll";
    
    
    /**
     * If any stored copy exists, listener.onOK runs synchronously before init returns. Otherwise
     * the network request is posted, and onOK or onError arrives later. The lookup itself may run
     * the mount command and read files on the calling thread.
     */
    public static void init(Context mContext,UUIDListener lsn) {
    	gContext=mContext;
        gHandler=new Handler();
        listener=lsn; 
        startTime=System.currentTimeMillis(); 
        
        String uuidTmp=getUUID(mContext);
        if ("".equals(uuidTmp)) {        
            gHandler.post(mGetUUIDRunnable);  
        } else {
        	listener.onOK();
        }
    }
    
    public static String getUUID() {	
    	
    	if (gContext==null) {
    		 return "";
    	} else {
    		return getUUID(gContext);
    	}
    }
    
    /**
     * Example: empty preferences, no settings row and a file on a USB mount give that file's
     * value, which is saved to preferences trimmed. The value is returned untrimmed, and IsSaveAll
     * is still false, so the next call starts copying it out.
     */
    public static String getUUID(Context context) {
    	
    	SharedPreferences preference=context.getSharedPreferences("UUID", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit=preference.edit();
        String value=preference.getString("uuid", "");
        boolean isSaveAll=preference.getBoolean(IS_SAVE_ALL, false);
        // A preferences hit is returned at once; the other stores are not read.
        if(!TextUtils.isEmpty(value)){
        	//not yet copied to every location
        	if(!isSaveAll){
        		saveUUIDInThread(value);
        	}
        }else{
        	final String rootPath = Environment.getExternalStorageDirectory().toString();        	       	
        	value=getUUIDFromSettings(context);
        	if(!TextUtils.isEmpty(value)){
        		edit.putString("uuid", value.trim());
        		edit.commit();
        		Log.d("UUID", "getUUID from settings.db:"+value);
        	}
        	else {
        		// get UUID form external        		
        		value = getUUIDFromExternal(rootPath);
        		if(!TextUtils.isEmpty(value)){
                   edit.putString("uuid", value.trim());
                   edit.commit();
                   Log.d("UUID", "getUUID from external:"+value);
                  }else{ 					
                    //get UUID form usb          				
   				    String[] storageList=getOutStorageList();
					// Tries each mount point in turn; the first non-empty file wins and is
					// returned immediately.
					for (int i = 0; i < storageList.length; i++) {
						String extStoragePath = storageList[i];
						value = getUUIDFromExternal(extStoragePath);
						if (!TextUtils.isEmpty(value)) {	
                       		edit.putString("uuid", value.trim());
                       		edit.commit();
                       		Log.d("UUID", "getUUID from external storageList[i]:"+value);
                       		return value;
						}
					}
				    // Reset because getUUIDFromExternal can leave null, and init compares the
				    // result with "".
				    value = "";                  
                  }
        	}
        }
        return value;
    }
    
    /**
     * Synchronized on the class, so two saves never interleave. Preferences use gContext while the
     * settings write uses the context argument. IsSaveAll is set at the end even if some
     * individual writes failed.
     */
    public static synchronized void saveUUID(Context context,String value) {
        
    	long beginSaveUUID=System.currentTimeMillis();
        SharedPreferences preference=gContext.getSharedPreferences("UUID", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit=preference.edit();
        edit.putString("uuid", value.trim());
        edit.commit();
        
        //save uuid to settings
        saveUUIDToSetting(context, value); 
        
        String extStoragePath=null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {           
            //save uuid to external
        	extStoragePath = Environment.getExternalStorageDirectory().toString();
        	saveUUIDToExternal(extStoragePath, value);        
        } 
        
        //save uuid to usb
     	String[] storageList=getOutStorageList();
     	
     	for (int i = 0; i < storageList.length; i++) {
     		extStoragePath=storageList[i]; 
     	    // Skips empty entries, which getOutStorageList returns as a single "" when no volume
     	    // matched.
     	    if(TextUtils.isEmpty(extStoragePath)){
		        continue;
		    }else{
	                saveUUIDToExternal(extStoragePath,value);
	            }  	         	 
	       }
        edit.putBoolean(IS_SAVE_ALL, true);
        edit.commit();
        long endSaveUUID=System.currentTimeMillis();
        long saveTime=endSaveUUID-beginSaveUUID;
        Log.d("UUID", "sava uuid time:"+saveTime);
    }
        
    /**
     * Creates the folder and file if needed and overwrites the contents with the value's bytes in
     * the platform default charset. Returns false on any IOException.
     */
    private static boolean saveUUIDToExternal(String rootPath,String value) {
     
    	Log.d("UUID","saveUUIDToExternal:"+rootPath+":"+value);
    	
        boolean result = true;
        try {
            String savePath = rootPath + File.separator + UUID_SAVE_DIR;
            // check & make dir
            File dirFile = new File(savePath);
            if ( !dirFile.exists()) {
                dirFile.mkdirs();
            }
            // check & create file
            File file = new File(savePath, "UUID");
            if ( !file.exists()) {
                file.createNewFile();
            }
            // save
            FileOutputStream outStream = new FileOutputStream(file);
            byte[] buffer = value.getBytes();
            outStream.write(buffer);
            outStream.close();
        } catch (IOException e) {
           Log.d("UUID", "saveUUIDToExternal exception:"+e.getMessage());
            result = false;
        }
        return result;
    }
    
    /**
     * Returns null when the file is missing. Otherwise all lines are joined with no separator, so
     * line breaks are dropped; after a read error, whatever was read before it is returned,
     * possibly "".
     */
    private static String getUUIDFromExternal(String aSaveRootPath) {
        
    	String temp = null;
        String savePath = aSaveRootPath + File.separator + UUID_SAVE_DIR + File.separator + "UUID";
        File aFile = new File(savePath);
        // read the saved file if present
        if (aFile.exists()) {
            StringBuilder buffer = new StringBuilder();
            try {
                InputStream instream = new FileInputStream(aFile);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                while ((temp = buffreader.readLine()) != null)
                    buffer.append(temp);

                instream.close();
            }catch (FileNotFoundException e) {
               Log.d("UUID", "getUUIDFromExternal exception:"+e.getMessage());
            }catch (IOException e) {
               Log.d("UUID", "getUUIDFromExternal exception:"+e.getMessage());
            }
            // The read loop leaves temp null, so it is reassigned to the joined text.
            temp=buffer.toString();
        }

        return temp;
     }
    
    /**
     * save uuid to DB
     */
    private static boolean saveUUIDToSetting(Context context, String value){
    	Log.d("UUID","saveUUIDToSetting");
        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(Settings.System.CONTENT_URI, "name=?", new String[]{"UUID"});
            ContentValues values = new ContentValues();
            values.put("name", "UUID");
            values.put("value", value);

            Uri uri=contentResolver.insert(Settings.System.CONTENT_URI, values);
            // An insert that returns no URI, or a URI with an empty authority, counts as a
            // failure.
            if(uri==null||uri.getAuthority().equals("")){
            	return false;
            }
        } catch (Exception e) {
          Log.d("UUID", "saveUUIDToSetting:"+e.getMessage());
            return false;
        }
        return true;
    }   
    
    /**
     * read uuid from DB
     */
    private static String getUUIDFromSettings(Context context){
    	
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(Settings.System.CONTENT_URI, null, null, null, null);
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
            // runs.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                int index = cursor.getColumnIndex("name");
                String nameStr = cursor.getString(index);
                if(nameStr.equals("UUID")){
                    index = cursor.getColumnIndex("value");
                    return cursor.getString(index);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
           Log.d("UUID", "getUUIDFromSettings:"+e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * get storage list
     */
    private static String[] getOutStorageList(){
			
		String strTemp;
		String strTemp1;
		StringBuilder strBuffer=new StringBuilder();
        try {
            Process proc = Runtime.getRuntime().exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
           
		    BufferedReader br = new BufferedReader(isr);
		    
			while ((strTemp = br.readLine()) != null) {
				if ((strTemp.contains("secure")) || (strTemp.contains("asec"))) {
					continue;
			    }
				if (strTemp.contains("fat")) {
					String[] items = strTemp.split(" ");					
					if ((items != null) && (items.length>1)) {
						strTemp1 = items[1];						
						strBuffer.append(strTemp1);
						strBuffer.append("\n");	
					}	
				}
				else if(strTemp.contains("fuse")){
					String[] items = strTemp.split(" ");					
					if ((items != null) && (items.length>1)) {
						strTemp1 = items[1];						
						strBuffer.append(strTemp1);
						strBuffer.append("\n");	
					}
				} 
			}	
			br.close();
			proc.destroy();
		} catch (FileNotFoundException e) {
			Log.d("UUID", "getOutStorageList exception:"+e.getMessage());
		} catch (IOException e) {
			Log.d("UUID", "getOutStorageList exception:"+e.getMessage());
		}
		 
		return strBuffer.toString().split("\n");
    }
  
    /**
     * An error within five seconds of init reposts this runnable after 200 ms; after that,
     * listener.onError runs. A reply without a non-empty uuid field, including one where getString
     * throws, takes the same error path.
     */
    private static Runnable mGetUUIDRunnable=new Runnable() {
        @Override
        public void run() {
            Log.d("UUID", "mGetUUIDRunnable run");
            getUUIDFromNet(gContext, new HttpRequest.ServerListener() {                
                @Override
                public void onError() {
                    Log.d("UUID", "getUUID onError");
                    if(System.currentTimeMillis()-startTime>5*1000){
                        listener.onError();
                    }else{
                        gHandler.postDelayed(mGetUUIDRunnable, 200);
                    }
                }
                
                @Override
                public void onOK(String value) {
                    Log.d("UUID", "getUUID onOK json="+value);
                    try {
                        JSONObject json=new JSONObject(value);
                        String uuid=json.getString("uuid");
                        if(uuid!=null&&!"".equals(uuid)) {
                        	// Stored before listener.onOK runs, so getUUID called from the
                        	// callback already returns the new value.
                        	gContext.getSharedPreferences("UUID", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit().putString("uuid", uuid.trim()).commit();
                        	listener.onOK();                          
							// The slower copies to settings and storage run afterwards on their
							// own thread.
							processUUID(uuid);
                        } else {
                            onError();
                        }
                    } catch (Exception e) {
                        onError();
                    }
                }

				@Override
				public void onBitmapOK(Bitmap btmp) {		
				}
            });
        }
    };
    
    /**
     * Builds a GET request to registerapp with the app version as the version query parameter. The
     * one-argument URLEncoder.encode uses the platform default charset.
     */
    private static void getUUIDFromNet(Context context,HttpRequest.ServerListener listener) {

        String url=ITVBaseURL+"registerapp/?";
        String version=getVersionName();
        url+="version="+URLEncoder.encode(version);
        
        HttpRequest httpRequest=new HttpRequest();
        httpRequest.open("GET", url, listener);
        httpRequest.send(null);        
    }
    
    /**
     * Runs saveUUID off the calling thread, because it runs the mount command and does file and
     * settings I/O.
     */
    private static void processUUID(final String uuid){
        new Thread(new Runnable() {
            public void run() {
                Log.d("UUID", "get UUID from sever"+":"+uuid);
                UUID.saveUUID(gContext, uuid);
            }
        }).start(); 
    }
    
    
    /**
     * Copies a value already in preferences out to settings and storage, then sets IsSaveAll. It
     * does nothing when init has not run, so IsSaveAll stays false and a later getUUID call tries
     * again.
     */
    private static void saveUUIDInThread(final String uuid){
    	new Thread(new Runnable() {
            public void run() {
            	if(gContext!=null){
            		Log.d("UUID", "savaUUIDInThread:"+uuid);           	
                    saveUUIDToSetting(gContext,uuid); 
                    
                    String extStoragePath=null;
                    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                    if (sdCardExist) {           
                        //save uuid to external
                    	extStoragePath = Environment.getExternalStorageDirectory().toString();
                    	saveUUIDToExternal(extStoragePath, uuid);               
                    } 
                   
            	    //save uuid to usb
            		String[] storageList=getOutStorageList();
            		for (int i = 0; i < storageList.length; i++) {
                		extStoragePath=storageList[i];
            			
            		    if(TextUtils.isEmpty(extStoragePath)){
            		         continue;
            		         }else{
            		          saveUUIDToExternal(extStoragePath,uuid);
                    }     		        	 
            	  }
                
                   SharedPreferences preference=gContext.getSharedPreferences("UUID", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                   SharedPreferences.Editor edit=preference.edit();
                   edit.putBoolean(IS_SAVE_ALL, true);
                   edit.commit();
                }
                }
        }).start(); 
    }
       
    
    /**
     * Returns "" before init or when the package lookup throws.
     */
    public static String getVersionName(){
    	if(gContext==null){
    		return "";
    	}else{
    		PackageManager pm=gContext.getPackageManager();
    		String version=""; 
    		try {
    			PackageInfo pi=pm.getPackageInfo(gContext.getPackageName(), 0);
    			version=pi.versionName;    	        
    		} catch (Exception e) {
    		}
    		return version;
    	}  	
    }
    
    /**
     * onOK fires once a value is available. onError fires only after the five-second network retry
     * window has run out.
     */
    public static interface UUIDListener{
        public void onOK();        
        public void onError();        
    }
}
