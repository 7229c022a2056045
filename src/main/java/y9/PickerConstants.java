/*
 * Carries the three per-launch picker options between screens as a Parcelable, while every other
 * getter returns a constant that is never written to the parcel. writeToParcel and CREATOR must
 * keep the same order: the text, then single choice, then camera, with each boolean stored as an
 * int.
 */
package y9;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of the image picker screens: the upload button's text, single or multiple choice and
 * whether the camera button is offered. Colours and titles are the picker's fixed look.
 */
public class PickerConstants implements Parcelable {
    private final String uploadButtonText;
    private final boolean singleChoice;
    private final boolean cameraEnabled;

    public PickerConstants(String uploadButtonText, boolean singleChoice, boolean cameraEnabled) {
        this.uploadButtonText = uploadButtonText;
        this.singleChoice = singleChoice;
        this.cameraEnabled = cameraEnabled;
    }

    public String getUploadButtonText() {
        return uploadButtonText;
    }

    public boolean isSingleChoice() {
        return singleChoice;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public int getBackgroundColor() {
        // The colour string is parsed again on each call.
        return Color.parseColor("#3F51B5");
    }

    public int getTextColor() {
        return Color.WHITE;
    }

    public int getIconColor() {
        return Color.WHITE;
    }

    /**
     * Mirrors singleChoice, so a single-choice picker is the one that reports a single title.
     */
    public boolean hasSingleTitle() {
        return singleChoice;
    }

    public String getSingleTitle() {
        return "Выберите фото";
    }

    public String getMultiTitle() {
        return "Выберите фотографии";
    }

    public String getDoneText() {
        return "Готово";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uploadButtonText);
        // Booleans are written as 1 or 0, and the reader takes only 1 as true.
        dest.writeInt(singleChoice ? 1 : 0);
        dest.writeInt(cameraEnabled ? 1 : 0);
    }

    public static final Creator<PickerConstants> CREATOR = new Creator<PickerConstants>() {
        @Override
        public PickerConstants createFromParcel(Parcel source) {
            // Java evaluates arguments from left to right, so the two readInt calls yield
            // singleChoice and then cameraEnabled, matching the write order.
            return new PickerConstants(source.readString(), source.readInt() == 1, source.readInt() == 1);
        }

        @Override
        public PickerConstants[] newArray(int size) {
            return new PickerConstants[size];
        }
    };
}
