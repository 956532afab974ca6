/*
 * Finds devices on the local network by sending a short UDP probe to a broadcast or given address
 * and passing each reply to a listener. start launches two worker threads, one for port 3402 and
 * one for port 9402. Each worker sends the probe twice, then reads replies with a seven-second
 * timeout, for up to five rounds while the shared volatile isinit flag stays set. Each reply
 * becomes a TVInfo posted to gMainHandle, which either merges it into the shared MAP keyed by IP
 * and hands the listener the whole list, or hands over just that one device. stop clears the flag,
 * so each worker leaves its loop once its current receive returns or times out, then empties MAP
 * and calls onStop.
 */
package com.iflytek.vaf.mobie;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TVFinder
{
    private static final String TAG = "TVFinder";
    /**
     * Keyed by the sender's IP string, so it holds at most one entry per address. It is written
     * only on the handler's thread and cleared by start and stop.
     */
    private static HashMap<String, TVInfo> MAP = new HashMap<String, TVInfo>();
    /**
     * Holds a single listener; every start or startOne call replaces it.
     */
    private static IFinderListener mLsn;
    /**
     * Volatile so the worker threads see the false written by stop and leave their loops. While
     * true, start launches no new threads. Only stop clears it, not the workers finishing their
     * rounds.
     */
    private static volatile boolean isinit = false;
    private static final int MSG_CHANGE = 0x1001;
    private static final int MSG_CHANGE_ONE=0x1002;
    /**
     * Limits each worker to five socket rounds. A round on a silent network lasts about 0.2 s of
     * probing plus the 7 s timeout, so a worker that gets no replies stops after roughly 5 × 7.2 =
     * 36 seconds.
     */
    private static final int MAX_FIND_COUNT=5;

    /**
     * Records whether the running search came from startOne. stop passes it to onStop and then
     * resets it.
     */
    private static boolean isReConn=false;
    /**
     * Callbacks are delivered through gMainHandle, so they run on that handler's looper thread.
     * onChange gets a fresh array of every known device, and onChangeOne gets each reconnect reply
     * on its own.
     */
    public static interface IFinderListener
    {
        public void onStop(boolean isReConnect);
        public void onChange(TVInfo [] tvs);
        public void onChangeOne(TVInfo tv); 
    }
        
    /**
     * Does nothing when no search is running, so onStop fires at most once per started search.
     */
    public static void stop()
    {
        MyLog.d(TAG,"====>stop  isinit:" + isinit);
        
        if (isinit)
        {
            isinit = false;
            MAP.clear();
            if (mLsn!=null)
            {
                mLsn.onStop(isReConn);
            }
            isReConn=false;
        }        
    }
    
    public static boolean isRunning()
    {
        MyLog.d(TAG,"====>isRunning " + isinit);
        return isinit;
    }

    /**
     * Holds one reply: the sender address, the info and devid fields of a JSON reply, and the port
     * that was probed.
     */
    public static class TVInfo
    {
        private String strIp  = null;     // tv 的ip地址
        private String strInfo = null;
        private String strDevId = null;
        private int port = -1;
        
        
        public TVInfo(String info,String ip,int port)
        {
            try
            {
                JSONObject json = new JSONObject(info);  
                strInfo = json.optString("info");
                strDevId = json.optString("devid", "");	
                strIp   = ip;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            // not a JSON reply: keep the raw text as the address
            if (strIp==null)
            {
                strIp = info;
                strInfo="";
            }                
            
            this.port=port;
        }
        
        public String toString()
        {
            // Joins the three fields with three spaces for logging; devid prints as null for a
            // reply that is not JSON.
            return strIp + "   " + strInfo + "   " + strDevId;
        }
		
        public String getDevId()
        {
            return strDevId;
        }
        
        public String getIp()
        {
            return strIp;
        }
        
        public String getInfo()
        {
            return strInfo;        
        }
        
        public int getPort()
        {
        	return port;
        }
    }
    
    /**
     * Handler() binds to the Looper of the thread that first initializes TVFinder, so the class
     * has to be touched first on a thread that has a Looper.
     */
    private static Handler gMainHandle = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            MyLog.e(TAG,"handleMessage");
            switch (msg.what)
            {
            case MSG_CHANGE:
                TVInfo tv = (TVInfo)msg.obj;
                Log.d(TAG,"tv: "+tv.toString()); 
                // an entry found on port 3402 may be replaced, others are kept
                if (!MAP.containsKey(tv.getIp()) || MAP.get(tv.getIp()).getPort()==3402)
                { 		
                    MAP.put(tv.getIp(), tv);
                    // Rebuilds the array from MAP on every accepted reply, so the listener always
                    // sees the full current set, in HashMap order.
                    TVInfo [] tvs = new TVInfo[MAP.size()];
                    int nIndex = 0;
                    for (String key : MAP.keySet())
                    {
                        tvs[nIndex++] = MAP.get(key);
                    }
                    mLsn.onChange(tvs); 		
                } 
                
                break;
            case MSG_CHANGE_ONE:
            	TVInfo tvinfo=(TVInfo)msg.obj;
                // Reconnect mode never touches MAP, so every reply, including repeats from the
                // same IP, reaches onChangeOne.
                mLsn.onChangeOne(tvinfo);
            	break;
            default:
                super.handleMessage(msg);
            }    
        }
    };
    
    /**
     * 开始搜索电视
     */
    public static void start(IFinderListener lsn)
    {
        // Probes the limited broadcast address unless the system property tvfinder.address names
        // another target.
        start(lsn, System.getProperty("tvfinder.address", "255.255.255.255"), false);
    }

    /**
     * 重连：只探测上次连接的电视的ip，回应以 MSG_CHANGE_ONE 报告
     */
    public static void startOne(String ip, IFinderListener lsn)
    {
        // Probes only the given address and reports each reply through onChangeOne.
        start(lsn, ip, true);
    }

    /**
     * The listener and the mode are stored on every call, even while a search is running. In that
     * case no threads start, and the running workers keep the address and message type they
     * captured from the earlier call.
     */
    private static void start(IFinderListener lsn, final String address, boolean reConn)
    {
        MyLog.e(TAG,"start (IFinderListener lsn)");
        mLsn = lsn;
        isReConn=reConn;
        final int what = reConn ? MSG_CHANGE_ONE : MSG_CHANGE;
        if (!isinit)
        {
            // Empties the map before the flag is set, so a new search never reports devices left
            // over from an earlier run.
            MAP.clear();
            isinit = true;

            Thread theTv = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // This sets the process-wide default handler, not one for this thread only.
                    Thread.setDefaultUncaughtExceptionHandler(MyLog.getInstance());
                    for (int i = 0; i < MAX_FIND_COUNT && isinit; i++)
                    {
                        DatagramSocket ds = null;
                        try
                        {
                            ds = new DatagramSocket();
                            // A timeout throws SocketTimeoutException, an IOException caught
                            // below. The round then ends, the socket closes, and the next round
                            // sends a fresh probe on a new socket.
                            ds.setSoTimeout(7*1000);
                        }
                        catch (SocketException e)
                        {
                            e.printStackTrace();
                        }
                        // If the socket could not be created, the worker waits 100 ms and moves
                        // on; this still uses up one of the five rounds.
                        if (ds == null)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        MyLog.d(TAG,"Start try");
                        
                        String str = "hi tv";
                        try
                        {
                            // str.length() equals the byte count because the probe is pure ASCII.
                            // The probe is sent a second time 200 ms later because UDP does not
                            // guarantee delivery.
                            ds.send(new DatagramPacket(str.getBytes("ASCII"), str.length(),
                                    InetAddress.getByName(address), 3402));

                            Thread.sleep(200);
                            
                            ds.send(new DatagramPacket(str.getBytes("ASCII"), str.length(),
                                    InetAddress.getByName(address), 3402));
                            
                            // Reads replies on the same socket until a timeout, an error or stop.
                            // Each reply from any responder becomes its own message.
                            while (isinit)
                            {
                                // DatagramPacket truncates any reply longer than the 8192-byte
                                // buffer.
                                byte[] inBuff = new byte[8192];

                                DatagramPacket dp = new DatagramPacket(inBuff, inBuff.length);

                                
                                ds.receive(dp);
                                MyLog.d(TAG,"recieved ");
                                // 获取tv 的info
                                String strInfo    = new String(inBuff, dp.getOffset(), dp.getLength(),"utf-8");                                
                                // Tags the entry with the probed port so the handler can apply its
                                // rule for port 3402.
                                TVInfo tv = new TVInfo(strInfo,dp.getAddress().getHostAddress(),3402); 
                                Message msg   = gMainHandle.obtainMessage(what);
                                msg.obj       = tv;
                                gMainHandle.sendMessage(msg);
                                MyLog.d(TAG,"str= "+strInfo);  
                            }                            
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                        catch (UnknownHostException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (ds != null)
                            {
                                ds.close();
                            }
                        }
                    }
                }
            });
            
            // Same as the first worker, except it probes port 9402 and tags its replies with 9402.
            Thread theTv2 = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Thread.setDefaultUncaughtExceptionHandler(MyLog.getInstance());
                    for (int i = 0; i < MAX_FIND_COUNT && isinit; i++)
                    {
                        DatagramSocket ds = null;
                        try
                        {
                            ds = new DatagramSocket();
                            ds.setSoTimeout(7*1000);
                        }
                        catch (SocketException e)
                        {
                            e.printStackTrace();
                        }
                        if (ds == null)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        MyLog.d(TAG,"Start2 try");
                        
                        String str = "hi tv";
                        try
                        {
                            ds.send(new DatagramPacket(str.getBytes("ASCII"), str.length(),
                                    InetAddress.getByName(address), 9402));

                            Thread.sleep(200);
                            
                            ds.send(new DatagramPacket(str.getBytes("ASCII"), str.length(),
                                    InetAddress.getByName(address), 9402));
                            
                            while (isinit)
                            {
                                byte[] inBuff = new byte[8192];

                                DatagramPacket dp = new DatagramPacket(inBuff, inBuff.length);

                                
                                ds.receive(dp);
                                MyLog.d(TAG,"recieved2 "); 
                              
                                // 获取tv 的info
                                String strInfo    = new String(inBuff, dp.getOffset(), dp.getLength(),"utf-8");
                                                       
                                // The 9402 tag means the handler keeps this entry against later
                                // replies from the same IP.
                                TVInfo tv = new TVInfo(strInfo,dp.getAddress().getHostAddress(),9402);
                                Message msg   = gMainHandle.obtainMessage(what);
                                msg.obj       = tv;
                                gMainHandle.sendMessage(msg);
                                MyLog.d(TAG,"str2= "+strInfo); 		
                            }                            
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                        catch (UnknownHostException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (ds != null)
                            {
                                ds.close();
                            }
                        }
                    }
                }
            });
   
            theTv.start();
            theTv2.start();
        }
    }

    /**
     * Copies the current MAP values into a new array, in the map's iteration order.
     */
    private static TVInfo [] findTV()
    {
        TVInfo [] tvs = null;
        if (null != MAP.keySet())
        {
            tvs = new TVInfo[MAP.keySet().size()];
            MAP.values().toArray(tvs);
        }

        return tvs;
    }
}
