/*
 * Plain holder for a linked, typed rectangle on a numbered page.
 */
package com.valrelia.community.foundation.model;

public class ContentAnnotation{
    public Float left;
    public Float top;
    public Float width;
    public Float height;
    public String link;
    public String type;
    public int pageno;
}
