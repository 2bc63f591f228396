/*
 * The states a payment reports to its caller and callback.
 */
package df.util.enjoyad.dianxin_cmcc_liantong_pay;

public enum EPayStatus {
	E_INIT, E_PAYING, E_SUCCESS, E_FAIL, E_CANCEL, E_PARAME_ERROR, E_HAVE_PAID
}
