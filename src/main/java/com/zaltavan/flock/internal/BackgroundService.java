package com.zaltavan.flock.internal;

import static com.zaltavan.flock.internal.Tools.log;
import static com.zaltavan.flock.internal.Tools.logError;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.zaltavan.flock.api.Flock;
import com.zaltavan.flock.api.FlockEvent;
import com.zaltavan.flock.internal.rtmp.MessageBridgeClient;
import com.zaltavan.flock.internal.rtmp.NetConnStatusListener;
import com.zaltavan.flock.internal.tools.Request;
import com.zaltavan.flock.internal.tools.RequestDecoder;
import com.quanoria.uv.client.License;
import com.quanoria.uv.client.NetConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one TCP socket to the Flock server and, per match, one RTMP NetConnection. Clients bind
 * through mBinder, and events go only to the prioritized callback.
 */
public class BackgroundService extends Service
{
    /** Log tag */
    private final String TAG = "Flock Service";
    
    /** Interface to the FMS events */
    public interface FmsEventListener {
        /**
         * event_id values handled below are 1 players online, 2 and 6 opponent quit, 3 game
         * connection closed, 4 player id, 5 message and 10 turn timer expired. Any other value is
         * ignored.
         */
        public void	onFMSEvent(int event_id, String info);
    }
    
    /** Heartbeat settings */
    private final int HEARTBEAT_MAX_TIMEOUT = 15000;
    /**
     * Incoming messages equal to this string are taken as heartbeats and never forwarded to the
     * activity, so game state with this exact text would be swallowed on the other side.
     */
    private final String HEARTBEAT_MESSAGE = "__ping";
    
    /** Socket stuff */
    private Socket skt;
    private DataInputStream in = null;
    private OutputStream out = null;
    private ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
    
    
    /** Activities callbacks */
    private ArrayList<ITCPServiceCallback> mCallbacks = new ArrayList<ITCPServiceCallback>();
    /**
     * 1-based index into mCallbacks, with 0 when none is registered. sendStatusToActivity reads
     * mCallbacks at prioritizedCallback-1.
     */
    private int prioritizedCallback = 0;
    
    /** Various flags */
    private boolean isConnected = false;
    private boolean isConnecting = false;
    private boolean isConnectedToFms = false;
    private boolean socketThreadRunning = false;
    
    
    /** Match information to ask */
    private MatchInfo mMatchInfos = null;
    
    
    private RequestDecoder rDecoder = new RequestDecoder(); // in charge of decoding 
                                                            // all received (from the flock server)
                                                            // requests into "usable" objects
 
    /** RTMP stuff */
    private NetConnection conn;
    
    
    /** Handler */
    private Handler mHandler = new Handler();
    
    
    /** Opponent infos */
    private Map<String, String> opponentInfos = new HashMap<String, String>(); // username and age of the opponent
    
