import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone's billing service, which this project can't have. It asks nothing and
 * grants nothing: every purchase answers 10 (not paid). Only a test sets answer to 9 (paid).
 */
public final class PayService {
	static byte answer = 10;

	public static byte pay(MIDlet midlet, Displayable screen, byte type, String product, String indexFile, String textFile) {
		return answer;
	}
}
