/*
 * Contract for a message carried either as raw bytes or as text.
 */
package ru.eltetix.taxa.transport;

/**
 * Интерфейс сообщения
 */
public interface IMessage {
    byte[] getBytes();
    void setBytes(byte[] bytes);
    String getText();
    void setText(String text);
}
