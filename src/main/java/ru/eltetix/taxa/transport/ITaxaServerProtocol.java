package ru.eltetix.taxa.transport;

import java.util.List;

import ru.eltetix.taxa.domain.IncomingMessage;
import ru.eltetix.taxa.domain.MobileObjectState;
import ru.eltetix.taxa.domain.OrderAcceptance;
import ru.eltetix.taxa.domain.Parking;
import ru.eltetix.taxa.location.LocationData;

/**
 * Интерфейс TAXA протокола
 */
public interface ITaxaServerProtocol<TMessage extends IMessage> extends IServerProtocol {
    /**
     * Login id for the requests this protocol builds.
     */
    void setLoginId(short loginId);


    /////////// ЗАПРОСЫ НА СЕРВЕР ///////////////
    TMessage createRegistrationRequest(String password);
    TMessage createCancelRegistrationRequest();
    TMessage createParkingDistributionRequest();
    TMessage createParkingRegistrationRequest(byte parkingId);
    /**
     * Builds a state-change request from the vehicle state, position, GPS-on flag,
     * ignore-coordinates flag and the finished order's sum.
     */
    TMessage createChangeStateRequest(MobileObjectState state, LocationData location, boolean gpsIsOn, boolean ignoreCoordinates, double summ);
    TMessage createNavigationMessage();
    TMessage createLastOrderRequest();
    /**
     * Answers the order orderId with the given acceptance.
     */
    TMessage createOrderAcceptRequest(int orderId, OrderAcceptance acceptance);
    TMessage createMessageConfirmRequest(int messageId);
    TMessage createOrderConfirmationRequest();
    TMessage createOtherParkingOrdersRequest(byte parkingId);
    /**
     * Text message from the driver to the base.
     */
    TMessage createTextMessageRequest(String text);

    /////////////// ОТВЕТЫ ОТ СЕРВЕРА ////////
    IncomingMessage parseMessageResponse(TMessage response);
    List<Parking> parseParkingsResponse(TMessage response);
    OrderResponse parseOrderResponse(TMessage response);
    MobileObjectState parseRealStateResponse(TMessage response);
    TariffResponse parseTariffResponse(TMessage response);
    List<Parking> parseParkingDistributionResponse(TMessage response);
    /**
     * Converts a raw transport message into the protocol-typed messages that the parse methods
     * take.
     */
    TMessage[] getTypedMessages(IMessage message);
}
