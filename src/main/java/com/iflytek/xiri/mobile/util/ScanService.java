/*
 * Android service that answers JSON requests carried in the "request" extra of start intents, and
 * replies by broadcasting a JSON string in the "response" extra of one fixed action. A
 * "scanDevices" request starts TV discovery through TVFinder, whose listener refills mTVList, and
 * 3 s later the handler stops discovery and broadcasts the found devices. A "connectDevice"
 * request picks a listed TV by IP and initialises RemoteVAF with it. Either the RemoteVAF
 * listener's onConnected or a 5 s timeout then leads to a connectDevice reply. A "voiceCommand"
 * request sends text to the connected TV and replies 3 s later, and the connection state lives in
 * static fields shared by the listeners, the handler and onStartCommand.
 */
package com.iflytek.xiri.mobile.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.iflytek.vaf.mobie.RemoteVAF;
import com.iflytek.vaf.mobie.TVFinder;
import com.iflytek.vaf.mobie.TVFinder.TVInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ScanService extends Service {
	private static final String TAG="ScanService";
	private static final int TIME_WAIT_FIND=100;

	/**
	 * The TV treated as current: set by connectDevice or by a scan reply that finds a RemoteVAF
	 * connection, and cleared on a lost connection or when a voiceCommand finds no connection.
	 */
	private static TVFinder.TVInfo mCurrentTVInfo = null;
	/**
	 * Replaced as a whole by each TVFinder onChange; connectDevice and response() look TVs up
	 * here, so only a TV from the latest report can be connected.
	 */
	private static List<TVFinder.TVInfo> mTVList = new ArrayList<TVFinder.TVInfo>();
	/**
	 * Values of mState: UNCONN until a connect, CONNING while RemoteVAF init is pending, CONNED
	 * after onConnected or when a scan reply sees a connected TV.
	 */
	private static final int STATE_UNCONN = 0;
	private static final int STATE_CONNING = 1;
	private static final int STATE_CONNED = 2;
	private static int mState = STATE_UNCONN;
	public static  boolean isLXControl = false;
	/**
	 * Text of the current voiceCommand, reset to null before each parse so that a request without
	 * it is not forwarded.
	 */
	private String rawcommand = null;
	
	/* Handler Messages */
	private final int MSG_FINDER_START = 0x10001;
	private final int MSG_FINDER_STOP  = 0x10002;
	private final int MSG_RETURN_DEVLIST = 0x10003;
	
	private final int MSG_TALK_SEND = 0x10006;
	private final int MSG_INIT_TV = 0x10007;

	/**
	 * Built in the constructor, so it runs on the thread that creates the service; listener
	 * callbacks and delayed steps all pass through it in message order.
	 */
	private Handler mThreadHandler ;	
	
	/**
	 * RemoteVAF回调监听：处理连接成功与连接丢失
	 * */
	private RemoteVAF.IVAFRecListener mRecListener = new RemoteVAF.IVAFRecListener() {

		@Override
		public void onVolume(int db) {
		}

		@Override
		public void onRecognizing() {
		}

		@Override
		public void onRec() {
		}

		// Only the not-connected code resets the state and current TV; every other code is just
		// logged.
		@Override
		public void onError(int errcode, String msg) {
			Log.e(TAG, "IVAFRecListener.onerror :" + errcode);
			// 5: 连接丢失
			if (errcode == RemoteVAF.VAF_REC_NOT_CONNECT_TV){
				Log.e(TAG, "反馈得到连接丢失！");
				mState = STATE_UNCONN; 
				mCurrentTVInfo = null;
				_onError();
			}
		}

		@Override
		public void onEnd() {
		}
		
		// Removing any pending MSG_INIT_TV, including the 5 s timeout queued by connectDevice,
		// before sending a fresh one makes the connect reply go out once, at once, with success.
		@Override
		public void onConnected() {
			Log.e(TAG, "onConnected");
			mState = STATE_CONNED;
			mThreadHandler.removeMessages(MSG_INIT_TV);
			mThreadHandler.sendEmptyMessage(MSG_INIT_TV);
		}

		@Override
		public void onTvVoice(int max, int cur) {
		}

		@Override
		public void onDone() {
		}

		@Override
		public void onAppListChange() {
			
		}

		@Override
		public void onAppOpenFailed(String packname) {
			
		}
		
		@Override
		public void onUninstallAppOk(String appname, String packname) {
			
		}
	};
	
	private TVFinder.IFinderListener mFinderListener = new TVFinder.IFinderListener() {
		@Override
		public void onChange(TVFinder.TVInfo[] tvlist) {
			// Clearing first makes the list match only the latest report, so a TV that dropped out
			// can no longer be connected by IP.
			mTVList.clear();
			for (TVInfo tv : tvlist) {
				String IP = tv.getIp();
				String info = tv.getInfo();
				String devId = tv.getDevId();
				Log.e(TAG, "onChange:"+ IP + "   " +info+ "   " +devId);
				mTVList.add(tv);
			}
		}

		@Override
		public void onChangeOne(TVFinder.TVInfo changeTv) {
			Log.e(TAG, "onChangeOne: " + changeTv.getIp());
		}
		
		@Override
		public void onStop(boolean should_retry) {
		}
	};
	
    @Override
    public void onCreate() {
        isLXControl = true;
        // The static current TV can outlive an earlier instance in the same process, so it is
        // reset on each create.
        mCurrentTVInfo = null;
		
		isFirst=true;
		Log.d(TAG, "service create");
    }
    
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "service start id=" + startId);
			
	}
	/**
	 * Returning null means the service cannot be bound and works only through start intents.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG, "service on bind");
		return null;
	}

    public ScanService() {
        super();
        mThreadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case MSG_FINDER_START:
                        TVFinder.start(mFinderListener);
                        break;

                    case MSG_FINDER_STOP:
                        TVFinder.stop();
                        break;

                    // Runs 3 s after scanDevices. If RemoteVAF reports a TV with a non-empty IP,
                    // that TV becomes current and the state becomes connected; otherwise state is
                    // left as it was.
                    case MSG_RETURN_DEVLIST:
                    	//根据当前IP判断当前的连接状态
                    	TVInfo connectedTV = RemoteVAF.getConnectedTVInfo();
                    	if (connectedTV == null || "".equals(connectedTV.getIp())){
                    		
                    	}else {
                    		mCurrentTVInfo = connectedTV;
                    		mState = STATE_CONNED;
                    		Log.d(TAG, "mCurrentIP: "+mCurrentTVInfo.getIp());
                    	}
                    	
                    	
						Log.d(TAG, "---->MSG_RETURN_DEVLIST");
                        // Discovery stops here, so the reply lists whatever onChange last
                        // reported.
                        TVFinder.stop();
						JSONObject responseObj = new JSONObject();
						try {
							responseObj.put("action", "scanResponse");
							responseObj.put("deviceId", "smarttv");
							responseObj.put("pgkName", "com.iflytek.xiri.mobile");
							responseObj.put("className", "com.iflytek.xiri.mobile.MainActivity");
							if (mTVList != null) {
								responseObj.put("found", mTVList.size());
							}
							
							JSONObject status = new JSONObject();
							status.put("code",0);
							status.put("info","success");
							responseObj.put("status",status);
							
							JSONArray deviceFounds = new JSONArray();
							for (TVInfo tv:mTVList){
								JSONObject device = new JSONObject();
								device.put("deviceName",tv.getInfo());
								String devId = tv.getDevId();
								if (devId == null || "".equals(devId)){
									devId = tv.getIp();
								}
								device.put("mac",devId);
								device.put("ip",tv.getIp());
								device.put("typeName","smarttv");
								// The connected flag is written only when a current TV exists: 1
								// just for the entry whose IP matches it while the state is
								// connected, otherwise 0.
								if (mCurrentTVInfo != null){
									Log.e(TAG, "currentIP: " + mCurrentTVInfo.getIp() + "  mState: "+mState);
									if (mState == STATE_CONNED
											&&tv.getIp().equals(mCurrentTVInfo.getIp())){
										device.put("connected",1);
									}else {
										device.put("connected",0);
									}
								}
								deviceFounds.put(device);
							}
							responseObj.put("deviceFounds",deviceFounds);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						String responseData = responseObj.toString();
						Log.d(TAG, "扫描返回数据 : "+responseData);
						
						Intent intent = new Intent();
						intent.setAction("com.iflytek.lingxi.smarthome.response");
	        			intent.putExtra("response", responseData);
	        			sendBroadcast(intent);
						break;
						
        			case MSG_TALK_SEND:
        				// msg.obj carries the command string queued by a voiceCommand request.
        				String content = (String)msg.obj;
        				RemoteVAF.sendText(content);
        				break;
        				
        			case MSG_INIT_TV:
        				// Reached from onConnected or from the 5 s connect timeout; a state still
        				// not connected at the timeout gives code -2001 with failure.
        				if (mState == STATE_CONNED){
        					response(0,true,1);
        				}else {	
        					response(-2001,false,0);
        				}
        				
        				break;
                }
            }
        };
    }

	private boolean isFirst;
	
	
	/**
	 * Rewritten by each delayed voiceCommand reply just before the reply is built.
	 */
	String responseStr = "";
	String cmdId = "";
	
	 @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
			Log.d(TAG, "======>onStartCommand: "+intent.toURI());
        	Log.d(TAG, "isFirst: "+isFirst);
					// Waits in 50 ms steps until the handler exists before any message is posted
					// to it.
					while (mThreadHandler == null ){
						try {
							Log.e(TAG, "mMainHandler == null");
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// Invalid JSON or a missing "action" throws JSONException, caught at the end,
					// and no reply is sent.
					String requestData = intent.getStringExtra("request");
				Log.d(TAG, "request: "+requestData);
	
				try {
					JSONObject jsonObj = new JSONObject(requestData);
					String action = jsonObj.getString("action");
					if (action != null){
						if ("voiceCommand".equals(action)){
							Log.d(TAG, "======>voiceCommand");
							String deviceId = null;
							cmdId = "";
							rawcommand = null;
			            	try {
								deviceId = jsonObj.getString("deviceId");
								// The keys are read in order, so a missing key stops the reads and
								// the request is not sent (the fields were cleared above).
								cmdId = jsonObj.getString("cmdId");
								rawcommand = jsonObj.getString("rawcommand");
								Log.e(TAG, "rawcommand: "+rawcommand);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            	
			            	// When not connected, the reply goes out at once with code -2001 and
			            	// nothing reaches the TV; JSONObject.quote escapes cmdId so the string
			            	// stays valid JSON.
			            	if (mState != STATE_CONNED){
			            		Log.e(TAG, "连接状态--->未连接！");
			            		String response = "{\"action\":\"voiceCommand\","
			            				+ "\"deviceId\":\"smarttv\", \"cmdId\":"+JSONObject.quote(cmdId)+", \"status\":{\"code\":-2001, \"info\":\"网络异常\"}}";
			    				Log.d(TAG, "返回数据： "+response);
			    				
			    				Intent inte = new Intent();
			    				inte.setAction("com.iflytek.lingxi.smarthome.response");
			        			inte.putExtra("response", response);
			        			sendBroadcast(inte);
			        			mCurrentTVInfo = null;
			            	}else {
			            		Log.e(TAG, "连接状态---> "+mState);
			                	// Only device id "smarttv" with a command is forwarded; other
			                	// requests get no reply at all.
			                	if (deviceId != null && "smarttv".equals(deviceId) && rawcommand != null){
			            			Log.d(TAG, "---->sendEmptyMessage MSG_TALK_START");
			            			// The text is sent first and the reply follows 3000 ms later.
			            			// The reply uses this request's text and id, kept here, so a
			            			// newer voiceCommand within those 3 s does not change it.
			            			final String command = rawcommand, id = cmdId;
			            			mThreadHandler.sendMessage(mThreadHandler.obtainMessage(MSG_TALK_SEND,rawcommand));
			            			
			            			
			            			mThreadHandler.postDelayed(new Runnable(){

										@Override
										public void run() {
											// State is checked again when the reply runs, so a
											// connection lost during the 3 s gives the -2001 reply
											// instead.
											if (mState == STATE_CONNED){
												// Only the text of the first "rawtext" element is
												// returned. Without one, or on a parse error, the
												// command itself is.
												responseStr = command;
												if (command.contains("<?xml")){
													Log.e(TAG, "<?xml");
													try {
														DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
														try {
															// Asks the parser to reject documents with a DOCTYPE
															// declaration; any parse failure leaves responseStr
															// as the whole command.
															factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
														} catch (ParserConfigurationException ignored) {
															// 不支持该特性的解析器按默认配置继续
														}
														DocumentBuilder builder = factory.newDocumentBuilder();
														// getBytes encodes with the platform default
														// charset.
														Document dom = builder.parse(new ByteArrayInputStream(command.getBytes()));
														NodeList nl = dom.getElementsByTagName("rawtext");
														Element root = (Element)nl.item(0);
														if (root != null) {
															responseStr = root.getTextContent();
														}
													} catch (SAXException e) {
														e.printStackTrace();
													} catch (IOException e) {
														e.printStackTrace();
													} catch (ParserConfigurationException e) {
														e.printStackTrace();
													}
												}else{
													responseStr = command;
												}
												
												String responseData = "{\"action\":\"voiceCommand\","
														+ "\"deviceId\":\"smarttv\", \"cmdId\":"+JSONObject.quote(id)+", \"status\":{\"code\":0, \"info\":"+JSONObject.quote(responseStr)+"}}";
												Log.e(TAG, "返回数据： "+responseData);
												
												Intent responseIntent = new Intent();
												responseIntent.setAction("com.iflytek.lingxi.smarthome.response");
								    			responseIntent.putExtra("response", responseData);
								    			sendBroadcast(responseIntent);
											}else{
												Log.d(TAG, "xml :mState != STATE_CONNED");
												String errorString = "{\"action\":\"voiceCommand\","
														+ "\"deviceId\":\"smarttv\", \"cmdId\":"+JSONObject.quote(id)+", \"status\":{\"code\":-2001, \"info\":\"网络异常\"}}";
												Log.e(TAG, "返回数据： "+errorString);
												
												Intent responseIntent = new Intent();
												responseIntent.setAction("com.iflytek.lingxi.smarthome.response");
								    			responseIntent.putExtra("response", errorString);
								    			sendBroadcast(responseIntent);
											}
										
										}
			            				
			            			},3000);
			            			isFirst = false;
									Log.e(TAG, "<=====voiceCommand");
			                	}else{
			                		Log.e(TAG, "deviceId is not smarttv !");
			                	}
			            	}
							
						}else if("scanDevices".equals(action)){
							// Registers the RemoteVAF listener so connection events reach this
							// service, starts discovery and queues the list reply 3000 ms later; a
							// second scan inside that window queues a second reply.
							RemoteVAF.setListener(mRecListener);
							mThreadHandler.sendEmptyMessage(MSG_FINDER_START);
							mThreadHandler.sendEmptyMessageDelayed(MSG_RETURN_DEVLIST, 3000);
							
						}else if("connectDevice".equals(action)){
							Log.e(TAG, "======>connectDevice");
							String IP = "";
							if (jsonObj != null ){
								try {
									// The IP comes from command.params.ip; a missing level leaves
									// IP empty, which is handled like an unknown IP.
									JSONObject comm = jsonObj.getJSONObject("command");
									IP = comm.getJSONObject("params").getString("ip");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							Log.d(TAG, "需要连接的IP "+IP);
							Log.d(TAG, "mTVList "+mTVList.size());
							TVInfo tv = null;
							if (IP != null && !"".equals(IP)){
								// If several entries share the IP, the last one wins. If none
								// matches, nothing is connected, as for a wrong IP.
								for (TVInfo t:mTVList){
									if (t.getIp().equals(IP)){
										tv = t;
									}
								}		
							}
							// The current TV and CONNING state are set before the connection
							// completes; the 5 s MSG_INIT_TV is the timeout, replaced by
							// onConnected's immediate message if that comes first.
							if (tv != null){
								RemoteVAF.init(this,tv,mRecListener);	
								RemoteVAF.setConnectedTVInfo(tv);
								mCurrentTVInfo = tv;
								mState = STATE_CONNING;
								mThreadHandler.sendEmptyMessageDelayed(MSG_INIT_TV,5*1000);
							}else{
								Log.e(TAG, "IP错误");
							}
							Log.e(TAG, "<======connectDevice");
							isFirst = false;
						
						}else if ("error".equals(action)){
							_onError();
						}
					} 
            	} catch (JSONException e) {
					e.printStackTrace();
				}   
        // START_REDELIVER_INTENT asks the system to deliver the last intent again if the process
        // is killed, so a request may be handled twice.
        return START_REDELIVER_INTENT;
    }
    
	@Override 
	public void onDestroy() {
		super.onDestroy();
		// Broadcasts a -4000 failure reply for the current TV, if there is one.
		response(-4000,false,0);
		Log.e(TAG, "service on destroy");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "service on unbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "service on rebind");
		super.onRebind(intent);
	}
	
	private void _onError() {
		Log.e(TAG, "---->_onError");
	}
	
	/**
	 * Broadcasts a connectDevice reply for the current TV and sends nothing when none is current.
	 * Name and mac come from the list entry that is the same object as the current TV (a reference
	 * comparison); if no entry is, both stay empty, and a listed TV without a device id uses its
	 * IP as mac.
	 */
	private void response(int errCode,boolean isSuccess,int foundCount){
		Log.e(TAG, "====>response");
		if (mCurrentTVInfo != null){
			String name = "";
			String devId = "";
			Log.e(TAG, "response.IP: " + mCurrentTVInfo.getIp());
			Log.e(TAG, "response.size: "+mTVList.size());
			if (mTVList != null){
				for (TVInfo info:mTVList){
					Log.e(TAG, "IP: " + info.getIp());
					if (info == mCurrentTVInfo){
						devId = info.getDevId();
						name = info.getInfo();
						if (devId == null || "".equals(devId)){
							devId = info.getIp();
						}
						
						break;
					}
				}
			}
			Log.e(TAG, "name: "+name+"   devId: "+devId);
			
			JSONObject responseObj = new JSONObject();
			try {
				responseObj.put("action", "connectDevice");
				responseObj.put("deviceId", "smarttv");
				// The reply always carries cmdId "0", not the id of any request.
				responseObj.put("cmdId", "0");
				responseObj.put("found", foundCount);
				responseObj.put("deviceName", name);
				responseObj.put("mac", devId);
				responseObj.put("ip", mCurrentTVInfo.getIp());
				JSONObject status = new JSONObject();
				status.put("code",errCode);
				if (isSuccess){
					status.put("info","success");
				}else{
					status.put("info","failure");
				}
				
				responseObj.put("status",status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String responseData = responseObj.toString();
			Log.e(TAG, "返回数据 : "+responseData);
			
			Intent intent = new Intent();
			intent.setAction("com.iflytek.lingxi.smarthome.response");
			intent.putExtra("response", responseData);
			sendBroadcast(intent);
			Log.e(TAG, "response=====>");
		}
		
	}

}
