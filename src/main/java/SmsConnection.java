/*
 * An empty close lets callers close it like any Connection.
 */
import javax.microedition.io.Connection;

/**
 * "sms"地址所用的连接，没有可关闭的资源
 */
public final class SmsConnection implements Connection {
	public void close() {
	}
}
