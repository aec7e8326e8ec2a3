package Galrolio.App.Android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

class StreamingThread extends Thread 
{
	// The main activity
	private GalrolioApp camView; 
	// The socket connected to the LiveGuard server.
	private Socket clientSocket;
	// The stream used to send requests to the server.
	private DataOutputStream outputToServer;
	// The stream used to read images from the server.
	private InputStream inputBytesFromServer;
	 
	public StreamingThread( GalrolioApp parent, Socket clientSock, DataOutputStream writer, InputStream reader ) 
	{
		// Copying references to the variables in GalrolioApp to here to make work easier.
		camView = parent;
		clientSocket = clientSock;
		outputToServer = writer;
		inputBytesFromServer = reader;
	}
	   
	@Override 
	public void run() 
	{ 	
		// Wait a bit for the app to start up
		try { this.sleep(1000); } catch( InterruptedException e ) { Log.v("Galrolio", e.toString()); }
		while( true )
		{
			boolean signOutTemp = false;
			// Always check that we are still signed in. If we are not, quit silently.
			camView.threadChecksSignOutlock.lock();
			signOutTemp = camView.signedOut;
			camView.threadChecksSignOutlock.unlock();
			
			if( signOutTemp ) return;
			// 1.. Send
			// Take lock so that no one else will use the socket and we don't access anything concurrently.
			camView.lock.lock();
			// Send ready to server
			if( !WritePacket(outputToServer, "READY" ) )
			{
				// Closes and exit if we do not succeed in sending "ready".
				CloseTcpClientSocket();
				camView.lock.unlock();
				camView.threadChecksSignOutlock.lock();
				signOutTemp = camView.signedOut;
				camView.threadChecksSignOutlock.unlock();
				if( !signOutTemp )
				{
					Log.v("Galrolio", "Error 20: connection to the server lost.");
					ShowMessage("Error 20: connection to the server lost");
				}
				return;
			}
			// 2. Read data
			byte[] byteArrayJpeg = ReadJpegBinaryAndRemoveDelimiter(inputBytesFromServer);
			// 3. Check valid
			if( byteArrayJpeg == null )
			{
				// Closes and exit if we do not succeed in reading the image.
				CloseTcpClientSocket();
				camView.lock.unlock();	
				camView.threadChecksSignOutlock.lock();
				signOutTemp = camView.signedOut;
				camView.threadChecksSignOutlock.unlock();
				if( !signOutTemp )
				{
					Log.v("Galrolio", "Error 21: connection to the server lost.");
					ShowMessage("Error 21: connection to the server lost");
					camView.finish();
				}
				return;
			}
		    else if( byteArrayJpeg.length < 50 )
			{
		    	CloseTcpClientSocket();
		    	camView.lock.unlock();
		    	Log.v("Galrolio", "Error 22: no cameras or no files found on your Galrolio LiveGuard box.");
				ShowMessage("Error 22: no cameras or no files found on your Galrolio LiveGuard box"); 
				camView.finish();
				return;
			}
			// Request and JPEG responses exchanges done... we release the lock
			camView.lock.unlock();
			//4. Transform buffer to JPEG
			final Bitmap bmp = BitmapFactory.decodeByteArray(byteArrayJpeg, 0, byteArrayJpeg.length);
			// Show image to screen
			camView.image.post( new Runnable() 
			{
			    @Override
			    public void run() 
			    {
			    	camView.image.setImageBitmap(bmp);
			    }
			});
			//5. Sleep 500 milliseconds
			try 
			{
				this.sleep(500);
			} 
			catch( InterruptedException e ) 
			{ 
				// When the thread is interrupted, close the socket and quit.
				camView.lock.lock();
				CloseTcpClientSocket();
				camView.lock.unlock();
				Log.v("Galrolio", "Thread exception.");
				ShowMessage("Thread exception"); 
    			camView.finish();
    			return;
			}
		}
	}

	private void ShowMessage( final String message )
	{
		// A toast can only be shown from the UI thread.
		camView.runOnUiThread( new Runnable() 
		{
			@Override
			public void run() 
			{
				Toast.makeText(camView, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private boolean WritePacket( DataOutputStream writer, String request )
	{
		// return false if we fail to send the request.
		boolean retValue = false;
		try 
		{
			writer.write(request.getBytes());
			writer.flush();
			retValue = true;
		} 
		catch( IOException e ) 
		{
		}
		return retValue;
	}
	
	private byte[] ReadJpegBinaryAndRemoveDelimiter( InputStream reader ) // Reads one JPEG up to the delimiter and returns it without the delimiter, or null on failure.
	{
		byte[] jpegBuffer = new byte[300000];
		int newRcvedBytesCnt = 0;		// bytes received by the last read
		int totRcvedBytesCnt = 0;		// counter for total bytes received
		// Our delimiter is made of 15 bytes (0x0,0x0,0x0,0x1,0x1,0x1,0x0,0x0,0x0,0x1,0x1,0x1,0x0,0x0,0x0) at the end of every JPEG file.
		byte[] delimiter = {0x0,0x0,0x0,0x1,0x1,0x1,0x0,0x0,0x0,0x1,0x1,0x1,0x0,0x0,0x0};
		try 
		{
			do // While the last 15 bytes of buffer are NOT the delimiter, continue reading from inputstream buffer in jpegBuffer.
			{
				newRcvedBytesCnt = reader.read( jpegBuffer, totRcvedBytesCnt, jpegBuffer.length - totRcvedBytesCnt );
				totRcvedBytesCnt += newRcvedBytesCnt;
				// Stop when the stream has ended or the buffer is full.
				if( newRcvedBytesCnt <= 0 ) return null;
			} while( !SearchDelimiterAtTheEnd( jpegBuffer, totRcvedBytesCnt - 1, delimiter ) );
			return RemoveDelimiterAtBufferEnd(jpegBuffer, totRcvedBytesCnt, delimiter);
		} 
		catch( IOException e ) 
		{
			// On a read failure null is returned, and the caller will know that it has to quit.
		}
		return null;
	}
	
	private boolean SearchDelimiterAtTheEnd(byte[] buffer, int bufferLastIndex, byte[] delimiter)
	{
		// Not enough bytes yet to hold the delimiter.
		if( bufferLastIndex < delimiter.length - 1 ) return false;
		boolean retValue = true;
		int bufferIndex = bufferLastIndex;
		for( int delimIndex = delimiter.length - 1; delimIndex >= 0; delimIndex-- )
		{
			if( buffer[bufferIndex] != delimiter[delimIndex] ) 
			{
				retValue = false;
				break;
			}
			bufferIndex--;
		}
		return retValue;
	}
	
	private byte[] RemoveDelimiterAtBufferEnd(byte[] buffer, int bufferActualLength, byte[] delimiter)
	{
		byte[] modifiedBuffer = null;
		if( bufferActualLength > delimiter.length )
		{
			modifiedBuffer = new byte[bufferActualLength-delimiter.length];
		}
		else
		{
			return null;
		}
		for( int i = 0; i < modifiedBuffer.length; i++ )
		{
			modifiedBuffer[i] = buffer[i];
		}
		return modifiedBuffer;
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
}
