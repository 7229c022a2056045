package ba;

import java.util.List;

import y9.PickedImage;
import y9.SectionListener;

/**
 * The image picker's screen, as ImagePickerPresenter drives it.
 */
public interface SearchFragment {
    void setLoading(boolean loading);

    void showImages(List<PickedImage> images, List<SectionListener> sections);

    void showEmptyState();

    void showError(Throwable throwable);

    void addCapturedImages(List<PickedImage> images);

    void selectCapturedImage(List<PickedImage> images);
}
