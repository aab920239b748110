import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HttpClient.java Http客户端类
 * HttpClient负责创建HttpConnection，收集发送数据以及接受服务的返回数据。
 */
public final class HttpClient {
	private HttpConnection connection = null;
	public DataInputStream inputStream = null;
	private DataOutputStream outputStream = null;
	/** 0：处理中，1：已响应，2：异常 */
	public int responseState = 0;

	private static int maxRetries = 2;

	private static String serverUrl = "http://10.0.0.172/";

	/**
	 * 以POST方式向服务器端发送请求
	 * 
	 * @param path
	 *            ：请求路径
	 * @param host
	 *            ：主机
	 * @param mode
	 *            ：0为直接连接，否则经代理连接
	 * @return ：服务器返回的ResponseCode
	 */
	private synchronized int sendRequest(String path, String host, int mode) throws IOException {
		int result = 0;
		// The joined key only supplies the byte length sent as a request property; the body itself
		// is the five writeUTF fields.
		String key = new StringBuffer(String.valueOf(Session.profile.userId)).append(Session.profile.email).append(Session.deviceKey).append(Session.profile.imsi).append(Session.profile.model).toString();
		// At most two attempts. If neither returns the header, the last response code is returned
		// and no new input stream is opened.
		for (int i = 0; i < maxRetries; i++) {
			// Each attempt first closes the streams and connection of the previous one.
			close();

			if (mode == 0) {
				String uri = new StringBuffer("http://").append(host).append("/").append(path).toString();
				boolean timeouts = false;
				int accessMode = Connector.READ_WRITE;
				SmsConnection smsConnection = new SmsConnection();
				Connection target;
				if (uri.startsWith("sms")) {
					target = smsConnection;
				} else {
					target = Connector.open(uri, accessMode, timeouts);
				}

				connection = (HttpConnection) target;
			} else {
				String uri = new StringBuffer(Session.setting("Server-Url", serverUrl)).append(path).toString();
				// In this mode Connector.open is asked to throw timeout exceptions; the direct
				// branch passes false.
				boolean timeouts = true;
				int accessMode = Connector.READ_WRITE;
				SmsConnection smsConnection = new SmsConnection();
				Connection target;
				if (uri.startsWith("sms")) {
					target = smsConnection;
				} else {
					target = Connector.open(uri, accessMode, timeouts);
				}

				connection = (HttpConnection) target;
				connection.setRequestProperty("X-Online-Host", host);
			}

			StringBuffer content = new StringBuffer("");
			content.append(key);
			String r = content.toString();
			byte[] requestedContent = null;
			requestedContent = r.getBytes("UTF-8");
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("Content-Leng", String.valueOf(requestedContent.length));

			outputStream = connection.openDataOutputStream();
			outputStream.writeUTF(Session.profile.userId);
			outputStream.writeUTF(Session.profile.email);
			outputStream.writeUTF(Session.deviceKey);
			outputStream.writeUTF(Session.profile.imsi);
			outputStream.writeUTF(Session.profile.model);
			result = connection.getResponseCode();
			String h = connection.getHeaderField(Session.hostHeader);
			// Set as soon as any response code arrives, whatever its value.
			responseState = 1;
			if ((h != null) && (h.trim().length() > 0)) {
				inputStream = connection.openDataInputStream();
				break;
			}
		}
		return result;
	}

	/**
	 * 发出请求给服务器，并取得服务器的Response
	 * 
	 * @param url
	 *            ：URL
	 * @param mode
	 * @return ：服务器返回的ResponseCode
	 */
	public synchronized int requestUrl(String url, int mode) throws IOException {
		int schemeEnd = url.indexOf("//");
		int pathStart = url.indexOf("/", schemeEnd + 2);
		String host = url.substring(schemeEnd + 2, pathStart);
		String uri = url.substring(pathStart + 1);
		return sendRequest(uri, host, mode);
	}

	/**
	 * 关闭打开的IO流与连接
	 */
	public synchronized void close()  { 
		// Each close failure is printed and the remaining resources are still closed; the
		// connection field is always cleared.
		if (inputStream != null)
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (outputStream != null)
			try {
				outputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		if (connection != null) {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				connection = null;
			}
		}
	}
}
