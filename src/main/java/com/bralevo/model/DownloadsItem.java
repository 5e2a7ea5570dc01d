/*
 * Models a downloads entry as a DictItem whose inherited title is the given label.
 */
package com.bralevo.model;

public class DownloadsItem extends DictItem{
    public DownloadsItem(String labelString) {
        title = labelString;
    }
}
