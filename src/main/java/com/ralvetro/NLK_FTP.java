/*
 * Queues FTP operations and later runs them against a server through Apache Commons Net's
 * FTPClient, reporting each outcome to the engine as a filesystem COMMAND_FINISHED event. Each
 * request method such as Open, PutFile or FindFiles only appends an argument list to the inherited
 * commandsList and returns at once. The first element of that list is a numeric code string. The
 * matching *Async(int index) method reads that entry back by position and passes its values to an
 * FTP_ method, which does the blocking network work and reports through OnCommandFinished. The
 * client is created in Open, so every later command depends on Open having been queued first and
 * its connect having succeeded, which isOpen records.
 */
package com.ralvetro;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamException;

public class NLK_FTP extends NLK_FileSystemProtocol
{
	/**
	 * Replaced by a fresh client on each Open call, at queue time rather than when the connect
	 * actually runs.
	 */
	private FTPClient ftp;
	private RalveTroActivity main;
	/**
	 * Passed back unchanged with every COMMAND_FINISHED event.
	 */
	private long handle;
	
	public NLK_FTP(RalveTroActivity _main, long _handle)
	{
		main = _main;
		handle = _handle;
	}

	/**
	 * A true result means the connect was queued, not that it worked. The entry holds code "0",
	 * server, user, password and the port as a decimal string, so port 21 is stored as "21" and
	 * parsed back in FTP_OpenAsync.
	 */
	public boolean Open(String server, String user, String pwd, int port)
	{		
		ftp = new FTPClient();
		String _funct = "0";
		// The trailing {} makes an anonymous ArrayList subclass; it is used here like a plain
		// list.
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(server); args.add(user); args.add(pwd); args.add(""+port);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void OpenAsync(int index)
	{
		// Positions 1 to 4 follow the order in which Open appended server, user, password and
		// port.
		FTP_OpenAsync((String)commandsList.get(index).get(1), (String)commandsList.get(index).get(2), (String)commandsList.get(index).get(3), (String)commandsList.get(index).get(4));
	}
	
	public void FTP_OpenAsync(String server, String user, String pwd, String port)
	{
		// SocketException extends IOException, so it is caught first; both handlers report
		// failure, disconnect and drop the client.
		try
		{			
			// The host name is resolved here, so an unknown host raises UnknownHostException, an
			// IOException, and is reported as "Error IO".
			ftp.connect(InetAddress.getByName(server), Integer.parseInt(port));
			// login returns false on a rejected login instead of throwing. Throwing here sends
			// that case through the same cleanup as a failed connect, with the server's reply text
			// in the message.
			if (!ftp.login(user, pwd)) throw new IOException("Login refused: " + ftp.getReplyString().trim());
			// Binary type transfers file bytes unchanged, and passive mode makes the client open
			// each data connection to the server; both apply to every later transfer on this
			// client.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			// isOpen is set only when every step above finished without an exception. On failure
			// the connection is closed and ftp is set to null, so any command queued after a failed
			// open fails.
			isOpen = true;
			OnCommandFinished(true, "Opened FTP");
		}
		catch (SocketException e) { e.printStackTrace(); OnCommandFinished(false, "Error Socket  :"+e.getMessage()); try { ftp.disconnect(); } catch (IOException x) { } ftp = null; }
		catch (IOException e) { e.printStackTrace(); OnCommandFinished(false, "Error IO  :"+e.getMessage()); try { ftp.disconnect(); } catch (IOException x) { } ftp = null; }
	}
	
	@Override
	public boolean Close()
	{
		// Queues code "1". The client reference stored in the entry is not read back, because
		// FTP_CloseAsync uses the field.
		String _funct = "1";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(ftp);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void CloseAsync(int index)
	{
		FTP_CloseAsync();
	}
	
	public void FTP_CloseAsync()
	{
		try
		{
			// disconnect still runs if logout throws; that exception then reaches the catch below,
			// so isOpen stays true.
			try { ftp.logout(); } finally { ftp.disconnect(); }
			isOpen = false;
			boolean ret = true;
			OnCommandFinished(ret, "FTP Cerrado"); 
		}
		catch (IOException e)
		{
			boolean ret = false;
			OnCommandFinished(ret, "Error IO :"+e.getMessage()); 
		}
	}
	
	@Override
	public boolean PutFile(String localFile, String remoteFile)
	{
		// Queues code "2" with the local path first and the remote path second; GetFile stores
		// them in the opposite order.
		String _funct = "2";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(localFile); args.add(remoteFile);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void PutFileAsync(int index)
	{
		FTP_PutFileAsync((String)commandsList.get(index).get(1), (String)commandsList.get(index).get(2));
	}
	
	public void FTP_PutFileAsync(String localFile, String remoteFile)
	{
		// Starts false, so an exception thrown before storeFile returns is reported as a failure.
		Boolean res = false;
		// FTPConnectionClosedException and CopyStreamException both extend IOException, so they
		// are caught ahead of it; each handler logs and reports the current res.
		try 
		{
			// Local paths are relative to external storage. For example, localFile "a/b.bin"
			// resolves to "<external>/a/b.bin".
			// The stream is closed before the result is reported, and also when storeFile throws.
			try (BufferedInputStream buffIn=new BufferedInputStream(new FileInputStream(Environment.getExternalStorageDirectory() + "/" +localFile))) {
				// storeFile returns false when the server refuses the upload. The message text is
				// the same either way, so only the flag tells the engine the outcome.
				res = ftp.storeFile(remoteFile, buffIn);
			}
	        OnCommandFinished(res, "Archivo subido"); 
		}
		catch(FTPConnectionClosedException e) { Log.e("","Error FTP Connection :"+e.getMessage()); OnCommandFinished(res, "Error FTP Connection :"+e.getMessage()); } 
		catch (CopyStreamException e) { Log.e("","Error Copy Stream :"+e.getMessage()); OnCommandFinished(res, "Error Copy Stream :"+e.getMessage()); } 
		catch (IOException e) { Log.e("","Error IO :"+e.getMessage());  OnCommandFinished(res, "Error IO :"+e.getMessage());}
	}
	
	@Override
	public boolean GetFile(String remoteFile, String localFile)
	{
		// Queues code "3", remote path first, local path second.
		String _funct = "3";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(remoteFile); args.add(localFile);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void GetFileAsync(int index)
	{
		FTP_GetFileAsync((String)commandsList.get(index).get(1), (String)commandsList.get(index).get(2));
	}
	
	public void FTP_GetFileAsync(String remoteFile, String localFile)
	{
		Boolean res = false;
		try 
		{
			// The local target is resolved against external storage in the same way as PutFile.
			// FileOutputStream creates or truncates that file before the download starts.
			// The stream is closed before the result is reported, and also when retrieveFile throws.
			try (BufferedOutputStream buffOut=new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory() + "/" +localFile))) {
				// Closing the buffered stream at the end of this block flushes any bytes still
				// buffered into the local file.
				res = ftp.retrieveFile(remoteFile, buffOut);
			}
			OnCommandFinished(res, "Archivo bajado con exito");
		} 
		catch(FTPConnectionClosedException e) { Log.e("","Error FTP Connection :"+e.getMessage()); OnCommandFinished(res, "Error FTP Connection :"+e.getMessage()); } 
		catch (CopyStreamException e) { Log.e("","Error Copy Stream :"+e.getMessage()); OnCommandFinished(res, "Error Copy Stream :"+e.getMessage()); } 
		catch (IOException e) { Log.e("","Error IO :"+e.getMessage());  OnCommandFinished(res, "Error IO :"+e.getMessage());}
	}
	
	@Override
	public boolean DeleteFile(String remoteFile)
	{
		// Queues code "4" with the remote path.
		String _funct = "4";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(remoteFile);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void DeleteFileAsync(int index)
	{
		FTP_DeleteFileAsync((String)commandsList.get(index).get(1));
	}
	
	public void FTP_DeleteFileAsync(String remoteFile)
	{
		try
		{
			// The server refusing the delete gives false rather than an exception.
			boolean ret = ftp.deleteFile(remoteFile);
			if(ret) 
				OnCommandFinished(ret, "Archivo Borrado");
			else
				OnCommandFinished(ret, "Archivo no Borrado");			
		} 
		catch (IOException e)
		{
			boolean ret = false;
			OnCommandFinished(ret, "Error IO :"+e.getMessage()); 
		}	
	}
	
	public boolean RenameFile(String remoteFile, String newFile)
	{
		// Queues code "5" with the current and new remote names.
		String _funct = "5";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(remoteFile); args.add(newFile);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void RenameFileAsync(int index)
	{
		FTP_RenameFileAsync((String)commandsList.get(index).get(1), (String)commandsList.get(index).get(2));
	}
	
	public void FTP_RenameFileAsync(String remoteFile, String newFile)
	{		
		try
		{
			// rename, makeDirectory and changeWorkingDirectory report a server refusal as false,
			// not as an exception.
			boolean ret = ftp.rename(remoteFile, newFile);
			OnCommandFinished(ret, ret ? "Archivo renombrado" : "Archivo no renombrado");   
		} 
		catch (IOException e)
		{
			boolean ret = false;
			OnCommandFinished(ret, "Error IO :"+e.getMessage()); 
		}		
	}
	
	@Override
	public boolean CreateDirectory(String dir)
	{
		// Queues code "6" with the directory to create on the server.
		String _funct = "6";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(dir);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void CreateDirectoryAsync(int index)
	{
		FTP_CreateDirectoryAsync((String)commandsList.get(index).get(1));
	}
	
	public void FTP_CreateDirectoryAsync(String dir)
	{
		try
		{
			boolean ret = ftp.makeDirectory(dir);
			OnCommandFinished(ret, ret ? "Directorio Creado" : "Directorio No Creado");   
		} 
		catch (IOException e)
		{
			boolean ret = false;
			OnCommandFinished(ret, "Error IO :"+e.getMessage()); 
		}
	}
	
	@Override
	public boolean RemoveDirectory(String dir)
	{
		// Queues code "7" with the remote directory to remove.
		String _funct = "7";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(dir);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void RemoveDirectoryAsync(int index)
	{
		FTP_RemoveDirectoryAsync((String)commandsList.get(index).get(1));
	}
	
	public void FTP_RemoveDirectoryAsync(String dir)
	{
		try
		{
			boolean ret = ftp.removeDirectory(dir);
			if(ret)
				OnCommandFinished(true, "Directorio Borrado");
			else
				OnCommandFinished(false, "Directorio No Borrado");
		} 
		catch (IOException e)
		{
			boolean ret = false;
			OnCommandFinished(ret, "Error IO :"+e.getMessage()); 
		}	
	}
	
	@Override
	public boolean SetDirectory(String dir)
	{
		// Queues code "8"; relative paths in later commands resolve against the directory set when
		// this runs.
		String _funct = "8";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct); args.add(dir);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void SetDirectoryAsync(int index)
	{
		FTP_SetDirectoryAsync((String)commandsList.get(index).get(1));
	}
	
	public void FTP_SetDirectoryAsync(String dir)
	{
		try
		{
			boolean ret = ftp.changeWorkingDirectory(dir);
			OnCommandFinished(ret, ret ? "Nuevo Directorio Establecido" : "Directorio No Establecido");   
		} 
		catch (IOException e)
		{
			boolean ret = false;
			OnCommandFinished(ret, "Error IO :"+e.getMessage()); 
		}	
	}
	
	@Override
	public String GetDirectory()
	{
		// Queues code "9" and returns "" at once; the real path arrives later as the event's
		// message text.
		String _funct = "9";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		args.add(_funct);
		commandsList.add(args);
		return "";
	}
	
	@Override
	public void GetDirectoryAsync(int index)
	{
		FTP_GetDirectoryAsync();
	}
	
	public void FTP_GetDirectoryAsync()
	{
		try
		{
			// printWorkingDirectory gives null when the server refuses the query.
			String ret = ftp.printWorkingDirectory();
			// On success the path itself is the message, so the engine reads it from the payload
			// after "@@".
			OnCommandFinished(ret != null, ret != null ? ret : "Directorio No Obtenido");   
		} 
		catch (IOException e) { OnCommandFinished(false, "Error IO :"+e.getMessage()); }
	}
	
	@Override
	public boolean FindFiles(String dir, String key, int flags)
	{
		// Queues code "10" with directory, wildcard key and flags.
		String _funct = "10";
		ArrayList<Object> args =  new ArrayList<Object>() {};
		// Flags are queued as a string and parsed again in FTP_FindFilesAsync.
		// NLK_FFI_ATTRIBUTE_DIRECTORY means directories are listed too; any other value lists
		// matching files only.
		args.add(_funct); args.add(dir); args.add(key); args.add(""+flags); 
		commandsList.add(args);
		return true;
	}
	
	@Override
	public void FindFilesAsync(int index)
	{
		// Positions 1 to 3 hold dir, key and the flags string.
		FTP_FindFilesAsync((String)commandsList.get(index).get(1), (String)commandsList.get(index).get(2), (String)commandsList.get(index).get(3));
	}
	
	public void FTP_FindFilesAsync(String dir, String key, String flags)
	{
		int _flags = Integer.parseInt(flags);
		// Converts the wildcard key into a regex that String.matches must match against the whole
		// name.
		String s = WildcardToRegex(key);
		// FilesList gathers entries across all recursive getFilesDir calls and is reset only here,
		// so each search starts empty.
		FilesList.clear();
		boolean ret = getFilesDir(dir,s,_flags);
		OnCommandFinished(ret, ret ? "Find Files End" : "Find Files Error");
	}
	
	/**
	 * Recursive depth-first listing. Entries whose names start with '.' are skipped, which also
	 * covers "." and "..". Any exception is logged and ends the walk, which then returns false.
	 */
	public boolean getFilesDir(String dir, String key, int flags)
	{
		int _type = FTPFile.FILE_TYPE;
		// Only an exact match with NLK_FFI_ATTRIBUTE_DIRECTORY selects directory mode; a value
		// with extra bits set lists files only.
		if(flags == NLK_FFI_ATTRIBUTE_DIRECTORY) _type = FTPFile.DIRECTORY_TYPE;
		
		try
        {
             // Entries that are neither plain files nor directories, such as symbolic links, match
             // no branch and are skipped.
             FTPFile [] list = ftp.listFiles(dir);
             for(int i = 0;i < list.length;i++)
             {
                  if(list[i].getType() == FTPFile.FILE_TYPE && list[i].getName().charAt(0) != '.' && list[i].getName().matches(key))
                  {
                           // The name is appended straight onto dir with no separator, so dir
                           // should end in "/". With dir "/data/" and file "a.txt" the entry is
                           // "/data/a.txt".
                           FilesList.add(dir + list[i].getName());
                  }
                  else if(list[i].getType() == FTPFile.DIRECTORY_TYPE && list[i].getName().charAt(0) != '.' )
                  {
                	  // Directories are added only for NLK_FFI_ATTRIBUTE_DIRECTORY, and only by name.
                	  // The key pattern is not applied to them.
                	  if(_type == FTPFile.DIRECTORY_TYPE) FilesList.add(dir + list[i].getName());
                      
                      // The recursion adds the "/" itself, so subdirectory "sub" of "/data/" is
                      // searched as "/data/sub/". A failure at any depth returns false up the
                      // chain, and entries already added stay in FilesList.
                      if (!getFilesDir(dir + list[i].getName()+"/",key,flags)) return false;
                  } 
             }
        }
       catch(Exception e) { Log.i(null, "Error "+e.getMessage()); return false; }      
		return true;
	}
	
	/**
	 * Logs the message and hands the result to the engine (@I0 on success, @I1 on failure).
	 */
	public void OnCommandFinished(Boolean r, String error)
	{
		Log.i(null,error);
		// For a refused delete the payload is "@I1|@@Archivo no Borrado", sent with this object's
		// handle.
		main.DoEvent("filesystem", "COMMAND_FINISHED", "@I" + (r ? 0 : 1) + "|@@" + error, handle);
	}
}