    /** FMS connection variables */
    private int fmsPlayerId = -1;
    private int fmsPlayersOnline = 0;
    
    
    private FmsEventListener mFmsEventCallback = new FmsEventListener() {
		public void onFMSEvent(int event_id, String info) {
            switch (event_id) {
            	case MessageBridgeClient.EVENT_RECEIVED_MESSAGE_FROM_OPPONENT: // message
	            	String message = info;
	            	
	            	// Each heartbeat pushes the timeout back by HEARTBEAT_MAX_TIMEOUT. If none
	            	// arrives within 15000 ms, heartBeatTimeout reports the opponent as gone.
	            	if (HEARTBEAT_MESSAGE.equals(message)) {
	            		mHandler.removeCallbacks(heartBeatTimeout);
	            		// Reset the heartBeat timer
	            		mHandler.postDelayed(heartBeatTimeout, HEARTBEAT_MAX_TIMEOUT);
	            		
	            	} else {
		                sendStatusToActivity(FlockEvent.NEW_MESSAGE.ordinal(), message);
	            	}
	                break;
                case MessageBridgeClient.EVENT_RECEIVED_PLAYERNUM: // player id
                	// Integer.valueOf throws NumberFormatException if info is not numeric.
                	fmsPlayerId = Integer.valueOf(info);
                	// if opponent is already there
                	if (fmsPlayersOnline == 2) {
                		sendStatusToActivity(FlockEvent.GAME_STARTS.ordinal(), String.valueOf(fmsPlayerId));
                		// Heartbeats every 5000 ms give three chances per 15000 ms timeout window.
                		sendHeartBeats(5000);
                        mHandler.postDelayed(heartBeatTimeout, HEARTBEAT_MAX_TIMEOUT);
                	}
                    break;
                case MessageBridgeClient.EVENT_PEER_CONNECTED: // players online
                	// The reported count gets one added, e.g. info "1" gives 2 players. The count
                	// here only grows, and joinGame resets it to 0.
                	int players = Integer.valueOf(info) + 1;
                    // Update the players online and notify the GUI.
                	if (players > fmsPlayersOnline) {
                		fmsPlayersOnline = players;
                	}
                	
                	if (fmsPlayersOnline == 2 && fmsPlayerId > -1) {
                		sendStatusToActivity(FlockEvent.GAME_STARTS.ordinal(), String.valueOf(fmsPlayerId));
                		sendHeartBeats(5000);
                        mHandler.postDelayed(heartBeatTimeout, HEARTBEAT_MAX_TIMEOUT);
                	}
                    break;
                case MessageBridgeClient.EVENT_PEER_DISCONNECTED: // quit
                	sendStatusToActivity(FlockEvent.OPPONENT_QUIT.ordinal(), info);
                	mHandler.removeCallbacks(heartBeatTimeout);
                    break;
                case MessageBridgeClient.EVENT_FARUSER_DISCONNECTED:
                	sendStatusToActivity(FlockEvent.OPPONENT_QUIT.ordinal(), null);
                	mHandler.removeCallbacks(heartBeatTimeout);
                	break;
                case NetConnStatusListener.EVENT_CONNECTION_CLOSED: // game connection closed
    				sendStatusToActivity(FlockEvent.CONNECTION_GAME_CLOSED.ordinal(), null);
                	mHandler.removeCallbacks(heartBeatTimeout);
                	// Clearing the flag ends the heartbeat chain on its next run and makes
                	// sendGameState, startTurn and endTurn refuse.
                	isConnectedToFms = false;
                	break;
                case MessageBridgeClient.EVENT_TURNEXPIRED: // turn timer expired
                	sendStatusToActivity(FlockEvent.TURN_EXPIRED.ordinal(), null);
                	break;
                default:
                	break;
            }
        }
    };

    
    /** The various things to handle a heartbeat if any is missed */
    private Runnable heartBeatTimeout;
    {
    	// Does nothing unless an FMS connection is flagged as up. The flag itself is left set
    	// here.
    	heartBeatTimeout = new Runnable() {
    		public void run() {
    			if (isConnectedToFms) {
		    		log(TAG, "opponent quit -- heartbeat timeout");
		            conn.close();
		    		sendStatusToActivity(FlockEvent.OPPONENT_QUIT.ordinal(), null);
    			}
    		}
    	};
    }
    
    
    /**
     * Purpose of this binder is to get an instance of this service
     * in order to access to the public functions above.
     */
    private final ITCPService.Stub mBinder = new ITCPService.Stub() {
    	// The returned id equals the new list size, e.g. the third registration gets 3. Returns 0
    	// for null. Ids of later callbacks shift down when an earlier one unregisters.
    	public synchronized int registerCallback(ITCPServiceCallback cb) {
    		if (cb != null) {
    			// Adds to the array..
    			mCallbacks.add(cb);
    			// Sets the new callback as the prioritized one (newly created activities
    			// have a higher priority)
    			prioritizedCallback = mCallbacks.size();
    			
    			// Returns the callback id
    			return prioritizedCallback;
    			// Supposedly the "id" of where in the ArrayList the callback
    			// is (updated when unregister occurs)
    		}
    		
    		return 0;
    	}
    	
    	public synchronized void unregisterCallback(ITCPServiceCallback cb) {
    		log(TAG, "unregister callback");
    		if (cb != null) {
    			// Tries to remove the callback, assuming if succeeds it was the
    			// current "prioritized callback".
    			mCallbacks.remove(cb);
    			// Whatever callback was removed, the last one in the list becomes prioritized. An
    			// empty list stops the service.
    			prioritizedCallback = mCallbacks.size();
    			log(TAG, "cb:" + mCallbacks.size());
    			if (mCallbacks.size() == 0) {
    				stopSelf();
    			} 
    		}
    	}
    	
    	public synchronized boolean prioritizeCallback(int callbackId) throws RemoteException {
    		// Will attempt to prioritize the specified callback and returns true if
    		// it exists in the array
    		if (callbackId < 1 || callbackId > mCallbacks.size()) {
                 return false;
            }
            prioritizedCallback = callbackId;
            return true;
    	}
    	
    	public boolean isConnected() {
    		return isConnected;
    	}
    	
    	public boolean isConnecting() {
    		return isConnecting;
    	}
    	
    	public void connect(String host, int port) {
    		// Ignored while connected or connecting, even with a different host or port.
    		if (!isConnected && !isConnecting) {
    			startConnection(host, port);
    		}
    	}
        
        public void disconnect() {
        	log(TAG, "Flock.disconnect() called");
        	closeConnection();
        }
        
        public boolean sendGameState(String msg) {
        	if (!isConnectedToFms) {
        		logError(TAG, "Not connected to FMS servers, cannot send game message");
        		return false;
        	} else {
        		// The null argument means no result handler is given for the remote call.
        		conn.call("sendToOthers", null, "receiveMessageFromOpponent", msg);
        		return true;
        	}
        }
        
        public boolean sendChatmessage(String msg) {
        	logError(TAG, "Not yet implemented!");
        	return false;
        }
        
        /** Helper function to set all the "big things" at once */
        public void setMatchInfos(String game_id, String username, int gender, int age, int opp_gender, int opp_age_min, int opp_age_max) {
        	// Cleared first, so a null username or a JSON failure leaves no infos from an earlier
        	// call.
        	mMatchInfos = null;
        	
        	if (username != null) {
        		try { 
        			mMatchInfos = new MatchInfo(game_id, username, gender, age, opp_gender, opp_age_min, opp_age_max);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	} else {
        		logError(TAG, "No username specified. Cannot create MatchInfos");
        	}
        }
        
        public String getOpponentInfo(String key) {
        	return opponentInfos.get(key);
        }
        
        /** Purpose of this is to ask for a game */
        public void joinGame() throws RemoteException {
        	try {
	        	if (!isConnected) {
	        		logError(TAG, "Cannot join game before being connected to Flock server");
	        		return;
	            }
        	
	        	if (mMatchInfos == null) {
	        		logError(TAG, "No matchmaking infos set. Cannot connect without");
	        		return;
	        	}

        		// If was still connected to a FMS, we cleanup
	        	if (isConnectedToFms) {
	        		// Any earlier match connection and its heartbeat timeout end here, and the
	        		// counters are reset so GAME_STARTS needs fresh events 4 and 1.
	        		conn.close();
	        		isConnectedToFms = false;
	        		mHandler.removeCallbacks(heartBeatTimeout);
	        	}
        		
	        	// Clean up status
	            fmsPlayerId = -1;
	            fmsPlayersOnline = 0;
                
                // Request to be matched
                sendToSocket(new Request(Flock.REQUEST_MATCHMAKING, mMatchInfos.info));
				
        	} catch (IOException e) {
				e.printStackTrace();
				sendStatusToActivity(FlockEvent.CONNECTION_FLOCK_FAILED.ordinal(), "match request failed [IOException]");
			}
        }
        
        public void cancelJoinGame() {
        	try {
                // Type 11 withdraws the match request.
                sendToSocket(new Request(Flock.REQUEST_CANCEL_MATCHMAKING));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void quitGame() {
    		if (isConnectedToFms) {
                conn.close();
                isConnectedToFms = false;
            }
    		
    		// Only the timeout needs removing, because the heartbeat chain stops itself once
    		// isConnectedToFms is false.
    		mHandler.removeCallbacks(heartBeatTimeout);
        }

        public void startTurn(int timeoutSeconds) {
        	if (!isConnectedToFms) {
        		logError(TAG, "Can't start turn, not yet connected to FMS");
        	} else {
        		Map<String, Integer> m = new HashMap<String, Integer>();
        		m.put("message", timeoutSeconds);
        		conn.call(MessageBridgeClient.MESSAGE_TURNTIMER_START, null, m);
        	}
        }
        
        public void endTurn() {
        	if (!isConnectedToFms) {
        		logError(TAG, "Can't end turn, not connected to FMS");
        	} else {
        		Map<String, Integer> m = new HashMap<String, Integer>();
        		conn.call(MessageBridgeClient.MESSAGE_TURNTIMER_END, null, m);
        	}
        }

		public String getLastUsedFmsInstance() {
			return lastUsedFMSInstance;
		}
    };
    /**
     * Set by connectToRTMP before each connect, and null until the first match response.
     */
    String lastUsedFMSInstance;

    
    
    @Override 
    public void onCreate() {
    	
    }

    @Override
    public void onDestroy() {
    	log(TAG, "Service --> onDestroy");
        closeConnection();
        super.onDestroy();
    }
    
    private void closeConnection() {
        // Cleared first so the reader loop stops at its next byte.
        socketThreadRunning = false;
        mHandler.removeCallbacks(heartBeatTimeout); // Stops any heartbeat
        
    	if (isConnected) {
            try {
            	log(TAG, "closeConnection -- send quit request");
                // The type 2 quit request goes out before the socket closes. Send failures are
                // ignored, and the socket is closed either way.
                sendToSocket(new Request(Flock.REQUEST_QUIT)); // will trigger an exit from our server
            } catch (IOException e) {
            } finally {
                try { skt.close(); } catch (IOException e) { }
            }
    	}
        
        if (isConnectedToFms) {
            conn.close();
            isConnectedToFms = false;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void sendStatusToActivity(int status, String info) {
    	sendStatusToActivity(status, info, -1);
    }
    
    private void sendStatusToActivity(int status, String info, int sender_id) {
        // mBinder's lock keeps the list and the index in step with register and unregister.
        synchronized (mBinder) {
            if (mCallbacks.size() > 0) {
                try {
                	// Only the prioritized callback is told, and the others get nothing.
                	mCallbacks.get(prioritizedCallback-1).statusReceived(status, info, sender_id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /** MAIN FUNCTION FOR SOCKET START CONNECTION. REALLY EVERYTHING BEGINS HERE FOLKS */
    private void startConnection(final String host, final int port) { 
    	log(TAG, "start Connection");
        // Flags are set before the thread starts, so a second connect during the attempt is
        // ignored.
        isConnecting = true;
        isConnected = false;
        
        skt = null;
        in = null;
        out = null;
        
        Thread socketThread = new Thread() {
            public void run() {
                try {
                    // The socket is opened on this thread because the constructor blocks until
                    // connected or failed.
                    skt = new Socket(host, port);
                    in = new DataInputStream(skt.getInputStream());
                    out = skt.getOutputStream();
                    
                    log(TAG, "- connected");

                    isConnected = true;
                    isConnecting = false;
                    socketThreadRunning = true;
                    
                    // send a message to activity to notify connection
                    sendStatusToActivity(FlockEvent.CONNECTION_FLOCK_ESTABLISHED.ordinal(), "Connected to Flock server");
                    
                    while (true) {
                    	// At end of stream readByte throws EOFException, an IOException, so a
                    	// closed socket exits through the catch. A 0xFF byte or a cleared
                    	// socketThreadRunning also ends the loop.
                    	byte in_byte = in.readByte();
                    	if (in_byte != (byte) -1 && socketThreadRunning && in != null) {
                        	// synthesis of the received request
                        	ArrayList<Request> decodedRequests = rDecoder.update(in_byte);
                        	if (decodedRequests != null) {
                        		int max = decodedRequests.size();
                        		for (int i = 0; i < max; i++) {
                        			handleRequest(decodedRequests.get(i));
                        		}
                        	}
                    	} else {
                    		break;
                    	}
                    }
                    
                } catch (UnknownHostException e) {
                	e.printStackTrace();
                	// Reported as a failure only if the connection was never up.
                	// CONNECTION_FLOCK_CLOSED follows in every case.
                	if (!isConnected) sendStatusToActivity(FlockEvent.CONNECTION_FLOCK_FAILED.ordinal(), "connection to server failed [UnknownHostException]");
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isConnected) sendStatusToActivity(FlockEvent.CONNECTION_FLOCK_FAILED.ordinal(), "connection to server failed [IOException]");
                }
                
                log(TAG, "after connection, cleaning up socket");
                in = null;
                out = null;
                socketThreadRunning = false;
                try { if (skt != null) { skt.close(); } } catch (IOException e) { e.printStackTrace(); }
                isConnected = false;
                isConnecting = false;
                
                // Sent on every exit, after the flags are cleared.
                sendStatusToActivity(FlockEvent.CONNECTION_FLOCK_CLOSED.ordinal(), "connection to server closed");
            }
        };
        socketThread.start();
    }
    
    
    /*
     * Purpose of this function:
     * Send a dummy message to the opponent every "delayMillis" milliseconds, as long as
     * the FMS connection is up.
     */
    private void sendHeartBeats(final int delayMillis) {
    	// Each run reschedules itself, giving one heartbeat per delayMillis until isConnectedToFms
    	// is false or a new match has replaced conn. Every call starts its own chain.
    	final NetConnection c = conn;
    	Runnable r = new Runnable() {
			public void run() {
				if (!isConnectedToFms || c != conn) {
					log(TAG, "Stop sending heartbeats");
				} else {
					conn.call("sendToOthers", null, "receiveMessageFromOpponent", HEARTBEAT_MESSAGE);
					sendHeartBeats(delayMillis);
				}
			}
		};
		mHandler.postDelayed(r, delayMillis);
    }
    
    
    /** Handle an incoming request from the Flock server */
    private void handleRequest(Request request) {
        log(TAG, "handleRequest: " + request.type + " -- " + request.payload);
        
        // The reader loop stops after the requests already decoded from the current byte.
        if (request.type == 2) { // Flock: someone quit server
        	socketThreadRunning = false;
        } else if (request.type == 3) { // Flock: social notification
        	// not yet implemented
        } else if (request.type == 10) { // Flock: match response.
        	connectToRTMP(request.payload);
        } else {
        	log(TAG, "Unhandled request. type=" + request.type);
        }
    }
    
    /** Send the given request to the server */
    private boolean sendToSocket(Request request) throws IOException {
        log(TAG, "sendToSocket: " + request.type + " -- " + request.payload);
        if (out != null) {
        	// The buffer is reused, so reset drops the previous request's bytes. Returns false
        	// without throwing when no socket is open.
        	mByteArrayOutputStream.reset();
        	
        	mByteArrayOutputStream.write(request.encode());
        	
            mByteArrayOutputStream.writeTo(out);
            
            if (out != null) {
                out.flush();
            }
            return true;
        }
        return false;
    }
    
    /** Connect to the given rtmp instance and join room id */
    private void connectToRTMP(JSONObject matchResponse) {
    	// Sent before the payload is parsed, so it is reported even when parsing fails.
    	sendStatusToActivity(FlockEvent.OPPONENT_FOUND.ordinal(), "");
		String sharedToken;
		String fmsHost;
		String fmsAppInstId;
		String userId;
		try {
			// Grabs some infos from the ack message
	    	sharedToken = matchResponse.getString("id");
	    	fmsHost = matchResponse.getJSONObject("rtmp").getString("server");
	    	fmsAppInstId = matchResponse.getJSONObject("rtmp").getString("appInstId");
	    	userId = matchResponse.getString("recipient");
	    	
	    	// Here is where I put in the match infos received
	    	opponentInfos.put("username", matchResponse.getString("opp_username"));
	    	opponentInfos.put("age", matchResponse.getString("opp_age"));
	    	
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
    	// For example, server "h" and appInstId "42" give host h with path /MessageBridge/inst_42.
    	String RTMP_URL = "rtmp://" + fmsHost + "/MessageBridge/inst_" + fmsAppInstId;
    	
    	lastUsedFMSInstance = RTMP_URL;
    	
    	log(TAG, "Connecting to RTMP: " + RTMP_URL + " [ " + sharedToken + " / " + userId + "]");
    	
        License.setKey(Settings.JUV_LICENSE_KEY);
        
        // A new NetConnection is made for each match. mFmsEventCallback receives both bridge
        // messages and connection status events.
        conn = new NetConnection();
        conn.client(new MessageBridgeClient(conn, mFmsEventCallback));
        conn.addEventListener(new NetConnStatusListener(mFmsEventCallback));
        conn.configuration().put("swfUrl", Settings.SWF_URL);
        conn.configuration().put("swfHash", Settings.SWF_HASH);
        conn.configuration().put("swfSize", Settings.SWF_SIZE);
        conn.connect(RTMP_URL, sharedToken, userId);
        // Set as soon as connect is called, before any status event confirms the connection.
        isConnectedToFms = true;
    }
}
