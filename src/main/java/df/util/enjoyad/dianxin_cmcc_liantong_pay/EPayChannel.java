package df.util.enjoyad.dianxin_cmcc_liantong_pay;

/**
 * The pay channel BackupPayActivity.init takes; no caller names one yet.
 */
public enum EPayChannel {
}
