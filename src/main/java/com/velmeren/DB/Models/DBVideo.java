/*
 * Holds one video entry with its topic, URLs, sort order and local cache state; getYoutubeVideoId
 * derives an id from videoUrl.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id = "_id", name = "DBVideo")
public class DBVideo extends SyncableEntity {
    @Column
    public String videoTopic;

    @Column
    public String videoUrl;

    @Column
    public Integer videoId;

    @Column
    public String thumbnailUrl;

    @Column
    public String imageUrl;

    @Column
    public Integer sortOrder;

    @Column
    public boolean isIpad;

    @Column
    public boolean isImageChanged;

    @Column
    public boolean videoCached;

    @Column
    public String localVideoPath;

    /**
     * Takes the text after the last "v=" if the URL contains one, and otherwise the text after the
     * last "/". For example, "watch?v=abc" gives "abc", while "v=abc&t=5" gives "abc&t=5".
     * Trailing empty pieces are dropped by split, so "x/abc/" gives "abc", and a null URL gives
     * "".
     */
    public String getYoutubeVideoId() {
        if (videoUrl == null) {
            return "";
        }

        String separator = "/";
        if (videoUrl.contains("v=")) {
            separator = "v=";
        }

        String[] videoParts = videoUrl.split(separator);
        if (videoParts.length == 0) {
            return "";
        }

        return videoParts[videoParts.length - 1];
    }
}
