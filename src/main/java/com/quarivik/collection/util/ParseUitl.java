/*
 * Turns an integer request code into the three things a request needs: the ordered form parameters
 * built from a positional argument list, the endpoint URL, and the Gson type used to decode the
 * JSON reply into a Result. InitObject, getHttpUrl and ParseObject each switch on the same code,
 * so a new request needs a matching case in each switch that applies. A code missing from a switch
 * gets an empty parameter list, the bare BASE_URL, or the code-0 fallback reply. Arguments are
 * read by index, so the caller's list order is the contract for each code. The only instance state
 * is the application context, used to log each raw reply before it is trimmed and parsed.
 */
package com.quarivik.collection.util;

import com.quarivik.collection.data.ChooseCityData;
import com.quarivik.collection.data.DisData;
import com.quarivik.collection.data.DynamicData;
import com.quarivik.collection.data.FansData;
import com.quarivik.collection.data.FouseData;
import com.quarivik.collection.data.LetterData;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.ProductResult;
import com.quarivik.collection.data.ProductState;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.SearchData;
import com.quarivik.collection.data.TokenData;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.data.TypeKeyData;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.data.VersionData;
import com.google.gson.reflect.TypeToken;
import com.solrolin.framework.FrameworkApplication;
import com.solrolin.framework.ParseImpl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络访问接口
 */
