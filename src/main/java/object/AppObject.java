/*
 * Holds one installed app's facts as public fields, with display strings for version, size and
 * dates next to the raw size and time values. Every string defaults to empty.
 */
package object;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One installed app as the lists show it. The icon is not serializable, so it stays behind when the
 * object is passed to another screen.
 */
public class AppObject implements Serializable {

    public String name = "";
    public String packageName = "";
    public String versionName = "";
    public String sizeText = "";
    public String sourceDir = "";
    public String installDate = "";
    public String updateDate = "";
    public boolean updateAvailable;
    public long size;
    public long installTime;
    public long updateTime;
    public transient Drawable icon;

    public Drawable getIcon() {
        return icon;
    }
}
