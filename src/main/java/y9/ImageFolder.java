package y9;

import java.util.ArrayList;

/**
 * One folder of device images, as the picker lists them in folder mode.
 */
public class ImageFolder {
    public final String name;
    public final ArrayList<PickedImage> images = new ArrayList<>();

    public ImageFolder(String name) {
        this.name = name;
    }
}
