package model;

/**
 * One sticker: its number (sent in the message) and its drawable.
 */
public class EmojiGroup {
    public int stickerNumber;
    public int drawableRes;

    public EmojiGroup(int stickerNumber, int drawableRes) {
        this.stickerNumber = stickerNumber;
        this.drawableRes = drawableRes;
    }
}
