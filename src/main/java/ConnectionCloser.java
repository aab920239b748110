/**
 * 在新线程中关闭旧的连接(close会等到挂起的请求返回)
 */
public final class ConnectionCloser implements Runnable {
	/**
	 * Set only by the constructor; run closes it.
	 */
	private HttpClient client = null;

	public ConnectionCloser(HttpClient client) {
		this.client = client;
	}

	public final void run() {
		client.close();
	}
}
