/*
 * Describes a CMS video by id and slug and builds its playback URL. The two static helpers look up
 * a video through SSCmsDAO under a fixed configuration key and return that video's URL, or null
 * when no video comes back.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.utils.SSUtils;

public class SSVideo {
    private int idVideo = 0; //integer
    private String slug = ""; //string

    /**
     * Returns the int field boxed; the setter unboxes its argument, so passing null throws
     * NullPointerException.
     */
    public Integer getIdVideo() {
        return idVideo;
    }

    public void setIdVideo(Integer idVideo) {
        this.idVideo = idVideo;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }


    public static String bestConnexionVideoForSize(Context context) {
        String idPortrait = "_APP_AUTH_PORTRAIT_VIDEO_ID_";
        SSVideo video = SSCmsDAO.video(context, idPortrait);
        if (video != null){
            return video.url(context);
        }
        return null;
    }

    public static String bestWelcomeVideoForSize(Context context) {
        String idPortrait = "_APP_LAUNCH_PORTRAIT_VIDEO_ID_";
        SSVideo video = SSCmsDAO.video(context, idPortrait);
        if (video != null){
            return video.url(context);
        }
        return null;
    }

    /**
     * Every call requests the same 720p standard MP4 export: slug "intro" gives base +
     * "/USER/video/exports/intro.720p.standard.mp4". An empty slug still yields a URL ending in
     * "/.720p.standard.mp4".
     */
    public String url(Context context) {
        String urlString = SSUtils.getSSAppBaseImageUrl(context);
        // le nom de la ressource
        urlString = urlString + "/USER/video/exports/";
        urlString = urlString + this.slug;
        urlString = urlString + ".720p";
        urlString = urlString + ".standard";
        // l'extension
        urlString = urlString + ".mp4";

        return urlString;
    }

}
