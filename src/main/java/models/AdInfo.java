/*
 * Carries one ad's texts, package and tracking fields between components as a Parcelable. Every
 * field defaults to an empty string. The parcel constructor reads the fields back in exactly the
 * order writeToParcel writes them, so adding or moving a field means changing both in step.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

public class AdInfo implements Parcelable {

    public String title = "";
    public String company = "";
    public String description = "";
    public String rating = "";
    public String downloads = "";
    public String icon = "";
    public String packageName = "";
    public String theme = "";
    public String userId = "";
    public String countryCode = "";
    public String type = "";

    public AdInfo() {
    }

    /**
     * Protected so that other code goes through CREATOR. A field written as null is read back as
     * null, despite the empty defaults.
     */
    protected AdInfo(Parcel in) {
        title = in.readString();
        company = in.readString();
        description = in.readString();
        rating = in.readString();
        downloads = in.readString();
        icon = in.readString();
        packageName = in.readString();
        theme = in.readString();
        userId = in.readString();
        countryCode = in.readString();
        type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(company);
        dest.writeString(description);
        dest.writeString(rating);
        dest.writeString(downloads);
        dest.writeString(icon);
        dest.writeString(packageName);
        dest.writeString(theme);
        dest.writeString(userId);
        dest.writeString(countryCode);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild the object when unparceling.
     */
    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
