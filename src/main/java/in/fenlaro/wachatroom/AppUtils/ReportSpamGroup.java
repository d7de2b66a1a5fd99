/*
 * Plain data holder. Its public field names become the keys of a ReportSpam record, which
 * GroupTest reads back as groupName, reporterNumber and reason.
 */
package in.fenlaro.wachatroom.AppUtils;

/** A reported group, stored under ReportSpam with the reporter and the reason. */
public class ReportSpamGroup {
    public String groupName;
    public String reporterNumber;
    public String reason;

    public ReportSpamGroup(String groupName, String reporterNumber, String reason) {
        this.groupName = groupName;
        this.reporterNumber = reporterNumber;
        this.reason = reason;
    }
}
