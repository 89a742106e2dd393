package ru.eltetix.taxa.transport;

/**
 * Интерфейс канала транспорта
 */
public interface IServerTransport {
    /**
     * Метод создания инстанса сообщения
     */
    IMessage createMessage();

    /**
     * Функция отправки сообщения серверу
     * @param message сообщение
     * @return результат отправки
     */
    boolean sendMessage(IMessage message);

    /**
     * Функция отключения от сервера
     */
    void disconnect();

    /**
     * Функция сброса гнезда соединения
     */
    void resetConnection();


    /**
     * Метод получения состояния транспортного канала
     * @return состояние
     */
    TransportState getState();

    /**
     * Метод регистрации слушателей
     */
    void RegisterListener(Object object);

    /**
     * The transport notifies these listeners; onDisconnected gets true when the link was lost
     * rather than closed on request.
     */
    void addConnectHandler(OnConnectListener l);

    void addDisconnectedListener(OnDisconnectedListener l);

    void addPollMessageNeededEventListener(OnPollMessageNeededEventListener l);
    /**
     * Running totals of bytes received and sent over the channel.
     */
    long getReadBytesCount();
    long getSendBytesCount();
}
