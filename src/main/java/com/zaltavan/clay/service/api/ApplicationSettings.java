/*
 * Turns a streamed JSON settings object into an app version, upgrade flags and links, a Facebook
 * permission list, and one MethodSettings per API method, stored by method name. Any top-level key
 * it does not know is passed to the parent ApiMethod's commonParse. A static host map shared by
 * the whole process links host names to HttpHost targets. MethodSettings.getUrl looks up its own
 * host in that map, swaps the URL authority for the mapped target and caches the result. Targets
 * must therefore be set before resolveAllHosts or getUrl is called if the rewrite is to take
 * effect.
 */
package com.zaltavan.clay.service.api;

import android.net.Uri;

import com.zaltavan.clay.service.api.methods.ApiMethod;
import com.zaltavan.clay.utils.Log;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpHost;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ApplicationSettings {
    private static final String TAG = "ApplicationSettings";

    /**
     * These are names for getMethod, which finds one only if the settings JSON used the same name
     * under its api object.
     */
    public static final String METHOD_COUNTS = "counts";
    public static final String METHOD_LOGIN = "login";
    public static final String METHOD_REGISTRATION = "registration";
    public static final String METHOD_GEO_COUNTRIES = "countries";
    public static final String METHOD_GEO_STATES = "states";
    public static final String METHOD_FACEBOOK_AUTHENTICATE = "facebookAuthenticate";

    public static final String METHOD_PULL_COUNTS = "pullCounts";

    /**
     * These are the top-level JSON keys that parseJSON reads itself; every other key goes to
     * commonParse.
     */
    private static final String KEY_API = "api";
    private static final String KEY_VERSION = "version";
    private static final String KEY_UPGRADE_LINK = "upgradeLink";
    private static final String KEY_FORCE_UPDATE = "forceUpdate";
    private static final String KEY_NAG_UPDATE = "nagUpdate";
    private static final String KEY_FACEBOOK_PERMISSIONS = "fbPermissions";

    /**
     * This map contains mappings from hostname -> resolved host target
     * (address:port), shared by the whole process.
     */
    private static final HashMap<String, HttpHost> hostMap = new HashMap<String, HttpHost>();

    private String upgradeLink = null;
    private String forgotPasswordLink = null;
    /**
     * Only parseJSON fills this map, from the api object, and it is read and written inside blocks
     * synchronized on the map itself.
     */
    private HashMap<String,MethodSettings> methodSettings = new HashMap<String,MethodSettings>();
    /**
     * Both flags stay false, and version stays 0, when the JSON leaves out their keys.
     */
    private Boolean forceUpdate = false;
    private Boolean nagUpdate = false;
    private int version = 0;
    /**
     * This stays null unless the JSON has an fbPermissions key.
     */
    private ArrayList<String> facebookConnectPermissions;

    /**
     * Returns null, with a warning log, for a name the settings did not list, so callers must
     * handle null.
     */
    public MethodSettings getMethod(String method) {
        MethodSettings ret;
        synchronized (methodSettings)
        {
            ret = methodSettings.get(method);
        }
        if (ret == null) {
            Log.w(TAG, "Looking for method settings for '" + method + "', but " +
                  "could not be found.  Total settings: " +
                   methodSettings.size());
            ret = null;
        } else {
            Log.d(TAG, "Method Settings ["+ret.methodKey+"] "+ret.requestMethod+" "+ret.requestUrl+"; query= "+ret.queryArgs+", fields= "+ret.postFields);
        }
        return ret;
    }

    public int getVersion() {
        return this.version;
    }

    public Boolean isVersionNaggingUpgrade() {
        return this.nagUpdate;
    }

    public Boolean isVersionForcingUpgrade() {
        return this.forceUpdate;
    }

    public String getUpgradeLink() {
        return this.upgradeLink;
    }

    public String getForgotPasswordLink() {
        return this.forgotPasswordLink;
    }

    public ArrayList<String> getFacebookConnectPermissions() {
        return this.facebookConnectPermissions;
    }

    /** Custom parser for API settings */
    public static ApplicationSettings parseJSON(JsonParser jParser, ApiMethod parent) throws IOException, JsonParseException, ApiMethod.ApiError
    {
        ApplicationSettings ret = new ApplicationSettings();
        String curKey;

        // Expects the parser on the settings object's START_OBJECT. Each pass reads a field name,
        // moves to its value and stops at the closing brace. For example,
        // {"version":3,"forceUpdate":true} yields version 3 and forceUpdate true.
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            curKey = jParser.getCurrentName();
            jParser.nextToken();

            if (KEY_VERSION.equals(curKey))
                ret.version = jParser.getIntValue();
            else if (KEY_UPGRADE_LINK.equals(curKey))
                ret.upgradeLink = jParser.getText();
            else if (KEY_FORCE_UPDATE.equals(curKey))
                ret.forceUpdate = jParser.getBooleanValue();
            else if (KEY_NAG_UPDATE.equals(curKey))
                ret.nagUpdate = jParser.getBooleanValue();
            else if (KEY_FACEBOOK_PERMISSIONS.equals(curKey))
            {
                ret.facebookConnectPermissions = new ArrayList<String>();
                // Adds the text of each array element; an empty array gives an empty list rather
                // than null.
                while (jParser.nextToken() != JsonToken.END_ARRAY)
                {
                    ret.facebookConnectPermissions.add(jParser.getText());
                }
            }
            else if (KEY_API.equals(curKey))
            {
                // Each field inside api is a method name whose object value
                // MethodSettings.parseJSON reads. If a name appears twice, the later entry
                // replaces the earlier one.
                while (jParser.nextToken() != JsonToken.END_OBJECT)
                {
                    curKey = jParser.getCurrentName();
                    jParser.nextToken();

                    MethodSettings mySettings = MethodSettings.parseJSON(curKey, jParser);

                    synchronized (ret.methodSettings)
                    {
                        ret.methodSettings.put(curKey, mySettings);
                    }
                }
            }
            else
            {
                // Keys shared by API responses go to the parent method, which sees them in stream
                // order.
                parent.commonParse(curKey, jParser);
            }
        }

        return ret;
    }

    /**
     * Hosts come out in the order first seen, with repeats dropped by a linear contains check;
     * methods with no url are skipped.
     */
    public synchronized ArrayList<String> getUniqueMethodHostnames() {
        ArrayList<String> ret = new ArrayList<String>();
        synchronized (methodSettings) {
            for (MethodSettings ms : methodSettings.values()) {
                if (ms.requestUrl != null) {
                    String host = Uri.parse(ms.requestUrl).getHost();
                    if (!ret.contains(host)) {
                        ret.add(host);
                    }
                }
            }
        }
        return ret;
    }

    public synchronized void resolveAllHosts() {
        synchronized (methodSettings)
        {
            for (MethodSettings ms : methodSettings.values()) {
                // getUrl caches only when a target is mapped. A method whose host has no target
                // yet keeps its raw URL and tries again on a later call.
                ms.getUrl(); // All we need to do is trigger the lazy
                             // evaluator to compute the correct hostname
            }
        }
    }

    /**
     * A second call with the same name replaces the earlier target.
     */
    public static void setHostTarget(String withName, HttpHost target) {
        synchronized (hostMap) {
            hostMap.put(withName, target);
        }
    }

    /**
     * Looks up the Uri's host only, so scheme, port and path play no part; a Uri without a host
     * yields null.
     */
    public static HttpHost getHostTarget(Uri uri) {
        synchronized (hostMap) {
            try {
                String host = uri.getHost();
                return (host != null) ? hostMap.get(host) : null;
            } catch (Throwable e) {
                throw e;
            }   
        }
    }

    public static HttpHost getHostTarget(String host) {
        synchronized (hostMap) {
            return hostMap.get(host);
        }
    }

    /**
     * Returns a MethodSettings instance for the "settings" request itself,
     * which is not listed among the api methods.
     */
    public static MethodSettings getSettingsRequestSettings(String apiUrl, String authorization) {
        // The settings request has no query args or fields and no vhost, so its getUrl returns
        // apiUrl unchanged.
        MethodSettings ms = new MethodSettings();
        ms.requestUrl = apiUrl;
        ms.requestMethod = "GET";
        ms.authorization = authorization;
        return ms;
    }

    public int size() {
      return (methodSettings == null) ? 0 : methodSettings.size();
    }
    public HashMap<String,HttpHost> getAllMappedHosts() {
      return hostMap;
    }

    /**
     * Merges into the shared map: existing names not in hosts are kept, and names in both take the
     * new value.
     */
    public static void setHostMap(HashMap<String,HttpHost> hosts) {
      synchronized (hostMap) {
        hostMap.putAll(hosts);
      }
    }

    /**
     * A null argument leaves every method's authorization as it was. Only parsed methods are
     * updated, not objects from getSettingsRequestSettings.
     */
    public void setAuthorization(String authorization) {
      if (authorization != null) {
        for (MethodSettings ms : methodSettings.values()) {
          ms.authorization = authorization;
        }
      }
    }

    /**
     * Describes one API call: HTTP method, URL, the names of its query args and post fields, its
     * authorization, and a lazily rewritten URL.
     */
    public static class MethodSettings {
      private static final String KEY_URL = "url";
      private static final String KEY_METHOD = "method";
      private static final String KEY_QUERY = "query";
      private static final String KEY_FIELDS = "fields";

      String requestMethod = "GET";
      String requestUrl = null;
      String methodKey = null;
      ArrayList<String> queryArgs = null;
      ArrayList<String> postFields = null;

      private String authorization;

      /**
       * getUrl sets this once a host target exists and never clears it, so later changes to the
       * host map do not alter it.
       */
      private String resolvedUrl;
      private URI requestUri = null;
      /**
       * This is the host of requestUrl, worked out at the end of parseJSON, and null when that URL
       * could not be parsed.
       */
      private HttpHost vhost;

      public String getMethod() { return this.requestMethod; } ;
      public String getKey() { return this.methodKey; };

      /**
       * Returns requestUrl unless a target is mapped for vhost's host name. In that case the
       * authority is replaced by target.toHostString(), which gives the host plus a port if one is
       * set; path and query are kept, and the result is cached.
       */
      public String getUrl() {
        if (resolvedUrl != null) {
          return resolvedUrl;
        }

        if (vhost != null) {
          HttpHost target = getHostTarget(vhost.getHostName());
          if (target != null) {

            Uri.Builder ub = Uri.parse(this.requestUrl).buildUpon();
            ub.authority(target.toHostString());

            resolvedUrl = ub.build().toString();
            return resolvedUrl;
          }
        }
        return this.requestUrl;
      }

      public ArrayList<String> getPostFields() { return this.postFields; };
      public ArrayList<String> getQueryArgs() { return this.queryArgs; };

      private static MethodSettings parseJSON(String methodKey, JsonParser jParser)
          throws JsonParseException, IOException {
        // Expects the parser on the method's START_OBJECT and leaves it on the matching
        // END_OBJECT. Without a method key the request method stays GET.
        MethodSettings ret = new MethodSettings();
        String curKey;

        ret.methodKey = methodKey;

        while (jParser.nextToken() != JsonToken.END_OBJECT)
        {
          curKey = jParser.getCurrentName();
          jParser.nextToken();

          if (KEY_URL.equals(curKey))
          {
              ret.requestUrl = jParser.getText();
          }
          else if (KEY_METHOD.equals(curKey))
          {
              ret.requestMethod = jParser.getText();
          }
          else if (KEY_QUERY.equals(curKey) &&
                   jParser.getCurrentToken() == JsonToken.START_ARRAY)
          {
              ret.queryArgs = new ArrayList<String>();
              while (jParser.nextToken() != JsonToken.END_ARRAY)
              {
                ret.queryArgs.add(jParser.getText());
              }
          }
          else if (KEY_FIELDS.equals(curKey) && jParser.getCurrentToken() == JsonToken.START_ARRAY)
          {
              ret.postFields = new ArrayList<String>();
              while (jParser.nextToken() != JsonToken.END_ARRAY)
              {
                  ret.postFields.add(jParser.getText());
              }
          }
          else
          {
              // Other keys, and a query or fields value that is no array, are skipped whole.
              jParser.skipChildren();
          }
        }

        try {
          // Every "%@" sequence is removed before URI.create parses the URL. Any failure,
          // including a missing url, leaves requestUri and vhost null, so getUrl returns
          // requestUrl as is.
          ret.requestUri = URI.create(ret.requestUrl.replaceAll("%@", ""));
          ret.vhost = new HttpHost(ret.requestUri.getHost());
        } catch (Exception e) {
          // noop
        }
        return ret;
      }

      public HttpHost getVhost() {
        return vhost;
      }

      public String getAuthorization() {
       return authorization;
      }
    }
}
