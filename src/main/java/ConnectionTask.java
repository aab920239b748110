/**
 * 在新线程中关闭旧的连接(close会等到挂起的请求返回)
 */
public final class ConnectionTask implements Runnable {
	private HttpClient client = null;

	public ConnectionTask(HttpClient client) {
		this.client = client;
	}

	public final void run() {
		client.close();
	}
}
