package com.rendador.util;

import java.util.ArrayList;

/**
 * The pages shown in one web panel, newest last, so back can return to the page before.
 */
public class UrlHistory {

    public static class UrlHistoryItem {
        public final String url;
        public String content;

        public UrlHistoryItem(String url, String content) {
            this.url = url;
            this.content = content;
        }
    }

    private final String name;
    private final ArrayList<UrlHistoryItem> items = new ArrayList<UrlHistoryItem>();

    /**
     * @param name the panel's name, for toString
     */
    public UrlHistory(String name) {
        this.name = name;
    }

    /**
     * A page with the same url as the current one replaces its content (a reload); any other url
     * becomes the new current page.
     */
    public synchronized void addOrUpdate(String url, String content) {
        UrlHistoryItem current = getCurrent();
        if (current != null && current.url != null && current.url.equals(url)) {
            current.content = content;
        } else {
            items.add(new UrlHistoryItem(url, content));
        }
    }

    /**
     * The newest page, or null when the history is empty.
     */
    public synchronized UrlHistoryItem getCurrent() {
        int size = items.size();
        return size == 0 ? null : items.get(size - 1);
    }

    /**
     * True when there is a page before the current one.
     */
    public synchronized boolean canGoBack() {
        return items.size() > 1;
    }

    /**
     * Drops the current page, so the one before becomes current; on the first page this leaves
     * the history empty.
     */
    public synchronized void goBack() {
        int size = items.size();
        if (size > 0) {
            items.remove(size - 1);
        }
    }

    public synchronized void clearHistory() {
        items.clear();
    }

    @Override
    public synchronized String toString() {
        return "UrlHistory " + name + ": " + items.size() + " pages";
    }
}
