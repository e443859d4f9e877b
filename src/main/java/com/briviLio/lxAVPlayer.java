/*
 * Wraps a native media player behind a long handle: the constructor reads a manifest meta-data key
 * and passes it to native init, and each control or query method forwards that handle to its
 * native counterpart. State and frame events enter through the private callback methods, which
 * package them as Messages on MyHandler so the AVPlayerInterface listener runs on the handler's
 * thread. lgAvRelease frees the native player and zeroes the handle, so it belongs after all other
 * calls. CreateThumBitmap converts a YUV420 frame to ARGB natively, shrinks it and saves it as
 * JPEG.
 */
package com.briviLio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

import unnamed.BitmapUtil;

public class lxAVPlayer {
	private final static String TAG = lxAVPlayer.class.getSimpleName();
	/**
	 * Native player handle from ntvPlayInit; passed to every native call and reset to 0 by
	 * lgAvRelease.
	 */
	private long mlgpl = 0;
	/**
	 * MyHandler calls Handler's no-argument constructor, so it binds to the Looper of the thread
	 * that constructs the player, and listener callbacks run on that thread.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	public AVPlayerInterface Interface = null;
	public static enum Ste{Nil,Error,Open,Start,Pause,Stop}
	public byte Volume=100;
	static {
		// A failed library load is swallowed here, so the failure only shows later as an
		// UnsatisfiedLinkError on the first native call.
		try {
			System.loadLibrary("lxffmpeg");
			System.loadLibrary("lxAVPlayer");
		} catch (UnsatisfiedLinkError e) {}
	}
	public lxAVPlayer(Context context) {
		mlgpl = ntvPlayInit(getInfo(context,"LXLIB_SIGKEY"));
	}
	public static String getInfo(Context context,String strKey){
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// If the manifest has no meta-data, metaData is null and the resulting exception is
			// caught, so the method returns null; a missing key also yields null.
			return ai.metaData.getString(strKey);
		} catch (Exception e) {e.printStackTrace();return null;}
	}
	private native long  ntvPlayInit(String strsignKey);
	private native void  ntvPlayRelease(long lPlayer);

private native void  ntvStopPlay(long lPlayer);
private native void  ntvPausePlay(long lPlayer);
private native void  ntvContinuePlay(long lPlayer);
private native void  ntvSeekTimeMs(long lPlayer,double dTsMs);

private native int   ntvStartPlay(long lPlayer,int Format,String strUrl);
private native int   ntvPlayState(long lPlayer);
private native int   ntvGetWidth(long lPlayer);
private native int   ntvGetHeight(long lPlayer); 
private native long  ntvGetCurTimeMs(long lPlayer);
private native long  ntvGetDurTimeMs(long lPlayer);
public native int[] ntvYuv420ToArbg32(byte[] yuv,int w,int h);

	public void StopPlay() {
		ntvStopPlay(mlgpl);
	}
	public void PausePlay() {
		ntvPausePlay(mlgpl);
	}
	public void ContinuePlay() {
		ntvContinuePlay(mlgpl);
	}
	public void SeekTimeMs(double dTsMs){ 
		ntvSeekTimeMs(mlgpl,dTsMs);
	}
	
	public  int  StartPlay(int Format,String strUrl) {
		return  ntvStartPlay(mlgpl,Format,strUrl);
	}
	public  Ste	 PlayState(){
		return  getSte(ntvPlayState(mlgpl));
	}
	public  int  GetWidth() {
		return  ntvGetWidth(mlgpl);
	}
	public  int  GetHeight() {
		return  ntvGetHeight(mlgpl);
	}
	public  long GetCurTimeMs(){
		return  ntvGetCurTimeMs(mlgpl);
	}
	public  long GetDurTimeMs(){
		return  ntvGetDurTimeMs(mlgpl);
	}	
	public long getLgPl() {
		return mlgpl;
	}
  
  
	/**
	 * The listener is cleared before the native release, so messages still queued on the handler
	 * reach no listener afterwards.
	 */
	public void lgAvRelease() {
		Interface = null;
		ntvPlayRelease(mlgpl);
		mlgpl=0;
	}

	public void CreateThumBitmap(byte[]bmp,int dwWidth,int dwHeight,String fn)
	{
		if( bmp== null)
			return;
		if( dwWidth<1 ||dwHeight<1)
			return;

		int []pr=ntvYuv420ToArbg32(bmp,dwWidth,dwHeight);
		if (pr == null )
			return;

		Bitmap bitmap = Bitmap.createBitmap(dwWidth, dwHeight, Bitmap.Config.ARGB_8888);
		IntBuffer ib = IntBuffer.wrap(pr);
		bitmap.copyPixelsFromBuffer(ib);

		// Integer division picks a whole-number shrink factor from the height: 1080 gives 2, so
		// 1920x1080 becomes 960x540; 720 or 480 give 1, so the size stays unchanged.
		int sc=Math.max(bitmap.getHeight()/480,1);
		bitmap = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth()/sc,bitmap.getHeight()/sc,true);

