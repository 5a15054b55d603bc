/*
 * Static helpers for the flock server. findDeviceId turns phone and system identifiers into one
 * UUID string. getFlockHTTPRequest uses that ID to build a GET to the fixed API address.
 * checkIsMaintenanceMode sends that request on a new thread, reads the body into a string and
 * parses it as JSON. The listener gets true only when the JSON has an "error" field equal to
 * "maintenance". On a network or parse failure the listener is not called at all.
 */
package calvivio.tictactoe;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
	private static final String HTTP_HEADER_DEVICE = "X-Device";
	private static final String API_URI = "http://api.samplenetwork.example/mobile/flockserver";
	
	public static String findDeviceId(Context context) {
	    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	 
	    // Concatenating with "" turns a null identifier into the text "null", so the hashCode
	    // calls below never meet null.
	    final String tmDevice = "" + tm.getDeviceId();
	    final String tmSerial = "" + tm.getSimSerialNumber();
	    final String tmPhone = "" + tm.getLine1Number();
	    final String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), 
	                          android.provider.Settings.Secure.ANDROID_ID);
	 
	    // Packs two 32-bit string hashes into each half of the UUID; the low hash is masked to
	    // 32 bits so that its sign does not overwrite the shifted high hash.
	    final long mostSigBits = (long)tmPhone.hashCode() << 32 | ((long)androidId.hashCode() & 0xffffffffL);
	    final long leastSigBits = (long)tmDevice.hashCode() << 32 | ((long)tmSerial.hashCode() & 0xffffffffL);

	    UUID deviceUuid = new UUID(mostSigBits, leastSigBits);
	 
	    return deviceUuid.toString();
	}
	
	public static String inputStreamToString(InputStream is) throws IOException {

	    String line = "";

	    StringBuilder total = new StringBuilder();

	    // Wrap a BufferedReader around the InputStream

	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    // Read response until the end

	    while ((line = rd.readLine()) != null) {

	        // readLine strips line endings, so a multi-line body comes back joined into one line
	        // with no separators.
	        total.append(line);

	    }

	    // Return full string

	   return total.toString();

	}
	
	public static HttpUriRequest getFlockHTTPRequest(Context context) {
		HttpUriRequest request = new HttpGet(API_URI);
		// Header value has the form "android/flock,<device uuid>,0".
		request.addHeader(HTTP_HEADER_DEVICE,
				"android/flock," + findDeviceId(context) + ",0");
		return request;
	}
	
	public interface MaintenanceStatusListener {
		void onMaintenanceStatus(boolean inMaintenance);
	};
	
	public static void checkIsMaintenanceMode(final Context context, final MaintenanceStatusListener maintenanceStatusListener) {
		Thread thread = new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					// This runs on the background thread, and so does the listener callback, so a
					// listener that touches views must post back to the UI thread.
					HttpResponse response = client.execute(Tools.getFlockHTTPRequest(context));
					String content = Tools.inputStreamToString(response.getEntity().getContent());
					JSONObject j = new JSONObject(content);
					if (j.has("error") && j.getString("error").equals("maintenance")) {
						maintenanceStatusListener.onMaintenanceStatus(true);
					} else {
						maintenanceStatusListener.onMaintenanceStatus(false);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The finally block shuts the client's connections down whether the call
					// succeeded or threw.
					client.getConnectionManager().shutdown();
				}
			}
		};
		thread.start();
	}
	
	
}
