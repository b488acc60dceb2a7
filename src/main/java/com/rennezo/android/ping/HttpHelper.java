/*
 * Builds signed, form-encoded requests for a chat backend, posts them, and turns the replies into
 * Java values. Most calls go the same way: a PARAMS_ template and its values go through
 * formatParams, which URL-encodes the values and appends an MD5 key; then httpPost sends the
 * string to the matching URL_ endpoint, and the method parses the body as JSON or compares it with
 * a fixed string. The send methods pick a single-recipient or group endpoint from the recipient
 * count and report rejected recipients through NotBuddyException. The only shared state is the
 * static URL and key constants, which are set once when the class loads.
 */
package com.rennezo.android.ping;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Stateless holder of static endpoints and request methods; every method blocks on network I/O.
 */
public class HttpHelper {
    
    public static enum Environment{
        DEV, PROD
    }
    /**
     * Because this is a compile-time constant, the static block below always takes the same
     * branch, and changing it switches the hosts for every endpoint derived from BASE_URL and
     * MEDIA_URL.
     */
    public static final HttpHelper.Environment MODE = Environment.PROD; // selects the server environment

    /**
     * Secret suffix appended to the concatenated parameter values before hashing in formatParams;
     * the server can only match the key if both sides use the same value.
     */
    public static final String PARAMS_PRIVATE_KEY = "<PARAMS_PRIVATE_KEY>";
    /**
     * Not final because they are assigned in the static block rather than at declaration.
     */
    public static String BASE_URL, MEDIA_URL;
    static {
        // Static initializers run in textual order, so this block must stay above the URL_
        // constants that concatenate BASE_URL or MEDIA_URL; moved below them, those constants
        // would start with the text null.
        if(MODE == Environment.DEV){
            BASE_URL = "http://api-stage.example:1919/ping2.1/";
            MEDIA_URL = "http://media-sandbox.example/";
        }else{
            BASE_URL = "http://api.example:1919/ping2.1/";
            MEDIA_URL = "http://media.example/";
        }
    }
    public static final int PUSH_PORT = 1974;
    public static final String PUSH_KEY = "<PUSH_KEY>";
    
    public final static String URL_SERVER_STATUS = "http://status.example/ping/status.html";
    /**
     * Each endpoint below pairs with the PARAMS_ template after it, whose %s slots are filled in
     * order by formatParams.
     */
    public final static String URL_VERSION = BASE_URL + "version.php";
    
    public final static String URL_GET_META_DATA = BASE_URL + "getMetaData.php";
    /**
     * The single slot receives a JSON array of search terms, built in getMetaData and getGID.
     */
    public final static String PARAMS_GET_META_DATA = "search=%s";

    public final static String URL_GET_GID = BASE_URL + "getGID.php";
    public final static String PARAMS_GET_GID = "search=%s";
    
    public final static String URL_AM_NEW_USER = BASE_URL + "amNewUser.php";
    public final static String PARAMS_AM_NEW_USER = "udid=%s";
    
    public final static String URL_CHECK_NAME = BASE_URL + "checkName.php";
    public final static String PARAMS_CHECK_NAME = "name=%s";
    
    public final static String URL_PROVISION = BASE_URL + "provision_android.php";
    /**
     * Slot order is id, number, udid, which matches the username, number, deviceId argument order
     * in provision.
     */
    public final static String PARAMS_PROVISION = "id=%s&number=%s&udid=%s";

    public final static String URL_REMOVE_USER = BASE_URL + "removeUser.php";
    public final static String PARAMS_REMOVE_USER = "gid=%s";
    
    public final static String URL_FETCH = BASE_URL + "fetch.php";
    /**
     * Literal parts such as epoch=1 are not among the values passed to formatParams, so they never
     * enter the hash; only the %s values do.
     */
    public final static String PARAMS_FETCH = "ownerGID=%s&epoch=1";

    public final static String URL_CLEAR = BASE_URL + "clear.php";
    public final static String PARAMS_CLEAR = "ownerGID=%s&date=%s&epoch=1";

    public final static String URL_SEND_MESSAGE = BASE_URL + "sendMsg.php";
    public final static String PARAMS_SEND_MESSAGE = "msg=%s&toGID=%s&authorGID=%s&epoch=1";

    public final static String URL_SEND_MESSAGE_GROUP = BASE_URL + "sendMsgGroup.php";
    /**
     * Group templates take to as a JSON array of recipient gids instead of a single toGID, and
     * carry no epoch pair.
     */
    public final static String PARAMS_SEND_MESSAGE_GROUP = "msg=%s&to=%s&authorGID=%s";

    public final static String URL_SEND_PHOTO = BASE_URL + "sendPhoto.php";
    public final static String PARAMS_SEND_PHOTO = "photo=%s&toGID=%s&authorGID=%s&epoch=1";

