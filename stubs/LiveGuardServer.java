// Stand-in for the LiveGuard application server, which can't be had here: it signs the phone in,
// serves the JPEG pictures of folders on this machine as the cameras' pictures, and answers
// the Mode, Camera, Alarm and Exit requests.
// Run: java stubs/LiveGuardServer.java <PIN> <intrusion folder, or -> <camera folder>...
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LiveGuardServer extends Thread
{
	public static final int PORT = 30553;
	// The phone number registered for this home.
	private static final String NUMBER = "07700900000";
	// Ends every picture sent.
	private static final byte[] DELIMITER = {0x0,0x0,0x0,0x1,0x1,0x1,0x0,0x0,0x0,0x1,0x1,0x1,0x0,0x0,0x0};

	private final String pin;
	private final File intrusionFolder;
	private final File[] cameraFolders;
	private final ServerSocket serverSocket;
	private Socket clientSocket;
	// Every request received, in order.
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	// The view being streamed: the intrusion pictures or the live pictures of one camera.
	private boolean intrusionView;
	private int camera;
	private int picture;

	public LiveGuardServer( String pin, File intrusionFolder, File... cameraFolders ) throws IOException
	{
		this.pin = pin;
		this.intrusionFolder = intrusionFolder;
		this.cameraFolders = cameraFolders;
		serverSocket = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public static void main( String[] args ) throws IOException
	{
		if( args.length < 2 )
		{
			System.err.println("Usage: java stubs/LiveGuardServer.java <PIN> <intrusion folder, or -> <camera folder>...");
			System.exit(2);
		}
		File[] cameras = new File[args.length - 2];
		for( int i = 0; i < cameras.length; i++ ) cameras[i] = new File(args[i + 2]);
		LiveGuardServer server = new LiveGuardServer(args[0], args[1].equals("-") ? null : new File(args[1]), cameras);
		System.out.println("LiveGuard server stand-in listening on 127.0.0.1:" + PORT);
		server.run();
	}

	@Override
	public void run()
	{
		// One connection at a time.
		while( !serverSocket.isClosed() )
		{
			try( Socket socket = serverSocket.accept() )
			{
				synchronized( this )
				{
					if( serverSocket.isClosed() ) return;
					clientSocket = socket;
				}
				Serve(socket.getInputStream(), socket.getOutputStream());
			}
			catch( IOException e )
			{
				if( !serverSocket.isClosed() ) System.out.println("Connection ended: " + e.getMessage());
			}
		}
	}

	// Stops listening, drops the connection being served, and waits until the port is free.
	public void close() throws IOException, InterruptedException
	{
		synchronized( this )
		{
			serverSocket.close();
			if( clientSocket != null ) clientSocket.close();
		}
		join();
	}

	private void Serve( InputStream in, OutputStream out ) throws IOException
	{
		byte[] buffer = new byte[1000];
		boolean signedIn = false;
		int count;
		// Each read is one request.
		while( (count = in.read(buffer)) > 0 )
		{
			String request = new String(buffer, 0, count, StandardCharsets.US_ASCII).trim();
			requests.add(request);
			System.out.println("Request: " + request);
			String[] words = request.split(" ");
			if( words[0].equals("REQ") && words.length == 3 )
			{
				if( !words[1].equals(NUMBER) ) { Reply(out, "WRONG-NUMBER"); return; }
				if( !words[2].equals(pin) ) { Reply(out, "WRONG-PIN"); return; }
				signedIn = true;
				intrusionView = Pictures(intrusionFolder).length > 0;
				camera = 0;
				picture = 0;
				Reply(out, intrusionView ? "THERE-IS-INTRUSION" : "THERE-IS-NO-INTRUSION");
			}
			else if( !signedIn )
			{
				Reply(out, "ERROR 1");
				return;
			}
			else if( request.equals("READY") )
			{
				File[] pictures = Pictures(intrusionView ? intrusionFolder : cameraFolders.length > 0 ? cameraFolders[camera] : null);
				// A notice under 50 bytes tells the phone that there is nothing to show.
				byte[] image = pictures.length == 0 ? "NO-PICTURE".getBytes(StandardCharsets.US_ASCII)
						: Files.readAllBytes(pictures[picture++ % pictures.length].toPath());
				out.write(image);
				out.write(DELIMITER);
				out.flush();
			}
			else if( request.equals("MODE") )
			{
				if( cameraFolders.length == 0 ) Reply(out, "NOT-READY-0CAM");
				else if( Pictures(intrusionFolder).length == 0 ) Reply(out, "NACK");
				else
				{
					intrusionView = !intrusionView;
					picture = 0;
					Reply(out, "ACK");
				}
			}
			else if( request.equals("CAM") )
			{
				if( cameraFolders.length == 0 ) Reply(out, "NOT-READY-0CAM");
				else if( cameraFolders.length == 1 ) Reply(out, "NACK");
				else
				{
					camera = (camera + 1) % cameraFolders.length;
					intrusionView = false;
					picture = 0;
					Reply(out, "ACK");
				}
			}
			else if( request.equals("CONTACT-IMMIX") )
			{
				if( cameraFolders.length == 0 ) Reply(out, "NOT-READY-0CAM");
				else
				{
					System.out.println("Alarm passed on to the monitoring centre.");
					Reply(out, "ACK");
				}
			}
			else if( request.equals("SIGN-OUT") )
			{
				Reply(out, "BYE");
				return;
			}
			else Reply(out, "NACK");
		}
	}

	private void Reply( OutputStream out, String reply ) throws IOException
	{
		System.out.println("Reply: " + reply);
		out.write(reply.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	// The folder's .jpg files in name order; none for no folder.
	private static File[] Pictures( File folder )
	{
		File[] pictures = folder == null ? null : folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
		if( pictures == null ) return new File[0];
		Arrays.sort(pictures);
		return pictures;
	}
}
