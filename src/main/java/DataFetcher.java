/*
 * Downloads the player's profile over HTTP and stores it in Session. run() creates an HttpClient,
 * starts a ConnectionWatcher thread on it with a 15000 limit, then calls downloadData with mode 1
 * and attempt 1 on its own thread. The watcher and downloadData share the client's responseState.
 * On an error or timeout the watcher may close the client and call downloadData again with a new
 * client, mode 0 and attempt 2. Every result is reported through the ResultCallback.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Session中的所有数据是从Server端下载，然后传递给DataFetcher并用DataFetcher来把下载的数据解析为
 * 游戏Session数据结构，最终转换为系统可读的类对象。
 */
public final class DataFetcher implements Runnable {
	private ResultCallback callback = null;
	private int responseCode;

    public DataFetcher(ResultCallback callback) {
        this.callback = callback;
    }

    public final void run() {
		HttpClient client = new HttpClient();

		ConnectionWatcher connectThread = new ConnectionWatcher(this, client, callback, 15000);
		(new Thread(connectThread)).start();

		downloadData(client, 1, 1);
	}

	/**
	 * 下载玩家数据，并把之请求到的玩家数据解析为Session数据结构
	 */
	public final void downloadData(HttpClient connection, int mode, int attempt) {
		ByteArrayOutputStream data = null;
		try {
			String url = Session.profile.url;
			// Reset first, so the catch block sees 0 when requestUrl throws before any response
			// code arrives.
			responseCode = 0;
			responseCode = connection.requestUrl(url, mode);
			DataInputStream inputStream = connection.inputStream;
			if ((responseCode == 200) && (inputStream != null)) {
				byte[] buffer = new byte[512];
				int recLength = 0;
				data = new ByteArrayOutputStream();
				while ((recLength = inputStream.read(buffer)) > 0) {
					data.write(buffer, 0, recLength);
				}
				Profile profile = new Profile(data.toByteArray());
				// The imsi is taken from the stored profile, not from the downloaded data, before
				// the merged profile is saved and made current.
				Session.loadProfile();
				profile.imsi = Session.profile.imsi;
				profile.timestamp = String.valueOf(TankCanvas.nowIfActive());
				Session.saveProfile(profile.toBytes());
				Session.profile = profile;
				callback.onSuccess();
			} else {
				callback.onFailure();
			}
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
			// 标记连接异常
			connection.responseState = 2;
			// Failure is reported here on the retry, or when a 200 was already received; by then
			// responseState had been set to 1, so the watcher may have stopped polling. Otherwise
			// state 2 lets a polling watcher handle it.
			if ((attempt == 2) || (responseCode == 200)) {
				callback.onFailure();
			}
		} finally {
			if (data != null)
				try {
					data.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
	}
}