    public final static String URL_SEND_PHOTO_GROUP = BASE_URL + "sendPhotoGroup.php";
    public final static String PARAMS_SEND_PHOTO_GROUP = "photo=%s&to=%s&authorGID=%s";

    public final static String URL_SEND_VIDEO = BASE_URL + "sendVideo.php";
    public final static String PARAMS_SEND_VIDEO = "video=%s&toGID=%s&authorGID=%s&epoch=1";

    public final static String URL_SEND_VIDEO_GROUP = BASE_URL + "sendVideoGroup.php";
    public final static String PARAMS_SEND_VIDEO_GROUP = "video=%s&to=%s&authorGID=%s";

    public final static String URL_SEND_VOICE = BASE_URL + "sendVoice.php";
    public final static String PARAMS_SEND_VOICE = "voice=%s&toGID=%s&authorGID=%s&epoch=1";

    public final static String URL_SEND_VOICE_GROUP = BASE_URL + "sendVoiceGroup.php";
    public final static String PARAMS_SEND_VOICE_GROUP = "voice=%s&to=%s&authorGID=%s";

    public final static String URL_SEND_CONTACT = BASE_URL + "sendContact.php";
    public final static String PARAMS_SEND_CONTACT = "contact=%s&toGID=%s&authorGID=%s&epoch=1";

    public final static String URL_SEND_CONTACT_GROUP = BASE_URL + "sendContactGroup.php";
    public final static String PARAMS_SEND_CONTACT_GROUP = "contact=%s&to=%s&authorGID=%s";

    public final static String URL_SEND_MAP = BASE_URL + "sendMap.php";
    public final static String PARAMS_SEND_MAP = "map=%s&toGID=%s&authorGID=%s&epoch=1";

    public final static String URL_SEND_MAP_GROUP = BASE_URL + "sendMapGroup.php";
    public final static String PARAMS_SEND_MAP_GROUP = "map=%s&to=%s&authorGID=%s";
    
    /**
     * Built from MEDIA_URL rather than BASE_URL, so uploads go to the separate media host chosen
     * in the static block.
     */
    public final static String URL_MEDIA_UPLOAD = MEDIA_URL + "upload.php";

