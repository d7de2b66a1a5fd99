/*
 * Holder for a new group. The underscored public field names are the stored keys, and the
 * constructor order is name, language, link, info.
 */
package in.fenlaro.wachatroom.AppUtils;

/** A group added by a user, stored under Category/&lt;key&gt;/groups with the keys HomeAdapter reads. */
public class UploadNewGroup {
    public String group_name;
    public String group_language;
    public String group_link;
    public String group_info;

    public UploadNewGroup(String name, String language, String link, String info) {
        group_name = name;
        group_language = language;
        group_link = link;
        group_info = info;
    }
}
