package z9;

import java.util.List;

import y9.PickedImage;

/**
 * Receives the images a camera capture produced.
 */
public interface ResultCallback {
    void onResult(List<PickedImage> images);
}
