package model;

/**
 * A message of a chat, or a day header row of its history.
 */
public class ChatMessage {
    public int id;
    /** The row form (0..11): text, sticker, photo, voice, header ... as the message list draws it. */
    public int type;
    /** 0 sending, 1 sent, 2 read, 3 refused, 4 delivered, 5 error. */
    public int status;
    /** Unix time in seconds. */
    public int date;
    /** The day label of a header row. */
    public String dateHeader;
    public String timeText;
    public String body;
    public int profileId;
    public int edited;
    public int replyId;
    public int replyFrom;
    public String replyBody;
    public byte[] imageData;

    public ChatMessage() {
    }

    public ChatMessage(ChatMessage other) {
        id = other.id;
        type = other.type;
        status = other.status;
        date = other.date;
        dateHeader = other.dateHeader;
        timeText = other.timeText;
        body = other.body;
        profileId = other.profileId;
        edited = other.edited;
        replyId = other.replyId;
        replyFrom = other.replyFrom;
        replyBody = other.replyBody;
        imageData = other.imageData;
    }
}
