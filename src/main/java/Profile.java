/*
 * Reads the six string fields with readUTF in the order url, userId, email, imsi, model,
 * timestamp, and toBytes writes them in that same order, so its bytes read back into an equal
 * Profile. Any fields a record lacks keep their defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 玩家资料：每个字段依次writeUTF，服务器的应答与保存的记录格式相同
 */
public final class Profile {
	/** 服务器地址 scheme://host[:port]/path */
	public String url = "";
	public String userId = "";
	public String email = "";
	public String imsi = "";
	public String model = "";
	public String timestamp = "0";

	/**
	 * Empty data fails on the first readUTF and leaves every default, as happens with
	 * Session.loadProfile's empty array.
	 */
	public Profile(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			url = in.readUTF();
			userId = in.readUTF();
			email = in.readUTF();
			imsi = in.readUTF();
			model = in.readUTF();
			timestamp = in.readUTF();
		} catch (IOException e) {
			// 末尾的字段可以省略(服务器不发imsi与timestamp)，保留默认值
		}
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(url);
			out.writeUTF(userId);
			out.writeUTF(email);
			out.writeUTF(imsi);
			out.writeUTF(model);
			out.writeUTF(timestamp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}
}
