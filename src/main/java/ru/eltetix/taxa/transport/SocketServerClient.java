/*
 * TCP client transport that keeps one socket to a rotating list of server addresses and turns raw
 * reads into message events. The constructor starts two threads. A reader blocks on the socket and
 * hands each received chunk to the MessageReceivedEventListeners. A watcher runs every two
 * seconds: it reconnects lost or silent sockets, requests poll messages after send silence and
 * reports read timeouts. sendMessage writes on the caller's thread and connects first if needed.
 * The socket is replaced only through setSocket, which closes the previous one. Both threads end
 * once the stop flag is set, and nothing restarts them.
 */
package ru.eltetix.taxa.transport;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import ru.eltetix.taxa.utils.Report;

public class SocketServerClient implements IServerTransport, Runnable {
    /**
     * One read returns at most 128*1024 = 131072 bytes, so anything larger is delivered over
     * several messages.
     */
    private static final int BUFFER_LENGTH = 128*1024;
    private String[] mAddresses;
    private int[] mPorts;
    private Socket mSocket;

    private byte[] readBuffer = new byte[BUFFER_LENGTH];
    /**
     * Starts at -1 so that the first getAddressIndex call yields index 0.
     */
    private int lastAccessedAddresIndex = -1;

    /**
     * Milliseconds without a received byte before the watcher drops the socket; zero or negative
     * disables the check.
     */
    private long disconnectTimeout = -1;
    private long lastTimeRead = -1;
    private long lastTimeSend = -1;
    /**
     * True from each new connection until its first byte is read; it drives the 11-second
     * no-response reconnect in checkState.
     */
    private boolean needToConnect = true;
    /**
     * Milliseconds without a send before poll listeners are asked for a message; zero or negative
     * disables it.
     */
    private long pollMessageTimeout = -1;

    /**
     * sendMessage and setSocket both hold this lock, so a socket is never closed or replaced in
     * the middle of a write.
     */
    private Object lock = new Object();
    private Object stopPollingLock = new Object();
    private boolean mStopPolling = false;
    /**
     * A copy-on-write list, because fireMessage iterates it on the reader thread while other
     * threads may register listeners.
     */
    private List<MessageReceivedEventListener> messageListeners = new CopyOnWriteArrayList<MessageReceivedEventListener>();
    private boolean needLog = false;
    private ArrayList<OnConnectListener> connectListeners = new ArrayList<OnConnectListener>();
    private Thread pollingThread;

