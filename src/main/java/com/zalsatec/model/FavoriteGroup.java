/*
 * A plain group record holding an id, a name and a file count, with getters and setters.
 */
package com.zalsatec.model;

import java.io.Serializable;

/** A group of favorites and how many files it holds. */
public class FavoriteGroup implements Serializable {
    private int id;
    private String name;
    private int amount;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * getQuantity returns the value stored by setAmount; name stays null until it is set.
     */
    public int getQuantity() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
}