public class ParseUitl extends ParseImpl implements HttpUrl{
	public static final boolean ISTEST=false;
	/**
	 * Stored at construction; in this class it is used only to record the raw reply text at the
	 * start of ParseObject.
	 */
	private FrameworkApplication<?> context;
	//接口地址
	public static final String BASE_URL=System.getProperty("collection.base_url", "https://www.museum.example/api/");
	//测试的域名
	public static final String BASE_TEST_LOCALHOST="http://203.0.113.10/";
	//正式的域名
	public static final String BASE_OFFICIAL_LOCALHOST="http://www.museum.example/";
	//公共协议的域名
	public static final String BASE_LOCALHOST=BASE_OFFICIAL_LOCALHOST;
	//注册协议
	public static final String BASE_LOCALHOST_TERM=BASE_LOCALHOST+"index/term";
	//公约
	public static final String BASE_LOCALHOST_CONVENTION=BASE_LOCALHOST+"index/convention";
	//分享
	public static final String ShareUrl=BASE_LOCALHOST+"share/share";
	/**
	 * ParseUitl的构造方法
	 */
	public ParseUitl(FrameworkApplication<?> context) {
		super();
		// The context must be non-null before ParseObject runs, because ParseObject calls it first
		// for every reply, before any check on the text.
		this.context = context;
	}
	/**
	 * 初始化处理入参信息的集合
	 * @param 传入的类型，和所需参数的集合
	 */
	@Override
	public List<NameValuePair> InitObject(int type, List<Object> list) {//初始化变量名称列表
		// A fresh list is built per call, and pairs are appended in the order of the CreateValue
		// calls below, so for each code the index of an argument in list fixes which form field it
		// fills.
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
		// A code with no case here, such as 1048, 1049 or 1050, returns an empty list. Each case
		// reads its required indices unconditionally, so a list shorter than a case expects throws
		// IndexOutOfBoundsException.
		switch (type) {
			case 1001://获取父类型
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				break;
			case 1100://上传单图
				CreateValue(nameValuePairs, "uploadedfile", getString(list.get(0)));
				// fid is optional: a one-element list sends only uploadedfile.
				if(list.size()>1)CreateValue(nameValuePairs, "fid", getString(list.get(1)));
				break;
			case 1002://登录
				// Index 0 is the name and index 1 the password; both must be present.
				CreateValue(nameValuePairs, "name", getString(list.get(0)));
				CreateValue(nameValuePairs, "psw", getString(list.get(1)));
				break;
			case 1003://发送验证码
				CreateValue(nameValuePairs, "phone", getString(list.get(0)));
				CreateValue(nameValuePairs, "code", getString(list.get(1)));
				break;
			case 1004://用户注册
				// Twelve fixed slots, indices 0 to 11, with none optional; the list must hold at
				// least twelve elements.
				CreateValue(nameValuePairs, "type", getString(list.get(0)));
				CreateValue(nameValuePairs, "name", getString(list.get(1)));
				CreateValue(nameValuePairs, "country", getString(list.get(2)));
				CreateValue(nameValuePairs, "province", getString(list.get(3)));
				CreateValue(nameValuePairs, "city", getString(list.get(4)));
				CreateValue(nameValuePairs, "birthday", getString(list.get(5)));
				CreateValue(nameValuePairs, "sex", getString(list.get(6)));
				CreateValue(nameValuePairs, "sign", getString(list.get(7)));
				CreateValue(nameValuePairs, "haveUrl", getString(list.get(8)));
				CreateValue(nameValuePairs, "phone", getString(list.get(9)));
				CreateValue(nameValuePairs, "psw", getString(list.get(10)));
				CreateValue(nameValuePairs, "channel", getString(list.get(11)));
				break;
			case 1005://验证验证码
				CreateValue(nameValuePairs, "type", getString(list.get(0)));
				CreateValue(nameValuePairs, "phone", getString(list.get(1)));
				break;
			case 1006:
				CreateValue(nameValuePairs, "userid", getString(list.get(0)));
				CreateValue(nameValuePairs, "type", getString(list.get(1)));
				CreateValue(nameValuePairs, "url", getString(list.get(2)));
				if(list.size()>3)CreateValue(nameValuePairs, "openid", getString(list.get(3)));
				break;
			case 1007://第三方注册
				// Same twelve-slot layout as 1004, except that indices 9 and 10 carry userid and
				// image in place of phone and psw.
				CreateValue(nameValuePairs, "type", getString(list.get(0)));
				CreateValue(nameValuePairs, "name", getString(list.get(1)));
				CreateValue(nameValuePairs, "country", getString(list.get(2)));
				CreateValue(nameValuePairs, "province", getString(list.get(3)));
				CreateValue(nameValuePairs, "city", getString(list.get(4)));
				CreateValue(nameValuePairs, "birthday", getString(list.get(5)));
				CreateValue(nameValuePairs, "sex", getString(list.get(6)));
				CreateValue(nameValuePairs, "sign", getString(list.get(7)));
				CreateValue(nameValuePairs, "haveUrl", getString(list.get(8)));
				CreateValue(nameValuePairs, "userid", getString(list.get(9)));
				CreateValue(nameValuePairs, "image", getString(list.get(10)));
				CreateValue(nameValuePairs, "channel", getString(list.get(11)));
				break;
			case 1008://添加商品
				// Thirteen fixed slots, indices 0 to 12; the photo fields urls and infos are
				// always sent here, unlike the edit case 1039.
				CreateValue(nameValuePairs, "userid", getString(list.get(0)));
				CreateValue(nameValuePairs, "name", getString(list.get(1)));
				CreateValue(nameValuePairs, "typeid", getString(list.get(2)));
				CreateValue(nameValuePairs, "typename", getString(list.get(3)));
				CreateValue(nameValuePairs, "content", getString(list.get(4)));
				CreateValue(nameValuePairs, "issale", getString(list.get(5)));
				CreateValue(nameValuePairs, "price", getString(list.get(6)));
				CreateValue(nameValuePairs, "num", getString(list.get(7)));
				CreateValue(nameValuePairs, "unit", getString(list.get(8)));
				CreateValue(nameValuePairs, "conarray", getString(list.get(9)));
				CreateValue(nameValuePairs, "contact", getString(list.get(10)));
				CreateValue(nameValuePairs, "urls", getString(list.get(11)));
				CreateValue(nameValuePairs, "infos", getString(list.get(12)));
				break;
			case 1009:
				CreateValue(nameValuePairs, "page", getString(list.get(0)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(1)));
				// A null at index 2 drops uid, but that slot must still exist because get(2) is
				// always called; tid is sent only when a fourth element is given. For example, a
				// three-element list whose last item is null sends only page and pagesize.
				if(list.get(2)!=null)CreateValue(nameValuePairs, "uid", getString(list.get(2)));
				if(list.size()>3)CreateValue(nameValuePairs, "tid", getString(list.get(3)));
				break;
			case 1010:
				CreateValue(nameValuePairs, "userid", getString(list.get(0)));
				// ownid is optional; a one-element list sends userid alone.
				if(list.size()>1)CreateValue(nameValuePairs, "ownid", getString(list.get(1)));
				break;
			case 1011:
				CreateValue(nameValuePairs, "page", getString(list.get(0)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(1)));
				CreateValue(nameValuePairs, "userid", getString(list.get(2)));
				CreateValue(nameValuePairs, "roomData", getString(list.get(3)));
				// typeid is sent only when a fifth element is given.
				if(list.size()>4)CreateValue(nameValuePairs, "typeid", getString(list.get(4)));
				break;
			case 1012:
				CreateValue(nameValuePairs, "pid", getString(list.get(0)));
				CreateValue(nameValuePairs, "page", getString(list.get(1)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(2)));
				CreateValue(nameValuePairs, "type", getString(list.get(3)));
				break;
			case 1013://添加评论
				CreateValue(nameValuePairs, "pid", getString(list.get(0)));
				CreateValue(nameValuePairs, "content", getString(list.get(1)));
				CreateValue(nameValuePairs, "uid", getString(list.get(2)));
				CreateValue(nameValuePairs, "type", getString(list.get(3)));
				// reUid is appended only for a five-element list, so a plain comment and a reply
				// differ by the list length.
				if(list.size()>4)CreateValue(nameValuePairs, "reUid", getString(list.get(4)));//回复人id
				break;
			case 1014://添加关联
				CreateValue(nameValuePairs, "pid", getString(list.get(0)));
				CreateValue(nameValuePairs, "uid", getString(list.get(1)));
				CreateValue(nameValuePairs, "type", getString(list.get(2)));
				// level is optional and added only when a fourth element is supplied.
				if(list.size()>3)CreateValue(nameValuePairs, "level", getString(list.get(3)));
				break;
			case 1015:
				CreateValue(nameValuePairs, "page", getString(list.get(0)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(1)));
				CreateValue(nameValuePairs, "uid", getString(list.get(2)));
				CreateValue(nameValuePairs, "dynamicType", getString(list.get(3)));
				// ownid is sent only when a fifth element is given.
				if(list.size()>4)CreateValue(nameValuePairs, "ownid", getString(list.get(4)));
				break;
			case 1016://关注或取消关注
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				CreateValue(nameValuePairs, "touid", getString(list.get(1)));
				// The third argument is turned into a code rather than sent as given: getBoolean
				// true gives type=2, false gives type=1.
				CreateValue(nameValuePairs, "type", getBoolean(list.get(2))?"2":"1");
				break;
			case 1017://增加展厅
				CreateValue(nameValuePairs, "userid", getString(list.get(0)));
				CreateValue(nameValuePairs, "name", getString(list.get(1)));
				CreateValue(nameValuePairs, "array", getString(list.get(2)));
				// rid is sent only when a fourth element is present; a three-element list omits
				// it.
				if(list.size()>3)CreateValue(nameValuePairs, "rid", getString(list.get(3)));
				break;
			// 1018 and 1047 share this uid, page and pagesize layout and differ only in the
			// endpoint chosen by getHttpUrl.
			case 1018:case 1047:
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				CreateValue(nameValuePairs, "page", getString(list.get(1)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(2)));
				break;
			case 1019:
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				CreateValue(nameValuePairs, "page", getString(list.get(1)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(2)));
				break;
			case 1020://添加动态
				CreateValue(nameValuePairs, "userid", getString(list.get(0)));
				CreateValue(nameValuePairs, "content", getString(list.get(1)));
				CreateValue(nameValuePairs, "havePhoto", getString(list.get(2)));
				// Index 2 is cast straight to Boolean here while it is also sent as havePhoto, so
				// it must be a non-null Boolean or this line throws. When it is false, indices 3
				// and 4 are never read and a three-element list is enough.
				if((Boolean) list.get(2)){
					CreateValue(nameValuePairs, "urls", getString(list.get(3)));
					CreateValue(nameValuePairs, "infos", getString(list.get(4)));
				}
				break;
			case 1021:
				CreateValue(nameValuePairs, "pid", getString(list.get(0)));
				CreateValue(nameValuePairs, "uid", getString(list.get(1)));
				CreateValue(nameValuePairs, "type", getString(list.get(2)));
				break;
			case 1022:
				CreateValue(nameValuePairs, "pid", getString(list.get(0)));
				CreateValue(nameValuePairs, "uid", getString(list.get(1)));
				break;
			case 1023:
				CreateValue(nameValuePairs, "key", getString(list.get(0)));
				CreateValue(nameValuePairs, "uid", getString(list.get(1)));
				CreateValue(nameValuePairs, "ptype", getString(list.get(2)));
				CreateValue(nameValuePairs, "dtype", getString(list.get(3)));
				CreateValue(nameValuePairs, "page", getString(list.get(4)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(5)));
				break;
			case 1024://编辑个人信息
				CreateValue(nameValuePairs, "name", getString(list.get(0)));
				CreateValue(nameValuePairs, "country", getString(list.get(1)));
				CreateValue(nameValuePairs, "province", getString(list.get(2)));
				CreateValue(nameValuePairs, "city", getString(list.get(3)));
				CreateValue(nameValuePairs, "birthday", getString(list.get(4)));
				CreateValue(nameValuePairs, "sex", getString(list.get(5)));
				CreateValue(nameValuePairs, "sign", getString(list.get(6)));
				CreateValue(nameValuePairs, "id", getString(list.get(7)));
				CreateValue(nameValuePairs, "roomname", getString(list.get(8)));
				CreateValue(nameValuePairs, "headPic", getString(list.get(9)));
				CreateValue(nameValuePairs, "museumPic", getString(list.get(10)));
				// Photo fields come as a pair: any list longer than 11 must also hold index 12, so
				// usable sizes are 11, or 13 and above.
				if(list.size()>11){
					CreateValue(nameValuePairs, "urls", getString(list.get(11)));
					CreateValue(nameValuePairs, "infos", getString(list.get(12)));
				}
				break;
			case 1026:
				CreateValue(nameValuePairs, "page", getString(list.get(0)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(1)));
				CreateValue(nameValuePairs, "userid", getString(list.get(2)));
				// key is optional; without a fourth element only the paging fields and userid are
				// sent.
				if(list.size()>3)CreateValue(nameValuePairs, "key", getString(list.get(3)));
				break;
			case 1027:
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				CreateValue(nameValuePairs, "menu", getString(list.get(1)));
				break;
			// These three codes share the parameter layout and the getMsg endpoint, so the request
			// differs between them only by the values the caller puts in the list.
			case 1028:case 1031: case 1032:
				CreateValue(nameValuePairs, "ownid", getString(list.get(0)));
				CreateValue(nameValuePairs, "page", getString(list.get(1)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(2)));
				CreateValue(nameValuePairs, "type", getString(list.get(3)));
				break;
			case 1030:
				CreateValue(nameValuePairs, "userid", getString(list.get(0)));
				CreateValue(nameValuePairs, "rid", getString(list.get(1)));
				break;
			case 1033:
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				CreateValue(nameValuePairs, "content", getString(list.get(1)));
				CreateValue(nameValuePairs, "touid", getString(list.get(2)));
				CreateValue(nameValuePairs, "localid", getString(list.get(3)));
				break;
			case 1034:
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				CreateValue(nameValuePairs, "touid", getString(list.get(1)));
				CreateValue(nameValuePairs, "page", getString(list.get(2)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(3)));
				break;
			case 1035:
				CreateValue(nameValuePairs, "id", getString(list.get(0)));
				break;
			case 1036:
				CreateValue(nameValuePairs, "id", getString(list.get(0)));
				CreateValue(nameValuePairs, "uid", getString(list.get(1)));
				break;
			case 1037:
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				CreateValue(nameValuePairs, "pid", getString(list.get(1)));
				break;
			case 1038:
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));
				CreateValue(nameValuePairs, "dynamicid", getString(list.get(1)));
				break;
			case 1039://编辑商品
				// The first eleven slots match 1008; indices 11 to 13 add havePhoto, imageid and
				// id.
				CreateValue(nameValuePairs, "userid", getString(list.get(0)));
				CreateValue(nameValuePairs, "name", getString(list.get(1)));
				CreateValue(nameValuePairs, "typeid", getString(list.get(2)));
				CreateValue(nameValuePairs, "typename", getString(list.get(3)));
				CreateValue(nameValuePairs, "content", getString(list.get(4)));
				CreateValue(nameValuePairs, "issale", getString(list.get(5)));
				CreateValue(nameValuePairs, "price", getString(list.get(6)));
				CreateValue(nameValuePairs, "num", getString(list.get(7)));
				CreateValue(nameValuePairs, "unit", getString(list.get(8)));
				CreateValue(nameValuePairs, "conarray", getString(list.get(9)));
				CreateValue(nameValuePairs, "contact", getString(list.get(10)));
				CreateValue(nameValuePairs, "havePhoto", getString(list.get(11)));
				CreateValue(nameValuePairs, "imageid", getString(list.get(12)));
				CreateValue(nameValuePairs, "id", getString(list.get(13)));
				// The element at index 11 is both sent as havePhoto and checked with getBoolean to
				// decide whether urls and infos at indices 14 and 15 follow; when it is false, a
				// fourteen-element list is enough.
				if(getBoolean(list.get(11))){
					CreateValue(nameValuePairs, "urls", getString(list.get(14)));
					CreateValue(nameValuePairs, "infos", getString(list.get(15)));
				}
				break;
			case 1040:
				// The list size picks the variant: exactly two elements send phone and new; any
				// other size sends id, old and new and needs at least three elements.
				if(list.size()==2){
					CreateValue(nameValuePairs, "phone", getString(list.get(0)));
					CreateValue(nameValuePairs, "new", getString(list.get(1)));
				}else{
					CreateValue(nameValuePairs, "id", getString(list.get(0)));
					CreateValue(nameValuePairs, "old", getString(list.get(1)));
					CreateValue(nameValuePairs, "new", getString(list.get(2)));
				}
				break;
			case 1041:
				CreateValue(nameValuePairs, "content", getString(list.get(0)));
				CreateValue(nameValuePairs, "class", getString(list.get(1)));
				// contact is optional and sent only with a third element.
				if(list.size()>2)CreateValue(nameValuePairs, "contact", getString(list.get(2)));
				break;
			case 1042:
				CreateValue(nameValuePairs, "uid", getString(list.get(0)));//用户ID
				CreateValue(nameValuePairs, "content", getString(list.get(1)));
				CreateValue(nameValuePairs, "class", getString(list.get(2)));//分类
				CreateValue(nameValuePairs, "pid", getString(list.get(3)));//通知id
				CreateValue(nameValuePairs, "havePhoto", getString(list.get(4)));
				break;
			case 1043:
				CreateValue(nameValuePairs, "value", getString(list.get(0)));
				CreateValue(nameValuePairs, "name", getString(list.get(1)));
				CreateValue(nameValuePairs, "id", getString(list.get(2)));
				break;
			case 1044:
				// More than three elements selects the nine-field form read from indices 0 to 8;
				// otherwise the list must hold exactly three slots, where a null at index 1 leaves
				// psw out while index 2 is still read.
				if(list.size()>3){//绑定和强制登录
					CreateValue(nameValuePairs, "userid", getString(list.get(0)));
					CreateValue(nameValuePairs, "type", getString(list.get(1)));
					CreateValue(nameValuePairs, "name", getString(list.get(2)));
					CreateValue(nameValuePairs, "country", getString(list.get(3)));
					CreateValue(nameValuePairs, "province", getString(list.get(4)));
					CreateValue(nameValuePairs, "city", getString(list.get(5)));
					CreateValue(nameValuePairs, "image", getString(list.get(6)));
					CreateValue(nameValuePairs, "sex", getString(list.get(7)));
					CreateValue(nameValuePairs, "uid", getString(list.get(8)));//第三方ID
				}else{//绑定手机
					CreateValue(nameValuePairs, "phone", getString(list.get(0)));
					if(list.get(1)!=null)CreateValue(nameValuePairs, "psw", getString(list.get(1)));
					CreateValue(nameValuePairs, "uid", getString(list.get(2)));
				}
				break;
			case 1045:
				CreateValue(nameValuePairs, "page", getString(list.get(0)));
				CreateValue(nameValuePairs, "pagesize", getString(list.get(1)));
				CreateValue(nameValuePairs, "key", getString(list.get(2)));
				CreateValue(nameValuePairs, "uid", getString(list.get(3)));
				// typeid is sent only when a fifth element is given.
				if(list.size()>4)CreateValue(nameValuePairs, "typeid", getString(list.get(4)));
				break;
			case 1046:
				CreateValue(nameValuePairs, "phone", getString(list.get(0)));
				break;
			case 1051:
				CreateValue(nameValuePairs, "typeid", getString(list.get(0)));
				CreateValue(nameValuePairs, "name", getString(list.get(1)));
				break;
			case 11001:
				CreateValue(nameValuePairs, "code", getString(list.get(0)));
				CreateValue(nameValuePairs, "ver", getString(list.get(1)));
				break;
			case 11002:
				CreateValue(nameValuePairs, "data", getString(list.get(0)));
				break;
		}
		return nameValuePairs;
	}
	/**
	 * 处理调用结果
	 * @param 传入的类型，需要处理的json字符串
	 */
	@Override
	public Result<?> ParseObject(int type, String result) {
		Result<?> returnResult=null;
		Type object=null;
		//解析失败时按字符串结果重新解析
		boolean parseFailed=false;
		// The reply is logged before any trimming, so the log shows exactly what arrived,
		// including any text outside the JSON.
		context.setJsonLog(result);
		// Text with no opening brace is answered with the code-0 Result carrying the
		// network-failure message, without reaching the switch.
		int start=result.indexOf("{");
		if(start==-1){
			Result<String> mResult=new Result<String>();
			mResult.setCode(0);
			mResult.setResult("网络不给力");
			returnResult =mResult;
		}else{
			// Everything before the first opening brace is dropped, so for example a reply of
			// xx{"code":1} is reduced to {"code":1}.
			result=result.substring(start);
			// Everything after the last closing brace is dropped as well; if no closing brace
			// follows, lastIndexOf gives -1, the end index becomes 0 and the text becomes empty
			// before it is parsed.
			result=result.substring(0, result.lastIndexOf("}")+1);
			// Each case picks the Gson Type of the Result payload for its code and passes it with
			// the trimmed text to the inherited getResult. A code with no case leaves returnResult
			// null and ends in the code-0 reply further down.
			switch (type) {
				case 1001://获取父类型
					try {
						// The anonymous TypeToken subclass keeps the full generic type, including
						// the list's element type, which a plain class literal would lose to
						// erasure.
						object = new TypeToken<Result<List<TypeData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						// An exception from the typed parse only sets the flag; the string retry
						// after the switch decides what is returned.
						parseFailed=true;
					}
					break;
				case 1003://发送验证码
				// Every code in this group expects a plain string payload rather than a data
				// object.
				case 1005:case 1008:case 1014:case 1016:case 1020:case 1021:case 1027:case 1038:case 1039:
				case 1040:case 1041:case 1042:case 1043:case 1046:case 11002:
					try {
						object = new TypeToken<Result<String>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				// These codes, including login, both registrations, profile edit and binding, all
				// decode a single UserData payload.
				case 1017:case 1010:case 1002:case 1004:case 1006:case 1007:case 1037:case 1024:case 1030:case 1044:
					try {
						object = new TypeToken<Result<UserData>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1009:
					try {
						object = new TypeToken<Result<ProductResult>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1011:case 1026:case 1045:
					try {
						object = new TypeToken<Result<List<ProductData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				// 1036 shares the List<DynamicData> shape with 1015 even though its endpoint is
				// getSingleDynamic.
				case 1015:case 1036:
					try {
						object = new TypeToken<Result<List<DynamicData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1022:
					try {
						object = new TypeToken<Result<ProductState>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1033:
					try {
						object = new TypeToken<Result<LetterData>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1023:
					try {
						object = new TypeToken<Result<SearchData>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				// 1013 decodes the same List<DisData> shape as 1012, so both codes hand the caller
				// a list.
				case 1012:case 1013:
					try {
						object = new TypeToken<Result<List<DisData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1018:case 1047:
					try {
						object = new TypeToken<Result<List<FansData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1019:
					try {
						object = new TypeToken<Result<List<FouseData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1051:
					try {
						object = new TypeToken<Result<TokenData>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1028:case 1031: case 1032:
					try {
						object = new TypeToken<Result<List<MsgData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 11001:
					try {
						object = new TypeToken<Result<List<VersionData>>>() {}.getType();
						returnResult=getResult(result, object);
						// The list form is reduced to one VersionData: the first element is kept
						// and any others are dropped, and a null or empty list yields a new
						// VersionData whose id is null. If getResult returned null, this getRe
						// call throws and the catch sends the code down the string retry.
						Result<List<VersionData>> list=(Result<List<VersionData>>) returnResult;
						Result<VersionData> mResult=new Result<VersionData>();
						if(list.getRe()==null||list.getRe().size()==0){
							VersionData data=new VersionData();
							data.setId(null);
							mResult.setResult(data);
						}else{
							mResult.setResult(list.getRe().get(0));
						}
						// The new Result carries only the code and the chosen VersionData; nothing
						// else from the parsed reply is copied onto it.
						mResult.setCode(returnResult.getCode());
						returnResult=mResult;
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1034:
					try {
						object = new TypeToken<Result<List<LetterData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1048:
					try {
						object = new TypeToken<Result<ChooseCityData>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1049:
					try {
						object = new TypeToken<Result<List<String>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				case 1050:
					try {
						object = new TypeToken<Result<List<TypeKeyData>>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
				// Unlike 1036, this code decodes a single ProductData rather than a list.
				case 1035:
					try {
						object = new TypeToken<Result<ProductData>>() {}.getType();
						returnResult=getResult(result, object);
					} catch (Exception e) {
						parseFailed=true;
					}
					break;
			}
			// When a typed parse threw, the same trimmed text is parsed again as a Result whose
			// payload is a plain string, so the caller still gets the server's code and message.
			// When the retry fails too, the code-0 reply below is given.
			if(parseFailed){
				try {
					object = new TypeToken<Result<String>>() {}.getType();
					returnResult=getResult(result, object);
				} catch (Exception e) {
					returnResult=null;
				}
			}
			// returnResult is null here when no case matched the code, when the string retry
			// threw, or when getResult itself returned null; each of these becomes the same code-0
			// reply as text with no brace.
			if(returnResult==null){
				Result<String> mResult=new Result<String>();
				mResult.setCode(0);
				mResult.setResult("网络不给力");
				returnResult=mResult;
			}
		}
		return returnResult;
	}
	/**
	 * 处理链接
	 * @param 传入的类型
	 */
	@Override
	public String getHttpUrl(int type) {
		// Each URL is BASE_URL plus one path segment, for example 1002 gives BASE_URL followed by
		// login. BASE_URL comes from the system property collection.base_url when set, otherwise
		// from the default, and a code with no case returns it unchanged.
		String st=BASE_URL;
		switch (type) {
			case 1001:
				st+="parent_type";
				break;
			case 1002:
				st+="login";
				break;
			case 1003:
				st+="verifyCode";
				break;
			// Phone registration and third-party registration post to one endpoint and differ only
			// in the parameters InitObject builds for them.
			case 1004:case 1007:
				st+="register";
				break;
			case 1005://验证验证码
				st+="verifyCodeCheck";
				break;
			case 1006:
				st+="authorize";
				break;
			case 1008://添加商品
				st+="addProduct";
				break;
			case 1009:
				st+="getproduct";
				break;
			case 1010:
				st+="getUserData";
				break;
			case 1011:
				st+="getUserProduct";
				break;
			case 1012:
				st+="getProductDis";
				break;
			case 1013:
				st+="addProductDis";
				break;
			case 1014:
				st+="addLink";
				break;
			case 1015:
				st+="getDynamic";
				break;
			case 1016:
				st+="addFollow";
				break;
			case 1017:
				st+="addProductRoom";
				break;
			case 1018:
				st+="getFansMuseum";
				break;
			case 1019:
				st+="getFollowMuseum";
				break;
			case 1020:
				st+="addDynamic";
				break;
			case 1021:
				st+="addCollect";
				break;
			case 1022:
				st+="isCollectAndLink";
				break;
			case 1023:
				st+="search";
				break;
			case 1024:
				st+="editPersonInfo";
				break;
			case 1051:
				st+="getUploadToken";
				break;
			case 1100:
				st+="addFile";
				break;
			case 1026:
				st+="getCollectProduct";
				break;
			case 1027:
				st+="editOwnParent";
				break;
			// Three codes map to one endpoint, matching the shared parameter layout and
			// List<MsgData> decoding used for them elsewhere in the class.
			case 1031:case 1032:case 1028://获取评论
				st+="getMsg";
				break;
			case 1030:
				st+="delRoom";
				break;
			case 1033:
				st+="sendLetter";
				break;
			case 1034:
				st+="getLetter";
				break;
			case 1035:
				st+="getSingleProduct";
				break;
			case 1036:
				st+="getSingleDynamic";
				break;
			case 1037:
				st+="delProduct";
				break;
			case 1038:
				st+="delDynamic";
				break;
			case 1039:
				st+="editProduct";
				break;
			case 1040:
				st+="modifyPass";
				break;
			case 1041:
				st+="suggest";
				break;
			case 1042:
				st+="complain";
				break;
			case 1043:
				st+="editUserSetting";
				break;
			case 1044:
				st+="bind";
				break;
			case 1045:
				st+="searchUserProduct";
				break;
			case 1046:
				st+="sendCode";
				break;
			case 1047:
				st+="getHistoryUser";
				break;
			case 1048:
				st+="getCity";
				break;
			case 1049:
				st+="getSearchKey";
				break;
			case 1050:
				st+="getTypeKey";
				break;
			case 11001:
				st+="update";
				break;
			case 11002:
				st+="submitError";
				break;
		}
		return st;
	}
	/**
	 * 创建参数
	 * @param 参数集合，参数名，参数值
	 */
	public void CreateValue(List<NameValuePair> nameValuePairs,String name,String value){
		// Appends without looking for an existing name, so calling this twice with one name sends
		// two pairs.
		nameValuePairs.add(new BasicNameValuePair(name, value));
	}
}
