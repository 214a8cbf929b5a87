/*
 * Queues sound requests packed into one integer and plays them one at a time on a background
 * thread through the game, retrying a request until the game accepts it.
 */
import java.util.Vector;

public class cSoundServer implements Runnable
{
	private volatile boolean ServerStarted = false;
	private Vector soundRequests = new Vector(5);
	private cGame mGame;
	
	public cSoundServer(cGame game)
	{
		mGame = game;
	}
	
	public void addSoundRequest(int req_no, int loop_no, int volume_no)
	{
		synchronized (soundRequests)
		{
			// At most two requests wait; any more are dropped. Packing example: request 5, loop 2,
			// volume 3 gives 5 + 200 + 30000 = 30205.
			if (soundRequests.size() < 2)
				soundRequests.addElement(new Integer(req_no + 100 * loop_no + 10000 * volume_no));
		}
	}
	
	public void startServer()
	{
		if (!ServerStarted)
		{
			ServerStarted = true;
			new Thread(this).start();
		}
	}
	
	public void stopServer()
	{
		ServerStarted = false;
	}
	
	public void run()
	{
		boolean willSleep = false;
		while (ServerStarted)
		{
			willSleep = false;
			synchronized (soundRequests)
			{
				if (soundRequests.size() == 0)
					Thread.yield();
				else
				{
					try
					{
						int no = ((Integer)soundRequests.firstElement()).intValue();
						// Decoding reverses the packing, which holds only while request and loop
						// numbers stay below 100.
						int volume_no = no / 10000;
						int loop_no = no % 10000 / 100;
						int req_no = no % 100;
						if (req_no < 18)
						{
							boolean rVal = true;
							try 
							{
								rVal = mGame.PlaySoundRequest(req_no, loop_no, volume_no);
						    } 
						    catch (IllegalStateException e) {};
						    // A false result keeps the request at the head for retry after an
						    // extra 50 ms; an IllegalStateException leaves rVal true, so that
						    // request is dropped.
						    if (rVal)
								soundRequests.removeElementAt(0);
							else
								willSleep = true;
						}
					}
					catch (Exception e) {};
				}
			}
			if (willSleep)
			{	
				try
				{
					Thread.sleep(50);	
				}
				catch (Exception e) {};
			}
			try
			{
				Thread.sleep(50);	
			}
			catch (Exception e) {};
			Thread.yield();
		}
		// Once stopped, pending requests are discarded.
		soundRequests.removeAllElements();
	}

}
