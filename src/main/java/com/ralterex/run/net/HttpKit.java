/*
 * Sends GET and POST requests on one shared Apache HttpClient and hands the parsed reply to an
 * HttpPathMapResp on the main thread. create makes a fresh instance, builds the static client if
 * needed and stores the instance in a static field. get or post then copy the arguments into
 * baseArgs, record the URL, callback and method, and start a BackRunThread. In the background the
 * URL is built, the request runs, and failures become HttpError JSON. onPostExecute hides any
 * progress UI, parses the text into a PathMap and calls success or fail according to its status.
 */
package com.ralterex.run.net;

import android.accounts.NetworkErrorException;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.ralterex.run.AppConfig;
import com.ralterex.run.util.HttpFile;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.ProcessBarIntf;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.nutz.json.Json;

/**
 * 请求处理类
 * 异步提交数据源
 */

public class HttpKit {
	/**
	 * Shared by every HttpKit; getHttpClient creates it once under a lock.
	 */
	private static HttpClient httpClient = null;
	public static int ConnectTimeout = 30000;//链接过期时间30秒钟
	public static int ReadTimeout = 30000;//连接读取超时时间30秒钟
	
	private static HttpKit httpKit = null;
	/**
	 * baseUrl, type, baseArgs and respAct are replaced by each startHttp and read later by the
	 * background task, so one instance should carry one request at a time.
	 */
	private String baseUrl;//链接额外的地址
	
	private HTTP_TYPE type;
	private Map<String, Object> baseArgs = new HashMap<String, Object>();
	private HttpPathMapResp respAct;
	
	/**
	 * Set just before the POST is executed; the upload listener divides by it to get a percentage.
	 */
	private long totalSize;
	private ProgressDialog pd;
	/**
	 * Set only by the Context overloads, when the context implements ProcessBarIntf; onPostExecute
	 * uses it to hide the bar.
	 */
	private Context processShowIn;//显示进度匡位置
	
	/**
	 * 默认平台为PHP
	 */
	private PLATFORM platform = PLATFORM.PHP;
	
	private HttpKit() {
	}

	public static int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;//socket超时时间30秒
	/**
	 * Pool limits: at most 3 connections in all and per host.
	 */
	public static int DEFAULT_HOST_CONNECTIONS = 3;//每个路由最大连接数
	public static int DEFAULT_MAX_CONNECTIONS = 3;//最大连接数
	
	/**
	 * 默认为PHP平台
	 * @return
	 */
	public static HttpKit create(){
		// Each call returns a new instance, so separate requests get separate per-request fields.
		httpKit = new HttpKit();
		getHttpClient();
		return httpKit;
	}
	
	/**
	 * 创建平台
	 * @param p
	 * @return
	 */
	public static HttpKit create(PLATFORM p){
		httpKit = new HttpKit();
		httpKit.platform = p;
		getHttpClient();
		return httpKit;
	}
	
