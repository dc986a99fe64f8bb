/*
 * Describes one subscribable feed source with its own metadata and the news items attached to it,
 * held as RestModel.RssNews entries.
 */
package com.melberex.finance.m1010.data;

import com.melberex.finance.network2.RestModel;

import java.io.Serializable;
import java.util.List;

public class RssList implements Serializable {
    public String oid;
    public String name;
    public String introduce;
    public String logo;
    public String status;
    public String pid;
    public String read;
    public int orderType;
    public String timestamp;
    public String rss;
    public List<RestModel.RssNews> news;
}
