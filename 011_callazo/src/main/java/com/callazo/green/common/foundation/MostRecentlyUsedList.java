/*
 * Keeps a list of file paths with the most recently used at index 0, capped at maximumSize when
 * adding unless the cap is 0. Each add, removal or clear notifies the registered
 * MostRecentlyUsedListener observers through an ObservableOverlord. validate drops paths whose
 * files no longer exist.
 */
package com.callazo.green.common.foundation;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MostRecentlyUsedList {
    private int maximumSize;
    private List<String> mostRecentlyUsed = new ArrayList<String>();
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    public static final String ID = "MostRecentlyUsed";

    public MostRecentlyUsedList(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    public void addFile(File file) {
        if (file == null)
            return;
        addFilePath(file.getAbsolutePath());
    }

    public void addFilePath(String path) {
        // Null and empty paths are ignored, and no notification is sent for them.
        if (path == null || "".equalsIgnoreCase(path))
            return;

        // A path already in the list is removed first, so adding it again moves it to the front
        // instead of duplicating it.
        if (mostRecentlyUsed.contains(path))
            mostRecentlyUsed.remove(path);

        // At the cap, the entry at index maximumSize-1 is dropped before the insert. With cap 3
        // and [a,b,c], adding d gives [d,a,b].
        if (mostRecentlyUsed.size() >= maximumSize && maximumSize != 0)
            mostRecentlyUsed.remove(maximumSize - 1);

        mostRecentlyUsed.add(0, path);

        notifyListeners();
    }

    public void removeFilePath(String path) {
        mostRecentlyUsed.remove(path);
        notifyListeners();
    }

    public void validate() {
        boolean changed = false;
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited.
        for (int index = mostRecentlyUsed.size() - 1; index >= 0; index--) {
            String filePath = mostRecentlyUsed.get(index);
            File file = new File(filePath);
            if (!file.exists()) {
                mostRecentlyUsed.remove(index);
                changed = true;
            }
        }

        if (changed)
            notifyListeners();
    }

    public boolean isEmpty() {
        return mostRecentlyUsed.isEmpty();
    }

    public void setMaximumSize(int size) {
        // A size of 0 is ignored; a new size does not trim entries already in the list.
        if (size == 0)
            return;
        maximumSize = size;
    }

    public int getSize() {
        return mostRecentlyUsed.size();
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    public Iterator iterator() {
        return mostRecentlyUsed.iterator();
    }

    public String get(int index) {
        return mostRecentlyUsed.get(index);
    }

    public boolean contains(String path) {
        return mostRecentlyUsed.contains(path);
    }

    public void clearMostRecentlyUsedList() {
        mostRecentlyUsed.clear();
        notifyListeners();
    }

    public void addListener(MostRecentlyUsedListener listener, boolean inEventQueue) {
        observableOverlord.addObserver(listener, inEventQueue);
    }

    public void removeListener(MostRecentlyUsedListener listener) {
        observableOverlord.removeObserver(listener);
    }

    private void notifyListeners() {
        // Each observer is cast to MostRecentlyUsedListener, so only that type should be
        // registered.
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((MostRecentlyUsedListener) observer).mostRecentlyUsedChanged();
            }
        });
    }

    public interface MostRecentlyUsedListener {
        void mostRecentlyUsedChanged();
    }

    public void fileSelected(String filePath) {
        addFilePath(filePath);
    }

}