	/**
	 * 创建http客户端
	 * @return
	 */
	private static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams httpParams = new BasicHttpParams();
			// Waits up to 1000 ms for a pooled connection. With all 3 busy, a further request
			// times out after that wait and, as a ConnectTimeoutException, is reported as code
			// 101.
			ConnManagerParams.setTimeout(httpParams, 1000L);
			HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);

			ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
			ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);

			HttpProtocolParams.setUseExpectContinue(httpParams, true);
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
			// Redirects are not followed, so a 3xx reply takes the non-200 path.
			HttpClientParams.setRedirecting(httpParams, false);

			String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
			HttpProtocolParams.setUserAgent(httpParams, userAgent);
			//不对数据包做合并（优化网络传输）
			HttpConnectionParams.setTcpNoDelay(httpParams, true);

			// 创建和初始化连接管理器
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			// 创建http请求
			httpClient = new DefaultHttpClient(manager, httpParams);
		}
		return httpClient;
	}

	/**
	 * 拼装基础URL
	 * @return
	 */
	private String contactUrl(){
		// PHP: each non-empty value becomes a path pair, e.g. "/User/info" with {id=5, name=""}
		// gives ".../User/info/id/5"; "//" is collapsed only inside the appended pairs. JAVA:
		// pairs become "&k=v" with values unencoded, e.g. "/x" with {a=1} gives ".../x?&a=1".
		// HashMap order sets the order of the pairs.
		StringBuilder sb = new StringBuilder();
		
		//PHP平台手动拼接URL
		if(platform == PLATFORM.PHP){
			for (Map.Entry<String, Object> e : baseArgs.entrySet()) {
				if (e.getValue() != null && !e.getValue().toString().equals("")) {
					sb.append(String.format("/%s/%s", e.getKey(), e.getValue()));
				}
			}
			
			return String.format("%s%s", baseUrl(), sb.toString().replace("//", "/"));
		} else {
			for (Map.Entry<String, Object> e : baseArgs.entrySet()) {
				if (e.getValue() != null && e.getKey()!=null){
					sb.append(String.format("&%s=%s", e.getKey(),e.getValue()));
				}
			}
			return (baseUrl().indexOf("?") == -1)?String.format("%s?%s", baseUrl(), sb.toString()):String.format("%s%s", baseUrl(), sb.toString());
		}
	}
	
	/**
	 * 获取基础URL
	 * @return
	 */
	private String baseUrl(){
		// A relative path gets the fixed server prefix; a full http(s) URL is used as is.
		String allurl = baseUrl;
		if(!isHttpProtocol(baseUrl)){
			allurl = String.format("%s%s", "https://api.app-service.example/system/index.php", baseUrl);
		}
		return allurl;
	}

	//get请求
	public void get(String url,Map<String,Object> args,HttpPathMapResp resp){
		startHttp(url, args, null, resp, HTTP_TYPE.HTTP_GET);
	}
	/**
	 * 获取数据
	 * @param context 当前实例属 或 包容当前实例的上下文
	 * @param url 当前请求URL
	 * @param args 请求的参数
	 * @param resp 响应回调函数
	 */
	public void get(Context context,String url,Map<String,Object> args,HttpPathMapResp resp){
		// Starts the loading indicator and remembers the context, so onPostExecute can stop it.
		if(context !=null && (context instanceof ProcessBarIntf)){
			((ProcessBarIntf)context).startLoading();
			this.processShowIn = context;
		}
		get(url, args, resp);
	}
	//post请求
	public void post(String url,Map<String,Object> args,HttpPathMapResp resp){
		startHttp(url, args, null, resp, HTTP_TYPE.HTTP_POST);
	}
	public void post(boolean upFile, String imageName,Context mContext,String url,Map<String,Object> args,HttpPathMapResp resp){
		// For uploads, a non-cancelable horizontal dialog titled with imageName is shown;
		// onProgressUpdate fills it, and onPostExecute dismisses it.
		if(upFile){
			pd = new ProgressDialog(mContext);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(imageName);
			pd.setCancelable(false);
			pd.show();
		}

		startHttp(url, args, null ,resp, HTTP_TYPE.HTTP_POST);
	}
	/**
	 * 提交数据
	 * @param context 当前实例属 或 包容当前实例的上下文
	 * @param url 当前请求URL
	 * @param args 请求的参数
	 * @param resp 响应回调函数
	 */
    public void post(Context context, String url, Map<String, Object> args,HttpPathMapResp resp) {
    	// Same as the GET overload, but it starts the submit indicator.
    	if(context !=null && (context instanceof ProcessBarIntf)){
			((ProcessBarIntf)context).startSubmit();
			this.processShowIn = context;
		}
    	post(url, args, resp);
    }
	
    /**
     * 启动Http请求
     * @param url 当前请求URL
     * @param args 请求的参数
     * @param ower 请求所属对象
     * @param resp 响应回调函数
     * @param type 请求类型
     */
	private void startHttp(String url,Map<String,Object> args,Object ower,final HttpPathMapResp resp,HTTP_TYPE type){
		/**
		 * 构建新的bundleArgs
		 */
		if(args == null){
			// A null map is treated as no arguments.
			args = new HashMap<String, Object>();
		}
		// Cleared first, so keys from an earlier request on this instance are not sent again.
		baseArgs.clear();
		baseArgs.putAll(args);
		
		this.baseUrl = url;
		this.respAct = resp;
		this.type = type;
		BackRunThread brt = new BackRunThread();
		brt.execute("");
	}
	
	/**
	 * 检查网络是否链接
	 * @param c
	 * @return
	 */
	private boolean isConnectInternet(Context c) {
		// False when no network is active or the active one is unavailable.
		WeakReference<ConnectivityManager> conManager = new WeakReference<ConnectivityManager>(
				(ConnectivityManager) c
						.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo networkInfo = conManager.get().getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}
	
	
	/**
	 * 平台枚举
	 *
	 */
	public enum PLATFORM {
		JAVA,
		PHP
	}
	
	/**
	 * 请求方式枚举
	 *
	 */
	public enum HTTP_TYPE {
		HTTP_POST,
		HTTP_GET
	}
	
	
	public static  String encode(String encode){
		String s="";
		try {
			// Any failure, including a null input, yields "".
			s= URLEncoder.encode(encode,"UTF-8");
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * 检查URL是否带有http协议
	 * @param _url
	 * @return
	 */
	public static boolean isHttpProtocol(String _url){
		if(_url.startsWith("http://")||_url.startsWith("https://")){
			return true;
		}
		return false;
	}
	/**
	 * Inner class, so it reads the request fields of its HttpKit. doInBackground runs off the main
	 * thread; onPostExecute and onProgressUpdate run on it.
	 */
	private class BackRunThread extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String backStr = null;
			try {
				//当前网络不通
				if(!isConnectInternet(AppConfig.getStaticContext())){
					throw new NetworkErrorException();
				}
				if(type == HTTP_TYPE.HTTP_GET){
					
					// GET puts the arguments in the URL; POST uses baseUrl() alone and sends them
					// as multipart parts.
					HttpGet httpGet = new HttpGet(contactUrl());  

					HttpResponse response = httpClient.execute(httpGet);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 请求和响应都成功了
						HttpEntity entity = response.getEntity();
						backStr = EntityUtils.toString(entity, HTTP.UTF_8);
					} else {
						// the unread reply is consumed, so its pooled connection is released
						EntityUtils.consume(response.getEntity());
						backStr = "请求发生异常!";
					}
				} else if(type == HTTP_TYPE.HTTP_POST){
					CustomMultiPartEntity multiPartEntity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener(){  
                        public void transferred(long num) {
                        	// E.g. 512 of 2048 bytes sent gives 25. totalSize is already set,
                        	// because bytes are only written during execute.
                        	publishProgress((int) ((num / (float) totalSize) * 100));
                        }  
                    });
					Set<Entry<String, Object>> set = baseArgs.entrySet();
					for(Entry<String, Object> e:set){
						// HttpFile values go as file parts, other values as UTF-8 text, and nulls
						// as empty text parts.
						if (e.getValue() instanceof HttpFile) {
							HttpFile tmpFile = (HttpFile) e.getValue();
							multiPartEntity.addPart(e.getKey(), tmpFile.getFileBody());
						} else if(e.getValue() != null){
							multiPartEntity.addPart(e.getKey(), new StringBody(e.getValue().toString(),Charset.forName("UTF-8")));
						} else {
							multiPartEntity.addPart(e.getKey(), new StringBody("",Charset.forName("UTF-8")));
						}
					}
					totalSize = multiPartEntity.getContentLength();
					
					HttpPost httpPost = new HttpPost(baseUrl());  
	                httpPost.setEntity(multiPartEntity);  
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 请求和响应都成功了
						HttpEntity entity = response.getEntity();
						// POST returns straight from here; GET falls through to return backStr.
						return EntityUtils.toString(entity, HTTP.UTF_8);
					} else {
						EntityUtils.consume(response.getEntity());
						return "请求发生异常!";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Timeouts give 101, no network gives 102, and any other failure gives 103, each
				// as HttpError JSON.
				if (e instanceof java.net.SocketTimeoutException) {
					backStr = Json.toJson(HttpError.error("101", e));
				} else if (e instanceof ConnectTimeoutException){
					backStr = Json.toJson(HttpError.error("101", e));
				} else if (e instanceof android.accounts.NetworkErrorException){
					backStr = Json.toJson(HttpError.error("102", e));
				} else {
					backStr = Json.toJson(HttpError.error("103", e));
				}
			}
			return backStr;
		}
		
		@Override
		protected void onPostExecute(String result){
			if(pd != null){
				pd.dismiss();
			}
			try {
				if(processShowIn != null && (processShowIn instanceof ProcessBarIntf)){
					((ProcessBarIntf)processShowIn).stopLoadAndHide();
				}
			} catch (Exception e) {
				System.out.println("隐藏掉对应的进度跳异常："+e.getMessage());
			}
			// The text goes in as the response; the message comes from the entry for code 201.
			if(result == null){
				respAct.fail(HttpError.error("201", "Response Data is Empty"));
				return;
			}
			
			try {
				PathMap comeback = new PathMap(result.trim());
				/**
				 * 没有带状态码，直接封装放入
				 */
				if(!comeback.containsKey("status")){
					comeback.put("status", "200");
				}
				if(comeback.getString("status").equals("200")){
					respAct.success(comeback);
				} else {
					if(comeback.getString("status", "0").equals("200")){
						respAct.success(comeback);
					} else {
						// A non-200 status becomes code 210, carrying the reply's message (empty
						// if absent) and the raw text as response.
						respAct.fail(HttpError.error("210", comeback.getString("message",""), result));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Text that cannot be parsed becomes code 203.
				respAct.fail(HttpError.error("203", e));
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Only an upload started with upFile has a dialog to update.
			if(pd != null){
				pd.setProgress(progress[0]);
			}
		}
	}
}
