/*
 * Makes a one-time setup wizard block the calling thread until it finishes.
 * Bootforward_WaitComplete reads a flag file. If the file lacks the exact marker string, it
 * registers a broadcast receiver, starts the wizard activity and then polls a static completion
 * flag every 500 ms. When the completion broadcast arrives, the receiver writes the marker to the
 * file, unregisters itself and sets that flag. Later calls then find the marker and skip the
 * wizard. The receiver reference and the completion flag are static, so all instances share them.
 */
package android.chpatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Slog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BootForwordForSuying{
	static final String TAG ="ActivityManager";
	public final String bootforwardFlagFilePath ="/data/user/bootforwardFlag.bin";
	public final String bootforwardFlag ="bootforwardCOmpleted";
        Context mContext;

	private static BootforwardOverReceiver bootforwardOverReceiver=null;
	private final String ACTION_BOOTFORWARDOVER="android.intent.action.IPTV_CONFIG_COMPLETED";
	/**
	 * Set by the receiver, or by Bootforward_CheckStart when the marker is already present. Only
	 * Bootforward_WaitComplete's loop reads it.
	 */
	private static boolean BootforwardCompleted=false;
	
	public BootForwordForSuying(Context context){
	    mContext=context;
	}
	
	private class BootforwardOverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    Slog.i(TAG,"BootforwardOverReceiver Receive Msg:"+intent.getAction());
		    if(intent.getAction().equals(ACTION_BOOTFORWARDOVER)){
			Slog.i(TAG,"BootforwardOverReceiver onReceive()!");
			// The marker is written before the completion flag is set, so it is on disk by the
			// time the waiting loop can return.
			Bootforward_WriteFlag();
			Bootforward_UnRegisterListener();
			BootforwardCompleted=true;
	            }
		}
	}
	
	public void Bootforward_RegisterListener() {
	   Slog.i(TAG,"Bootforward_RegisterListener enter!");
	   bootforwardOverReceiver = new BootforwardOverReceiver();
	   if(null==bootforwardOverReceiver){
		Slog.i(TAG,"Bootforward_RegisterListener new BootforwardOverReceiver failed!");
		return;
	   }
	   IntentFilter filter= new IntentFilter();
	   filter.addAction(ACTION_BOOTFORWARDOVER);
	   mContext.registerReceiver(bootforwardOverReceiver,filter);
       	}

	public void Bootforward_UnRegisterListener() {
		Slog.i(TAG,"Bootforward_UnRegisterListener");
		// bootforwardOverReceiver is static and nulled after unregistering, so a second call does
		// nothing.
		if(null!=bootforwardOverReceiver){
		    	mContext.unregisterReceiver(bootforwardOverReceiver);
		    	bootforwardOverReceiver=null;
		}
       	}
	
       public boolean Bootforward_ReadFlag()
       {
	   File fIn= null;
	   FileInputStream fis = null;
	   byte[] inputBuffer=null;
	   int length=0;
	   String flagString=null;
	   // Stays true for a missing file, an empty file, any other content, or an exception caught
	   // below, so each of those cases starts the wizard.
	   boolean NeedStartBootForward=true;
	   Slog.i(TAG,"----Bootforward_ReadFlag enter!---");
	   try{
	        fIn= new File(bootforwardFlagFilePath);
	        if (!fIn.exists()) {
		      Slog.i(TAG,"Bootforward_ReadFlag file("+bootforwardFlagFilePath+") is not existed,NeedStartBootForward:"+NeedStartBootForward);
		      // Creates an empty file. A later read sees length 0 and still returns true until
		      // Bootforward_WriteFlag stores the marker.
		      fIn.createNewFile();
	        }else{
		      fis = new FileInputStream(fIn);
		      // available() serves as the file length, and the whole buffer is filled by this
		      // single read call.
		      length=fis.available();
		      if(length>0){
		           inputBuffer = new byte[length];
			   fis.read(inputBuffer);
			   flagString=new String(inputBuffer);
			   Slog.i(TAG,"Bootforward_ReadFlag,flagString:"+flagString);
		   	   // The match must be exact: the marker plus a trailing newline would compare unequal
		   	   // and restart the wizard.
		   	   if(flagString.equals(bootforwardFlag)){
				NeedStartBootForward=false;
		   	   }
		      }
		      Slog.i(TAG,"Bootforward_ReadFlag file("+bootforwardFlagFilePath+") length:"+length+",NeedStartBootForward:"+NeedStartBootForward);
	        }
	   }catch(Exception e){
		e.printStackTrace();
	   }finally {
		try{
	    	    if (null != fis) {
		    	fis.close();
	   	    }}catch(Exception e){
			e.printStackTrace();
		}

	   }
	   return NeedStartBootForward;
       }
       
       public void  Bootforward_WriteFlag(){
	   FileOutputStream fos = null;
	   File fOut= null;
	   Slog.i(TAG,"----Bootforward_WriteFlag enter!---");
	   try{
	        fOut= new File(bootforwardFlagFilePath);
		if (!fOut.exists()) {
		      fOut.createNewFile();
		      Slog.i(TAG,"Bootforward_WriteFlag openFileOutput("+bootforwardFlagFilePath+") failed");
	        }
		// Opening without append truncates the file, so it holds exactly the marker bytes that
		// Bootforward_ReadFlag compares.
		fos=new FileOutputStream(fOut);
        	fos.write(bootforwardFlag.getBytes());
	   	fos.flush();
	   	Slog.i(TAG,"Bootforward_WriteFlag:"+bootforwardFlag);
	   }catch (Exception e) {
		e.printStackTrace();
	   }finally {
		try {
			if (null != fos) {
				fos.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	   }
	   
       }
       
       public boolean Bootforward_CheckStart()
       {
    	   boolean StartBootForward=false;
    	   
    	   Slog.i(TAG,"----Bootforward_CheckStart start check BootforwardFlag!---");
    	   // True means the marker was not found and the wizard must run.
    	   if(Bootforward_ReadFlag()){
    		   Slog.i(TAG,"----Bootforward_CheckStart start Bootforward_RegisterListener!---");
    		   // The receiver is registered before the activity starts, so a completion broadcast
    		   // is caught even if the wizard finishes quickly.
    		   Bootforward_RegisterListener();
    		   Slog.i(TAG,"----Bootforward_CheckStart start Bootforward!---");
    		   Intent intent = new Intent();
		   intent.setClassName("com.amt.bootsetupwizard", "com.amt.bootsetupwizard.LauncherActivity");
		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		   mContext.startActivity(intent);
    		   
    		   StartBootForward=true;
    	   }else{
    		   // No broadcast will come in this case, so completion is recorded here.
    		   BootforwardCompleted=true;
    	   }
    	   return StartBootForward;
    
       }
       
       public void Bootforward_WaitComplete()
       {
    	   if(Bootforward_CheckStart()){
    		   // Returns only after the receiver sets the flag. An interrupt is logged and the
    		   // loop keeps waiting.
    		   while(!BootforwardCompleted){
    			   try{
    				   Thread.sleep(500);
    			   }catch(InterruptedException e){
    				 Slog.i(TAG,"Sleep failed");
    			   }
    		   }
    	   }
       }
}
