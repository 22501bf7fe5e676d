/*
 * Wraps a native data-query library through JNI, offering a synchronous and a callback-based form
 * of most queries. Synchronous wrappers pass null as the last native argument and return whatever
 * string the native call produces. Asynchronous wrappers pass m_UserData instead, treat a
 * non-empty returned string as a request handle and store the caller's callback under it.
 * InternalCallBack later receives that handle as an int, finds the callback by its decimal string,
 * runs it once and drops it. Quote pushing uses a second map keyed by int handle, whose callback
 * fires on every push until THS_UnQuotesPushing removes it; list overloads join codes with commas
 * through JoinString.
 */
package Ths;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public class JDIBridge {
	
	private static final int INVALID_HTTPINDEX = -1;
	/**
	 * Passed as the last native argument by every asynchronous wrapper, where the synchronous
	 * wrappers pass null; with it set, the returned string is used as a request handle rather than
	 * as result data.
	 */
	private static final String m_UserData = "Xyato";
	/**
	 * Push subscriptions keyed by the int handle that THS_NativeQuotesPushing returned; an entry
	 * lives from a non-zero subscribe result until THS_UnQuotesPushing removes it, and each push
	 * for that handle reaches the same callback.
	 */
	private static HashMap<Integer,JDICallBack> m_MapCallBackPush = new HashMap<>();
	/**
	 * One-shot callbacks keyed by the handle string an asynchronous native query returned; a
	 * second request that returns an equal handle replaces the earlier callback, because put
	 * overwrites.
	 */
	private static HashMap<String,JDICallBack> m_MapCallBack = new HashMap<>();

	/**
	 * Receives only the data string; the errorinfo argument the native side passes to both
	 * dispatchers is not forwarded.
	 */
	public static interface JDICallBack{
		public void OnDataReturned(String data);
	}
	
	public static native int THS_iFinDLogin(String username,String password);
	public static native int THS_iFinDLogout();
	private static String GetMD5(String value)
	{
		try {  
	        MessageDigest digest = MessageDigest.getInstance("MD5");  
	        digest.update(value.getBytes());
	        BigInteger bigInt = new BigInteger(1,digest.digest());  
	        return bigInt.toString(16);  
	    } catch (Exception e) {  
	    	return null; 
	    }  
	}
	// Invoked by native code when an asynchronous request has finished; the callback is used once.
	private static void InternalCallBack(int handle, String data,String errorinfo)
	{
		// The handle arrives as an int but keys were stored as the string the native query
		// returned, so they match only when that string is the plain decimal form, e.g. handle 42
		// looks up "42". An unknown handle finds nothing and is ignored.
		JDICallBack callback = m_MapCallBack.get(String.valueOf(handle));
		if(callback!=null)
		{
			callback.OnDataReturned(data);
			// Removal follows the callback, so if OnDataReturned throws, the exception propagates
			// and the entry stays in the map.
			m_MapCallBack.remove(String.valueOf(handle));
		}
	}
	// Invoked by native code for each pushed quote; the callback stays registered until unsubscribed.
	private static void InternalCallBackPush(int handle, String data,String errorinfo)
	{
		// The int is autoboxed to the same Integer key that THS_QuotesPushing stored; a handle
		// already unsubscribed finds null and the push is dropped.
		JDICallBack callback = m_MapCallBackPush.get(handle);
		if(callback!=null)
		{
			// Nothing is removed here, unlike InternalCallBack, so the callback keeps receiving
			// data for as long as the subscription is registered.
			callback.OnDataReturned(data);
		}
	}
	/**
	 * Returns the subscription handle; the public wrappers treat 0 as no subscription and register
	 * nothing for it.
	 */
	private static native int THS_NativeQuotesPushing(String ths_code, String indicators, String indiparams);
	private static native int THS_NativeUnQuotesPushing(int handle, String indicators, String indiparams);
	/**
	 * Comma-joins the list so list overloads can reuse the single-string natives, e.g.
	 * ["A","B","C"] gives "A,B,C", one element gives it unchanged and an empty list gives "".
	 * Elements are not escaped, so an element containing a comma reads as two codes downstream.
	 */
	public static String JoinString(ArrayList<String> arrays)
	{
		StringBuffer sb = new StringBuffer();
		// The flag puts a separator before every element except the first, so no trailing or
		// leading comma appears.
		boolean first = true;
		for (String str : arrays) {
			if(!first)
				sb.append(",");
			sb.append(str);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Synchronous form: null as userdata makes the native call return the result itself, which is
	 * handed back unchanged.
	 */
	public static String THS_BasicData(String ths_codes, String indicators, String indiparams){
		return THS_BasicData(ths_codes,indicators,indiparams,null);
	}
	/**
	 * List overloads of the synchronous queries differ only in joining the codes with JoinString
	 * first.
	 */
	public static String THS_BasicData(ArrayList<String> ths_codes, String indicators, String indiparams){
		return THS_BasicData(JoinString(ths_codes),indicators,indiparams,null);
	}
	public static String THS_HistoryQuotes(String ths_codes,String indicators,String indiparams,String begintime,String endtime){
		return THS_HistoryQuotes(ths_codes,indicators,indiparams,begintime,endtime,null);
	}
	public static String THS_HistoryQuotes(ArrayList<String> ths_codes,String indicators,String indiparams,String begintime,String endtime){
		return THS_HistoryQuotes(JoinString(ths_codes),indicators,indiparams,begintime,endtime,null);
	}
	public static String THS_Snapshot(String code,String indicators,String timestamp,String tag,String indiparams){
		return THS_Snapshot(code,indicators,timestamp,tag,indiparams,null);
	}
	public static String THS_Snapshot(ArrayList<String> codes,String indicators,String timestamp,String tag,String indiparams){
		return THS_Snapshot(JoinString(codes),indicators,timestamp,tag,indiparams,null);
	}
	public static String THS_iwencai(String query,String datafmt){
		return THS_iwencai(query,datafmt,null);
	}
	public static String THS_WCQuery(String query,String datafmt){
		return THS_WCQuery(query,datafmt,null);
	}
	public static String THS_DateSequence(String ths_codes, String indicators,String indiparams,String datestr,String datefmt){
		return THS_DateSequence(ths_codes,indicators,indiparams,datestr,datefmt,null);
	}
	public static String THS_DateSequence(ArrayList<String> ths_codes, String indicators,String indiparams,String datestr,String datefmt){
		return THS_DateSequence(JoinString(ths_codes),indicators,indiparams,datestr,datefmt,null);
	}
	public static String THS_DateSerial(String code,String indicators,String daterange,String period,String tag,String indiparams){
		return THS_DateSerial(code,indicators,daterange,period,tag,indiparams,null);
	}
	public static String THS_DateSerial(ArrayList<String> codes,String indicators,String daterange,String period,String tag,String indiparams){
		return THS_DateSerial(JoinString(codes),indicators,daterange,period,tag,indiparams,null);
	}
	public static String THS_DataPool(String reportname,String indiparams,String outparams){
		return THS_DataPool(reportname,indiparams,outparams,null);
	}
	public static String THS_DR(String report_period, String indicators,String indiparams){
		return THS_DR(report_period,indicators,indiparams,null);
	}
	public static String THS_FEB(String sysid, String serialnum){
		return THS_FEB(sysid,serialnum,null);
	}
	public static String THS_iResearch(String apiname,String apiparams,String extparams){
		return THS_iResearch(apiname,apiparams,extparams,null);
	}
	public static String THS_iEvent(String apiname,String apiparams,String extparams){
		return THS_iEvent(apiname,apiparams,extparams,null);
	}
	public static String THS_iTranslate(String language,String datatype,String content){
		return THS_iTranslate(language,datatype,content,null);
	}
	public static String THS_HighFrequenceSequence(String ths_codes, String indicators, String indiparams, String begintime, String endtime){
		return THS_HighFrequenceSequence(ths_codes,indicators,indiparams,begintime,endtime,null);
	}
	public static String THS_HighFrequenceSequence(ArrayList<String> ths_codes, String indicators, String indiparams, String begintime, String endtime){
		return THS_HighFrequenceSequence(JoinString(ths_codes),indicators,indiparams,begintime,endtime,null);
	}
	public static String THS_RealtimeQuotes(String ths_codes, String indicators, String indiparams){
		return THS_RealtimeQuotes(ths_codes,indicators,indiparams,null);
	}
	public static String THS_RealtimeQuotes(ArrayList<String> ths_codes, String indicators, String indiparams){
		return THS_RealtimeQuotes(JoinString(ths_codes),indicators,indiparams,null);
	}
	/**
	 * Two-argument forms fill indiparams with the fixed "pricetype:1", the same value the matching
	 * asynchronous overloads use.
	 */
	public static String THS_RealtimeQuotes(String ths_codes, String indicators){
		return THS_RealtimeQuotes(ths_codes,indicators,"pricetype:1",null);
	}
	public static String THS_RealtimeQuotes(ArrayList<String> ths_codes, String indicators){
		return THS_RealtimeQuotes(JoinString(ths_codes),indicators,"pricetype:1",null);
	}
	/**
	 * The public name differs from the native one it calls, THS_EDBDataQuery, with null userdata.
	 */
	public static String THS_EDBQuery(String ths_codes,String indicators,String indiparams){
		return THS_EDBDataQuery(ths_codes,indicators,indiparams,null);
	}
	/**
	 * Forwards to the native THS_EDBData with null userdata; there is no callback-based form of
	 * this query in this class.
	 */
	public static String THS_EDB(String keyname,String beginmonth,String endmonth,String indiparams){
		return THS_EDBData(keyname,beginmonth,endmonth,indiparams,null);
	}
	public static String THS_Special_ShapePredict(String indicators, String url, String frequency, String extparam){
		return THS_Special_ShapePredict(indicators,url,frequency,extparam,null);
	}
	public static String THS_Special_StockLink(String indicators, String url){
		return THS_Special_StockLink(indicators,url,null);
	}
	public static String THS_toTHSCODE(String code, String indiparams){
		return THS_toTHSCODE(code,indiparams,null);
	}
	public static String THS_realTimeValuation(String ths_codes, String indicators, String indiparams){
		return THS_realTimeValuation(ths_codes,indicators,indiparams,null);
	}
	public static String THS_finalValuation(String ths_codes, String indicators, String indiparams){
		return THS_finalValuation(ths_codes,indicators,indiparams,null);
	}
	public static String THS_ReportQuery(String codes, String indicators, String indiparams){
		return THS_ReportQuery(codes,indicators,indiparams,null);
	}
	public static String THS_Special(String apiname, String indicators, String extparam){
		return THS_Special(apiname,indicators,extparam,null);
	}

	/**
	 * These natives are private, so callers reach them only through the wrappers above or the Asy
	 * methods below.
	 */
	private static native String THS_BasicData(String ths_codes, String indicators, String indiparams,String userdata);
	private static native String THS_HistoryQuotes(String ths_codes,String indicators,String indiparams,String begintime,String endtime,String userdata);
	private static native String THS_DateSequence(String ths_codes, String indicators,String indiparams,String datestr,String datefmt,String userdata);
	private static native String THS_DataPool(String reportname,String indiparams,String outparams,String userdata);
	private static native String THS_DR(String report_period, String indicators,String indiparams,String userdata);
	private static native String THS_HighFrequenceSequence(String ths_codes, String indicators, String indiparams, String begintime, String endtime,String userdata);
	private static native String THS_RealtimeQuotes(String ths_codes, String indicators, String indiparams,String userdata);
	private static native String THS_EDBDataQuery(String ths_codes,String indicators,String indiparams,String userdata);
	private static native String THS_EDBData(String keyname,String beginmonth,String endmonth,String indiparams,String userdata);
	private static native String THS_iResearch(String apiname,String apiparams,String extparams,String userdata);
	private static native String THS_iEvent(String apiname,String apiparams,String extparams,String userdata);
	private static native String THS_iTranslate(String language,String datatype,String content,String userdata);
	/**
	 * Natives from here on are public, including several userdata overloads that callers can call
	 * directly, bypassing callback registration.
	 */
	public static native String THS_DataStatistics();
	public static native String THS_GetErrorInfo(int errorcode);
	public static native String THS_DateQuery(String market,String datefunc,String period,String extparams);
	public static native String THS_Date_Query(String market,String datefunc,String period,String extparams);
	public static native String THS_DateOffset(String market,String startdate,String extparams);
	public static native String THS_Date_Offset(String market,String startdate,String extparams);
	public static native String THS_DateCount(String market,String startdate,String enddate,String extparams);
	public static native String THS_iwencai(String query,String datafmt,String userdata);
	public static native String THS_WCQuery(String query,String datafmt,String userdata);
	public static native String THS_Snapshot(String code,String indicators,String timestamp,String tag,String indiparams,String userdata);
	public static native String THS_DateSerial(String code,String indicators,String daterange,String period,String tag,String indiparams,String userdata);
	public static native String THS_Special_ShapePredict(String indicators, String url, String frequency, String extparam, String userdata);
	public static native String THS_Special_StockLink(String indicators, String url, String userdata);
	public static native String THS_Special(String apiname, String indicators, String extparam, String userdata);
	public static native String THS_toTHSCODE(String code, String indiparams, String userdata);
	public static native String THS_realTimeValuation(String ths_codes, String indicators, String indiparams, String userdata);
	public static native String THS_finalValuation(String ths_codes, String indicators, String indiparams, String userdata);
	public static native String THS_ReportQuery(String codes, String indicators, String indiparams, String userdata);
	/**
	 * Private like the group above; the two-argument THS_FEB and THS_AsyFEB are its only callers.
	 */
	private static native String THS_FEB(String sysid, String serialnum, String userdata);

	public static native int THS_SetLanguage(int language);
	/**
	 * Asynchronous pattern shared by every Asy method: run the native query with m_UserData, and
	 * if the returned handle string is non-empty register cb under it and return true. An empty
	 * handle returns false and registers nothing, so cb is never called.
	 */
	public static boolean THS_AsyBasicData(String ths_codes,String indicators,String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_BasicData(ths_codes,indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			// Registration happens after the native call has returned, since the handle is not
			// known before then.
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	/**
	 * List variant: codes are comma-joined first, then the same handle check and registration
	 * apply.
	 */
	public static boolean THS_AsyBasicData(ArrayList<String> ths_codes,String indicators,String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_BasicData(JoinString(ths_codes),indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	

	/**
	 * Same handle-and-register pattern, with the time range passed through unchanged to the native
	 * query.
	 */
	public static boolean THS_AsyHistoryQuotes(String ths_codes,String indicators,String indiparams,String begintime,String endtime,JDICallBack cb){
		boolean ret = false;
		String handle = THS_HistoryQuotes(ths_codes, indicators, indiparams, begintime, endtime,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	public static boolean THS_AsyHistoryQuotes(ArrayList<String> ths_codes,String indicators,String indiparams,String begintime,String endtime,JDICallBack cb){
		boolean ret = false;
		String handle = THS_HistoryQuotes(JoinString(ths_codes), indicators, indiparams, begintime, endtime,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	/**
	 * Snapshot requests follow the same pattern; the returned handle string must be the decimal
	 * form of the int the native side later reports.
	 */
	public static boolean THS_AsySnapshot(String code,String indicators,String timestamp,String tag,String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_Snapshot(code, indicators, timestamp, tag, indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	public static boolean THS_AsySnapshot(ArrayList<String> codes,String indicators,String timestamp,String tag,String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_Snapshot(JoinString(codes), indicators, timestamp, tag, indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	/**
	 * Date-serial requests register their callback only when the native call yields a non-empty
	 * handle.
	 */
	public static boolean THS_AsyDateSerial(String code,String indicators,String daterange,String period,String tag,String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_DateSerial(code,indicators,daterange,period,tag,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	public static boolean THS_AsyDateSerial(ArrayList<String> codes,String indicators,String daterange,String period,String tag,String indiparams, JDICallBack cb){
		boolean ret = false;
		String handle = THS_DateSerial(JoinString(codes),indicators,daterange,period,tag,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	/**
	 * Same pattern for date sequences; the list overload below joins codes first.
	 */
	public static boolean THS_AsyDateSequence(String ths_codes, String indicators,String indiparams,String datestr,String datefmt,JDICallBack cb){
		boolean ret = false;
		String handle = THS_DateSequence(ths_codes, indicators, indiparams, datestr, datefmt,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	public static boolean THS_AsyDateSequence(ArrayList<String> ths_codes, String indicators,String indiparams,String datestr,String datefmt,JDICallBack cb){
		boolean ret = false;
		String handle = THS_DateSequence(JoinString(ths_codes), indicators, indiparams, datestr, datefmt,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	/**
	 * Query-text requests go through the same one-shot callback map as the data queries.
	 */
	public static boolean THS_Asyiwencai(String query,String datafmt,JDICallBack cb){
		boolean ret = false;
		String handle = THS_iwencai(query,datafmt,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	public static boolean THS_AsyWCQuery(String query,String datafmt,JDICallBack cb){
		boolean ret = false;
		String handle = THS_WCQuery(query,datafmt,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	/**
	 * Report requests use the same pattern; the callback is removed after its single delivery.
	 */
	public static boolean THS_AsyDataPool(String reportname,String indiparams,String outparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_DataPool(reportname, indiparams, outparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	public static boolean THS_AsyDR(String report_period,String indicators,String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_DR(report_period,indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	/**
	 * The only public path that sends m_UserData to the private THS_FEB native.
	 */
	public static boolean THS_AsyFEB(String sysid, String serialnum,JDICallBack cb){
		boolean ret = false;
		String handle = THS_FEB(sysid, serialnum,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	/**
	 * Same pattern; a false return means the native side gave no handle and cb will not be called.
	 */
	public static boolean THS_AsyiResearch(String apiname,String apiparams,String extparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_iResearch(apiname, apiparams, extparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle,cb);
		}
		return ret;
	}
	public static boolean THS_AsyiEvent(String apiname,String apiparams,String extparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_iEvent(apiname, apiparams, extparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	public static boolean THS_AsyiTranslate(String language,String datatype,String content,JDICallBack cb){
		boolean ret = false;
		String handle = THS_iTranslate(language,datatype,content,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * High-frequency requests register their callback like every other asynchronous query.
	 */
	public static boolean THS_AsyHighFrequenceSequence(String ths_codes, String indicators, String indiparams, String begintime, String endtime,JDICallBack cb){
		boolean ret = false;
		String handle = THS_HighFrequenceSequence(ths_codes,indicators,indiparams,begintime,endtime,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	public static boolean THS_AsyHighFrequenceSequence(ArrayList<String> ths_codes, String indicators, String indiparams, String begintime, String endtime,JDICallBack cb){
		boolean ret = false;
		String handle = THS_HighFrequenceSequence(JoinString(ths_codes),indicators,indiparams,begintime,endtime,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	public static boolean THS_AsyRealtimeQuotes(String ths_codes, String indicators, String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_RealtimeQuotes(ths_codes,indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	public static boolean THS_AsyRealtimeQuotes(ArrayList<String> ths_codes, String indicators, String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_RealtimeQuotes(JoinString(ths_codes),indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Asynchronous counterparts of the two-argument realtime overloads, supplying the same fixed
	 * "pricetype:1".
	 */
	public static boolean THS_AsyRealtimeQuotes(String ths_codes, String indicators,JDICallBack cb){
		boolean ret = false;
		String handle = THS_RealtimeQuotes(ths_codes,indicators,"pricetype:1",m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	public static boolean THS_AsyRealtimeQuotes(ArrayList<String> ths_codes, String indicators ,JDICallBack cb){
		boolean ret = false;
		String handle = THS_RealtimeQuotes(JoinString(ths_codes),indicators,"pricetype:1",m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Asynchronous form of THS_EDBQuery, calling THS_EDBDataQuery with m_UserData.
	 */
	public static boolean THS_AsyEDBQuery(String ths_codes,String indicators,String indiparams,JDICallBack cb){
		boolean ret = false;
		String handle = THS_EDBDataQuery(ths_codes, indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Subscribes to pushed quotes and returns the native handle as is; only a non-zero handle gets
	 * cb stored in the push map, so 0 comes back with nothing registered.
	 */
	public static int THS_QuotesPushing(String ths_code, String indicators, String indiparams,JDICallBack cb){
		int ret = THS_NativeQuotesPushing(ths_code, indicators, indiparams);
		if(ret!=0){
			m_MapCallBackPush.put(ret, cb);
		}
		return ret;
	}
	/**
	 * List variant: codes are joined with commas before subscribing, giving one handle for the
	 * whole list.
	 */
	public static int THS_QuotesPushing(ArrayList<String> ths_code, String indicators, String indiparams,JDICallBack cb){
		int ret = THS_NativeQuotesPushing(JoinString(ths_code), indicators, indiparams);
		if(ret!=0){
			m_MapCallBackPush.put(ret, cb);
		}
		return ret;
	}
	/**
	 * The native unsubscribe result is ignored and the entry is removed regardless, so this
	 * returns true even for a handle never subscribed; after removal InternalCallBackPush drops
	 * any further pushes for the handle.
	 */
	public static boolean THS_UnQuotesPushing(int handle, String indicators, String indiparams)
	{
		THS_NativeUnQuotesPushing(handle,indicators,indiparams);
		m_MapCallBackPush.remove(handle);
		return true;
	}
	
	/**
	 * Arguments go to the native by position, so code fills its url slot, indiparams its frequency
	 * slot and daterange its extparam slot.
	 */
	public static boolean THS_AsySpecial_ShapePredict(String indicators, String code, String indiparams, String daterange, JDICallBack cb){
		boolean ret = false;
		String handle = THS_Special_ShapePredict(indicators,code,indiparams,daterange,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Forwarded by position, so code fills the native url argument.
	 */
	public static boolean THS_AsySpecial_StockLink(String indicators, String code, JDICallBack cb){
		boolean ret = false;
		String handle = THS_Special_StockLink(indicators,code,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Code-conversion requests register their callback under the returned handle like the other
	 * queries.
	 */
	public static boolean THS_AsytoTHSCODE(String code, String indiparams, JDICallBack cb){
		boolean ret = false;
		String handle = THS_toTHSCODE(code, indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Same pattern for realtime valuation requests.
	 */
	public static boolean THS_AsyrealTimeValuation(String ths_codes, String indicators, String indiparams, JDICallBack cb){
		boolean ret = false;
		String handle = THS_realTimeValuation(ths_codes,indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Same pattern for final valuation requests.
	 */
	public static boolean THS_AsyfinalValuation(String ths_codes, String indicators, String indiparams, JDICallBack cb){
		boolean ret = false;
		String handle = THS_finalValuation(ths_codes,indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Report queries register cb only when a non-empty handle comes back.
	 */
	public static boolean THS_AsyReportQuery(String codes, String indicators, String indiparams, JDICallBack cb){
		boolean ret = false;
		String handle = THS_ReportQuery(codes,indicators,indiparams,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	/**
	 * Generic API requests use the same one-shot callback registration.
	 */
	public static boolean THS_AsySpecial(String apiname, String indicators, String extparam,JDICallBack cb){
		boolean ret = false;
		String handle = THS_Special(apiname,indicators,extparam,m_UserData);
		if(!handle.isEmpty()){
			ret = true;
			m_MapCallBack.put(handle, cb);
		}
		return ret;
	}
	
}
