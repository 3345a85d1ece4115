/*
 * Empty interface: implementing it adds the type but no methods to implement.
 */
package com.zalsatec.model.listener2;

public interface BaseListener {
}
