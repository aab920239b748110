/**
 * 网络连接监视线程。
 * 如果HttpClient的responseState为异常(2)或者超过设置的连接时间限制，
 * 初始连接会重新建立一个连接，否则回调失败。
 */

public final class ConnectionWatcher implements Runnable {

	private DataFetcher fetcher = null;
	private HttpClient client = null;
	/** 网络请求结果的回调，结果可能是成功也可能是失败 */
	private ResultCallback callback = null;
	/** 联网时间超时限制 */
	private int timeout = 10000;
	/** 是否为初始连接 */
	private boolean initial = false;

    /**
     * Used for the first connection: it marks the watcher as initial, so an error or timeout
     * starts one retry instead of calling onFailure.
     */
    public ConnectionWatcher(DataFetcher downloader, HttpClient httpConnect, ResultCallback callback, int timeout) {
        this.client = httpConnect;
        this.fetcher = downloader;
        this.callback = callback;
        this.timeout = timeout;
        this.initial = true;
    }

	/**
	 * Builds the watcher for the retry connection; initial is always false here, so a second error
	 * or timeout ends in onFailure.
	 */
	private ConnectionWatcher(DataFetcher downloader, HttpClient httpConnect, ResultCallback callback, int timeout,
					  boolean initial) {
		this.client = httpConnect;
		this.fetcher = downloader;
		this.callback = callback;
		this.timeout = timeout;
		this.initial = false;
	}

	public final void run() {
		if (client == null || fetcher == null) {
			return;
		}
		// Start of the timeout window; elapsed time is read from the same clock, so with
		// DataFetcher's limit of 15000 the retry starts once more than 15000 units pass.
		long lBegin = TankCanvas.nowIfActive();
		// 响应成功(1)之前一直监视；出现异常(2)或超时则处理
		while (client.responseState != 1) {
			long lCurrent = TankCanvas.nowIfActive();
			if (client.responseState == 2 || ((lCurrent - lBegin) > timeout)) {

				// 交给新线程处理旧的连接
				ConnectionCloser connectionCloser = new ConnectionCloser(client);
				(new Thread(connectionCloser)).start();

				if (initial) {
					// 如果是初始连接，就重新启动一个连接
					client = new HttpClient();
                    ConnectionWatcher connectThread = new ConnectionWatcher(fetcher, client, callback,
                            timeout, false);
                    (new Thread(connectThread)).start();
                    // The retry runs on this watcher thread with mode 0 (direct connection) and
                    // attempt 2, so downloadData also reports an exception itself.
                    fetcher.downloadData(client, 0, 2);
					return;
				} else {
					// 如果不是初始连接的话
					callback.onFailure();
					return;
				}
			}

			// Polls every 200 ms; an interrupted sleep is only printed and polling goes on.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
