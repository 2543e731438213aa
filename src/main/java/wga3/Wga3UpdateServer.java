/*
 * Background server that answers a WGA3 over the inherited sendToBox/receiveFromBox link and
 * serves read-only files from workDir. Text modem commands get OK or CONNECT. Binary requests run
 * login (0x14), open (0x3C), read block (0x58) and close (0x3D), and they share the stored login
 * and the single open file. Open, read and close are refused before a login, and read and close
 * also need an open file. startServer launches the request loop on its own thread, and stopServer
 * sets a flag that the loop checks between requests.
 */
package wga3;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Wga3UpdateServer extends Wga3Communication implements Runnable
{
	/**
	 * Both flags are volatile because the server thread writes them while stopServer polls them
	 * from the caller's thread.
	 */
	private volatile boolean serverIsRunning = false;
	private volatile boolean stopRequest = false;

	private String workDir = "";
	/**
	 * Set by each 0x14 login, replacing any earlier one. While it is null, every file command is
	 * refused.
	 */
	private ClientAnmeldeDaten letzteAnmeldeDaten = null;

	// aktuelles geöffnetes File
	private String lastFile;
	/**
	 * At most one file is open at a time. A non-null value means a file is open, and a second open
	 * is refused.
	 */
	private RandomAccessFile source = null;

	public Wga3UpdateServer(String workDir)
	{
		super(null);
		this.workDir = workDir;
		clearStatus();
	}

	/**
	 * Runs from the constructor, from startServer and from the server thread when it stops. Errors
	 * while closing the file are ignored so the reset always completes.
	 */
	private void clearStatus()
	{
		serverIsRunning = false;
		stopRequest = false;
		if (source != null)
			try
			{
				source.close();
			}
			catch (IOException x)
			{ /* ignore */}
		source = null;
		lastFile = "";
		letzteAnmeldeDaten = null;
	}

	/**
	 * Canonical paths resolve ".." segments before the prefix test. The added separator keeps a
	 * sibling such as /data/work2 from matching the base /data/work. An empty or null workDir
	 * means the current directory.
	 */
	private boolean liegtImArbeitsverzeichnis(File f) throws IOException
	{
		File base = (workDir == null || workDir.length() == 0) ? new File(".") : new File(workDir);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	private void sendAnmeldungAnswer(AnmeldungAntwort data) throws Wga3Exception
	{
		ParameterDataBlock answer = new ParameterDataBlock(0xE1, 0x14, data.createSerializedData());
		sendToBox(answer);
	}

	private void sendDateiOpenAnswer(int size) throws Wga3Exception
	{
		byte[] par = new byte[4];
		Wga3Tools.intToByteArray(par, 0, size);
		ParameterDataBlock answer = new ParameterDataBlock(0xE1, 0x3C, par);
		sendToBox(answer);
	}

	private void sendDateiReadBlockAnswer(int adress, byte[] data) throws Wga3Exception
	{
		// Reply layout is a 4-byte address, a 2-byte length, then the data. Reading 512 bytes at
		// address 1024 gives a 518-byte parameter block.
		byte[] par = new byte[6 + data.length];
		Wga3Tools.intToByteArray(par, 0, adress);
		Wga3Tools.wordToByteArray(par, 4, data.length);
		System.arraycopy(data, 0, par, 6, data.length);
		ParameterDataBlock answer = new ParameterDataBlock(0xE1, 0x58, par);
		sendToBox(answer);
	}

	private void sendDateiCloseAnswer() throws Wga3Exception
	{
		ParameterDataBlock answer = new ParameterDataBlock(0xE1, 0x3D);
		sendToBox(answer);
	}

	/**
	 * Reads one message and answers it. Invalid or out-of-order requests throw, and run prints the
	 * error and carries on.
	 */
	private void processRequest() throws Wga3Exception
	{
		Object o = receiveFromBox();
		if (o instanceof String)
		{
			// Upper-casing lets commands in any letter case match.
			String s = ((String) o).toUpperCase();
			if (s.equals("AT") || s.equals("ATZ") || s.equals("ATE0"))
			{
				System.out.println("SERVER: " + s + " request");
				sendToBox("OK");
			}
			else if (s.startsWith("ATD"))
			{
				System.out.println("SERVER: ATD request");
				sendToBox("CONNECT");
			}
			else
			{
				System.out.println("SERVER: Unknown ASCII request \"" + s + "\"");
				throw new Wga3Exception(Wga3Exception.ERR_INVALID_REQUEST, "Ungültige ASCII-Anfrage vom WGA3:" + s);
			}
		}
		else
		{
			ParameterDataBlock request = (ParameterDataBlock) o;
			// A null block gets no reply, so the loop simply polls again.
			if (request != null)
				switch (request.command)
				{
					case 0x14: // Anmeldung
					{
						byte[] adata = request.data;
						String anmeldeString = Wga3Tools.byteArrayToStringAnsi(adata, 0, adata.length);
						letzteAnmeldeDaten = new ClientAnmeldeDaten(anmeldeString);
						System.out.println("SERVER: 0x14 Anmeldung");
						System.out.println("  " + anmeldeString);
						// The login reply always carries the fixed values 1, 1, 0, 0, whatever the
						// login text says.
						AnmeldungAntwort aa = new AnmeldungAntwort(1, 1, 0, 0);
						sendAnmeldungAnswer(aa);
					}
						break;

					case 0x3C: // open File
					{
						if (letzteAnmeldeDaten == null)
							throw new Wga3Exception(Wga3Exception.ERR_CLIENT_NOT_LOGGED_IN, "WGA3 ist nicht am Server angemeldet!");
						if (source != null)
							throw new Wga3Exception(Wga3Exception.ERR_FILE_ALREADY_OPEN, "Client hat schon ein File offen!");

						byte[] ddata = request.data;
						String dateiName = Wga3Tools.byteArrayToStringAnsi(ddata, 0, ddata.length);
						System.out.println("SERVER: 0x3C DateiOpen");
						System.out.println("  " + dateiName);

						int fileSize = 0;
						try
						{
							// workDir is joined by plain string concatenation. It needs a trailing
							// separator, unless the name starts with one, or the path lands
							// outside the directory and is rejected. Example: "upd/" plus "a.bin"
							// gives "upd/a.bin".
							File f = new File(workDir + dateiName);
							if (!liegtImArbeitsverzeichnis(f))
								throw new IOException("Datei liegt außerhalb des Arbeitsverzeichnisses");
							source = new RandomAccessFile(f, "r");
							fileSize = (int) source.length();
							lastFile = workDir + dateiName;
						}
						catch (IOException iox)
						{
							lastFile = "";
							throw new Wga3Exception(Wga3Exception.ERR_IO, "Fehler beim Öffnen der Datei " + workDir + dateiName + ": " + iox.getMessage());
						}
						sendDateiOpenAnswer(fileSize);
					}
						break;

					case 0x58: // read block
					{
						if (letzteAnmeldeDaten == null)
							throw new Wga3Exception(Wga3Exception.ERR_CLIENT_NOT_LOGGED_IN, "WGA3 ist nicht am Server angemeldet!");
						if (source == null)
							throw new Wga3Exception(Wga3Exception.ERR_FILE_NOT_OPEN, "Client hat kein File offen!");

						byte[] pdata = request.data;
						// Same layout as the reply: a 4-byte address and a 2-byte count, so one
						// block holds at most 65535 bytes.
						int adresse = Wga3Tools.byteArrayToInt(pdata, 0);
						int anzBytes = Wga3Tools.byteArrayToWord(pdata, 4);
						System.out.println("SERVER: 0x58 ReadBlock");
						System.out.println("  adresse:" + adresse + "  anzBytes:" + anzBytes);

						try
						{
							int fileLen = (int) source.length();
							// Example: in a 1000-byte file, 100 bytes at 900 end exactly at 1000
							// and pass, while 200 bytes at 900 reach 1100 and are rejected.
							if ((adresse < 0) || (adresse + anzBytes > fileLen))
								throw new Wga3Exception(Wga3Exception.ERR_INVALID_FILE_AREA, "Ungültiger Datenblock angefordert aus Datei " + lastFile + ", " + anzBytes + " bytes ab " + adresse);

							source.seek(adresse);
							byte[] fileData = new byte[anzBytes];
							// readFully throws unless it fills the whole buffer. The range check
							// above ensures those bytes exist.
							source.readFully(fileData);
							sendDateiReadBlockAnswer(adresse, fileData);
						}
						catch (IOException iox)
						{
							throw new Wga3Exception(Wga3Exception.ERR_IO, "Fehler beim Lesen der Datei " + lastFile + ": " + iox.getMessage());
						}
					}
						break;

					case 0x3D: // close File
					{
						if (letzteAnmeldeDaten == null)
							throw new Wga3Exception(Wga3Exception.ERR_CLIENT_NOT_LOGGED_IN, "WGA3 ist nicht am Server angemeldet!");
						if (source == null)
							throw new Wga3Exception(Wga3Exception.ERR_FILE_NOT_OPEN, "Client hat kein File offen!");

						System.out.println("SERVER: 0x3D DateiClose");
						try
						{
							source.close();
						}
						catch (IOException x)
						{ /* ignore */}
						// The state is reset even when close failed, so the client can open
						// another file afterwards.
						source = null;
						lastFile = "";
						sendDateiCloseAnswer();
					}
						break;

					default:
						System.out.println("SERVER: Unbekanntes Kommando");
						throw new Wga3Exception(Wga3Exception.ERR_INVALID_REQUEST, "Ungültige Anfrage von der WGA3 - Kmd:" + request.command);
				}
		}
	}

	public void startServer() throws Wga3Exception
	{
		if (serverIsRunning)
			throw new Wga3Exception(Wga3Exception.ERR_SERVER_ALREADY_RUNNING, "Server läuft schon!");

		// Clearing comes first because it also resets serverIsRunning and drops a stale stop
		// request. The flag is set before the thread starts, so a second start or an early stop
		// sees it.
		clearStatus();
		serverIsRunning = true;
		Thread x = new Thread(this);
		x.start();
	}

	public void stopServer() throws Wga3Exception
	{
		if (!serverIsRunning)
			throw new Wga3Exception(Wga3Exception.ERR_SERVER_NOT_RUNNING, "Server läuft nicht!");
		// The loop sees the flag only after the current processRequest returns. Polling every 100
		// ms, 150 times, gives up after 15 seconds, but the flag stays set so the thread can still
		// stop later.
		stopRequest = true;

		// max 15 Sekunden auf Ende warten
		for (int n = 0; n < 150; n++)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException x)
			{ /* ignore */}
			if (serverIsRunning == false)
				return;
		}
		throw new Wga3Exception(Wga3Exception.ERR_SERVER_NOT_STOPPED, "Server konnte nicht gestoppt werden!");
	}

	public ClientAnmeldeDaten getClientAnmeldeDaten()
	{
		// Null before the first login and after the server stops.
		return letzteAnmeldeDaten;
	}

	// Runnablekram
	@Override
	public void run()
	{
		// Every exception is printed and the loop continues, so one bad request does not end the
		// server.
		while (true)
		{
			// ende anfrage?
			if (stopRequest == true)
			{

				serverIsRunning = false;
				// clearStatus also clears stopRequest and closes any open file, so a later
				// startServer begins with a fresh state.
				clearStatus();

				return;
			}

			// request holen
			try
			{
				processRequest();
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}
		}
	}

}
