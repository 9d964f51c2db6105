/*
 * Holds one discovery post: author, text, shared link, like and comment counts. fromJson maps the
 * server keys onto these fields and derives pubTime from releaseTime through DateUtil. type,
 * userId and hasRead are not taken from JSON but are carried through the parcel. The parcel order
 * in writeToParcel and CREATOR must stay identical.
 */
package com.alrelia.todaychina.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alrelia.todaychina.util.DateUtil;

import org.json.JSONObject;

public class Topic implements Parcelable, JsonParser {

    public String userName;
    public String content;
    public String linkTitle;
    public String linkUrl;
    public String avatarUrl;
    public String pubTime;
    public long releaseTime;
    public String topicId;
    public String linkImageUrl;
    public String userId;
    public int likeNum;
    public int commentNum;
    public int type;
    public boolean hasVote;
    public boolean hasRead;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeString(content);
        dest.writeString(linkTitle);
        dest.writeString(linkUrl);
        dest.writeString(avatarUrl);
        dest.writeString(pubTime);
        dest.writeLong(releaseTime);
        dest.writeString(topicId);
        dest.writeString(linkImageUrl);
        dest.writeString(userId);
        dest.writeInt(likeNum);
        dest.writeInt(commentNum);

        dest.writeInt(type);
        // Parcel has no boolean writer here, so each flag travels as the int 1 or 0.
        dest.writeInt(hasVote ? 1 : 0);
        dest.writeInt(hasRead ? 1 : 0);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; Android requires this field to be
     * named CREATOR.
     */
    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel source) {
            Topic topic = new Topic();
            topic.userName = source.readString();
            topic.content = source.readString();
            topic.linkTitle = source.readString();
            topic.linkUrl = source.readString();
            topic.avatarUrl = source.readString();
            topic.pubTime = source.readString();
            topic.releaseTime = source.readLong();
            topic.topicId = source.readString();
            topic.linkImageUrl = source.readString();
            topic.userId = source.readString();
            topic.likeNum = source.readInt();
            topic.commentNum = source.readInt();

            topic.type = source.readInt();
            // Any non-zero int reads back as true, matching the 1 written for true.
            topic.hasVote = source.readInt() == 0 ? false : true;
            topic.hasRead = source.readInt() == 0 ? false : true;

            return topic;
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    /**
     * Required keys use get*, so the first missing one aborts the parse and leaves the later
     * fields unset.
     */
    @Override
    public void fromJson(JSONObject jsonObject) {
        try {
            userName = jsonObject.getString("author_nickname");
            content = jsonObject.getString("introduction");
            linkTitle = jsonObject.getString("title");
            linkUrl = jsonObject.getString("shared_link");
            avatarUrl = jsonObject.getString("author_picurl");
            topicId = jsonObject.getString("id");
            releaseTime = jsonObject.getLong("release_time");
            // releaseTime is treated as epoch milliseconds. It is rendered as "yyyy/MM/dd HH:mm"
            // in the default time zone, for example "2020/03/07 14:05".
            pubTime = DateUtil.toDiscoveryTimeString(releaseTime);
            likeNum = jsonObject.getInt("like_amount");
            commentNum = jsonObject.getInt("comment_amount");

            // A missing like flag reads as not liked.
            hasVote = jsonObject.optBoolean("haslike");
            // A missing icon, a JSON null or the text "null" is mapped to an empty URL.
            if (jsonObject.isNull("icon_url") || jsonObject.getString("icon_url").equals("null"))
                linkImageUrl = "";
            else{
                // Reached only when the key exists and holds real text.
                linkImageUrl = jsonObject.getString("icon_url");
            }
        } catch (Exception e) {
            // Catches any exception, including one thrown while formatting the time, so the object
            // may be left half filled.
            e.printStackTrace();
        }
    }
}
