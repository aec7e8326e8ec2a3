package Galrolio.App.Android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantLock;

public class GalrolioApp extends Activity
{
	// Button "Exit"
	private Button Exit;
	// Button "Mode"
	private Button Mode; 
	// Button "Camera"
	private Button Camera;
	// Button "Alarm"
	private Button Alarm;
	// ImageView that will show the images in it.
	public ImageView image;
	
	// The thread that receives and shows the images.
	private StreamingThread streamingThread;
	private ProgressDialog dialog;
	// To prevent the streamingthread and the main application thread from running code concurrently.
	public ReentrantLock lock;
	
	// Our server's fixed IP address and fixed port number 
	private static String 		MyLiveGuardAppServerIP 				= "203.0.113.10";
	private static int 			MyLiveGuardAppPort		 			= 30553;
	// Socket to communicate with LiveGuard Application Server.
	private Socket 				clientSocket 						= null;
	private DataOutputStream 	dataOutputStream					= null;
	private InputStream 		inputStream							= null;
	// Sign out detection
	public ReentrantLock		threadChecksSignOutlock;			// To prevent the streamingthread from accessing signedOut and manipulating it at the same time.
	public boolean				signedOut 							= false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Load our app layout.
		setContentView(R.layout.camview);
		// Create locks
		CreateLocks();
		// Sign-in and the buttons talk to the server on this thread, so let it use the network.
		StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder( StrictMode.getThreadPolicy() ).permitNetwork().build() );
		// The Intent may name another server address with the extra "ServerIP".
		if( getIntent().hasExtra("ServerIP") ) MyLiveGuardAppServerIP = getIntent().getStringExtra("ServerIP");
		// Keep window's orientation fixed
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		// ImageView
		image = (ImageView) findViewById(R.id.imageView1);
		// 'Exit' button. It calls "SignOutButtonClicked()" and closes the app.
		Exit = (Button)findViewById(R.id.button1);
		Exit.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override 
			public void onClick(View v) 
			{ 
				SignOutButtonClicked();
				finish();
			} 
		});
		// 'Mode' button. It calls "ModeButtonClicked()"
		Mode = (Button)findViewById(R.id.button2);
		Mode.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override 
			public void onClick(View v) 
			{ 
				ModeButtonClicked();
			} 
		});
		// 'Camera' button. It calls "CameraButtonClicked()"
		Camera = (Button)findViewById(R.id.button3);
		Camera.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override 
			public void onClick(View v) 
			{ 
				CameraButtonClicked();
			} 
		});
		// 'Alarm' button. It calls "SendAlarmButtonClicked()"
		Alarm = (Button)findViewById(R.id.button4);
		Alarm.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override 
			public void onClick(View v) 
			{ 
				SendAlarmButtonClicked();
			} 
		});
		// First thing to do after launching the application is to open a popup that will ask for the PIN
		showPopUp();
	}
	
	@Override
	protected void onDestroy()
	{
		// Going away while signed in and no Exit or error has closed the socket: sign out, which also stops the streaming thread.
		if( streamingThread != null && !clientSocket.isClosed() ) SignOutButtonClicked();
		super.onDestroy();
	}
	
	private void showPopUp() 
	{
	    AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
	    helpBuilder.setMessage("Please enter your PIN");
	    // Only OK or Cancel close the popup: without a PIN there is no connection for the buttons.
	    helpBuilder.setCancelable(false);
	    // Set up the input
	    final EditText input = new EditText(this);
	    input.setInputType(InputType.TYPE_CLASS_NUMBER);
	    input.setSingleLine();
	    input.setText("");
	    helpBuilder.setView(input);
	 
	    // Set up the buttons
	    helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	// We only send the PIN to the server if the user entered something.
	        	if(input.getText().length() > 0)
	        	{
		        	SignInButtonClicked(input.getText().toString());
		        	Log.v("Get", "PIN entered");
	        	}
	        	else
	        	{
	        		Toast.makeText(GalrolioApp.this, "Please enter a value", Toast.LENGTH_LONG).show();
	        		showPopUp();
	        	}
	        }
	    });
	    helpBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            // Do nothing but close the dialog and finish the application.
	            finish();
	        }
	    });
	    
	    // Remember, create doesn't show the dialog
	    final AlertDialog helpDialog = helpBuilder.create();
	    helpDialog.show();
	    
	}
	
	private void SignOutButtonClicked()
	{
		// Flag will make streamingthread exit silently when it detects that a signout has happened.
		threadChecksSignOutlock.lock();
		signedOut = true;
		threadChecksSignOutlock.unlock();
		// Send 'Exit' (Sign Out) request to LiveGuard
		lock.lock();	
		if( !WritePacket(dataOutputStream, "SIGN-OUT") )
		{
			CloseTcpClientSocket();
			lock.unlock();
			Log.v("Galrolio", "Sign Out Error 1.");
        	Toast.makeText(GalrolioApp.this, "Sign Out Error 1", Toast.LENGTH_LONG).show();	
		}
		else
		{
			String reply = ReadPacket(inputStream);
			CloseTcpClientSocket();
			lock.unlock();
			if( reply.contentEquals("NONE") )
			{
				Log.v("Galrolio", "Sign Out Error 2.");
	        	Toast.makeText(GalrolioApp.this, "Sign Out Error 2", Toast.LENGTH_LONG).show();	
			}
			
			else if( reply.contentEquals("BYE") )
			{
				Log.v("Galrolio", "You have signed out.");
				Toast.makeText(GalrolioApp.this, "You have signed out", Toast.LENGTH_LONG).show();
			}
			else
			{
				Log.v("Galrolio", "Reply length: " + String.valueOf(reply.length()));
				Log.v("Galrolio", "Sign Out Unknown Error.");
	        	Toast.makeText(GalrolioApp.this, "Sign Out Unknown Error", Toast.LENGTH_LONG).show();	
			}
		}
	}
	
	private void ModeButtonClicked()
	{
		Mode = (Button)findViewById(R.id.button2);
		// Kept to be shown again if the server does not change the mode.
		String previousMode = Mode.getText().toString();
		// If it was live mode, make it intrusion mode, and vice versa.
		if( "Go Live".contentEquals( Mode.getText() ) ) 
		{
			Mode.setText( "View Intrusion" );
		}
		else
		{
			Mode.setText( "Go Live" );
		}
		lock.lock();
		// Write input to the server.
		if( !WritePacket(dataOutputStream, "MODE") )
		{
			CloseTcpClientSocket();
			lock.unlock();
			Log.v("Galrolio", "Mode Error 1.");
        	Toast.makeText(GalrolioApp.this, "Mode Error 1", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			String reply = ReadPacket(inputStream);
			if( reply.contentEquals("NONE") ) 
			{
				CloseTcpClientSocket();
				lock.unlock();
				Log.v("Galrolio", "Sign Out Error 2.");
	        	Toast.makeText(GalrolioApp.this, "Sign Out Error 2", Toast.LENGTH_LONG).show();
				finish();
			}
			else if( reply.contentEquals("NACK") )
			{
				Mode.setText( previousMode );
				lock.unlock();
				Log.v("Galrolio", "Could not change mode.");
	        	Toast.makeText(GalrolioApp.this, "Could not change mode", Toast.LENGTH_LONG).show();
			}
			
			else if( reply.contentEquals("NOT-READY-0CAM") )
			{
				Mode.setText( previousMode );
				lock.unlock();
				Log.v("Galrolio", "There are no active cameras.");
	        	Toast.makeText(GalrolioApp.this, "There are no active cameras", Toast.LENGTH_LONG).show();
			}
			else if( reply.contentEquals("ACK") )
			{
				lock.unlock();
				Log.v("Galrolio", "Mode changed.");
	        	Toast.makeText(GalrolioApp.this, "Mode changed", Toast.LENGTH_LONG).show();		
			}
			else
			{
				CloseTcpClientSocket();
				lock.unlock();
				Log.v("Galrolio", "Mode Unknown Error.");
	        	Toast.makeText(GalrolioApp.this, "Mode Unknown Error", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	private void CameraButtonClicked()
	{
		lock.lock();
		// Write input to the server.
		if( !WritePacket(dataOutputStream, "CAM") )
		{
			CloseTcpClientSocket();
			lock.unlock();
			Log.v("Galrolio", "Camera Error 1.");
        	Toast.makeText(GalrolioApp.this, "Camera Error 1", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			String reply = ReadPacket(inputStream);
			if( reply.contentEquals("NONE") ) 
			{
				CloseTcpClientSocket();
				lock.unlock();
				Log.v("Galrolio", "Camera Error 2.");
	        	Toast.makeText(GalrolioApp.this, "Camera Error 2", Toast.LENGTH_LONG).show();
				finish();
			}
			else if( reply.contentEquals("NACK") )
			{
				lock.unlock();
				Log.v("Galrolio", "Could not change camera.");
	        	Toast.makeText(GalrolioApp.this, "Could not change camera", Toast.LENGTH_LONG).show();
			}
			
			else if( reply.contentEquals("NOT-READY-0CAM") )
			{
				lock.unlock();
				Log.v("Galrolio", "There are no active cameras.");
	        	Toast.makeText(GalrolioApp.this, "There are no active cameras", Toast.LENGTH_LONG).show();
			}
			else if( reply.contentEquals("ACK") )
			{
				lock.unlock();
				Log.v("Galrolio", "Camera changed.");
	        	Toast.makeText(GalrolioApp.this, "Camera changed", Toast.LENGTH_LONG).show();		
			}
			else
			{
				CloseTcpClientSocket();
				lock.unlock();
				Log.v("Galrolio", "Camera Unknown Error.");
	        	Toast.makeText(GalrolioApp.this, "Camera Unknown Error", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	private void SendAlarmButtonClicked()
	{
		lock.lock();
		// Write input to the server.
		if( !WritePacket(dataOutputStream, "CONTACT-IMMIX") )
		{
			CloseTcpClientSocket();
			lock.unlock();
			Log.v("Galrolio", "Immix Error 1.");
        	Toast.makeText(GalrolioApp.this, "Immix Error 1", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			String reply = ReadPacket(inputStream);
			if( reply.contentEquals("NONE") ) 
			{
				CloseTcpClientSocket();
				lock.unlock();
				Log.v("Galrolio", "Immix Error 2.");
	        	Toast.makeText(GalrolioApp.this, "Immix Error 2", Toast.LENGTH_LONG).show();
				finish();
			}
			else if( reply.contentEquals("NACK") )
			{
				lock.unlock();
				Log.v("Galrolio", "Could not send alarm.");
	        	Toast.makeText(GalrolioApp.this, "Could not send alarm", Toast.LENGTH_LONG).show();
			}
			
			else if( reply.contentEquals("NOT-READY-0CAM") )
			{
				lock.unlock();
				Log.v("Galrolio", "There are no active cameras.");
	        	Toast.makeText(GalrolioApp.this, "There are no active cameras", Toast.LENGTH_LONG).show();
			}
			else if( reply.contentEquals("ACK") )
			{
				lock.unlock();
				Log.v("Galrolio", "Alarm sent.");
	        	Toast.makeText(GalrolioApp.this, "Alarm sent", Toast.LENGTH_LONG).show();		
			}
			else
			{
				CloseTcpClientSocket();
				lock.unlock();
				Log.v("Galrolio", "Immix Unknown Error.");
	        	Toast.makeText(GalrolioApp.this, "Immix Unknown Error", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	private void SignInButtonClicked(String PIN)
	{		
		// Sign in request: fixed number followed by the PIN.
		String SignInInfo = "REQ 07700900000" + " " + PIN;
		
		Log.v("Galrolio", "Connecting to server");
		// Connect to server.
		try
		{
			clientSocket = new Socket(MyLiveGuardAppServerIP, MyLiveGuardAppPort);					
		}
		catch (UnknownHostException e)
		{
			Log.v("Galrolio", "Could not connect to server.");
	        Toast.makeText(GalrolioApp.this, "Could not connect to server", Toast.LENGTH_LONG).show();
	        finish();
	        return;
		} 
		catch (IOException e)
		{
			Log.v("Galrolio", "Could not connect to server.");
	        Toast.makeText(GalrolioApp.this, "Could not connect to server", Toast.LENGTH_LONG).show();
	        finish();
	        return;
		}
		
		Log.v("Galrolio", "Socket config");
		 // Configure socket
		try
		{
			clientSocket.setTcpNoDelay(true);
			clientSocket.setSoTimeout(20000);
		}
		catch (SocketException e)
		{
			Log.v("Galrolio", "Connection configuration failed.");
	        Toast.makeText(GalrolioApp.this, "Connection configuration failed", Toast.LENGTH_LONG).show();
	        finish();
	        return;
		}
		
		Log.v("Galrolio", "Creating writer");
		// Create writer
		try 
		{
			dataOutputStream = new DataOutputStream( clientSocket.getOutputStream());
		}
		catch( IOException e ) 
		{
			Log.v("Galrolio", "Could not initialise writer.");
	        Toast.makeText(GalrolioApp.this, "Could not initialise writer", Toast.LENGTH_LONG).show();
	        finish();
	        return;
		}
	
		Log.v("Galrolio", "Creating reader");
		// Create reader
		try 
		{
			inputStream = clientSocket.getInputStream();
		} 
		catch( IOException e ) 
		{
			Log.v("Galrolio", "Could not initialise reader.");
	        Toast.makeText(GalrolioApp.this, "Could not initialise reader", Toast.LENGTH_LONG).show();
	        finish();
	        return;
		}

		Log.v("Galrolio", "Sending request");
		if( !WritePacket( dataOutputStream, SignInInfo ) )
		{
			Log.v("Galrolio", "Could not send Sign In request reader");
	        Toast.makeText(GalrolioApp.this, "Could not send Sign In request reader", Toast.LENGTH_LONG).show();
	        CloseTcpClientSocket();
	        finish();
		}
		else
		{
			// If we get "NONE", no reply could be read from the server.
			// On a wrong PIN the user is asked again; other errors close the application.
			// On "THERE-IS-INTRUSION" or "THERE-IS-NO-INTRUSION" the streaming thread is launched.
			Log.v("Galrolio", "Reading reply");
			String reply = ReadPacket( inputStream );
			Log.v("Galrolio", "FROM SERVER: " + reply);
			if( reply.contentEquals("NONE") )
			{
				Log.v("Galrolio", "Connection to server lost.");
		        Toast.makeText(GalrolioApp.this, "Connection to server lost", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        finish();
			}
			else if( reply.contentEquals("WRONG-NUMBER") )
			{
				Log.v("Galrolio", "Wrong Number.");
		        Toast.makeText(GalrolioApp.this, "Wrong Number", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        finish();
			}
			else if( reply.contentEquals("MANY-RSU") )
			{
				Log.v("Galrolio", "Many RSU.");
		        Toast.makeText(GalrolioApp.this, "Many RSU with same credentials. Case not treated yet.", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        finish();
			}
			else if( reply.contentEquals("WRONG-PIN") )
			{
				Log.v("Galrolio", "Wrong PIN.");
		        Toast.makeText(GalrolioApp.this, "Wrong PIN", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        showPopUp();
			}
			else if( reply.contentEquals("RSU-IP-NOT-FOUND") )
			{
				Log.v("Galrolio", "RSU IP Not found.");
		        Toast.makeText(GalrolioApp.this, "RSU IP Not found", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        finish();
			}
			else if( reply.contentEquals("ERROR 0") )
			{
				Log.v("Galrolio", "RSU in use.");
		        Toast.makeText(GalrolioApp.this, "RSU in use", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        finish();
			}
			else if( reply.contentEquals("ERROR 1") )
			{
				Log.v("Galrolio", "Error1.");
		        Toast.makeText(GalrolioApp.this, "Error 1", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        finish();
			}
			else if( reply.contentEquals("ERROR 2") )
			{
				Log.v("Galrolio", "Error2.");
		        Toast.makeText(GalrolioApp.this, "Error 2", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        finish();
			}
			else if( reply.contentEquals("ERROR 3") )
			{
				Log.v("Galrolio", "Error3.");
		        Toast.makeText(GalrolioApp.this, "Error 3", Toast.LENGTH_LONG).show();
		        CloseTcpClientSocket();
		        finish();
			}			
			else 
			{
		        if( reply.contentEquals("THERE-IS-INTRUSION") ) 
		        {
		        	Log.v("Galrolio", "Receiving Images. Intrusion");
			        Toast.makeText(GalrolioApp.this, "Receiving images... Intrusion", Toast.LENGTH_LONG).show();
			        Mode = (Button)findViewById(R.id.button2);
					Mode.setText( "Go Live" );
		        	Log.v("Galrolio", "Launching thread.");
			        LaunchStreamingThread();
		        }
		        else if( reply.contentEquals("THERE-IS-NO-INTRUSION") ) 
		        {
		        	Log.v("Galrolio", "Receiving images. No Intrusion.");
			        Toast.makeText(GalrolioApp.this, "Receiving images... No Intrusion", Toast.LENGTH_LONG).show();
			        Mode = (Button)findViewById(R.id.button2);
					Mode.setText( "View Intrusion");
					Mode.setEnabled( false );
					Alarm = (Button)findViewById(R.id.button4);
					Alarm.setEnabled( false );
		        	Log.v("Galrolio", "Launching thread.");
			        LaunchStreamingThread();
		        }
		        else
		        {
		        	Log.v("Galrolio", "Unexpected Error while signing in.");
			        Toast.makeText(GalrolioApp.this, "Unexpected Error while signing in", Toast.LENGTH_LONG).show();
			        CloseTcpClientSocket();
			        finish();
			        return;
		        }
	        	Log.v("Galrolio", "Exiting Sign In.");
			}
		}
	}
	
	private void CreateLocks()
	{
		lock = new ReentrantLock();
		threadChecksSignOutlock = new ReentrantLock();
	}
		
	private boolean WritePacket( DataOutputStream writer, String request )
	{
		// return false if we fail to send the request.
		boolean retValue;
		try 
		{
			writer.write(request.getBytes());
			writer.flush();
			retValue = true;
		} 
		catch( IOException e ) 
		{
			Log.v("Galrolio", "IO exception while writing");
			retValue = false;
		}
		return retValue;
	}
	
	private String ReadPacket( InputStream reader )
	{
		// Reads at most the size of the buffer; anything beyond is cut. Returns "NONE" if nothing was read.
		String retValue;
		byte tempRcvBuffer[] = new byte[1000];
		int numOfBytesread = 0;
		try 
		{
			numOfBytesread = reader.read( tempRcvBuffer, 0, tempRcvBuffer.length );
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
			Log.v("Galrolio", "IO exception while reading");
		}
		catch( IndexOutOfBoundsException e )
		{
			Log.v("Galrolio", "Index out of bound exception while reading");
		}
		if( numOfBytesread > 0 )
		{
			retValue = new String( tempRcvBuffer, 0, numOfBytesread );
			Log.v("Galrolio", "Number of bytes positive");
		}
		else
		{
			retValue = "NONE";
			Log.v("Galrolio", "Number of bytes negative");
		}
		return retValue;
	}
	
	private	void CloseTcpClientSocket()
	{
		// Closes the socket only.
		try
		{
			clientSocket.close();
		}
		catch( IOException e )
		{
			
		}
	}
	
	private void LaunchStreamingThread()
	{
		streamingThread = new StreamingThread( this, clientSocket, dataOutputStream, inputStream );
		streamingThread.start();
	}
}
