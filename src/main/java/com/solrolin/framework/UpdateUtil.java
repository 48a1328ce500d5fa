/*
 * Shared singleton that requests update data through HttpUtil and receives the reply on its
 * Handler. The Handler records whether the request failed and passes the payload to onResult. The
 * payload is saved as JSON in SharedPreferences under "udate" and reloaded from there when a reply
 * carries none. isShow, set by each rulConnection call, decides together with the payload's force
 * flag whether the application's update impl shows its dialog.
 */
package com.solrolin.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class UpdateUtil {
	private Updata updata ;
	private FrameworkApplication application;
	public static UpdateUtil instance ;
	private boolean isError = false ;
	private boolean isLoading = false ;
	private UpdateUtil( FrameworkApplication base){
		application = base ;
		gson = new Gson();
	}
	
	/**
	 * Double-checked creation: only the first call's application is used, and later arguments are
	 * ignored.
	 */
	public static UpdateUtil getInstance( FrameworkApplication base) {
		if (instance == null) {
			synchronized (UpdateUtil.class) {
				if (instance == null) {
					instance = new UpdateUtil( base );
				}
			}
		}
		return instance;
		
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * first calls getInstance, which must have one.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Result<Updata> result = ( Result<Updata>) msg.obj;
			// isLoading is cleared before the result is checked, so a failed request does not
			// block the next one.
			isLoading = false ;

			// On failure any earlier updata is kept; only getUpdata's answer changes.
			if( !result.isSu() ){
				isError = true ;
			}else{
				isError = false ;
				onResult(result.getRe());
			}
		}
	};

	private boolean isShow ; 
	
	private Gson gson ;

	/**
	 * A null payload falls back to the last saved copy. Otherwise the payload is saved, and the
	 * dialog is shown when forced or requested; the update impl decides whether no update is told.
	 */
	private void onResult( Updata udata ){
		updata = udata ;
		if( updata == null ){
			loadUp();
		}else{
			saveUp();
			if( udata.isForce() || isShow ){
				if( application.getUpdateImpl() != null ){
					application.getUpdateImpl().show("");
				}
			}
		}
	} 
	
	/**
	 * Requests only while nothing is held in memory; otherwise, when isShow is true, the dialog is
	 * shown straight away without a request.
	 */
	public void rulConnection( boolean isShow){
		this.isShow = isShow ; 
		if( updata == null ){
			HttpUtil.getInstance().addHttp(application, HttpUrl.Update, null, false, handler );
		}else{
			if( isShow ){
				if( application.getUpdateImpl() != null ){
					application.getUpdateImpl().show("");
				}
			}
		}
	}
	
	/**
	 * As above; while a request is in flight no second one goes out, and its reply follows the
	 * latest isShow.
	 */
	public void rulConnection( List<Object> object, boolean isShow ){
		this.isShow = isShow ;
		if( updata == null ){
			if( !isLoading ){
				isLoading = true ;
				HttpUtil.getInstance().addHttp(application, HttpUrl.Update, object, false, handler );
			}
		}else{
			if( isShow ){
				if( application.getUpdateImpl() != null ){
					application.getUpdateImpl().show("");
				}
			}
		}
	}

	private void loadUp() {
		SharedPreferences sp = application.getSharedPreferences(
				application.getPackageName(), Context.MODE_PRIVATE);
		// The empty default means nothing was saved, and updata then stays null.
		String st = sp.getString("udate", "" );
		if( !st.equals("")){
			Type type = new TypeToken<Updata>() {}.getType()  ;
			// The saved text goes through the application's parser under the Update flag, and its
			// payload becomes updata.
			Result<Updata> result = (Result<Updata>) application.getParseImpl().ParseObject(HttpUrl.Update, st) ;
			updata = result.getRe() ;
		}
	}

	private void saveUp() {
		SharedPreferences.Editor editor = application.getSharedPreferences(
				application.getPackageName(), Context.MODE_PRIVATE).edit();
		editor.putString("udate", gson.toJson(updata));
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	public Updata getUpdata() {
		// After a failed request this returns an Updata that reports no update for any version and
		// no force.
		if( isError ){
			return new Updata() {
				
				@Override
				public boolean isUpdate(int version) {
					return false;
				}
				
				@Override
				public boolean isForce() {
					return false;
				}
			} ;	
		}else{
			return updata;
		}
	}
}
