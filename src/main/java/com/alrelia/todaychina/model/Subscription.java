/*
 * Holds one subscription, filled from a JSON object and passed between Android components as a
 * Parcelable. fromJson reads the required keys with get*, which throw on a missing key, and the
 * dates and unread count with opt*, which fall back to 0. writeToParcel and CREATOR must write and
 * read the fields in exactly the same order, or each value after the first mismatch lands in the
 * wrong field.
 */
package com.alrelia.todaychina.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Parcelable, JsonParser{

    public String name;
    public String remark;
    public String rowCol;
    public String coorString;
    public double x, y;
    public String res;
    public long newestDate;//最新日期
    public long oldestDate;//最早日期
    public long createTime;
    public long updateTime;//更新日期
    public String id;
    public int type;
    public int zoom;
    public int status;
    public int notReadNum;

    @Override
    public void fromJson(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("name");
            remark = jsonObject.getString("remark");
            rowCol = jsonObject.getString("rowCol");
            coorString = jsonObject.getString("coorString");
            x = jsonObject.getDouble("x");
            y = jsonObject.getDouble("y");
            // The raw value may carry extra text. The checks below keep only the first listed
            // figure it contains, so "400m" becomes "400", and a value matching none of them is
            // kept unchanged.
            res = jsonObject.getString("res");
            // normalize the resolution to its bare value
            if(res.contains("400")) res = "400";
            else if(res.contains("1600")) res = "1600";
            else if (res.contains("200")) res = "200";
            else if (res.contains("100")) res = "100";
            else if (res.contains("80"))  res = "80";

            // optLong yields 0 when the key is absent, so a missing date reads as 0 rather than
            // aborting the parse.
            newestDate = jsonObject.optLong("newestDate");//最新日期
            oldestDate = jsonObject.optLong("oldestDate");//最早日期
            createTime = jsonObject.optLong("createTime");
            updateTime = jsonObject.optLong("updatestime");//更新日期
            // The stored update time is the later of the creation time and the newest date. For
            // example, createTime 1000 and newestDate 5000 give 5000, and when both are missing
            // the result is 0.
            updateTime = Math.max(createTime, newestDate);
            id = jsonObject.getString("id");
            type = jsonObject.getInt("type");
            zoom = jsonObject.getInt("zoom");
            status = jsonObject.getInt("status");
            // The unread count comes from the "newsNumber" key and is 0 when that key is absent.
            notReadNum = jsonObject.optInt("newsNumber");

        } catch (JSONException e) {
            // A failure leaves the fields before the failing key set and every field after it at
            // its previous value.
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and primitives.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract that createFromParcel reads back field by field.
        dest.writeString( name );
        dest.writeString( remark );
        dest.writeString( rowCol );
        dest.writeString( coorString );
        dest.writeDouble( x );
        dest.writeDouble( y );
        dest.writeString( res );
        dest.writeLong( newestDate );
        dest.writeLong( oldestDate );
        dest.writeLong( createTime );
        dest.writeLong( updateTime );
        dest.writeString( id );
        // zoom, status and type are written in this order, which differs from their declaration
        // order; the reader follows the same order.
        dest.writeInt( zoom );
        dest.writeInt( status );
        dest.writeInt( type );
        dest.writeInt( notReadNum );
    }

    /**
     * Android rebuilds parcelled instances through this static field, which must be named CREATOR.
     */
    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel( Parcel source ) {
            Subscription sub = new Subscription();
            sub.name = source.readString();
            sub.remark = source.readString();
            sub.rowCol = source.readString();
            sub.coorString = source.readString();
            sub.x = source.readDouble();
            sub.y = source.readDouble();
            sub.res = source.readString();
            sub.newestDate = source.readLong();
            sub.oldestDate = source.readLong();
            sub.createTime = source.readLong();
            sub.updateTime = source.readLong();
            sub.id = source.readString();
            sub.zoom = source.readInt();
            sub.status = source.readInt();
            sub.type = source.readInt();
            sub.notReadNum = source.readInt();

            return sub;
        }

        @Override
        public Subscription[] newArray( int size ) {
            // Used by the framework to unparcel typed arrays; the slots start out null.
            return new Subscription[size];
        }
    };
}
