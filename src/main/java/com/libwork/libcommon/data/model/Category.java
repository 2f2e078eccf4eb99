package com.libwork.libcommon.data.model;

/** A category of the content tree; the root categories have parentId 0. */
public class Category {
    public long id;
    public long parentId;
    public String title;
    public String imageUrl;
    /**
     * Lower weights are listed first, and equal weights fall back to id order.
     */
    public int sortWeight;
    public String content;
}
