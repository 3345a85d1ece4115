/*
 * Holds only an id and a name; the name starts empty and the id at 0.
 */
package com.zalsatec.model;

import java.io.Serializable;

/** The data center chosen for a new folder. */
public class DataCenterInfo implements Serializable {
    public int id;
    public String name = "";
}
