/*
 * Serializable data holder for a user's name, email, id, permission and avatar URL.
 */
package com.zalsatec.model.comment;

import java.io.Serializable;

public class Member implements Serializable {
    public String userName;
    public String email;
    public int userId;
    public int permission;
    public String avatarUrl;
}
