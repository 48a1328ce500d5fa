/*
 * Thread that uploads file paths and request objects to the URL the application's parser gives for
 * the flag, parses the reply and posts the Result to the handler. Its input is a list whose
 * element 0 is the file paths and whose element 1 holds the extra objects. That list comes either
 * from a constructor or, on the upload thread, from RedayListener just before the upload.
 */
package com.solrolin.framework;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件的线程
 */
public class UploadThread extends Thread {

	private FrameworkApplication<?> application;
	private int _urlFlag ;
	private Handler myhandler;
	private List<String> files;
	private List<Object> objects ;
	private HttpUtil getDataUtil = HttpUtil.getInstance();
	private RedayListener redayListener ;
	public int isSu = 0 ;
	private UploadListener listener ;

	public UploadThread( FrameworkApplication<?> application, int urlFlag,
			 RedayListener relistener, Handler handler, UploadListener listener ) {
		this.listener = listener ;
		this.redayListener = relistener ;
		this._urlFlag = urlFlag;
		this.myhandler = handler;
		files = new ArrayList<String>();
		
		this.application = application ;
	}

	public UploadThread( FrameworkApplication<?> application, int urlFlag,
			 List<Object> list , Handler handler ) {
		this._urlFlag = urlFlag;
		this.myhandler = handler;
		files = new ArrayList<String>();
		// Files are read only when there are two or more elements, and objects only when there are
		// exactly two. For example [paths] adds nothing, [paths, objs] sets both, and three
		// elements set only the files.
		if( list.size() > 1 ){
			List<String> temps = (List<String>)list.get(0);
			files.addAll(temps);
		}
		if( list.size() == 2 ){
			objects = (List<Object>)list.get(1);
		}
		this.application = application ;
	}
	
	
	
	public UploadThread( FrameworkApplication<?> application, int urlFlag, 
			List<Object> list , Handler handler, UploadListener listener  ) {
		this.listener = listener ;
		this._urlFlag = urlFlag;
		this.myhandler = handler;
		files = new ArrayList<String>();
		if( list.size() > 1 ){
			List<String> temps = (List<String>)list.get(0);
			files.addAll(temps);
		}
		if( list.size() == 2 ){
			objects = (List<Object>)list.get(1);
		}
		this.application = application ;
	}
	@Override
	public void run() {
		super.run();
		if( redayListener != null ){
			// A null list from onReday ends the thread with no upload and no message.
			List<Object> list = redayListener.onReday( ) ;
			if( list == null ){
				return ;
			}
			
			if( list.size() > 1 ){
				List<String> temps = (List<String>)list.get(0);
				files.addAll(temps);
			}
			if( list.size() == 2 ){
				objects = (List<Object>)list.get(1);
			}	
		}
		String reSult = "";
		
		// If the upload throws, reSult stays "" and is still parsed and sent, so the handler hears
		// about failures too.
		try {
			
			reSult = getDataUtil.uploadFile(
					application.getParseImpl().getHttpUrl(_urlFlag), files,
					application.getParseImpl().InitObject(_urlFlag, objects), listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Result result = application.getParseImpl().ParseObject(_urlFlag, reSult);
		Message msg = new Message();
		msg.obj = result;
		msg.what = _urlFlag;
		// The thread id, cast to int, lets the receiver tell concurrent uploads apart; what
		// carries the URL flag.
		msg.arg1 = (int) this.getId();

		if (this.myhandler != null) {
			try {
				this.myhandler.sendMessage(msg);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Supplies the upload list lazily, on the upload thread, in the same two-element form the
	 * constructors take.
	 */
	public interface RedayListener {
		List<Object> onReday( );
	}
	
}