		BitmapUtil.saveJpeg(bitmap, fn);
	}

	/**
	 * Out-of-range codes are clamped to the ends: -3 maps to Nil, 9 to Stop, and 2 maps to Open.
	 */
	private static Ste getSte(int i){
		Ste st[]={Ste.Nil,Ste.Error,Ste.Open,Ste.Start,Ste.Pause,Ste.Stop};
		if(i<0)
			i=0;
		else if(i>=st.length)
			i=st.length-1;
		return st[i];
	}
	 

	public interface AVPlayerInterface {
		void lgAVPlayerSateCallback(lxAVPlayer lxAVPlayer, Ste ste);
		void lgAVPlayerStreamCallback(lxAVPlayer lxAVPlayer, long lxAVPlayer_handle,byte[] jpegbuf, int type, int dat_len,int p);
	}

	private void lgAVplayerHandlerSendMessage(int what, int arg1, int arg2, long lxAVPlayer, Object obj, byte[] bbb, int lgPlayerInt) {
		final Message msg = new Message();
		msg.what  = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj  = obj;
		if (bbb != null && bbb.length > 0) {
			Bundle bundle= new Bundle();
			bundle.putByteArray("byte[]", bbb);
			msg.setData(bundle);
		}
		// The handle and frame counter travel in the message data bundle and are read back under
		// the same keys in handleMessage.
		Bundle bundle= new Bundle();
		bundle.putLong("lxAVPlayer", lxAVPlayer);
		bundle.putInt("lgPlayerInt", lgPlayerInt);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	private void lgCallbacAVPlayerSate(long lxAVPlayer, int ste) {
		lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerSate, ste, 0, lxAVPlayer, null, null,0);
	}
	private int mFcount=0;
	private void lgCallbacAVPlayerStream(long lxAVPlayer, byte[] jpegbuf, int type, int dat_len,int p) {
		 if(jpegbuf ==null )
			 return ;

		 // Counts each non-null frame; the value rides with the message so handleMessage can skip
		 // a counter it has already delivered.
		 ++mFcount;

		 if( type == 0 )
		 { 
			 // Any still-queued JPEG message is discarded first, so a slow handler thread sees
			 // only the newest JPEG; YUV frames are all queued.
			 mHandler.removeMessages(MyHandler.eAVPlayerStreamJpeg);
			 lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamJpeg, dat_len, p, lxAVPlayer, jpegbuf, null,mFcount);
		 }
		 else
			 lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamYuv, dat_len, p, lxAVPlayer, jpegbuf, null,mFcount); 
	}
    
	public static class MyHandler extends Handler {
		/**
		 * Weak so pending messages don't keep the player alive; once it is collected,
		 * handleMessage returns without dispatching.
		 */
		private WeakReference<lxAVPlayer> PlayObj = null;
		private static final String elxLongKey   = "elxLongKey";
		private static final String elxBufKey   = "elxBufKey";
		public static final int eAVPlayerStreamJpeg  = 1;
		public static final int eAVPlayerStreamYuv   = 2;
		public static final int eAVPlayerSate        = 3;
		/**
		 * Counter of the last delivered stream frame; starting at -1 lets the first frame, counter
		 * 1, pass.
		 */
		private int mfc=-1;

		/**
		 * Constructor of <code>MyHandler</code>. Use a weak reference to
		 * prevent memory leak.
		 *
		 * @param lxAVPlayer
		 */
		private MyHandler(lxAVPlayer lxAVPlayer) {
			PlayObj = new WeakReference<lxAVPlayer>(lxAVPlayer);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final lxAVPlayer lxAVPlayer = PlayObj.get();
			if (lxAVPlayer == null ||  msg==null)
				return;
			
			Bundle bundle = null;
			long  lgAVplayer = 0;
			 int  lgPlayerInt = 0;
			byte[] elxBuf = null;

			bundle = msg.getData();
			if (bundle != null) {
				lgAVplayer= bundle.getLong("lxAVPlayer");
			}
			if (bundle != null) {
				lgPlayerInt = bundle.getInt("lgPlayerInt");
			}
			if (bundle != null) {
				elxBuf = bundle.getByteArray(elxBufKey);
			}

			int what = msg.what;
			// drop a stream frame whose counter was already delivered
			if(	eAVPlayerStreamJpeg==what ||
				eAVPlayerStreamYuv==what	
				){
				if(mfc==lgPlayerInt){
					return;
				}
				else
					mfc=lgPlayerInt;
			}

			switch (what) {
				case eAVPlayerSate:
					if (lxAVPlayer.Interface != null)
						lxAVPlayer.Interface.lgAVPlayerSateCallback(lxAVPlayer,getSte(msg.arg1));
					break;
				case eAVPlayerStreamJpeg:
					if (lxAVPlayer.Interface != null)
						lxAVPlayer.Interface.lgAVPlayerStreamCallback(lxAVPlayer, lgAVplayer,(byte[]) msg.obj,0,  msg.arg1,msg.arg2);
					break;
				case eAVPlayerStreamYuv:
					if (lxAVPlayer.Interface != null)
						lxAVPlayer.Interface.lgAVPlayerStreamCallback(lxAVPlayer, lgAVplayer,(byte[]) msg.obj,1,  msg.arg1,msg.arg2);
					break;
				default:

			
					break;
			}
		}
		/**
		 * Stores bbb under elxBufKey, the key handleMessage reads into elxBuf; an empty or null
		 * array leaves the bundle empty.
		 */
		public void lxSendMessage(int what, int arg1, int arg2, Object obj, byte[] bbb) {
			final Message msg = new Message();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			{
				Bundle bundle = new Bundle();
				if (bbb != null && bbb.length > 0)
					bundle.putByteArray(elxBufKey, bbb);
				msg.setData(bundle);
			}
			sendMessage(msg);
		}
	};
    
}
