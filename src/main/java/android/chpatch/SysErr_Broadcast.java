/*
 * Watches wired (eth0/ppp0) and Wi-Fi link state plus a native DNS check, and reports the outcome
 * as SYSERR_TOUSR broadcasts carrying an error code. It also copies the CPU temperature into a
 * system property every minute and runs an auto-sleep countdown. getInstance builds the single
 * instance, which starts the temperature thread. setContext must follow: it registers the receiver
 * and loads the native library. Receiver events and sysErr_LanSetInterfaceState update shared
 * static flags and reschedule a one-shot net timer task, which compares the current flags with the
 * last reported ones, picks a code and broadcasts it. NETCFG_CHANGE broadcasts reschedule a
 * separate DNS timer task, which only proceeds after a SYSERR_TODRV init-ok message has been
 * received.
 */
package android.chpatch;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Slog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class SysErr_Broadcast {
	static final String TAG = "SysErr_Broadcast";
	

	/**
	 * Sent by sysErr_NetConfigChangeBroadcast and received by this class's own receiver, which
	 * turns it into a DNS check three seconds later.
	 */
	private final String ACTION_NETCFG_CHANGE = "android.intent.action.NETCFG_CHANGE";
	public final String ACTION_SYSERR_TODRV = "android.intent.action.SYSERR_TODRV";
	public final String ACTION_SYSERR_TOUSR = "android.intent.action.SYSERR_TOUSR";
    public final String SYSERR_EXTRANAME = "errcode";
    public final String SYSERR_EXTRATIME = "timeout";
	
	/** Intent:SYSERR_TOUSR the type of errcode **/
    public final int syserr_tousr_normal    = 0;
    /**
     * sysErr_SendBroadcast only accepts codes from normal (0) to exit (6). exit is the code the
     * net task picks when the LAN is up or Wi-Fi is associated.
     */
    public final int syserr_tousr_checkself = 1;
    public final int syserr_tousr_lancut = 2;
    public final int syserr_tousr_wificut = 3;
    public final int syserr_tousr_dnscut = 4;
    public final int syserr_tousr_gosleep = 5;
    public final int syserr_tousr_exit = 6;
	
	
	/** Intent:SYSERR_TODRV the type of errcode **/
    public final int SysErr_todrv_Initok = 1001;
    public final int SysErr_todrv_sleep = 1002;
	
	/**
	 * sysErr_LanSetInterfaceState treats both lan_iface and ppp_iface as the wired link.
	 */
	private String lan_iface = "eth0";
	private String ppp_iface = "ppp0";
	private String wifi_iface = "wlan0";

	
	/**
	 * Last code chosen by the net task; the DNS task reports dnscut only while this is
	 * syserr_tousr_exit.
	 */
	private int syserr_CurCode = 0;
	
	private static Context mContext = null;
	private static PowerManager mPowerManager;
	
	
	/**
	 * Current link flags, written by receiver events and by the first net task run.
	 */
	private static boolean lan_CurConnected = false;
	private static boolean wifi_OPened = false;
	private static boolean wifi_APConnected = false;
	
	
	/**
	 * Last reported flags; starting them at true makes the first evaluation with any link down
	 * differ and be reported.
	 */
	private static boolean lan_LastConnected = true;
	private static boolean wifi_LastOPened = true;
	private static boolean wifi_LastAPConnected = true;
	
	/**
	 * Set by sysErr_Standby and consumed by the next sysErr_NetStateMonitorStart, which then
	 * schedules nothing that one time.
	 */
	private static boolean isStandby = false;
	
	/**
	 * Only the first net task run waits for init and reads the initial link state from the system
	 * managers.
	 */
	private static boolean b_firstBoot = true;
	/**
	 * Set on SYSERR_TODRV Initok; sysErr_CheckBootCompleted and the DNS task poll it once per
	 * second.
	 */
	private static boolean b_DialogAppInitok = false;
	
	/**
	 * Seconds spent in CONNECTING. Each retry adds the 10 s gap, so with the 20 s limit the second
	 * run (10, then 20) gives up and reports.
	 */
	private int    wifi_ConnectingTimes = 0;
	private int    wifi_ConnectingCheckGapTime = 10;
	
	/**
	 * 1 after an ethernet link-up event, 0 after link-down; it keeps the net LED on when Wi-Fi
	 * disconnects.
	 */
	private static int b_EthState = 0;
	/**
	 * The first link-up after start or standby uses a 3 or 4 s delay; later ones use 1 s.
	 */
	private static int b_first = 0;
	
	
	
	private static WifiManager mWifiManager;	
	private static EthernetManager mEthManager;
	
    /**
     * Latest Wi-Fi state. It is set to CONNECTING locally when Wi-Fi is enabled but not yet
     * associated, which drives the retry loop.
     */
    private NetworkInfo.State state = null;
    
	/**
	 * Each monitor gets a fresh Timer per start; the stop methods cancel and null both the timer
	 * and the task.
	 */
	private Timer nettimer = null;
	private TimerTask NetMonitorService = null;
	private Timer dnstimer = null;
	private TimerTask dnsMonitorService = null;
	private Timer sleeptimer = null;
	private TimerTask sleepMonitorService = null;
	
	private static SysErr_Broadcast instance = null;
	
	
	/**
	 * True when the current run must broadcast a code.
	 */
	private boolean NotifyFlag = true;
	
	/**
	 * Auto-sleep delay in seconds. The gosleep broadcast carries it in whole minutes, so 900
	 * becomes 15.
	 */
	private static boolean autosleepEnableLast = false;
	private static int autosleepTimeSecondsLast = -1;
	private Thread sysErr_AutoSleepThread = null;
	

    /**
     * Loops forever on a new thread. Each pass runs cat on /proc/msp/pm_cpu and stores the
     * temperature text in persist.sys.cpu.temp, then sleeps a minute.
     */
    public void CpuTempMonitor() {
        Thread CpuTempMonitorThread = new Thread(new Runnable() {
        @Override
        public void run() {

            Runtime rt = Runtime.getRuntime();
            while(true){
                try {
                    Process proc = rt.exec("cat /proc/msp/pm_cpu ");

                    InputStreamReader converter = new InputStreamReader(proc.getInputStream()); 
                    BufferedReader in = new BufferedReader(converter);
                    
                    String line = "";
                    String tempstr = "";
                    try {
                    while (true) {
                        line = in.readLine();
                        Slog.i(TAG, "----->line is: "+line);
                        if (line == null){
                            break;
                        } else if(line.contains("Tsensor: temperature")) {
                            // 13 is the length of "temperature =". A line "Tsensor: temperature =
                            // 45 degree" yields " 45 ", which is trimmed to "45".
                            int index1 = line.indexOf("temperature =") + 13;
                            int index2 = line.indexOf("degree");
                            Slog.i(TAG, "----->index1: "+index1+"----->index2:"+index2);
                            // When "degree" is absent, index2 is -1 and the property is left
                            // unchanged.
                            if(index2 > index1){
                                tempstr = line.substring(index1, index2);
                                tempstr = tempstr.trim();
                                Slog.i(TAG, "----->tempstr: "+tempstr);
                                SystemProperties.set("persist.sys.cpu.temp",tempstr);
                            }
                            // Stops at the first matching line; the rest of the output is not
                            // read.
                            break;
                        }
                    }
                    } finally {
                        converter.close();
                        proc.getErrorStream().close();
                    }

                try {
                        proc.waitFor();
                        } catch (InterruptedException e) {
                                // An interrupt while waiting for cat ends this thread.
                                throw new RuntimeException("InterruptedException Exception encountered", e);
                        }
                    
                } catch (IOException e) {
                    Slog.e(TAG, "Error when executing cat /proc/msp/pm_cpu!");
                }
                try{
                    // An interrupt here is only logged and the polling continues.
                    Thread.sleep(60000);
                }catch (InterruptedException e) {
                    Slog.e(TAG,"Sleep failed");
                }
            }
        }
        });
        CpuTempMonitorThread.start();
    }



	/**
	 * Every construction starts another temperature thread; getInstance constructs only once.
	 */
	private SysErr_Broadcast(){
		CpuTempMonitor();
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static SysErr_Broadcast getInstance(){
		if(instance==null){
			instance = new SysErr_Broadcast();
		}
		return instance;
	}
	
	
	/**
	 * The context is kept statically for all later broadcasts. If registration throws, the native
	 * library used by sysErr_DnsCheck is not loaded either.
	 */
	public void setContext(Context context) {
		mContext = context;
		mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);			
		Slog.i(TAG, "---setContext enter!");		
		try{
			sysErr_NetStateRegisterListener();
			System.loadLibrary("chpatch_jni");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Blocks the calling thread, which is the net Timer thread, until init-ok has been received.
	 */
	void sysErr_CheckBootCompleted(){
		while(true){
			Slog.i(TAG, "b_DialogAppInitok:"+b_DialogAppInitok);			
			if(b_DialogAppInitok){
				return;		
			}
			try {
				Thread.sleep(1000);
			}catch(Exception e){
				e.printStackTrace();
			}
		}	
	}
	
	
	/**
	 * Resetting the last flags to true and b_first to 0 makes a disconnected state be reported
	 * again after standby. It also gives the next link-up the long first delay. isStandby makes
	 * the next monitor start do nothing.
	 */
	public void sysErr_Standby(){		
		b_first   = 0;
		lan_LastConnected = true;
		wifi_LastOPened = true;
		wifi_LastAPConnected = true;	
     	isStandby = true;
	}

	/**
	 * Only eth0 or ppp0 update lan_CurConnected; other interfaces are ignored. Any pending check
	 * is replaced by one 3 s away the first time and 1 s away afterwards.
	 */
	public void sysErr_LanSetInterfaceState(String iface, boolean up) {
		Slog.i(TAG, "---sysErr_LanSetInterfaceState iface:"+iface +",up:"+up);
		if(iface.equals(lan_iface) || iface.equals(ppp_iface)){
			lan_CurConnected = up;
			sysErr_NetStateMonitorStop();
			if(b_first == 0){
				b_first = 1;
				sysErr_NetStateMonitorStart(3);
			}else{
				sysErr_NetStateMonitorStart(1);
			}
		}
	}
	/**
	 * Dispatches on the intent action and returns after handling the first action that matches.
	 */
	public class sysErr_NetStateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int errCode = syserr_tousr_normal;
			
			String actionStr = intent.getAction();
			Slog.i(TAG, "---sysErr_NetStateChangeReceiver Receive Msg:"+actionStr);
			
			if(actionStr.equals(ACTION_SYSERR_TODRV)){
			    errCode = intent.getIntExtra(SYSERR_EXTRANAME, SysErr_todrv_Initok);
				Slog.i(TAG, "---sysErr_NetStateChangeReceiver Receive errCode:"+errCode);
				
			
				// Marks the app ready and replaces any pending net check with one 10 s later.
				if(errCode == SysErr_todrv_Initok){
					b_DialogAppInitok = true;
					sysErr_NetStateMonitorStop();
					sysErr_NetStateMonitorStart(10);			
				} else if (errCode == SysErr_todrv_sleep){
					Slog.i(TAG, "---sysErr_NetStateChangeReceiver goToSleep!");
					mPowerManager.goToSleep(SystemClock.uptimeMillis());
				}
				return;
			}
			if(actionStr.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
							
				// A missing extra defaults to DISABLING, which only cancels the pending check.
				int wifiState =  intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
				
				Slog.i(TAG, "---wifi state wifiState:"+wifiState +",-->" + (wifiState==WifiManager.WIFI_STATE_ENABLED ? "OPEND" : "CLOSED"));
				switch(wifiState){
					// The counter is reset after scheduling; this works because the task only runs
					// after the 10 s delay.
					case WifiManager.WIFI_STATE_ENABLED: 
						wifi_OPened = true;
						wifi_LastOPened = true;
						state = NetworkInfo.State.CONNECTING;						
						sysErr_NetStateMonitorStop();
						sysErr_NetStateMonitorStart(wifi_ConnectingCheckGapTime);	
						wifi_ConnectingTimes = 0;
						break;
					// Delay 0 evaluates the disabled state at once.
					case WifiManager.WIFI_STATE_DISABLED:
						wifi_OPened = false;
						wifi_APConnected = false;	
						state = NetworkInfo.State.DISCONNECTED;						
						sysErr_NetStateMonitorStop();
						sysErr_NetStateMonitorStart(0);						
						break;
					// Cancels without rescheduling; the following DISABLED event schedules the
					// next check.
					case WifiManager.WIFI_STATE_DISABLING:
						sysErr_NetStateMonitorStop();
						break;
					default:
						break;
				}	
				return;			
			}
			
			if(actionStr.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				// Intents without network info are ignored.
				Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					state = networkInfo.getState();
					Slog.i(TAG, "---wifi state:"+state);					
					if(state == NetworkInfo.State.CONNECTED){	
						Slog.i(TAG, "---wifi state CONNECTED :"+state);						
						SystemProperties.set("sys.netled.state", "1");
						SystemProperties.set("sys.led.set", "1");
						wifi_APConnected = true;						
						sysErr_NetStateMonitorStop();
								
						// Same first/later delay pattern as the LAN path, with 4 s for the first
						// link-up.
						if(b_first == 0){
							b_first = 1;
							sysErr_NetStateMonitorStart(4);
						}else{
							sysErr_NetStateMonitorStart(1);
						}						 
												
					} else 	if(state ==NetworkInfo.State.DISCONNECTED){						
					    wifi_APConnected = false;
						Slog.i(TAG, "---wifi state DISCONNECTED :"+state);						
						if(b_EthState == 0){
							SystemProperties.set("sys.netled.state", "0");
							SystemProperties.set("sys.led.set", "1");
						}
					}
				}
				return;	
			}
            // Replaces any pending DNS check with one 3 s later.
            if(actionStr.equals(ACTION_NETCFG_CHANGE)){
                sysErr_DnsMonitorStop();
                sysErr_DnsMonitorStart(3);
                return;
            }			
			if ("android.net.ethernet.ETHERNET_STATE_CHANGE".equals(actionStr)){							
				// A missing extra (-1) and unlisted codes fall to default and are ignored. These
				// events only drive the LEDs and b_EthState, not lan_CurConnected.
				int  message  = intent.getIntExtra("ethernet_state", -1);    
				Slog.i(TAG, "---EthernetManager ETHERNET_STATE_CHANGED_ACTION,message:" + message);
				switch (message) {
					case 10: 
					case 14: 
					case 18:
						Slog.i(TAG, "---EthernetManager state EVENT_PHY_LINK_UP");				
						b_EthState = 1;
						SystemProperties.set("sys.netled.state", "1");
						SystemProperties.set("sys.led.set", "1");
						break;
					// Link down turns the LEDs off only if Wi-Fi is not associated.
					case 19:
						b_EthState = 0;
						Slog.i(TAG, "---EthernetManager state EVENT_PHY_LINK_DOWN");	
						if(!wifi_APConnected){
							SystemProperties.set("sys.netled.state", "0");
							SystemProperties.set("sys.led.set", "1");
						}
						break;
					default:
						break;
				}
				return;	
			} 
		}
	}
	
	public void sysErr_NetStateRegisterListener(){	
		sysErr_NetStateChangeReceiver netStateReceiver = null;
		
		Slog.i(TAG, "sysErr_NetStateRegisterListener enter!");	
		netStateReceiver = new sysErr_NetStateChangeReceiver();
		
		if(null == netStateReceiver){
			Slog.i(TAG, "sysErr_NetStateRegisterListener new sysErr_NetStateChangeReceiver failed!");	
			return;
		}
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ACTION_SYSERR_TODRV);
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); 
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(ACTION_NETCFG_CHANGE);
		mFilter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGE"); 
	    // Only senders holding DEVICE_POWER reach this receiver.
	    mContext.registerReceiver(netStateReceiver,mFilter,Manifest.permission.DEVICE_POWER,null);	
	}
	
	/**
	 * Codes outside 0..6 are dropped silently; send failures are only printed.
	 */
	private void sysErr_SendBroadcast(int syserrcode){	
		Intent intentcast = new Intent();		
			
		Slog.i(TAG, "-----sysErr_SendBroadcast syserr_CurCode:" + syserrcode );
		if(syserrcode < syserr_tousr_normal || syserrcode > syserr_tousr_exit){
			return;
		}
		intentcast.setAction(ACTION_SYSERR_TOUSR);
		intentcast.putExtra(SYSERR_EXTRANAME, syserrcode);
		if(syserrcode == syserr_tousr_gosleep){
			intentcast.putExtra(SYSERR_EXTRATIME,autosleepTimeSecondsLast/60);
		}	
		try {
			mContext.sendBroadcast(intentcast);	
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Cancelling a task that is already running does not stop it, which is why the tasks compare
	 * themselves with the current field.
	 */
	private synchronized void sysErr_NetStateMonitorStop(){
		if (nettimer != null) {	
			nettimer.cancel();
			nettimer = null;
		}	
		if (NetMonitorService != null) {	
			NetMonitorService.cancel();
			NetMonitorService = null;
		}
	}
	
	/**
	 * Returns without scheduling when a standby flag is pending. Otherwise it schedules one new
	 * task on a new Timer after delaySeconds*1000 ms.
	 */
	private synchronized void sysErr_NetStateMonitorStart(final int delaySeconds){
		Slog.i(TAG, "---sysErr_NetStateMonitorStart called! delaySeconds:" +delaySeconds+"b_firstBoot:" + b_firstBoot);	
		
		if(isStandby){		
			isStandby = false;		
			Slog.i(TAG, "---sysErr_NetStateMonitorStart called! standby delaySeconds:" +delaySeconds);				
			return;
		}
		
		NetMonitorService = new TimerTask() {
			@Override
			public void run() {
				if(b_firstBoot){
					sysErr_CheckBootCompleted();					
					try {
						mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);	
						mEthManager = (EthernetManager) mContext.getSystemService(Context.ETHERNET_SERVICE);
						
						// A link status of 1 counts as connected.
						lan_CurConnected = 1 == mEthManager.getNetLinkStatus(lan_iface);	
						wifi_OPened = mWifiManager.isWifiEnabled();
						if(wifi_OPened){
							// Wi-Fi enabled but not associated enters the CONNECTING retry path
							// with a zeroed counter.
							if(!wifi_APConnected){
								state = NetworkInfo.State.CONNECTING;
								wifi_ConnectingTimes = 0;
							}
						}
					} catch(Exception e){
						e.printStackTrace();
					}

					b_firstBoot = false;
				}
				
                NotifyFlag = false;	
				// A report is due only when some flag differs from what was last reported.
				if((lan_LastConnected != lan_CurConnected)
						||(wifi_LastOPened != wifi_OPened)
						||(wifi_LastAPConnected != wifi_APConnected)){
                    NotifyFlag = true;					
                }				
                if(!lan_CurConnected && wifi_OPened ){
					if(state == NetworkInfo.State.CONNECTING){
						synchronized(SysErr_Broadcast.this){
						// A newer start has replaced this task, so this stale run exits without
						// reporting.
						if(NetMonitorService != this){
							return;
						}
						wifi_ConnectingTimes += wifi_ConnectingCheckGapTime;
						sysErr_NetStateMonitorStop();
						// Below 20 s the task reschedules itself silently; at 20 s it reports
						// wificut.
						if(wifi_ConnectingTimes < 20){							
							NotifyFlag = false;
							sysErr_NetStateMonitorStart(wifi_ConnectingCheckGapTime);
						} else {							
							//wifi 开机正在连接 超过20s 还没连接上，需通知弹框
							NotifyFlag = true;
							wifi_APConnected = false;
						}
						}
					}
				}
				Slog.i(TAG, "-----NetMonitorService state:" +state+",NotifyFlag:"+NotifyFlag + 
				                                 ",LanConnected(last:" + lan_LastConnected + 
				                                           "-cur:" + lan_CurConnected  + 
				                                           "),Wifiopen(last:" + wifi_LastOPened + 
				                                           "-cur:" + wifi_OPened + "),WifiAPConnect(last:" +
														   wifi_LastAPConnected + 
														   "-cur:" + wifi_APConnected + ")" );	
               // Records the flags as reported. exit is kept when the LAN is up or Wi-Fi is
               // associated; LAN down with Wi-Fi off gives lancut, and LAN down with Wi-Fi on but
               // unassociated gives wificut. For these two codes the DNS check is cancelled.
               if(NotifyFlag){       			
					lan_LastConnected = lan_CurConnected;
					wifi_LastOPened = wifi_OPened;
					wifi_LastAPConnected = wifi_APConnected;
					
					syserr_CurCode = syserr_tousr_exit;
					if(false == lan_CurConnected){
						if(false == wifi_OPened){
							syserr_CurCode = syserr_tousr_lancut;
							sysErr_DnsMonitorStop();
						}else{
							if(false == wifi_APConnected){
								syserr_CurCode = syserr_tousr_wificut;
								sysErr_DnsMonitorStop();
							}
						}
					}
					Slog.i(TAG, "-----syserr_CurCode:" + syserr_CurCode );			
					sysErr_SendBroadcast(syserr_CurCode);
					synchronized(SysErr_Broadcast.this){
					// Only an exit report cancels the timer, and only if this task is still
					// current.
					if(syserr_CurCode == syserr_tousr_exit && NetMonitorService == this){
						sysErr_NetStateMonitorStop();
					}
					}
				}
				try {
					Thread.sleep(500);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		if (NetMonitorService != null) {
			try {
				nettimer = new Timer();
				// A delay of 0 runs the task immediately on the new timer thread.
				nettimer.schedule(NetMonitorService, delaySeconds*1000);  
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs setContext first. The receiver turns this broadcast into a DNS check three seconds
	 * later.
	 */
	public void sysErr_NetConfigChangeBroadcast(){
		Slog.i(TAG, "---sysErr_NetConfigChangeBroadcast enter");	
		Intent intentcast = new Intent();
		intentcast.setAction(ACTION_NETCFG_CHANGE);		
		mContext.sendBroadcast(intentcast);
	}	

	private synchronized void sysErr_DnsMonitorStop(){	
		if (dnstimer != null) {	
			dnstimer.cancel();
			dnstimer = null;
		}
		if (dnsMonitorService != null) {	
			dnsMonitorService.cancel();
			dnsMonitorService = null;
		}	
	}
	
	public synchronized void sysErr_DnsMonitorStart(final int delaySeconds){
        final String ipstr = "";
		final int timeout = 5;
		// Waits for init-ok, then runs one native check with a 5 s timeout.
		dnsMonitorService = new TimerTask() {
			@Override
			public void run() {
                int dnscheckerr = -1;
				Slog.i(TAG, "---sysErr_DnsMonitorStart called!");					
				while(true){
					if(b_DialogAppInitok){
						break;
					}					
					try {
						Thread.sleep(1000);
					}catch(Exception e){
						e.printStackTrace();
					}
				}				
				dnscheckerr = sysErr_DnsCheck(ipstr, timeout);
				Slog.i(TAG, "---dnsMonitorService,sysErr_DnsCheck:"+dnscheckerr);
				// A result of 1 is broadcast as exit. A result of 0 becomes dnscut only if the
				// last net evaluation was exit; any other result broadcasts nothing.
				if(1 == dnscheckerr){
					sysErr_SendBroadcast(syserr_tousr_exit);
				}else if(0 == dnscheckerr){
					Slog.i(TAG, "---dnsMonitorService,dns failed,syserr_CurCode:" + syserr_CurCode);		
					if(syserr_CurCode == syserr_tousr_exit){
						sysErr_SendBroadcast(syserr_tousr_dnscut);
					}					
				}
				// Clears the fields only if no newer DNS task has been scheduled.
				synchronized(SysErr_Broadcast.this){
					if(dnsMonitorService == this){
						sysErr_DnsMonitorStop();
					}
				}
				try {
					Thread.sleep(500);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		
		dnstimer = new Timer();
		dnstimer.schedule(dnsMonitorService, delaySeconds*1000);  

	}
	
	/**
	 * Each call starts a new thread that runs a single countdown.
	 */
	private void sysErr_AutoSleepCreateThread() {
		sysErr_AutoSleepThread = new Thread(new Runnable() {
			@Override
			public void run() {
				sysErr_AutoSleepCheck();
			}
		});
		sysErr_AutoSleepThread.start();
	}

	/**
	 * Sleeps the configured seconds, then broadcasts gosleep; being interrupted ends it without a
	 * broadcast. For example, 600 s sends a timeout of 10.
	 */
	private void sysErr_AutoSleepCheck() {
		try {
			Thread.sleep(autosleepTimeSecondsLast*1000L);
		}catch(InterruptedException e){
			Slog.i(TAG, "---sysErr_AutoSleepCheck stopped");
			return;
		}
		sysErr_SendBroadcast(syserr_tousr_gosleep);
	}

	/**
	 * Starts the countdown again from its full length; does nothing while auto-sleep is disabled.
	 */
	public void sysErr_AutoSleepRestart() {
		if(autosleepEnableLast){
			sysErr_AutoSleepStop();
			sysErr_AutoSleepCreateThread();
		}
	}

	/**
	 * Interrupting a thread that has already broadcast has no effect.
	 */
	private void sysErr_AutoSleepStop() {
		if(sysErr_AutoSleepThread != null){
			sysErr_AutoSleepThread.interrupt();
			sysErr_AutoSleepThread = null;
		}
	}

	/**
	 * A value of 0 or less disables auto-sleep and cancels any running countdown.
	 */
	public void sysErr_AutoSleepStart(int delaySeconds) {
		autosleepTimeSecondsLast = delaySeconds;
		autosleepEnableLast = delaySeconds > 0;
		sysErr_AutoSleepStop();
		if(autosleepEnableLast){
			sysErr_AutoSleepCreateThread();
		}
	}
	
	/**
	 * Implemented in chpatch_jni, loaded by setContext; only return values 1 and 0 are acted on.
	 */
	private native int sysErr_DnsCheck(String host,int timeout);

	
}
