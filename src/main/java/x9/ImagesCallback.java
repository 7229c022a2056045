package x9;

import java.util.List;

import y9.PickedImage;
import y9.ImageFolder;

/**
 * Receives the images the picker's loader found on the device, or the error that stopped it.
 */
public interface ImagesCallback {
    void onImagesLoaded(List<PickedImage> images, List<ImageFolder> sections);

    void onFailed(Throwable throwable);
}