    /**
     * Throws IllegalArgumentException unless addresses and ports are both non-empty and of equal
     * length; address i is paired with port i. Both timeouts are in milliseconds. The watcher
     * calls checkState as soon as it starts, so a connection attempt may begin before the
     * constructor returns.
     */
    public SocketServerClient(String[] addresses, int[] ports,
                              long disconnectTimeout, long pollingTimeout) {
        if (addresses==null || addresses.length==0)
            throw new IllegalArgumentException("addresses");
        if (ports==null || ports.length==0)
            throw new IllegalArgumentException("ports");
        if(addresses.length!=ports.length)
            throw new IllegalArgumentException("ports and addressed collections has different lengths");
        mAddresses=addresses;
        mPorts=ports;
        this.disconnectTimeout=disconnectTimeout;
        pollMessageTimeout=pollingTimeout;
        // Seeds both timestamps with the current time. Left at -1, the first check would see huge
        // gaps and fire disconnect or poll events at once.
        resetTimeChecks();
        pollingThread = new Thread(this);
        pollingThread.start();
        // поток наблюдения за состоянием соединения
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exceptions are printed and the loop continues, so only the stop flag ends this
                // thread.
                while (true) {
                    try {
                        if (isStopPolling())
                            break;
                        checkState();
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
        if (needLog)
            report = Report.create("Sockets");
    }

    /**
     * Runs after each new connection. It restarts both silence timers and raises needToConnect
     * until the server sends a byte.
     */
    private synchronized void resetTimeChecks() {
        lastTimeRead= lastTimeSend = System.currentTimeMillis();
        setNeedToConnect(true);
    }

    private synchronized void setNeedToConnect(boolean value) {
        needToConnect=value;
    }

    private void checkState() {
        TransportState state = getState();
        // getState never returns Error, so this tries to reconnect whenever no connected socket is
        // held.
        if (state ==TransportState.Disconnected || state == TransportState.Error)
            connect();
        long currentTime = System.currentTimeMillis();
        // A fresh connection that receives nothing within 11000 ms is dropped and retried, which
        // moves on to the next address. The first byte read clears needToConnect, and only
        // resetTimeChecks raises it again.
        if(needToConnect && currentTime - lastTimeRead > 11000) {
            setSocket(null);
            connect();
        }
        // Example: with a 30000 ms timeout and the last send 31000 ms ago, this fires now and
        // again on every two-second check until a send updates lastTimeSend.
        if(pollMessageTimeout >0 && currentTime- lastTimeSend > pollMessageTimeout)
        {
            firePollEvent();
            System.out.println("polling message has been requested");
        }
        System.out.println(String.format("%d %d %d", disconnectTimeout, currentTime - lastTimeRead, currentTime - lastTimeSend));
        // After this drop, the next check sees Disconnected and reconnects. A failed connect does
        // not reset lastTimeRead, so while reconnects keep failing, this fires again on every
        // check.
        if(disconnectTimeout >0 && currentTime- lastTimeRead > disconnectTimeout)
        {
            setSocket(null);
            fireDisconnectedEvent(true);
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                   e.printStackTrace();
                }
                if (isStopPolling()) {
                    return;
                }
                else {
                    if(getState()==TransportState.Connected)
                        readFromSocket();
                    else
                        Thread.sleep(1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Читает доступные байты из сокета и рассылает их слушателям как сообщение.
     * При ошибке ввода-вывода сокет сбрасывается.
     */
    private void readFromSocket() {
        // An error or the end of the stream drops this socket only, not one the watcher has put
        // in its place meanwhile.
        Socket socket = getSocket();
        try {
            InputStream inStream = getSocketInput();
            if (inStream != null) {
                // Read boundaries are not frame boundaries, so one message may hold part of a
                // frame or several frames.
                int readed = inStream.read(readBuffer);
                // A result of 0 fires nothing; -1 (end of stream) is handled as a read error.
                if (readed < 0)
                    throw new EOFException();
                if(readed>=1) {
                    addReadedBytes(readed);
                    // The first byte on a connection cancels the 11-second no-response reconnect.
                    setNeedToConnect(false);
                    System.out.println("Socket: " +  readed + " bytes readed");
                    lastTimeRead = System.currentTimeMillis();
                    ByteArrayInputStream answerStream = new ByteArrayInputStream(readBuffer, 0, readed);
                    // The bytes are copied because the next read overwrites readBuffer while
                    // listeners may still hold this message.
                    byte[] answer = new byte[readed];
                    answerStream.read(answer, 0, readed);
                    // createMessage and fillMessage can be overridden, so a subclass chooses the
                    // message type and how the bytes fill it.
                    IMessage inputMessage = createMessage();
                    fillMessage(inputMessage, answer);
                    fireMessage(inputMessage);
                }
            }
        } catch (IOException e) {
            if (socket == getSocket())
                setSocket(null);
            e.printStackTrace();
        }
    }

    /**
     * Listeners run one after another on the reader thread, so a slow listener delays the next
     * read. A runtime exception skips the remaining listeners and is printed by run.
     */
    private void fireMessage(IMessage message) {
        MessageReceivedEvent evt = new MessageReceivedEvent(this,message);
        Iterator<MessageReceivedEventListener> iterator = messageListeners.iterator();
        while (iterator.hasNext()) {
            MessageReceivedEventListener listener = iterator.next();
            listener.MessageReceived(evt);
        }
    }

    /**
     * Заполнение сообщения полученными байтами
     */
    protected void fillMessage(IMessage message, byte[] answer) {
        message.setBytes(answer);
    }

    /**
     * Synchronized, so the watcher and a sending thread never open sockets at the same time. A
     * held socket that still reports connected is kept, and no connect event fires. Otherwise it
     * tries the next address with a 10000 ms timeout. On success it resets the timers and fires
     * connect listeners on the calling thread. On failure it clears the socket and returns Error.
     */
    private synchronized TransportState connect() {
        TransportState state;
        Socket current = getSocket();
        if (isSocketAvailable(current))
            state= TransportState.Connected;
        else {
            Socket newSocket;
            try {
                SocketAddress addres = getConnectionAddressAsSocketAddr();
                System.out.println(String.format("socket: trying to connect %s", addres.toString()));
                newSocket = new Socket();
                newSocket.connect(addres, 10000);
                newSocket.setKeepAlive(true);
                newSocket.setTcpNoDelay(true);
            } catch (IOException e) {
                e.printStackTrace();
                newSocket = null;
            }
            setSocket(newSocket);
            if (newSocket != null) {
                resetTimeChecks();
                state = TransportState.Connected;
                fireConnectEvent();
            } else
                state = TransportState.Error;
        }
        return state;
    }

    /**
     * Round-robin: with two addresses, successive calls yield 0, 1, 0, 1 and so on. Each
     * new-socket attempt advances the index, whether or not the attempt succeeds.
     */
    private int getAddressIndex() {
        lastAccessedAddresIndex++;
        if(lastAccessedAddresIndex >=mAddresses.length)
            lastAccessedAddresIndex =0;
        return lastAccessedAddresIndex;
    }
    /**
     * Dotted IPv4 strings pass through unchanged. Anything else is resolved through DNS, and if
     * the lookup fails the name is passed on as given.
     */
    private String getConnectionAddressAsIp(int conStrIndex) {
        String address = mAddresses[conStrIndex];
        if(!validateAnIpAddressWithRegularExpression(address)) {
            try {
                InetAddress ipaddress = InetAddress.getByName(address);
                address = ipaddress.getHostAddress();
            } catch (UnknownHostException e) {
            }
        }
        return address;
    }
    private SocketAddress getConnectionAddressAsSocketAddr() {
        int connectionStringIndex = getAddressIndex();
        return new InetSocketAddress(getConnectionAddressAsIp(connectionStringIndex), mPorts[connectionStringIndex]);
    }
    /**
     * matches() requires the whole string to be four dot-separated numbers from 0 to 255, so any
     * part of 256 or more fails. The pattern is compiled again on each call.
     */
    private static boolean validateAnIpAddressWithRegularExpression( String iPaddress ) {
        Pattern IP_PATTERN =  Pattern.compile("\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");
        return IP_PATTERN.matcher( iPaddress ).matches();
    }

    /**
     * isConnected stays true after the peer closes, so a dead connection shows up only when a read
     * or write fails and clears the field.
     */
    protected static final boolean isSocketAvailable(Socket socket) {
        return (socket!=null) && socket.isConnected();
    }

    @Override
    public IMessage createMessage() {
        return new Message();
    }

    /**
     * If needed, it connects on the caller's thread first, which can block for up to the 10000 ms
     * connect timeout. It returns false when the connect fails or the write throws. A socket
     * dropped after the state check gives a null stream, which also fails inside the try. A failed
     * write drops the socket, and the watcher reconnects on a later check.
     */
    @Override
    public boolean sendMessage(IMessage message) {
        boolean result=false;
        if (getState()!= TransportState.Connected) {
            TransportState state = connect();
            if(state!=TransportState.Connected)
                return result;
        }
        boolean exceptionOccured=false;
        synchronized (lock) {
            try {
                OutputStream out = getSocketOutput();
                out.write(message.getBytes());
                out.flush();
                addSendedBytes(message.getBytes().length);
                lastTimeSend = System.currentTimeMillis();
                System.out.println("Socket: outgoing pack sended");
            } catch (IOException e) {
                exceptionOccured = true;
                e.printStackTrace();
            } catch (Exception e) {
                exceptionOccured = true;
                e.printStackTrace();
            }
        }
        if (exceptionOccured)
            setSocket(null);
        else
        result=true;
        return result;
    }

    @Override
    public TransportState getState() {
        TransportState state;
        Socket socket = getSocket();
        if (!isSocketAvailable(socket))
            state=TransportState.Disconnected;
        else
            state=TransportState.Connected;
        return state;
    }

    /**
     * Only MessageReceivedEventListener objects are kept; any other object is ignored without
     * error.
     */
    @Override
    public void RegisterListener(Object object) {
        if (object instanceof MessageReceivedEventListener) {
            messageListeners.add((MessageReceivedEventListener) object);
        }
    }

    /**
     * Closing the old socket also ends a read still blocked on it. Exceptions from shutdown or
     * close are printed, and the new value is stored anyway. Passing null simply drops the
     * connection.
     */
    public void setSocket(Socket socket) {
        synchronized (lock) {
            if(mSocket !=null) {
                try {
                    mSocket.shutdownInput();
                    mSocket.shutdownOutput();
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mSocket = socket;
            if (mSocket==null)
                System.out.println("socket: set to null");
            else
                System.out.println(String.format("socket: set to %s", socket.toString()));
        }
    }

    public Socket getSocket() {
        return mSocket;
    }
    @Override
    public void finalize() {
    }

    /**
     * stopPollingLock guards only the stop flag.
     */
    public void setStopPolling(boolean mStopPolling) {
       // Both loops only read this flag, so setting it back to false does not restart threads that
       // have already exited.
       synchronized (stopPollingLock) {
           this.mStopPolling = mStopPolling;
       }
    }
    public boolean isStopPolling() {
        synchronized (stopPollingLock) {
            return mStopPolling;
        }
    }

    @Override
    public void addConnectHandler(OnConnectListener l) {
        connectListeners.add(l);
    }
    /**
     * Runs on whichever thread called connect: either the watcher or a sender.
     */
    private void fireConnectEvent() {
        for (OnConnectListener listener : connectListeners)
            listener.OnConnect();
    }
    private List<OnDisconnectedListener> disconnectListeners = new ArrayList<OnDisconnectedListener>();
    @Override
    public void addDisconnectedListener(OnDisconnectedListener l) {
        disconnectListeners.add(l);
    }

    private void fireDisconnectedEvent(boolean onError) {
        for (OnDisconnectedListener listener : disconnectListeners) {
            listener.onDisconnected(onError);
        }
    }

    private List<OnPollMessageNeededEventListener> pollingListeners = new ArrayList<OnPollMessageNeededEventListener>();
    @Override
    public void addPollMessageNeededEventListener(OnPollMessageNeededEventListener l) {
        pollingListeners.add(l);
    }

    private void firePollEvent() {
        for (OnPollMessageNeededEventListener listener : pollingListeners) {
            listener.pollMessageNeeded();
        }
    }

    /**
     * Both stream getters return null when no connected socket is held; readFromSocket checks for
     * null, and sendMessage relies on its catch-all.
     */
    public OutputStream getSocketOutput() throws IOException {
        return isSocketAvailable(mSocket)? mSocket.getOutputStream(): null;
    }
    public InputStream getSocketInput() throws IOException {
        return isSocketAvailable(mSocket)? mSocket.getInputStream(): null;
    }
    @Override
    public void disconnect() {
        // The flag is set before the socket is closed, so the loops stop on their next pass
        // instead of reconnecting. The threads are not restarted afterwards, so the instance
        // cannot be reused.
        setStopPolling(true);
        setSocket(null);
        fireDisconnectedEvent(false);
    }

    @Override
    public void resetConnection() {
        // Only drops the socket. The watcher reconnects on its next check, to the next address in
        // the rotation.
        setSocket(null);
    }

    private long _readedBytes=0;
    @Override
    public long getReadBytesCount() {
        return _readedBytes;
    }

    @Override
    public long getSendBytesCount() {
        return _sendedBytes;
    }
    private Report report;
    private Object countersLock = new Object();
    /**
     * The read count grows on the reader thread and the send count on sending threads; both are
     * updated under countersLock.
     */
    private void addReadedBytes(long bytesReaded) {
        synchronized (countersLock) {
            _readedBytes += bytesReaded;
        }
    }


    private long _sendedBytes=0;
    private void addSendedBytes(long bytesSended) {
        synchronized (countersLock) {
            _sendedBytes += bytesSended;
        }
    }

    /**
     * Renders the throwable's printed stack trace as a string. The flushes make sure all of the
     * text reaches the StringWriter.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }
}
