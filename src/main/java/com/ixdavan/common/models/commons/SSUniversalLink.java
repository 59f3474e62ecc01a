package com.ixdavan.common.models.commons;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSUniversalLink {
    private int idUniversalLink = 0;
    private String universalLink = "";
    private String deeplink = "";

    public String matchAndConvert(String urlString) {
        List<String> arrayValuesLink = new ArrayList<>();
        Pattern p = Pattern.compile(this.universalLink);
        Matcher m = p.matcher(urlString);
        while (m.find()) {
            arrayValuesLink.add(m.group(0));
            if (m.groupCount() > 0) arrayValuesLink.add(m.group(1));
        }

        if (arrayValuesLink.size() > 0) {

            String deeplinkResult = "ixdavan://" + deeplink;
            // Starts at 1, so entry 0 (the first whole match) is never substituted.
            for (int i = 1; i < arrayValuesLink.size(); i++) {
                String s = arrayValuesLink.get(i);
                deeplinkResult = deeplinkResult.replace("$" + i, s);
            }
            return deeplinkResult;
        }

        return null;
    }

    public int getIdUniversalLink() {
        return idUniversalLink;
    }

    public void setIdUniversalLink(int idUniversalLink) {
        this.idUniversalLink = idUniversalLink;
    }

    public String getUniversalLink() {
        return universalLink;
    }

    public void setUniversalLink(String universalLink) {
        this.universalLink = universalLink;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }
}
