package com.libwork.libcommon.data.model;

/** An entry of the user's own vault: the text as question, the link as answer. */
public class VaultItem {
    /**
     * The database assigns this id, and removal goes by it.
     */
    public long id;
    public String question;
    public String answer;
}
