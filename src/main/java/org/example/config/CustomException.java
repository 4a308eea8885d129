/*
 * Checked exception whose message Main shows in error dialogs.
 */
package org.example.config;

public class CustomException extends Exception{
    public CustomException(String message) {super(message);}
}
