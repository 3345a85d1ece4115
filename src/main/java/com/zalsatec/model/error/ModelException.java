/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package com.zalsatec.model.error;

public class ModelException extends Exception {
    public ModelException(String paramString) {
        super(paramString);
    }
}
