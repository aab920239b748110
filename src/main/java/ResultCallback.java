/**
 * 网络请求结果的回调，结果可能是成功也可能是失败
 */
public interface ResultCallback {
	/**
	 * Called when the request succeeds.
	 */
	void onSuccess();

	/**
	 * Called when it fails.
	 */
	void onFailure();
}
