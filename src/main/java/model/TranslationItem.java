package model;

/**
 * One translated utterance of a talk mode (live on screen, queued for speech, saved in a record),
 * also a message row of the records screens.
 */
public class TranslationItem {
    public long id;
    /** What was said, in fromLang. */
    public String content;
    /** Its translation, in toLang. */
    public String translation;
    public String fromLang;
    public String toLang;
    /** Who spoke: 0 = the other side; 2 = own speech in the live modes, 1 in the pen and saved records. */
    public int direction;
    /** Spoken translation file, or a prompt marker ("1", "3"). */
    public String audioPath;
    public boolean isFinal;
    public boolean isMe;

    // rows read back from a saved record
    public String msgId;
    public double score;
    public int typeId;
    public long key;
    public boolean fromRecord;

    // chat-style rows of the records screens
    public String sessionId;
    public String avatar;
    public String nickname;
    public long timestamp;
    public long createdAt;
    public boolean pending;
    public int state;
    public int progress;
    public int errorCode;
}
