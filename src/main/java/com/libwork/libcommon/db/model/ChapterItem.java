package com.libwork.libcommon.db.model;

/**
 * One content item. content is a web URL, a marked video id or a page of HTML; liked and favorite
 * hold "true" or "false".
 */
public class ChapterItem {
    public long id;
    public long categoryId;
    public String question;
    public String answer;
    public String content;
    /**
     * Strings, to match the text columns; compare with "true", not as booleans.
     */
    public String liked = "false";
    public int likes;
    public String favorite = "false";
}
