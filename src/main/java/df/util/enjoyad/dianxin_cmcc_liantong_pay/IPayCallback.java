/*
 * Receives a payment's outcome, with the failing or final status where one applies.
 */
package df.util.enjoyad.dianxin_cmcc_liantong_pay;

/**
 * A closing pay screen calls onSuccess, onFail or onCancel by the billing answer, then onFinish.
 */
public interface IPayCallback {
	void onSuccess(String payName);

	void onFail(EPayStatus status, String payName);

	void onCancel(String payName);

	void onFinish(EPayStatus status, String payName);
}
