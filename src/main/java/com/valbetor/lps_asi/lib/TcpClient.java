package com.valbetor.lps_asi.lib;

import android.content.Context;
import android.util.Log;

import com.valbetor.lps_asi.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Thread that connects, sends one message, then passes each line from the server to the listener.
 * It stops when the server closes or stopClient is called.
 */
public class TcpClient extends Thread{
	public static Context context;
	public static String SERVER_IP;
	public static int SERVER_PORT;
	private String message;
	private boolean mRun= false;
	private boolean mSuccess= false;
	private OnMessageReceived mMessageListener= null;
	private PrintWriter mBufferOut;
	private BufferedReader mBufferIn;
	private String mServerMessage;

	public TcpClient(String server_ip, int server_port, Context context, String message, OnMessageReceived listener){
		// The address fields are static, so each new client overwrites them for every instance.
		SERVER_IP= server_ip;
		SERVER_PORT= server_port;
		TcpClient.context= context;
		this.message= message;
		mMessageListener= listener;
	}

	public void sendMessage(final String message){
		Runnable runnable= new Runnable(){
			@Override
			public void run(){
				// Runs on its own thread because Android forbids network I/O on the main thread.
				// The message is dropped if not yet connected.
				if(mBufferOut!=null){
					Log.d(TcpClient.context.getString(R.string.tag), "Sending: " + message);
					mBufferOut.println(message);
					mBufferOut.flush();
				}
			}
		};
		Thread thread= new Thread(runnable);
		thread.start();
	}

	public void stopClient(){
		mRun= false;

		if(mBufferOut!=null){
			mBufferOut.flush();
			// Closing the socket's output stream also closes the socket, which unblocks readLine
			// in run.
			mBufferOut.close();
		}
		mMessageListener= null;
		mBufferIn= null;
		mBufferOut= null;
		mServerMessage= null;
	}

	@Override
	public void run(){
		mRun= true;
		try{
			// resolve the server address
			InetAddress.getByName(SERVER_IP);

			Log.d(context.getString(R.string.tag), String.format("C: Connecting to %s:%d...", SERVER_IP, SERVER_PORT));

			// create a socket to make the connection with the server
			Socket socket= new Socket();
			// Connect timeout is 10000 ms. With no read timeout set, readLine blocks until data
			// arrives, the server closes, or stopClient is called.
			socket.connect(new InetSocketAddress(SERVER_IP, SERVER_PORT), 10000);

			try{

				// send the message to the server
				mBufferOut= new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				Log.d(context.getString(R.string.tag), "Sending: " + message);
				mBufferOut.println(message);
				mBufferOut.flush();

				// receive the message which the server sends back
				mBufferIn= new BufferedReader(new InputStreamReader(socket.getInputStream()));
				//in this while the client listens for the messages sent by the server
				while(mRun){
					// mRun is only checked after readLine returns.
					mServerMessage= mBufferIn.readLine();
					if(mServerMessage==null){
						// connection closed by the server
						break;
					}
					if(mMessageListener!=null){
						mMessageListener.messageReceived(mServerMessage);
					}
				}

				Log.d(context.getString(R.string.tag), "S: Received Message: '" + mServerMessage + "'");
				// Also set when the server closes the connection; it stays false after any error.
				mSuccess= true;
			}catch(Exception e){
				Log.e(context.getString(R.string.tag), "S: Error", e);
				// stopClient has dropped the listener, and closing the stream ends the read here
				if(mMessageListener!=null){
					mMessageListener.messageReceived("ERROR");
				}
			}finally{
				//the socket must be closed. It is not possible to reconnect to this socket
				// after it is closed, which means a new socket instance has to be created.
				socket.close();
			}
		}catch(Exception e){
			Log.e(context.getString(R.string.tag), "C: Error", e);
			// "ERROR" is the only failure signal, and it cannot be told apart from a server line
			// with the same text.
			if(mMessageListener!=null){
				mMessageListener.messageReceived("ERROR");
			}
		}
	}

	public boolean isSuccess(){
		return mSuccess;
	}

	// Callback for lines received from the server
	public interface OnMessageReceived{
		void messageReceived(String message);
	}
}
