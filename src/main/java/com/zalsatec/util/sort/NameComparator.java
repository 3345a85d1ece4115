/*
 * Sorts FileEntry objects by name using case-sensitive String.compareTo; as a raw Comparator, any
 * other argument type throws ClassCastException.
 */
package com.zalsatec.util.sort;

import com.zalsatec.model.FileEntry;

import java.util.Comparator;

public class NameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareByName((FileEntry) o1, (FileEntry) o2);
    }

    public int compareByName(FileEntry file1, FileEntry file2) {
        return file1.getName().compareTo(file2.getName());
    }

}