    /**
     * Returns the filled template followed by &key=<hash>. The hash is the lowercase hex MD5 of
     * the raw values concatenated in argument order plus PARAMS_PRIVATE_KEY. For example, values
     * ("bob", "g7") are hashed as "bobg7" followed by the key, while the query holds their encoded
     * forms. The hash is taken before encoding, so the server must decode the values before it can
     * check the key. The params array is rewritten in place with the encoded values.
     */
    public static String formatParams(final String format, final String ... params ) {
        // Built from the raw values, so each one is read here before the next statement replaces
        // it with its encoded form.
        String paramConcat = "";
        for (int i=0; i<params.length; i++)
        {
            paramConcat += params[i];
            // The single-argument URLEncoder.encode uses the platform default charset; a space
            // becomes + and & becomes %26, so a value cannot break the pair structure.
            params[i] = URLEncoder.encode(params[i]);
        }
        paramConcat += PARAMS_PRIVATE_KEY;
        String paramHash = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // MD5 always yields 16 bytes, so the hex string below is always 32 characters.
            byte[] messageDigest = digest.digest(paramConcat.getBytes("UTF-8"));

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            hexString.ensureCapacity(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                // java byte is signed, so has to be converted to an unsigned byte to properly format
                if ((aMessageDigest & 0xff) < 0x10)
                    hexString.append("0");
                // Masking with 0xff maps a negative byte such as -1 to 255, giving "ff" rather
                // than a sign-extended "ffffffff". The zero pad above turns 0x0a into "0a", which
                // keeps each byte at exactly two characters.
                hexString.append(Integer.toHexString(aMessageDigest & 0xff));
            }

            paramHash = hexString.toString();
        } catch (Exception e) {
            // On failure paramHash stays empty and the request still goes out with an empty key
            // value.
            Log.e("PingChat", Log.getStackTraceString(e));
        }
        // The cast makes String.format take the encoded values as its varargs in order; a template
        // with more %s slots than values throws MissingFormatArgumentException.
        String paramsUrl = String.format(format, (Object[])params);
        paramsUrl += "&key="+paramHash;
        return paramsUrl;
    }
    
    /**
     * The pair is added after &key=, so it is outside the hash from formatParams; only the value
     * is encoded, so paramName must already be URL-safe.
     */
    public static String addOptionalParams(final String initParams, final String paramName, final String paramValue){
    	return initParams + "&"+paramName+"="+URLEncoder.encode(paramValue);
    }

    /**
     * Posts content as the request body and returns the whole reply decoded as UTF-8. Any status
     * other than 200 throws an Exception with no message after disconnecting, so callers cannot
     * tell a server error from a network failure by its type.
     */
    public static String httpPost(String uri, String content) throws Exception {
        URL url;
        HttpURLConnection urlconn;

        Log.d("PingChat", uri + ": " + content);

        url = new URL(uri);
        urlconn = (HttpURLConnection) url.openConnection();
        // Only the connect phase is bounded at 30 seconds; no read timeout is set here, so a
        // stalled reply can block the calling thread.
        urlconn.setConnectTimeout(30000);
        urlconn.setRequestMethod("POST");
        urlconn.setDoInput(true);
        urlconn.setDoOutput(true);
        urlconn.setRequestProperty("User-Agent", "android_pingchat");
        urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        urlconn.connect();

        DataOutputStream dos = new DataOutputStream(urlconn.getOutputStream());
        // writeBytes keeps only the low byte of each char, which is enough because formatParams
        // output is URL-encoded and in the ASCII range.
        dos.writeBytes(content);

        dos.flush();

        // getResponseCode forces the request to be sent and the status line to be read, so it must
        // come after the body is written and flushed.
        if (urlconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            urlconn.disconnect();
            throw new Exception();
        }

        int ch;
        Reader is = new InputStreamReader(urlconn.getInputStream(), "UTF-8");
        final StringBuffer b = new StringBuffer();
        try {
            // Reads one char at a time until end of stream; an empty body yields "", which several
            // callers treat as success.
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }
        } finally {
            is.close();
            urlconn.disconnect();
        }

        String responseString = b.toString();

        return responseString;
    }
    
    /**
     * Posts an empty body, so no key is sent; a body that is not a JSON object throws
     * JSONException.
     */
    public static JSONObject getVersion() throws Exception {
        String responseString = httpPost(URL_VERSION, "");

        JSONObject jsonResponse = new JSONObject(responseString);
        return jsonResponse;
    }
    
    public static boolean serverConnected()
    {
        try {
			// True only when the body is exactly OK with no trailing whitespace; any exception,
			// including a non-200 status, yields false instead of propagating.
			return httpPost(URL_SERVER_STATUS, "").equals("OK");
		} catch (Exception e) {
			return false;
		}
    }

    /**
     * Plain record of one account as returned by the server, with fields left package-visible and
     * set directly by the parsing methods below.
     */
    public static class UserInfo implements Comparable<UserInfo> {
        String gid;
        String number;
        String username;
        /**
         * Filled only by getMyInfo and provision; the lookup methods leave it empty.
         */
        String pushServer;
        public UserInfo(){
        	gid = "";
        	number = "";
        	username = "";
        	pushServer = "";
        }

        @Override
		public String toString() {
			return gid;
		}

		@Override
		public int compareTo(UserInfo another) {
			// Case-insensitive compare by gid, so a TreeSet keeps only the first of two users
			// whose gids differ only in case, such as "Ab" and "ab".
			return this.toString().toLowerCase().compareTo(another.toString().toLowerCase());
		}
    }
    
    /**
     * Single-term convenience that wraps the term in a one-element set and delegates.
     */
    public static TreeSet<UserInfo> getMetaData(String searchUser) throws Exception
    {
    	TreeSet<String> searchUsers = new TreeSet<String>();
    	searchUsers.add(searchUser);
    	return getMetaData(searchUsers);
    }
    /**
     * Sends all search terms in one request and returns the matching users ordered by gid. An
     * empty set sends the array [] and returns whatever the server lists for it.
     */
    public static TreeSet<UserInfo> getMetaData(TreeSet<String> searchUsers) throws Exception
    {
    	FlurryAgent.onEvent("GET_META_DATA");
    	JSONArray searchJson = new JSONArray();
    	// Iterating the TreeSet adds the terms in sorted order, e.g. {"zed","amy"} becomes
    	// ["amy","zed"], so the same set always produces the same query and the same hash.
    	for(String searchUser : searchUsers)
    	{
    		searchJson.put(searchUser);
    	}
        // The whole JSON array is one value, so it is both hashed and URL-encoded as a single
        // string.
        String params = formatParams(PARAMS_GET_META_DATA, searchJson.toString());

        String responseString = httpPost(URL_GET_META_DATA, params);
        Log.w("PingChat", responseString);
        TreeSet<UserInfo> users = new TreeSet<UserInfo>();
        UserInfo userInfo;
        JSONObject userObject;
        // The reply must be a JSON array of objects; a top-level object or empty body throws
        // JSONException.
        JSONArray jsonResponse = new JSONArray(responseString);
        for(int i=0; i<jsonResponse.length(); i++){
            userObject = (JSONObject)jsonResponse.get(i);
            userInfo = new UserInfo();
            // getString throws JSONException when any of gid, number or name is missing, which
            // aborts the whole lookup rather than skipping that entry.
            userInfo.gid = userObject.getString("gid");
            userInfo.number = userObject.getString("number");
            userInfo.username = userObject.getString("name");
            // Entries whose gids compare equal under compareTo collapse to one, so the result can
            // be smaller than the reply array.
            users.add(userInfo);
        }
        return users;
    }

    /**
     * Same request and parsing flow as getMetaData, posted to the GID endpoint and logged under a
     * different event name.
     */
    public static TreeSet<UserInfo> getGID(TreeSet<String> searchUsers) throws Exception {
        FlurryAgent.onEvent("GET_GID");
    	JSONArray searchJson = new JSONArray();
    	for(String searchUser : searchUsers)
    	{
    		searchJson.put(searchUser);
    	}
        String params = formatParams(PARAMS_GET_GID, searchJson.toString());

        String responseString = httpPost(URL_GET_GID, params);

        Log.w("PingChat", responseString);
        TreeSet<UserInfo> users = new TreeSet<UserInfo>();
        UserInfo userInfo;
        JSONObject userObject;
        JSONArray jsonResponse = new JSONArray(responseString);
        for(int i=0; i<jsonResponse.length(); i++){
            userObject = (JSONObject)jsonResponse.get(i);
            userInfo = new UserInfo();
            userInfo.gid = userObject.getString("gid");
            userInfo.number = userObject.getString("number");
            userInfo.username = userObject.getString("name");
            users.add(userInfo);
        }
        return users;
    }

    /**
     * Asks the server for the account tied to deviceId and returns it with its push server.
     */
    public static UserInfo getMyInfo(String deviceId) throws Exception {
        FlurryAgent.onEvent("GET_MY_USERNAME");
        String params = formatParams(PARAMS_AM_NEW_USER, deviceId);

        String responseString = httpPost(URL_AM_NEW_USER, params);
        Log.w("PingChat", responseString);
        UserInfo userInfo;
        // An empty body means no account is on record and yields a UserInfo whose four fields are
        // all empty strings, so callers can test gid for emptiness instead of catching an
        // exception.
        if(responseString.length() == 0)
        {
        	userInfo = new UserInfo();
        }else{
	        JSONObject jsonResponse = new JSONObject(responseString);
        	userInfo = new UserInfo();
	        userInfo.gid = jsonResponse.getString("gid");
	        userInfo.number = jsonResponse.getString("number");
	        userInfo.username = jsonResponse.getString("name");
	        // All four keys are required here; a missing push key throws JSONException even if the
	        // others are present.
	        userInfo.pushServer = jsonResponse.getString("push");
        }
        return userInfo;
    }

    /**
     * Returns true when the server answers with an empty body; any other body gives false without
     * inspecting it.
     */
    public static boolean checkUsername(String username) throws Exception {
        String params = formatParams(PARAMS_CHECK_NAME, username);

        String response = httpPost(URL_CHECK_NAME, params);
        return response.equals("");
    }

    public static UserInfo provision(String username, String number, String deviceId) throws Exception {
    	// Only the analytics event depends on these checks. Both non-empty logs BOTH, a number
    	// alone logs NUMBER, and every other case logs USERNAME, including the case where both are
    	// empty.
    	if(number != null && number.length() > 0 && username != null && username.length() > 0)
            FlurryAgent.onEvent("REGISTER_USER_BOTH");
    	else if(number != null && number.length() > 0)
            FlurryAgent.onEvent("REGISTER_USER_NUMBER");
    	else
    		FlurryAgent.onEvent("REGISTER_USER_USERNAME");
    	// Argument order must match id, number, udid in PARAMS_PROVISION, because formatParams
    	// fills slots positionally and hashes the values in the same order.
    	String params = formatParams(PARAMS_PROVISION, username, number, deviceId);

        String responseString = httpPost(URL_PROVISION, params);
        Log.w("PingChat", "response: " + responseString);
        JSONObject jsonResponse = new JSONObject(responseString);
        UserInfo userInfo = new UserInfo();
        userInfo.gid = jsonResponse.getString("gid");
        userInfo.number = jsonResponse.getString("number");
        userInfo.username = jsonResponse.getString("name");
        userInfo.pushServer = jsonResponse.getString("push");
        return userInfo;
    }

    /**
     * Returns true only for an empty reply; the body is otherwise ignored.
     */
    public static boolean removeUser(String gid) throws Exception {
        FlurryAgent.onEvent("UNREGISTER_USER");
        String params = formatParams(PARAMS_REMOVE_USER, gid);

        String responseString = httpPost(URL_REMOVE_USER, params);

        return responseString.equals("");

    }
    
    /**
     * Thrown by the send methods when the server rejects recipients. The set holds the gids the
     * server named, and it stays empty when the reply was the bare code 1.
     */
    public static class NotBuddyException extends Exception{
		private static final long serialVersionUID = 1L;
    	/**
    	 * Sorted, duplicate-free, and returned by reference from getUnknownGids, so callers see
    	 * later additions.
    	 */
    	private TreeSet<String> mUnknownGids= new TreeSet<String>();
    	public TreeSet<String> getUnknownGids() {
    		return mUnknownGids;
    	}
    	public void addUnknownGid(String gid) {
    		mUnknownGids.add(gid);
    	}
    	
    }

    /**
     * Returns the reply as a JSON object with no further checks; the caller interprets its keys.
     */
    public static JSONObject fetch(String gid) throws Exception {
        FlurryAgent.onEvent("FETCH");
        String params = formatParams(PARAMS_FETCH, gid);
        String responseString = httpPost(URL_FETCH, params);
        JSONObject jsonResponse = new JSONObject(responseString);
        return jsonResponse;
    }

    public static boolean clear(String gid, long date) throws Exception {
        FlurryAgent.onEvent("CLEAR");
        // Converts milliseconds to whole seconds by integer division, e.g. 90500 becomes "90",
        // dropping the remainder.
        String params = formatParams(PARAMS_CLEAR, gid, String.valueOf(date / 1000));

        String response = httpPost(URL_CLEAR, params);

        // An empty reply means success; any other body is logged and reported as false rather than
        // thrown.
        if (response.equals("")) {
            return true;
        }

        else {
            Log.e("PingChat", "fail " + response);
        }

        return false;
    }

    /**
     * Sends a text message and returns the server's date string for a single recipient, or "" for
     * a group send. Rejected recipients raise NotBuddyException, and other failures raise
     * Exception from httpPost or JSON parsing.
     */
    public static String sendMessage(String gid, String name, TreeSet<String> toBuddyGidsSet, String message) throws NotBuddyException, Exception {
        String date;
        // Exactly one recipient takes the single endpoint. Every other size, including an empty
        // set, takes the group endpoint, where an empty set is sent as [].
        if (toBuddyGidsSet.size() == 1)
        {
            FlurryAgent.onEvent("SEND_MESSAGE");
            String to = toBuddyGidsSet.first();
            String params = formatParams(PARAMS_SEND_MESSAGE, message, to, gid);
            // The author name is appended after the key, so the server cannot check it against the
            // hash.
            params = addOptionalParams(params, "author", name);

            String responseString = httpPost(URL_SEND_MESSAGE, params);
            Log.d("PingChat", responseString);
            // The bare code 1 is checked before JSON parsing because it is not a JSON object and
            // would otherwise throw JSONException.
            if (responseString.equals("1")) {
                throw new NotBuddyException();
            }

            JSONObject jsonResponse = new JSONObject(responseString);
            // A reply with unknown_gid becomes a NotBuddyException carrying each listed gid, e.g.
            // ["g3","g9"] yields a set {g3, g9}.
            if (jsonResponse.has("unknown_gid")) {
                NotBuddyException e = new NotBuddyException();
                JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                for (int i=0; i<unknownGids.length(); i++) {
                    String unknownGid = unknownGids.getString(i);
                    e.addUnknownGid(unknownGid);
                }
                throw e;
            }

            // Required on the success path; a reply without a date key throws JSONException.
            date = jsonResponse.getString("date");
        }

        else {
            FlurryAgent.onEvent("SEND_GROUP_MESSAGE");
            // The TreeSet is serialized in sorted order, e.g. {"b","a"} becomes ["a","b"], and the
            // whole array is sent as the single to value.
            String to = new JSONArray(toBuddyGidsSet).toString();
            Log.e("PingChat", to);
            String params = formatParams(PARAMS_SEND_MESSAGE_GROUP, message, to, gid);
            params = addOptionalParams(params, "author", name);

            String response = httpPost(URL_SEND_MESSAGE_GROUP, params);

            // As on the single path, code 1 is tested first so it never reaches the JSON parser.
            if (response.equals("1")) {
                throw new NotBuddyException();
            }

            // For groups, only an empty reply is success. Any other body is either an unknown_gid
            // list or an error, and a body that is not JSON throws JSONException from the parse.
            if (!response.equals("")) {
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.has("unknown_gid")) {
                    NotBuddyException e = new NotBuddyException();
                    JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                    for (int i=0; i<unknownGids.length(); i++) {
                        String unknownGid = unknownGids.getString(i);
                        e.addUnknownGid(unknownGid);
                    }
                    throw e;
                }
                else {
                    // Here the reply body is the exception message; the other group send methods
                    // throw an Exception with no message.
                    throw new Exception(response);
                }
            }

            // The group endpoint returns no date, so callers receive an empty string on group
            // success.
            date = "";
        }

        return date;
    }

    /**
     * Same single/group flow as sendMessage, carrying a photo value; here a group reply that is
     * neither empty nor an unknown_gid list throws an Exception with no message.
     */
    public static String sendPhoto(String gid, String name, TreeSet<String> toBuddyGidsSet, String photo) throws NotBuddyException, Exception {
        String date;
        if (toBuddyGidsSet.size() == 1)
        {
            FlurryAgent.onEvent("SEND_PHOTO");
            String to = toBuddyGidsSet.first();
            String params = formatParams(PARAMS_SEND_PHOTO, photo, to, gid);
            params = addOptionalParams(params, "author", name);

            String responseString = httpPost(URL_SEND_PHOTO, params);

            if (responseString.equals("1")) {
                throw new NotBuddyException();
            }

            JSONObject jsonResponse = new JSONObject(responseString);
            if (jsonResponse.has("unknown_gid")) {
                NotBuddyException e = new NotBuddyException();
                JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                for (int i=0; i<unknownGids.length(); i++) {
                    String unknownGid = unknownGids.getString(i);
                    e.addUnknownGid(unknownGid);
                }
                throw e;
            }

            date = jsonResponse.getString("date");
        }

        else {
            FlurryAgent.onEvent("SEND_GROUP_PHOTO");
            String to = new JSONArray(toBuddyGidsSet).toString();
            String params = formatParams(PARAMS_SEND_PHOTO_GROUP, photo, to, gid);
            params = addOptionalParams(params, "author", name);

            String response = httpPost(URL_SEND_PHOTO_GROUP, params);

            if (response.equals("1")) {
                throw new NotBuddyException();
            }

            if (!response.equals("")) {
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.has("unknown_gid")) {
                    NotBuddyException e = new NotBuddyException();
                    JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                    for (int i=0; i<unknownGids.length(); i++) {
                        String unknownGid = unknownGids.getString(i);
                        e.addUnknownGid(unknownGid);
                    }
                    throw e;
                }
                else {
                    throw new Exception();
                }
            }

            date = "";
        }

        return date;
    }

    /**
     * Same single/group flow as sendMessage, carrying a video value, posted to the video endpoints
     * and logged under video events.
     */
    public static String sendVideo(String gid, String name, TreeSet<String> toBuddyGidsSet, String video) throws NotBuddyException, Exception {
        String date;
        if (toBuddyGidsSet.size() == 1)
        {

            FlurryAgent.onEvent("SEND_VIDEO");
            String to = toBuddyGidsSet.first();
            String params = formatParams(PARAMS_SEND_VIDEO, video, to, gid);
            params = addOptionalParams(params, "author", name);

            String responseString = httpPost(URL_SEND_VIDEO, params);

            if (responseString.equals("1")) {
                throw new NotBuddyException();
            }

            JSONObject jsonResponse = new JSONObject(responseString);
            if (jsonResponse.has("unknown_gid")) {
                NotBuddyException e = new NotBuddyException();
                JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                for (int i=0; i<unknownGids.length(); i++) {
                    String unknownGid = unknownGids.getString(i);
                    e.addUnknownGid(unknownGid);
                }
                throw e;
            }

            date = jsonResponse.getString("date");
        }

        else {

            FlurryAgent.onEvent("SEND_GROUP_VIDEO");
            String to = new JSONArray(toBuddyGidsSet).toString();
            String params = formatParams(PARAMS_SEND_VIDEO_GROUP, video, to, gid);
            params = addOptionalParams(params, "author", name);

            String response = httpPost(URL_SEND_VIDEO_GROUP, params);

            if (response.equals("1")) {
                throw new NotBuddyException();
            }

            if (!response.equals("")) {
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.has("unknown_gid")) {
                    NotBuddyException e = new NotBuddyException();
                    JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                    for (int i=0; i<unknownGids.length(); i++) {
                        String unknownGid = unknownGids.getString(i);
                        e.addUnknownGid(unknownGid);
                    }
                    throw e;
                }
                else {
                    throw new Exception();
                }
            }

            date = "";
        }

        return date;
    }

    /**
     * Same single/group flow as sendMessage, carrying a voice value, posted to the voice endpoints
     * and logged under voice events.
     */
    public static String sendVoice(String gid, String name, TreeSet<String> toBuddyGidsSet, String voice) throws NotBuddyException, Exception {
        String date;
        if (toBuddyGidsSet.size() == 1)
        {
            FlurryAgent.onEvent("SEND_VOICE");
            String to = toBuddyGidsSet.first();
            String params = formatParams(PARAMS_SEND_VOICE, voice, to, gid);
            params = addOptionalParams(params, "author", name);

            String responseString = httpPost(URL_SEND_VOICE, params);

            if (responseString.equals("1")) {
                throw new NotBuddyException();
            }

            JSONObject jsonResponse = new JSONObject(responseString);
            if (jsonResponse.has("unknown_gid")) {
                NotBuddyException e = new NotBuddyException();
                JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                for (int i=0; i<unknownGids.length(); i++) {
                    String unknownGid = unknownGids.getString(i);
                    e.addUnknownGid(unknownGid);
                }
                throw e;
            }

            date = jsonResponse.getString("date");
        }

        else {
            FlurryAgent.onEvent("SEND_GROUP_VOICE");
            String to = new JSONArray(toBuddyGidsSet).toString();
            String params = formatParams(PARAMS_SEND_VOICE_GROUP, voice, to, gid);
            params = addOptionalParams(params, "author", name);

            String response = httpPost(URL_SEND_VOICE_GROUP, params);

            if (response.equals("1")) {
                throw new NotBuddyException();
            }

            if (!response.equals("")) {
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.has("unknown_gid")) {
                    NotBuddyException e = new NotBuddyException();
                    JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                    for (int i=0; i<unknownGids.length(); i++) {
                        String unknownGid = unknownGids.getString(i);
                        e.addUnknownGid(unknownGid);
                    }
                    throw e;
                }
                else {
                    throw new Exception();
                }
            }

            date = "";
        }

        return date;
    }

    /**
     * Same single/group flow as sendMessage, carrying a map value, posted to the map endpoints and
     * logged under map events.
     */
    public static String sendMap(String gid, String name, TreeSet<String> toBuddyGidsSet, String map) throws NotBuddyException, Exception {
        String date;
        if (toBuddyGidsSet.size() == 1)
        {
            FlurryAgent.onEvent("SEND_MAP");
            String to = toBuddyGidsSet.first();
            String params = formatParams(PARAMS_SEND_MAP, map, to, gid);
            params = addOptionalParams(params, "author", name);

            String responseString = httpPost(URL_SEND_MAP, params);

            if (responseString.equals("1")) {
                throw new NotBuddyException();
            }

            JSONObject jsonResponse = new JSONObject(responseString);
            if (jsonResponse.has("unknown_gid")) {
                NotBuddyException e = new NotBuddyException();
                JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                for (int i=0; i<unknownGids.length(); i++) {
                    String unknownGid = unknownGids.getString(i);
                    e.addUnknownGid(unknownGid);
                }
                throw e;
            }

            date = jsonResponse.getString("date");
        }

        else {
            FlurryAgent.onEvent("SEND_GROUP_MAP");
            String to = new JSONArray(toBuddyGidsSet).toString();
            String params = formatParams(PARAMS_SEND_MAP_GROUP, map, to, gid);
            params = addOptionalParams(params, "author", name);

            String response = httpPost(URL_SEND_MAP_GROUP, params);

            if (response.equals("1")) {
                throw new NotBuddyException();
            }

            if (!response.equals("")) {
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.has("unknown_gid")) {
                    NotBuddyException e = new NotBuddyException();
                    JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                    for (int i=0; i<unknownGids.length(); i++) {
                        String unknownGid = unknownGids.getString(i);
                        e.addUnknownGid(unknownGid);
                    }
                    throw e;
                }
                else {
                    throw new Exception();
                }
            }

            date = "";
        }

        return date;
    }

    /**
     * Same single/group flow as sendMessage, carrying a contact value, posted to the contact
     * endpoints and logged under contact events.
     */
    public static String sendContact(String gid, String name, TreeSet<String> toBuddyGidsSet, String contact) throws NotBuddyException, Exception {
        String date;
        if (toBuddyGidsSet.size() == 1)
        {
            FlurryAgent.onEvent("SEND_CONTACT");
            String to = toBuddyGidsSet.first();
            String params = formatParams(PARAMS_SEND_CONTACT, contact, to, gid);
            params = addOptionalParams(params, "author", name);

            String responseString = httpPost(URL_SEND_CONTACT, params);

            if (responseString.equals("1")) {
                throw new NotBuddyException();
            }

            JSONObject jsonResponse = new JSONObject(responseString);
            if (jsonResponse.has("unknown_gid")) {
                NotBuddyException e = new NotBuddyException();
                JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                for (int i=0; i<unknownGids.length(); i++) {
                    String unknownGid = unknownGids.getString(i);
                    e.addUnknownGid(unknownGid);
                }
                throw e;
            }

            date = jsonResponse.getString("date");
        }

        else {
            FlurryAgent.onEvent("SEND_GROUP_CONTACT");
            String to = new JSONArray(toBuddyGidsSet).toString();
            String params = formatParams(PARAMS_SEND_CONTACT_GROUP, contact, to, gid);
            params = addOptionalParams(params, "author", name);

            String response = httpPost(URL_SEND_CONTACT_GROUP, params);

            if (response.equals("1")) {
                throw new NotBuddyException();
            }
            if (!response.equals("")) {
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.has("unknown_gid")) {
                    NotBuddyException e = new NotBuddyException();
                    JSONArray unknownGids = jsonResponse.getJSONArray("unknown_gid");
                    for (int i=0; i<unknownGids.length(); i++) {
                        String unknownGid = unknownGids.getString(i);
                        e.addUnknownGid(unknownGid);
                    }
                    throw e;
                }
                else {
                    throw new Exception();
                }
            }

            date = "";
        }
        return date;
    }

    /**
     * Downloads mediaUrl and stores the bytes in the app's private files directory under the name
     * localUrl, replacing any existing file of that name.
     */
    public static void fetchMedia(Context context, String mediaUrl, String localUrl) throws Exception {
        FlurryAgent.onEvent("FETCH_MEDIA");
        URL url;
        HttpURLConnection urlconn;

        url = new URL(mediaUrl);
        urlconn = (HttpURLConnection) url.openConnection();
        urlconn.setConnectTimeout(30000);
        // POST with an empty body; with doOutput set and nothing written, the request is sent with
        // no content when the status is read below.
        urlconn.setRequestMethod("POST");
        urlconn.setDoOutput(true);
        urlconn.setRequestProperty("User-Agent", "android_pingchat");
        urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        urlconn.connect();

        // The status is checked before the local file is opened, so a non-200 reply leaves any
        // existing file untouched.
        if (urlconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            urlconn.disconnect();
            throw new Exception();
        }

        FileOutputStream localFos = context.openFileOutput(localUrl, Context.MODE_WORLD_READABLE);
        InputStream in = urlconn.getInputStream();
        // Copies in 8 KB chunks and writes only len bytes each time, so the last partial chunk
        // carries no stale bytes from earlier reads.
        byte[] ch = new byte[8192];
        int len;
        try {
            while ((len = in.read(ch)) != -1) {
                localFos.write(ch, 0, len);
            }
        } finally {
            // All three are closed even when a read or write fails; a failure partway through
            // leaves a partially written file.
            in.close();
            urlconn.disconnect();
            localFos.close();
        }
    }

    /**
     * Uploads the bytes as a single multipart form part and returns the link text the media host
     * puts in its XML reply.
     */
    public static String uploadMedia(byte[] mediaOutputByteArray) throws Exception {
        FlurryAgent.onEvent("UPLOAD_MEDIA");
        URL url;
        HttpURLConnection urlconn;

        url = new URL(URL_MEDIA_UPLOAD);
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The boundary must not occur inside the uploaded bytes, or the server would split the
        // part early; the data is not scanned for it.
        String boundary =  "*****";

        urlconn = (HttpURLConnection) url.openConnection();
        urlconn.setConnectTimeout(30000);
        urlconn.setRequestMethod("POST");
        urlconn.setDoInput(true);
        urlconn.setDoOutput(true);
        urlconn.setUseCaches(false);
        urlconn.setRequestProperty("User-Agent", "android_pingchat");
        urlconn.setRequestProperty("Connection", "Keep-Alive");
        urlconn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
        // Unlike httpPost, this sets a 60-second read timeout as well as the connect timeout.
        urlconn.setReadTimeout(60000*1);

        urlconn.connect();

        DataOutputStream dos = new DataOutputStream(urlconn.getOutputStream());

        // Writes one part: an opening boundary line, a header naming field media with file name
        // tempfile, a blank line, the raw bytes, a CRLF, then the closing boundary with two
        // trailing hyphens.
        dos.writeBytes(twoHyphens + boundary + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\"media\";filename=\"tempfile\"" + lineEnd);
        dos.writeBytes(lineEnd);
        dos.write(mediaOutputByteArray);
        dos.writeBytes(lineEnd);
        dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        dos.flush();

        if (urlconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            urlconn.disconnect();
            throw new Exception();
        }

        //parse response
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA and adjacent text into one text node, so the value read below is
        // the element's whole text rather than a fragment.
        dbf.setCoalescing(true);
        dbf.setIgnoringElementContentWhitespace(true);
        // keep the server's response from pulling in external entities
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.w("PingChat", "doctype feature not supported");
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // The reply is parsed straight from the stream, so a non-XML body throws during parsing
        // before any link is read.
        Document xml = db.parse(urlconn.getInputStream());
        dos.close();
        urlconn.disconnect();

        // Takes the first child node of the first element with this tag; if the element or its
        // text is absent, item(0) returns null and the call throws NullPointerException.
        String uploadPath = xml.getElementsByTagName("yfrog_link").item(0).getChildNodes().item(0).getNodeValue();
        Log.w("PingChat", uploadPath);
        return uploadPath;
    }
}
