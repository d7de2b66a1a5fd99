/*
 * Two-field data holder written under ReportNumber. The field names number and reporterNumber are
 * the stored keys GroupTest checks.
 */
package in.fenlaro.wachatroom.AppUtils;

/** A reported number, stored under ReportNumber with the reporter's own number. */
public class ReportSpamNumber {
    public String number;
    public String reporterNumber;

    public ReportSpamNumber(String number, String reporterNumber) {
        this.number = number;
        this.reporterNumber = reporterNumber;
    }
}
