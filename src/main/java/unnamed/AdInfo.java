package unnamed;

import org.json.JSONObject;

/**
 * An ad as the host app builds it: the author shown on the shake ad, the extra JSON (its "title"
 * is shown) and the app it offers.
 */
public class AdInfo {
    private String authorIconUrl;
    private String authorNickname;
    private JSONObject extraJson;
    private AppInfo appInfo;

    public String getAuthorIconUrl() {
        return authorIconUrl;
    }

    public void setAuthorIconUrl(String authorIconUrl) {
        this.authorIconUrl = authorIconUrl;
    }

    public String getAuthorNickname() {
        return authorNickname;
    }

    public void setAuthorNickname(String authorNickname) {
        this.authorNickname = authorNickname;
    }

    public JSONObject getExtraJson() {
        return extraJson;
    }

    public void setExtraJson(JSONObject extraJson) {
        this.extraJson = extraJson;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
