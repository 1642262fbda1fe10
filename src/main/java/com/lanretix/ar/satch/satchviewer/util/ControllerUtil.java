/*
 * Builds the JSON event objects that report an error or a notice. Each object carries ver,
 * reqCode, result, message and args, plus a tag of ERROR or NOTIFY. A numeric code picks a
 * localized message from the given Resources. The shorter makeErrorObj overloads fill in
 * APP_API_VERSION, request code 0 and empty args, then delegate to the five-argument form.
 * makeEventObj adds the tag after the other fields are set. A JSONException while filling the
 * object is printed and the result is null, so callers must check for null.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.content.res.Resources;

import com.lanretix.ar.satch.satchviewer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerUtil {
	
	/**
	 * Named error codes used as switch cases in makeErrorObj: 1001 to 1008 select API, argument
	 * and JSON messages, and 1101 to 1104 select zip and scenario messages.
	 */
	public static final int ERR_DPD = 1104;
	public static final int ERR_NO_DFK = 1103;
	public static final int ERR_NO_DPD = 1102;
	public static final int ERR_NO_ZIP = 1101;
	public static final int ERR_FAILED_EXTERNAL_FUNC = 1008;
	public static final int ERR_ILLEGAL_FUNC_NAME = 1007;
	public static final int ERR_INVOCATION_TARGET = 1006;
	public static final int ERR_ILLEGAL_ACCESS = 1005;
	public static final int ERR_ILLEGAL_ARGUMENT = 1004;
	public static final int ERR_NUMBERFORMAT = 1003;
	public static final int ERR_JSON = 1002;
	public static final int ERR_JSAPI_UNKOWN = 1001;
	
	/**
	 * Notice codes for makeNotifyObj; each one selects the label of the positive, negative or
	 * neutral button.
	 */
	public static final int NOTICE_SYSALERT_NEU = 2003;
	public static final int NOTICE_SYSALERT_NEG = 2002;
	public static final int NOTICE_SYSALERT_POS = 2001;
	/**
	 * Request code used when a makeErrorObj overload takes none.
	 */
	public static final int DEFAULT_ERR_REQCODE = 0;
	public static final int DEFAULT_NOTIFY_REQCODE = 0;
	public static final String TAG_ERROR = "ERROR";
	public static final String TAG_NOTIFY = "NOTIFY";
	public static final String APP_API_VERSION = "1.0";
	
	/**
	 * Writes the tag into the given object and returns that same instance, not a copy.
	 */
	private static final JSONObject makeEventObj(final String tag, JSONObject obj) throws JSONException{
		obj.put("tag", tag);
		return obj;
	}
	
	public static final JSONObject makeErrorObj(final Resources res, final String apiverson, final int result, final int reqcode, final String args){
		JSONObject obj = new JSONObject();
		
		String msg="";
		JSONObject ret =null;
		
		// Each listed code picks a localized message. Any other code, including 0, falls to the
		// error_code_http_request message.
		switch(result){
		case ERR_ILLEGAL_ARGUMENT:		msg = res.getString(R.string.error_code_wrong_argument);		break;
		case ERR_ILLEGAL_ACCESS:		msg = res.getString(R.string.error_code_wrong_api);				break;
		case ERR_INVOCATION_TARGET:	msg = res.getString(R.string.error_code_wrong_api2);				break;
		case ERR_ILLEGAL_FUNC_NAME:	msg = res.getString(R.string.error_code_no_app);					break;
		case ERR_FAILED_EXTERNAL_FUNC:	msg = res.getString(R.string.error_code_external_app);		break;
		case ERR_NUMBERFORMAT:			msg = res.getString(R.string.error_code_wrong_number);		break;
		case ERR_JSON:					msg = res.getString(R.string.error_code_wrong_json);			break;
		case ERR_JSAPI_UNKOWN:			msg = res.getString(R.string.error_code_js_api);				break;
		// Codes 1011, 1021, 1301 and 1401 to 1417 have no named constant, so callers pass these
		// numbers directly.
		case 1011:	msg = res.getString(R.string.error_code_long_letters);							break;
		case 1021:	msg = res.getString(R.string.error_code_scenario);								break;
		case ERR_NO_ZIP:	msg = res.getString(R.string.error_code_zip);									break;
		case ERR_NO_DPD:	msg = res.getString(R.string.error_code_scenario_file);							break;
		case ERR_NO_DFK:	msg = res.getString(R.string.error_code_scenario_license);						break;
		case ERR_DPD:	msg = res.getString(R.string.error_code_invalid_scenario);						break;
		case 1301:	msg = res.getString(R.string.error_code_gps);									break;
		case 1401:	msg = res.getString(R.string.error_code_html_getParam);							break;
		case 1402:	msg = res.getString(R.string.error_code_html_getLocation);						break;
		case 1403:	msg = res.getString(R.string.error_code_html_setInterval);						break;
		case 1404:	msg = res.getString(R.string.error_code_html_setRequestR);						break;
		case 1405:	msg = res.getString(R.string.error_code_html_setLocationFar);					break;
		case 1406:	msg = res.getString(R.string.error_code_html_setLocationNear);					break;
		case 1407:	msg = res.getString(R.string.error_code_html_setLocationOffset);				break;
		case 1408:	msg = res.getString(R.string.error_code_html_getViewtype);						break;
		case 1409:	msg = res.getString(R.string.error_code_html_setShowSummary);					break;
		case 1410:	msg = res.getString(R.string.error_code_html_setShowDetail);					break;
		case 1411:	msg = res.getString(R.string.error_code_html_setDataUrl);						break;
		case 1412:	msg = res.getString(R.string.error_code_html_loadDataUrl);						break;
		case 1413:	msg = res.getString(R.string.error_code_setInterval);							break;
		case 1414:	msg = res.getString(R.string.error_code_setRequest);							break;
		case 1415:	msg = res.getString(R.string.error_code_setLocationFar);						break;
		case 1416:	msg = res.getString(R.string.error_code_setLocationNear);						break;
		case 1417:	msg = res.getString(R.string.error_code_setLocationOffset);						break;
		default:	msg = res.getString(R.string.error_code_http_request);							break;
		}
		
		// The result key holds the caller's code unchanged, even when the default message was
		// chosen, so a receiver can still tell unknown codes apart.
		try {
			obj.put("ver", apiverson);
			obj.put("reqCode", reqcode);
			obj.put("result", result);
			obj.put("message", msg);
			obj.put("args", args);
			
			ret = makeEventObj(TAG_ERROR, obj);
		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}
		
		return ret;
	}
	/**
	 * Example: makeErrorObj(res, "2.0", 1002, 5) yields ver "2.0", reqCode 5, result 1002, the
	 * error_code_wrong_json message and args "", tagged ERROR.
	 */
	public static final JSONObject makeErrorObj(final Resources res, final String apiverson, final int result, final int reqcode){
		return makeErrorObj(res, apiverson, result, reqcode, "");
	}
	
	public static final JSONObject makeErrorObj(final Resources res, final String apiverson, final int result){
		return makeErrorObj(res, apiverson, result, DEFAULT_ERR_REQCODE, "");
	}
	
	
	public static final JSONObject makeErrorObj(final Resources res, final int result, final int reqcode){
		return makeErrorObj(res, APP_API_VERSION, result, reqcode, "");
	}
	/**
	 * Example: makeErrorObj(res, 1301) gives ver "1.0", reqCode 0, result 1301 and the
	 * error_code_gps message.
	 */
	public static final JSONObject makeErrorObj(final Resources res, final int result){
		return makeErrorObj(res, APP_API_VERSION, result, DEFAULT_ERR_REQCODE, "");
	}
	
	/**
	 * Builds a NOTIFY event the same way as makeErrorObj but from notice codes; there is no
	 * overload with defaults, so every argument must be given.
	 */
	public static final JSONObject makeNotifyObj(final Resources res, final String apiverson, final int notice, final int reqcode , final String args){
		JSONObject obj = new JSONObject();
		
		String msg="";
		JSONObject ret =null;
		
		// With no default case, a code other than 2001 to 2003 keeps the empty message while
		// result still carries that code.
		switch(notice){
		case NOTICE_SYSALERT_POS: msg = res.getString(R.string.error_code_positive_button); break;
		case NOTICE_SYSALERT_NEG: msg = res.getString(R.string.error_code_negative_button); break;
		case NOTICE_SYSALERT_NEU: msg = res.getString(R.string.error_code_neutral_button); break;
		}
		
		try {
			obj.put("ver", apiverson);
			obj.put("reqCode", reqcode);
			obj.put("result", notice);
			obj.put("message",msg);
			obj.put("args", args);
			
			ret = makeEventObj(TAG_NOTIFY, obj);
		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}
		
		return ret;
	
	}
}
