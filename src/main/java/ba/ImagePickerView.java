/*
 * Screen updates for the image picker: loading state, loaded images grouped with folder sections,
 * empty and error states, and newly captured images to add or select.
 */
package ba;

import java.util.List;

import y9.PickedImage;
import y9.ImageFolder;

/**
 * The image picker's screen, as ImagePickerPresenter drives it.
 */
public interface ImagePickerView {
    void setLoading(boolean loading);

    void showImages(List<PickedImage> images, List<ImageFolder> sections);

    void showEmptyState();

    void showError(Throwable throwable);

    void addCapturedImages(List<PickedImage> images);

    void selectCapturedImage(List<PickedImage> images);
}
