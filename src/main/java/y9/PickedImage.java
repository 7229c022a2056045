package y9;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One image picked from the device: its media id, file name and file path. It arrives at
 * ImagePickerPhotoViewActivity as a Serializable extra and leaves as a Parcelable list.
 */
public class PickedImage implements Parcelable, Serializable {
    private final long id;
    private final String name;
    private final String path;

    public PickedImage(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
    }

    public static final Creator<PickedImage> CREATOR = new Creator<PickedImage>() {
        @Override
        public PickedImage createFromParcel(Parcel source) {
            return new PickedImage(source.readLong(), source.readString(), source.readString());
        }

        @Override
        public PickedImage[] newArray(int size) {
            return new PickedImage[size];
        }
    };
}
