/*
 * Holds the profile for this run. start loads it once and starts the DataFetcher thread,
 * loadProfile falls back to the Profile-Url app property when no record was saved, and saveProfile
 * replaces the stored record.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 玩家资料，保存在记录集"Profile"中，下次启动时读回
 */
public final class Session {
	public static Profile profile = null;
	public static String deviceKey = "";
	/** 游戏服务器应答必须带的头，网关的中间页没有它 */
	public static String hostHeader = "X-Online-Host";

	/** 标题载入后调用：只在本次运行第一次时读出资料并开线程下载 */
	public static void start(ResultCallback callback) {
		if (profile == null) {
			loadProfile();
			new Thread(new DataFetcher(callback)).start();
		}
	}

	/** 读出保存的资料；没有时按设置新建 */
	public static void loadProfile() {
		DataInputStream in = RmsStore.openInput("Profile");
		byte[] data = new byte[0];
		try {
			if (in != null) {
				// available gives the whole record's size, since the stream is over bytes already
				// in memory.
				data = new byte[in.available()];
				in.readFully(data);
				in.close();
			}
		} catch (IOException e) {
		}
		profile = new Profile(data);
		if (in == null) {
			// 还没有保存过
			profile.url = setting("Profile-Url", "");
		}
	}

	public static void saveProfile(byte[] data) {
		RmsStore.write("Profile", data);
	}

	/** JAD的属性key，没有设置时用def */
	public static String setting(String key, String def) {
		String value = MainMIDlet.readAppProperty(key);
		return value == null ? def : value;
	}
}
